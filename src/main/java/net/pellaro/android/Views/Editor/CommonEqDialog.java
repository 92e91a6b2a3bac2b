/*
 * Shows a dialog for editing one ModelEq. A CommonEqView draws its points, and other controls set
 * bypass, low and high shelf, the selected point's Q and a reset. The dialog registers itself with
 * its CommonAct when created and unregisters when stopped. The view reports the chosen point
 * through setPointSelected and updatePoint, which fill in its frequency, gain and Q. The Q seek
 * bar passes its value to the view, and updateUI re-reads the model to refresh the toggles and
 * redraw the curve.
 */
package net.pellaro.android.Views.Editor;

import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

import net.pellaro.android.Models.Bank.ModelEq;
import net.pellaro.android.Models.Bank.ModelEqPoint;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

public class CommonEqDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

	CommonAct act;
	ModelEq eq;
	ImageView imageBypass;
	CheckBox checkHighShelf, checkLowShelf;
	
	CommonEqView bendEq;
	
	TextView textFreq, textGain, textQ;
	LinearLayout linearQ;
	
	String stringFreq, stringGain;
	
	Button bReset;
	
	SeekBar seekQ;

	/**
	 * US locale, so frequencies group the same way on every device: 1500 shows as "1,500".
	 */
	NumberFormat format;
	
	public CommonEqDialog(CommonAct actSave, ModelEq eq) {
		super(actSave, R.style.PellaroThemeDialog);
		act = actSave;
		this.eq = eq;
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Android requires requestFeature to run before setContentView, or it throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dialog_eq);
		
		act.registerDialog(this);
		
		bendEq = (CommonEqView) findViewById(R.id.ViewEq);
		// These strings are axis labels only: five gain marks and eight frequency marks.
		bendEq.setPointsYNames(new String[] {"+12 db", "+6", "0", "-6", "-12"});
		bendEq.setPointsXNames(new String[] {"100 Hz", "200", "400", "800", "1.5K", "3K", "6K", "12KHz"});

		imageBypass = (ImageView) findViewById(R.id.ToggleBypass);
		imageBypass.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				eq.toggleBypass();
				if (eq.isBypass())
					imageBypass.setImageResource(R.drawable.btn_bypass_on);
				else 
					imageBypass.setImageResource(R.drawable.btn_bypass_off);
			}
		});
		
		// In a SongAct the bypass toggle is hidden, so bypass cannot be changed here even though
		// updateUI still sets its icon.
		if (act instanceof SongAct) {
			imageBypass.setVisibility(View.GONE);
		}
		
		textQ = (TextView) findViewById(R.id.TextQ);
		linearQ = (LinearLayout) findViewById(R.id.LinearQ);
		
		seekQ = (SeekBar) findViewById(R.id.SeekEqQ);
		seekQ.setOnSeekBarChangeListener(this);
		
		textGain = (TextView) findViewById(R.id.TextGain);
		textFreq = (TextView) findViewById(R.id.TextFreq);
		// The label prefixes are built once and reused by every updatePoint call.
		stringFreq = act.getString(R.string.frequency_min) + ": ";
		stringGain = act.getString(R.string.gain) + ": ";
		
		checkHighShelf = (CheckBox) findViewById(R.id.CheckHighShelf);
		checkHighShelf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				eq.setHighShelf(isChecked);
				bendEq.invalidate();
			}
		});
		checkLowShelf = (CheckBox) findViewById(R.id.CheckLowShelf);
		checkLowShelf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				eq.setLowShelf(isChecked);
				bendEq.invalidate();
			}
		});
		
		bReset = (Button) findViewById(R.id.ButtonReset);
		bReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// After a reset, no point is selected, so the readouts hide, and updateUI loads
				// the reset points into the view.
				eq.reset();
				setPointSelected(null);
				updateUI();
			}
		});
		
		// The frequency, gain and Q readouts start invisible until the view reports a selected
		// point.
		setPointSelected(null);
		
		// updatePoint uses this formatter, so a non-null selection is only valid after this line.
		format = NumberFormat.getInstance(Locale.US);
		
		updateUI();
		
		Util.changeFont((ViewGroup)getWindow().getDecorView());
	}
	
	/**
	 * CompoundButton.setChecked calls its listener only when the state changes, so a changed shelf
	 * value is written back to the model and the view is invalidated again.
	 */
	protected void updateUI() {
		if (eq.isBypass())
			imageBypass.setImageResource(R.drawable.btn_bypass_on);
		else 
			imageBypass.setImageResource(R.drawable.btn_bypass_off);
		
		checkLowShelf.setChecked(eq.isLowShelf());
		checkHighShelf.setChecked(eq.isHighShelf());
		
		bendEq.setPoints(this, eq.getPoints());
		bendEq.invalidate();
	}
	
	/**
	 * Returns the raw progress, which onProgressChanged uses in place of its progress argument.
	 */
	private int transformProgress(SeekBar seek) {
		return seek.getProgress();
	}
	
	/**
	 * The slider value is progress/100, so its end, 100, gives q 1. The string shown comes from
	 * the view's setCurrentQ.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		progress = transformProgress(seekBar);
		int id = seekBar.getId();
		
		String valueString;
		
		switch (id) {
			case R.id.SeekEqQ:
				// For example, progress 75 gives 0.75, and the view returns the text that is
				// shown.
				float fprogress = ((float)progress)/100f;
				valueString = bendEq.setCurrentQ(fprogress);
				textQ.setText("Q: " + valueString);
				break;
		}

		// Runs on every change, including ones not made by the user, so the curve is redrawn with
		// the new Q.
		updateUI();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	public void setPointSelected(ModelEqPoint point) {
		if (point != null) {
			updatePoint(point);
			textFreq.setVisibility(View.VISIBLE);
			textGain.setVisibility(View.VISIBLE);
			linearQ.setVisibility(View.VISIBLE);
		} else {
			textFreq.setVisibility(View.INVISIBLE);
			textGain.setVisibility(View.INVISIBLE);
			linearQ.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * For example, a point with frequency 1500 and gain 6 shows "1,500 Hz" and "6 dB" after the
	 * prefixes.
	 */
	public void updatePoint(ModelEqPoint point) {
		int freq = point.getFrequency();
		
		textFreq.setText(stringFreq + format.format(freq) + " Hz");
		textGain.setText(stringGain + point.getGain() + " dB");
			
		// The cast truncates: q 0.505 gives progress 50. When the value differs, setProgress calls
		// onProgressChanged, which passes it back to the view.
		seekQ.setProgress((int)(point.q*100f));
		
		// This shows the point's raw q, while onProgressChanged shows the string returned by the
		// view.
		textQ.setText("Q: " + point.getQ());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registerDialog call in onCreate.
		act.unregisterDialog(this);
	}
	
}
