/*
 * Shows a full-screen dialog without a title that edits one drum element's pitch with a seek bar
 * and labels it as a signed fraction. The dialog registers with the drums activity when created
 * and unregisters in onStop.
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

import net.pellaro.android.Models.Bank.ModelBankDrums;
import net.pellaro.android.Models.Bank.ModelBankDrumsElem;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.Util;

public class DrumsPitchDialog extends Dialog implements SeekBar.OnSeekBarChangeListener{

	private DrumsAct actDrums;
	private ModelBankDrums drums;
	private ModelBankDrumsElem elem;

	private SeekBar seekPitch;

	public DrumsPitchDialog(DrumsAct context, ModelBankDrumsElem elem, ModelBankDrums bankDrums) {
		super(context, R.style.PellaroThemeDialog);
		actDrums=context;
		drums=bankDrums;

		this.elem=elem;
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Android requires the no-title feature to be requested before setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.dialog_drums_pitch);

		actDrums.registerDialog(this);

		// Setting the stored pitch on the bar fires onProgressChanged, which writes the same value
		// back; startInit and stopInit bracket that step.
		drums.startInit();
		seekPitch = ((SeekBar)findViewById(R.id.SeekPitch));
		seekPitch.setOnSeekBarChangeListener(this);

		if(drums.getSong().isExploreOnlyMode()) seekPitch.setEnabled(false);

		seekPitch.setProgress(elem.getPitch());

		drums.stopInit();
		updateUI();
		
		Util.changeFont((ViewGroup)getWindow().getDecorView());
	}


	private void updateUI(){
		
		// Pitch is centred on 50: 75 gives 0.5, shown with a plus, 50 gives 0, and 25 gives -0.5.
		float percent=(elem.getPitch()*2-100)/100f;
		
		String res;
		if(percent>0){
			res = "+"+Conversions.floatToString(percent, 1);
		}else{
			res = Conversions.floatToString(percent, 1);
		}
		
		((TextView)findViewById(R.id.TextPitch)).setText(new StringBuilder()
		.append(getContext().getString(R.string.pitch)).append(": ").append(res));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Every change, whether from the user or from code, is written to the element at once.
		elem.setPitch(progress);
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
		actDrums.unregisterDialog(this);
	}
}
