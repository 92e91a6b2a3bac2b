/*
 * Lets the user rename a ModelBank in a titleless full-screen dialog. The field starts with the
 * bank's current name, and every edit is written straight to the bank through setName. There is no
 * confirm step, so whatever text is in the field when the dialog closes is already the bank's
 * name.
 */
package net.pellaro.android.Views.Editor;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

public class CommonChangeNameDialog extends Dialog {
	private ModelBank bank;
	private EditText editName;

	public CommonChangeNameDialog(Context context, ModelBank bank) {
		super(context, R.style.PellaroThemeDialog);
		this.setCanceledOnTouchOutside(true);
		this.bank = bank;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.dialog_bank_name);
		editName = (EditText) findViewById(R.id.EditName);
		// Filled before the watcher is attached, so setting the initial text does not trigger
		// setName.
		editName.setText(bank.getName());
		editName.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every change, including clearing the field, so the bank can end up
				// with an empty name.
				bank.setName(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}});
		
		Util.changeFont((ViewGroup)this.getWindow().getDecorView());
	}
}
