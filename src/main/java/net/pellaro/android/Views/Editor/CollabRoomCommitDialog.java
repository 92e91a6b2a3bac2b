/*
 * Full-screen dialog that collects a commit message. Send sets ok and closes the dialog, while
 * Cancel, back and touches outside close it with ok left false. The caller reads ok and getMessage
 * once the dialog is gone.
 */
package net.pellaro.android.Views.Editor;

import android.app.Activity;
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

/**
 * Dialog for sending a commit message
 */
public class CollabRoomCommitDialog extends Dialog {
	/**
	 * Becomes true only through the Send button or the keyboard's send action.
	 */
	protected boolean ok = false;
	private EditText editMessage;
	/**
	 * Buttons
	 */
	private Button bSend;
	private Button bCancel;

	/**
	 * Default constructor
	 * @param context
	 */
	public CollabRoomCommitDialog(Activity context) {
		super(context, R.style.PellaroThemeDialog);

		setCanceledOnTouchOutside(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// While the dialog has focus, the volume keys adjust the music stream.
		getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.collab_room_commit_dialog);

		bSend = (Button) findViewById(R.id.ButtonSend);
		bSend.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ok = true;
				dismiss();
			}
		});

		bCancel = (Button) findViewById(R.id.ButtonCancel);
		bCancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		editMessage = (EditText) findViewById(R.id.EditMessage);
		editMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				boolean result = false;
				// The keyboard's send action goes through the same path as tapping Send.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					bSend.performClick();
					result = true;
				}
				// Other editor actions return false, leaving them to default handling.
				return result;
			}
		});

		Util.changeFont((ViewGroup) getWindow().getDecorView());
	}

	/**
	 * editMessage is assigned in onCreate, so calling this before the dialog is created throws
	 * NullPointerException.
	 */
	public String getMessage() {
		return editMessage.getText().toString();
	}
}
