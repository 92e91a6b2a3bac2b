/*
 * Opens a dialog of six seek bars that edit a loop's two effect units, each with a volume and two
 * parameters. Each bar move is written to the loop, and then all six labels are rebuilt. Effect
 * 1's parameters show as reverb time and decay, and effect 2's as a note-value time and feedback.
 * When the activity's isEnabled is false, the bars are shown but disabled. Setup runs between the
 * loop's startInit and stopInit calls, and the dialog registers with the activity on create and
 * unregisters on stop.
 */
package net.pellaro.android.Views.Editor;

import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import net.pellaro.android.Models.Bank.ModelBankLoop;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.Util;

public class LoopFxChannelsDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {
	private ModelBankLoop bank;
	private CommonAct actLoop;

	private SeekBar seekFx1Vol, seekFx1ParamA, seekFx1ParamB;
	private SeekBar seekFx2Vol, seekFx2ParamA, seekFx2ParamB;
	private TextView textFx1Vol, textFx1ParamA, textFx1ParamB;
	private TextView textFx2Vol, textFx2ParamA, textFx2ParamB;

	public LoopFxChannelsDialog(CommonAct context, ModelBankLoop bank) {
		super(context, R.style.PellaroThemeDialog);
		this.actLoop = context;
		this.bank = bank;
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dialog_loop_fx_channels);
		actLoop.registerDialog(this);
		bank.startInit();

		// The labels are looked up before any bar gets a listener, because setProgress below can
		// call onProgressChanged, which runs updateUI on all six labels.
		textFx1Vol = (TextView)findViewById(R.id.TextFx1Vol);
		textFx1ParamA = (TextView)findViewById(R.id.TextFx1ParamA);
		textFx1ParamB = (TextView)findViewById(R.id.TextFx1ParamB);
		textFx2Vol = (TextView)findViewById(R.id.TextFx2Vol);
		textFx2ParamA = (TextView)findViewById(R.id.TextFx2ParamA);
		textFx2ParamB = (TextView)findViewById(R.id.TextFx2ParamB);


		seekFx1Vol = (SeekBar)findViewById(R.id.SeekFx1Vol);
		seekFx1Vol.setOnSeekBarChangeListener(this);
		seekFx1ParamA = (SeekBar)findViewById(R.id.SeekFx1ParamA);
		seekFx1ParamA.setOnSeekBarChangeListener(this);
		seekFx1ParamB = (SeekBar)findViewById(R.id.SeekFx1ParamB);
		seekFx1ParamB.setOnSeekBarChangeListener(this);

		// Each setProgress fires onProgressChanged when it moves the bar, which writes the bar's
		// value back to the loop.
		seekFx1Vol.setProgress(bank.getFx1Vol());
		seekFx1ParamA.setProgress(bank.getFx1ParamA());
		seekFx1ParamB.setProgress(bank.getFx1ParamB());


		seekFx2Vol = (SeekBar)findViewById(R.id.SeekFx2Vol);
		seekFx2Vol.setOnSeekBarChangeListener(this);
		seekFx2ParamA = (SeekBar)findViewById(R.id.SeekFx2ParamA);
		seekFx2ParamA.setOnSeekBarChangeListener(this);
		seekFx2ParamB = (SeekBar)findViewById(R.id.SeekFx2ParamB);
		seekFx2ParamB.setOnSeekBarChangeListener(this);

		seekFx2Vol.setProgress(bank.getFx2Vol());
		seekFx2ParamA.setProgress(bank.getFx2ParamA());
		seekFx2ParamB.setProgress(bank.getFx2ParamB());

		if (!actLoop.isEnabled) {
			seekFx1Vol.setEnabled(false);
			seekFx1ParamA.setEnabled(false);
			seekFx1ParamB.setEnabled(false);

			seekFx2Vol.setEnabled(false);
			seekFx2ParamA.setEnabled(false);
			seekFx2ParamB.setEnabled(false);
		}

		bank.stopInit();
		// Fills the labels even when no setProgress call moved a bar and so no callback ran, such
		// as when a value equals the bar's starting position.
		updateUI();

		Util.changeFont((ViewGroup)getWindow().getDecorView());
	}

	private void updateUI() {
		// note_value supplies the names shown for effect 2's time parameter.
		String[] values = getContext().getResources().getStringArray(R.array.note_value);

		textFx1Vol.setText(getContext().getString(R.string.volume)
				+ ": " + Conversions.getFaderValue(bank.getFx1Vol(), true));
		
		textFx1ParamA.setText(getContext().getString(R.string.reverb_time)
				+ ": " + Conversions.getReverbTime(bank.getFx1ParamA()));

		textFx1ParamB.setText(getContext().getString(R.string.decay)
				+ ": " + bank.getFx1ParamB());

		textFx2Vol.setText(getContext().getString(R.string.volume)
				+ ": " + Conversions.getFaderValue(bank.getFx2Vol(), true));
		
		// Effect 2's parameter A indexes note_value directly, so that bar's range must stay within
		// the array's length.
		textFx2ParamA.setText(getContext().getString(R.string.time)
				+ ": " + values[bank.getFx2ParamA()]);
		
		textFx2ParamB.setText(getContext().getString(R.string.feedback)
				+ ": " + bank.getFx2ParamB());

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		// Bars are told apart by view id; an id that matches none of them still refreshes the
		// labels.
		if (seekBar.getId() == R.id.SeekFx1Vol) {
			bank.setFx1Vol(progress);
		} else if (seekBar.getId() == R.id.SeekFx1ParamA) {
			bank.setFx1ParamA(progress);
		} else if (seekBar.getId() == R.id.SeekFx1ParamB) {
			bank.setFx1ParamB(progress);
		} else if (seekBar.getId() == R.id.SeekFx2Vol) {
			bank.setFx2Vol(progress);
		} else if (seekBar.getId() == R.id.SeekFx2ParamA) {
			bank.setFx2ParamA(progress);
		} else if (seekBar.getId() == R.id.SeekFx2ParamB) {
			bank.setFx2ParamB(progress);
		}
		updateUI();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onStop() {
		super.onStop();
		actLoop.unregisterDialog(this);
	}
}
