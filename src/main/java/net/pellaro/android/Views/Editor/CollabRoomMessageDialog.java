/*
 * Collects a chat message in a titleless full-screen dialog and passes it to
 * CollabRoomAct.sendMessage. The dialog closes only after a message that is not blank has been
 * handed over. A blank entry keeps the dialog open and shows an error through the activity
 * instead. The keyboard's send action goes through the same button click, so both paths share the
 * blank check.
 */
package net.pellaro.android.Views.Editor;

import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

public class CollabRoomMessageDialog extends Dialog {
	private CollabRoomAct act;
	private EditText editMessage;
	private Button bCancel, bSend;

	public CollabRoomMessageDialog(CollabRoomAct context) {
		super(context, R.style.PellaroThemeDialog);
		this.setCanceledOnTouchOutside(true);
		this.act = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.collab_room_message_dialog);
		bSend = (Button) findViewById(R.id.ButtonSend);
		bSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes whitespace-only input such as three spaces count as empty. The
				// text sent below is not trimmed, so any surrounding spaces are kept.
				if (editMessage.getText().toString().trim().length() == 0) {
					Util.showError(act, act.getResources().getString(
							R.string.collab_message_empty), false);
				} else {
					act.sendMessage(editMessage.getText().toString());
					dismiss();
				}
			}
		});
		bCancel = (Button) findViewById(R.id.ButtonCancel);
		bCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Assigned after the send listener is registered; this is fine because that listener only
		// reads the field when clicked, once onCreate has finished.
		editMessage = (EditText) findViewById(R.id.EditMessage);
		editMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean ret = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					bSend.performClick();
					// Consuming the send action stops the keyboard from also applying its default
					// handling after the click.
					ret = true;
				}
				return ret;
			}
		});
		
		// Runs last so the fonts are applied to the views inflated by setContentView.
		Util.changeFont((ViewGroup)this.getWindow().getDecorView());
	}
}
