/*
 * Shows a titleless full-screen dialog where the user types a message for an invitation addressed
 * to the text passed in as invitationTo. Sending hands the typed text and the isBand flag back to
 * the owning CollabRoomInviteAct through sendInvitation and then closes the dialog. Cancel, or a
 * touch outside the dialog, closes it without sending anything.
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

public class CollabRoomInviteMessageDialog extends Dialog {
	private String invitationTo;
	private CollabRoomInviteAct act;
	private TextView textTo;
	private EditText editMessage;
	private Button bCancel, bSend;
	/**
	 * Not read by the dialog itself; it is passed through unchanged to sendInvitation.
	 */
	private boolean isBand;

	public CollabRoomInviteMessageDialog(CollabRoomInviteAct context, String invitationTo, boolean isBand) {
		super(context, R.style.PellaroThemeDialog);
		this.setCanceledOnTouchOutside(true);
		this.invitationTo = invitationTo;
		this.act = context;
		this.isBand = isBand;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// requestFeature has to run before setContentView, otherwise Android throws when the
		// feature is requested after the content exists.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.collab_room_invite_message_dialog);
		textTo = (TextView) findViewById(R.id.TextTo);
		textTo.setText(invitationTo);
		bSend = (Button) findViewById(R.id.ButtonSend);
		bSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message is sent exactly as typed, and an empty one is allowed. editMessage
				// is assigned further down in onCreate, but that happens before any click can
				// arrive.
				act.sendInvitation(editMessage.getText().toString(), isBand);
				dismiss();
			}
		});
		bCancel = (Button) findViewById(R.id.ButtonCancel);
		bCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		editMessage = (EditText) findViewById(R.id.EditMessage);
		editMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The keyboard's send action reuses the button's click path. Returning false
				// leaves the action unconsumed, so the EditText still gets its default handling as
				// well.
				if (actionId == EditorInfo.IME_ACTION_SEND)
					bSend.performClick();
				return false;
			}			
		});
		
		// Runs after setContentView so the decor view already holds the inflated layout.
		Util.changeFont((ViewGroup)this.getWindow().getDecorView());
	}
}
