/*
 * Lets the user edit one effect in a full-screen dialog. onCreate inflates a layout that holds a
 * panel for every supported effect, shows only the panel whose id matches the effect, and seeds
 * that panel's seek bars and spinners from the effect's string parameters. Each bar move goes
 * through onProgressChanged, which turns bar progress into a stored value with the one-argument
 * transformProgress, writes it into the ModelEffect by parameter index, and calls updateUI to
 * refresh the labels. The two-argument overloads run the same mapping in reverse when the bars are
 * first seeded. Spinner picks go through onItemSelected in the same way, and the dialog is
 * registered with its CommonAct in onCreate and unregistered in onStop.
 */
package net.pellaro.android.Views.Editor;

import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import net.pellaro.android.Models.Bank.ModelEffect;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.Util;

/**
 * Acts as the listener for every seek bar and spinner, so each callback dispatches on the view id.
 * A control outside the visible panel never gets the listener, so it never calls back.
 */
public class CommonEffectDialog extends Dialog implements
		SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener {

	/**
	 * Owning screen; the dialog registers with it in onCreate and unregisters from it in onStop.
	 */
	CommonAct act;
	/**
	 * Effect being edited. Every change is written straight into this model, by parameter index
	 * and as a string, while the user moves a control.
	 */
	ModelEffect effect;
	/**
	 * Label of the mix bar, rewritten by updateUI after setup and after each change.
	 */
	TextView textMix;
	/**
	 * Mix bar. Its progress is stored as the effect's mix unchanged, because transformProgress has
	 * no case for its id.
	 */
	SeekBar seekDepth;
	/**
	 * Per-effect controls are looked up only in the branch for their own effect id, so the fields
	 * for every other effect stay null in this dialog.
	 */
	SeekBar seekFlangerRate;
	SeekBar seekFlangerDepth;
	SeekBar seekFlangerFeedback;
	SeekBar seekTremoloRate;
	SeekBar seekTremoloDepth;
	Spinner spinnerTremoloWave;
	SeekBar seekAutowahRate;
	SeekBar seekAutowahDepth;
	SeekBar seekAutowahMinFreq;
	Spinner spinnerAutowahWave;
	SeekBar seekChorusRate;
	SeekBar seekChorusDepth;
	SeekBar seekTubePregain;
	SeekBar seekTubePostgain;
	SeekBar seekTubeDutty;
	SeekBar seekTubeSlope;
	SeekBar seekParametricFreq;
	SeekBar seekParametricQ;
	SeekBar seekParametricBoost;
	Spinner spinnerParametricMode;
	SeekBar seekPhaserRate;
	SeekBar seekPhaserDepth;
	SeekBar seekReverbTime;
	SeekBar seekReverbDecay;
	SeekBar seekDelayTime;
	SeekBar seekDelayFeedback;
	SeekBar seekCompressorThreshold1;
	SeekBar seekCompressorThreshold2;
	SeekBar seekCompressorRatio;
	SeekBar seekCompressorAttack;
	SeekBar seekCompressorDecay;
	SeekBar seekCompressorMakeupGain;
	SeekBar seekVocoderLowFreq;
	SeekBar seekVocoderHighFreq;
	SeekBar seekVocoderBandwidth;
	Spinner spinnerVocoderWaveform;
	SeekBar seekAlienRate;
	SeekBar seekAlienDetune;
	SeekBar seekAlienDepth;
	Spinner spinnerAlienWaveform;
	
	/**
	 * Keeps the model and screen for onCreate. Touching outside the dialog dismisses it, and edits
	 * made so far stay in the model because they are written as they happen.
	 */
	public CommonEffectDialog(CommonAct context, ModelEffect model) {
		super(context, R.style.PellaroThemeDialog);
		this.effect = model;
		act = context;
		setCanceledOnTouchOutside(true);
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
	    super.onCreate(savedInstanceState);

	    // Hardware volume keys adjust the music stream while this dialog has focus.
	    getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Android requires window features to be requested before setContentView, so this call
		// must come first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setContentView(R.layout.dialog_effect);
		// Paired with unregisterDialog in onStop.
		act.registerDialog(this);
		
		TextView textTitle = (TextView) findViewById(R.id.title);
		textTitle.setText(effect.getName());
		seekDepth = (SeekBar) findViewById(R.id.SeekDepth);
		// Progress is set before the listener is attached, so seeding does not fire
		// onProgressChanged and write the value back into the model. Each effect block below keeps
		// the same order.
		seekDepth.setProgress(effect.getMix());
		seekDepth.setOnSeekBarChangeListener(this);
		textMix = (TextView) findViewById(R.id.TextMix);

		
		// FLANGER
		if (effect.getId().equals("flanger")) {
			findViewById(R.id.LinearEffectFlanger).setVisibility(View.VISIBLE);
			seekFlangerRate = (SeekBar) findViewById(R.id.SeekFlangerRate);
			// Flanger parameters 0 to 2 map one to one onto bar progress. Integer.parseInt throws
			// on a blank or non-numeric parameter, and that would end onCreate at this point.
			seekFlangerRate.setProgress(Integer.parseInt(effect.getParam(0)));
			seekFlangerRate.setOnSeekBarChangeListener(this);
			seekFlangerDepth = (SeekBar) findViewById(R.id.SeekFlangerDepth);
			seekFlangerDepth.setProgress(Integer.parseInt(effect.getParam(1)));
			seekFlangerDepth.setOnSeekBarChangeListener(this);
			seekFlangerFeedback = (SeekBar) findViewById(R.id.SeekFlangerFeedback);
			seekFlangerFeedback.setProgress(Integer.parseInt(effect.getParam(2)));
			seekFlangerFeedback.setOnSeekBarChangeListener(this);
		} else {
			findViewById(R.id.LinearEffectFlanger).setVisibility(View.GONE);
		}

		// TREMOLO
		if (effect.getId().equals("tremolo")) {
			findViewById(R.id.LinearEffectTremolo).setVisibility(View.VISIBLE);
			seekTremoloRate = (SeekBar) findViewById(R.id.SeekTremoloRate);
			// Rate is stored as a real value and placed on the bar through Conversions.unPow.
			// Going forward, transformProgress(SeekBar) raises 2 to the progress, so bar position
			// 3 stores 8.
			seekTremoloRate.setProgress(transformProgress(seekTremoloRate, Integer.parseInt(effect.getParam(0))));
			seekTremoloRate.setOnSeekBarChangeListener(this);
			seekTremoloDepth = (SeekBar) findViewById(R.id.SeekTremoloDepth);
			seekTremoloDepth.setProgress(Integer.parseInt(effect.getParam(1)));
			seekTremoloDepth.setOnSeekBarChangeListener(this);
			spinnerTremoloWave = (Spinner) findViewById(R.id.SpinnerTremoloWave);
			// The listener is attached before the adapter and the selection, so the setSelection
			// below can call onItemSelected. That handler writes only when the position differs
			// from the stored one.
			spinnerTremoloWave.setOnItemSelectedListener(this);
			spinnerTremoloWave.setAdapter(new CommonModulationsAdapter(getContext(), 
					false, true));
			// Parameter 2 holds the wave as an index into the adapter's entries.
			spinnerTremoloWave.setSelection(Integer.parseInt(effect.getParam(2)));
			
		} else {
			findViewById(R.id.LinearEffectTremolo).setVisibility(View.GONE);
		}

		// AUTOWAH
		if (effect.getId().equals("auto_wah")) {
			findViewById(R.id.LinearEffectAutowah).setVisibility(View.VISIBLE);
			// Moving focus down from the mix bar lands on the first autowah control.
			seekDepth.setNextFocusDownId(R.id.SeekAutowahRate);
			seekAutowahRate = (SeekBar) findViewById(R.id.SeekAutowahRate);
			seekAutowahRate.setProgress(transformProgress(seekAutowahRate, Integer.parseInt(effect.getParam(0))));
			seekAutowahRate.setOnSeekBarChangeListener(this);
			seekAutowahDepth = (SeekBar) findViewById(R.id.SeekAutowahDepth);
			seekAutowahDepth.setProgress(Integer.parseInt(effect.getParam(1)));
			seekAutowahDepth.setOnSeekBarChangeListener(this);
			seekAutowahMinFreq = (SeekBar) findViewById(R.id.SeekAutowahMinFreq);
			// Minimum frequency is stored in hertz and appears on the bar offset by 100, so a
			// stored 250 puts the thumb at 150.
			seekAutowahMinFreq.setProgress(transformProgress(seekAutowahMinFreq, Integer.parseInt(effect.getParam(2))));
			seekAutowahMinFreq.setOnSeekBarChangeListener(this);	
			spinnerAutowahWave = (Spinner) findViewById(R.id.SpinnerAutowahWave);
			spinnerAutowahWave.setOnItemSelectedListener(this);
			spinnerAutowahWave.setAdapter(new CommonModulationsAdapter(getContext(), 
					false, true));
			// Parameter 3 may be empty for this effect. The spinner then keeps its default
			// position, and onItemSelected reads the stored value as 0.
			if (effect.getParam(3).length()>0) {
				spinnerAutowahWave.setSelection(Integer.parseInt(effect.getParam(3)));
			}
		} else {
			findViewById(R.id.LinearEffectAutowah).setVisibility(View.GONE);
		}
		
		// CHORUS
		if (effect.getId().equals("chorus")) {
			findViewById(R.id.LinearEffectChorus).setVisibility(View.VISIBLE);
			seekChorusRate = (SeekBar) findViewById(R.id.SeekChorusRate);
			seekChorusRate.setProgress(Integer.parseInt(effect.getParam(0)));
			seekChorusRate.setOnSeekBarChangeListener(this);
			seekChorusDepth = (SeekBar) findViewById(R.id.SeekChorusDepth);
			seekChorusDepth.setProgress(Integer.parseInt(effect.getParam(1)));
			seekChorusDepth.setOnSeekBarChangeListener(this);
		} else {
			findViewById(R.id.LinearEffectChorus).setVisibility(View.GONE);
		}

		// TUBE
		if (effect.getId().equals("tube_distortion")) {
			findViewById(R.id.LinearEffectTube).setVisibility(View.VISIBLE);
			// Moving focus down from the mix bar lands on the pregain bar.
			seekDepth.setNextFocusDownId(R.id.SeekTubePregain);
			seekTubePregain = (SeekBar) findViewById(R.id.SeekTubePregain);
			seekTubePregain.setProgress(Integer.parseInt(effect.getParam(0)));
			seekTubePregain.setOnSeekBarChangeListener(this);
			seekTubePostgain = (SeekBar) findViewById(R.id.SeekTubePostgain);
			seekTubePostgain.setProgress(Integer.parseInt(effect.getParam(1)));
			seekTubePostgain.setOnSeekBarChangeListener(this);
			seekTubeDutty = (SeekBar) findViewById(R.id.SeekTubeDutty);
			seekTubeDutty.setProgress(Integer.parseInt(effect.getParam(2)));
			seekTubeDutty.setOnSeekBarChangeListener(this);
			seekTubeSlope = (SeekBar) findViewById(R.id.SeekTubeSlope);
			seekTubeSlope.setProgress(Integer.parseInt(effect.getParam(3)));
			seekTubeSlope.setOnSeekBarChangeListener(this);
		} else {
			findViewById(R.id.LinearEffectTube).setVisibility(View.GONE);
		}

		// PARAMETRIC EQUALIZER
		if (effect.getId().equals("parametric_eq")) {
			// The parametric equalizer has no mix control, so both the label and its row are
			// hidden.
			textMix.setVisibility(View.GONE);
			findViewById(R.id.LinearMix).setVisibility(View.GONE);
			findViewById(R.id.LinearEffectParametric).setVisibility(View.VISIBLE);
			seekDepth.setNextFocusDownId(R.id.SeekParametricFreq);
			seekParametricFreq = (SeekBar) findViewById(R.id.SeekParametricFreq);
			// Frequency uses the same offset of 100 as the autowah minimum frequency.
			seekParametricFreq.setProgress(transformProgress(seekParametricFreq, Integer.parseInt(effect.getParam(0))));
			seekParametricFreq.setOnSeekBarChangeListener(this);
			seekParametricQ = (SeekBar) findViewById(R.id.SeekParametricQ);
			seekParametricQ.setProgress(Integer.parseInt(effect.getParam(1)));
			seekParametricQ.setOnSeekBarChangeListener(this);
			seekParametricBoost = (SeekBar) findViewById(R.id.SeekParametricBoost);
			// Boost is stored in decibels with the bar shifted by 24, so a stored -24 is position
			// 0 and a stored 0 is position 24.
			seekParametricBoost.setProgress(transformProgress(seekParametricBoost,Integer.parseInt(effect.getParam(2))));
			seekParametricBoost.setOnSeekBarChangeListener(this);			
			spinnerParametricMode = (Spinner) findViewById(R.id.SpinnerParametricMode);
			spinnerParametricMode.setOnItemSelectedListener(this);
			// The mode index comes from parameter 3; no adapter is set on this spinner here.
			spinnerParametricMode.setSelection(Integer.parseInt(effect.getParam(3)));

			
		} else {
			findViewById(R.id.LinearEffectParametric).setVisibility(View.GONE);
		}
		
		// PHASER
		if (effect.getId().equals("phaser")) {
			findViewById(R.id.LinearEffectPhaser).setVisibility(View.VISIBLE);
			seekPhaserRate = (SeekBar) findViewById(R.id.SeekPhaserRate);
			seekPhaserRate.setProgress(Integer.parseInt(effect.getParam(0)));
			seekPhaserRate.setOnSeekBarChangeListener(this);
			seekPhaserDepth = (SeekBar) findViewById(R.id.SeekPhaserDepth);
			seekPhaserDepth.setProgress(Integer.parseInt(effect.getParam(1)));
			seekPhaserDepth.setOnSeekBarChangeListener(this);
		} else {
			findViewById(R.id.LinearEffectPhaser).setVisibility(View.GONE);
		}
		
		
		// REVERB
		if (effect.getId().equals("reverb")) {
			findViewById(R.id.LinearEffectReverb).setVisibility(View.VISIBLE);
			seekReverbTime = (SeekBar) findViewById(R.id.SeekReverbTime);
			seekReverbTime.setProgress(Integer.parseInt(effect.getParam(0)));
			seekReverbTime.setOnSeekBarChangeListener(this);
			seekReverbDecay = (SeekBar) findViewById(R.id.SeekReverbDecay);
			seekReverbDecay.setProgress(Integer.parseInt(effect.getParam(1)));
			seekReverbDecay.setOnSeekBarChangeListener(this);
		} else {
			findViewById(R.id.LinearEffectReverb).setVisibility(View.GONE);
		}

		// DELAY
		if (effect.getId().equals("delay")) {
			findViewById(R.id.LinearEffectDelay).setVisibility(View.VISIBLE);
			seekDelayTime = (SeekBar) findViewById(R.id.SeekDelayTime);
			seekDelayTime.setProgress(Integer.parseInt(effect.getParam(0)));
			seekDelayTime.setOnSeekBarChangeListener(this);
			seekDelayFeedback = (SeekBar) findViewById(R.id.SeekDelayFeedback);
			seekDelayFeedback.setProgress(Integer.parseInt(effect.getParam(1)));
			seekDelayFeedback.setOnSeekBarChangeListener(this);
		} else {
			findViewById(R.id.LinearEffectDelay).setVisibility(View.GONE);
		}

		// COMPRESSOR
		if (effect.getId().equals("compressor")) {
			// The compressor hides the mix row, as the equalizer does.
			textMix.setVisibility(View.GONE);
			findViewById(R.id.LinearMix).setVisibility(View.GONE);
			findViewById(R.id.LinearEffectCompressor).setVisibility(View.VISIBLE);
			seekCompressorThreshold1 = (SeekBar) findViewById(R.id.SeekCompressorThreshold1);
			seekCompressorThreshold1.setProgress(Integer.parseInt(effect.getParam(0)));
			seekCompressorThreshold1.setOnSeekBarChangeListener(this);
			seekCompressorThreshold2 = (SeekBar) findViewById(R.id.SeekCompressorThreshold2);
			// The second threshold reads parameter 5. Parameters 1 to 4 feed ratio, attack,
			// release and makeup gain, in that order.
			seekCompressorThreshold2.setProgress(Integer.parseInt(effect.getParam(5)));
			seekCompressorThreshold2.setOnSeekBarChangeListener(this);
			seekCompressorRatio = (SeekBar) findViewById(R.id.SeekCompressorRatio);
			seekCompressorRatio.setProgress(Integer.parseInt(effect.getParam(1)));
			seekCompressorRatio.setOnSeekBarChangeListener(this);
			seekCompressorAttack = (SeekBar) findViewById(R.id.SeekCompressorAttack);
			seekCompressorAttack.setProgress(Integer.parseInt(effect.getParam(2)));
			seekCompressorAttack.setOnSeekBarChangeListener(this);
			seekCompressorDecay = (SeekBar) findViewById(R.id.SeekCompressorDecay);
			seekCompressorDecay.setProgress(Integer.parseInt(effect.getParam(3)));
			seekCompressorDecay.setOnSeekBarChangeListener(this);
			seekCompressorMakeupGain = (SeekBar) findViewById(R.id.SeekCompressorMakeupGain);
			seekCompressorMakeupGain.setProgress(Integer.parseInt(effect.getParam(4)));
			seekCompressorMakeupGain.setOnSeekBarChangeListener(this);
		} else {
			findViewById(R.id.LinearEffectCompressor).setVisibility(View.GONE);
		}
		
		// VOCODER
		if (effect.getId().equals("vocoder")) {
			findViewById(R.id.LinearEffectVocoder).setVisibility(View.VISIBLE);
			seekDepth.setNextFocusDownId(R.id.SeekVocoderLow);
			seekVocoderLowFreq = (SeekBar) findViewById(R.id.SeekVocoderLow);
			// Low frequency is stored in hertz, and the bar moves in steps of 10 starting at 100.
			// A stored 150 gives position (150-100)/10 = 5, and integer division drops any
			// remainder, so 155 also gives 5.
			seekVocoderLowFreq.setProgress(transformProgress(seekVocoderLowFreq, Integer.parseInt(effect.getParam(0))));
			seekVocoderLowFreq.setOnSeekBarChangeListener(this);
			seekVocoderHighFreq = (SeekBar) findViewById(R.id.SeekVocoderHigh);
			// High frequency works the same way but starts at 1500, so a stored 1600 gives
			// position 10.
			seekVocoderHighFreq.setProgress(transformProgress(seekVocoderHighFreq, Integer.parseInt(effect.getParam(1))));
			seekVocoderHighFreq.setOnSeekBarChangeListener(this);
			seekVocoderBandwidth = (SeekBar) findViewById(R.id.SeekVocoderBandwidth);
			// Bandwidth is a decimal string and uses the float overload, which scales by 100, so
			// 0.35 gives position 35.
			seekVocoderBandwidth.setProgress(transformProgress(seekVocoderBandwidth, Float.parseFloat(effect.getParam(2))));
			seekVocoderBandwidth.setOnSeekBarChangeListener(this);
			spinnerVocoderWaveform = (Spinner) findViewById(R.id.SpinnerVocoderWaveform);
			spinnerVocoderWaveform.setOnItemSelectedListener(this);
			spinnerVocoderWaveform.setAdapter(new CommonModulationsAdapter(getContext(), 
					false, true));
			spinnerVocoderWaveform.setSelection(Integer.parseInt(effect.getParam(3)));
		} else {
			findViewById(R.id.LinearEffectVocoder).setVisibility(View.GONE);
		}
		
		// ALIEN
		if (effect.getId().equals("alien")) {
			findViewById(R.id.LinearEffectAlien).setVisibility(View.VISIBLE);
			seekAlienRate = (SeekBar) findViewById(R.id.SeekAlienRate);
			seekAlienRate.setProgress(transformProgress(seekAlienRate, Integer.parseInt(effect.getParam(0))));
			seekAlienRate.setOnSeekBarChangeListener(this);
			spinnerAlienWaveform = (Spinner) findViewById(R.id.SpinnerAlienWaveform);
			spinnerAlienWaveform.setOnItemSelectedListener(this);
			spinnerAlienWaveform.setAdapter(new CommonModulationsAdapter(getContext(), 
					false, true));
			// For this effect the waveform index is parameter 1, between rate and detune.
			spinnerAlienWaveform.setSelection(Integer.parseInt(effect.getParam(1)));
			seekAlienDetune = (SeekBar) findViewById(R.id.SeekAlienDetune);
			seekAlienDetune.setProgress(Integer.parseInt(effect.getParam(2)));
			seekAlienDetune.setOnSeekBarChangeListener(this);
			seekAlienDepth = (SeekBar) findViewById(R.id.SeekAlienDepth);
			seekAlienDepth.setProgress(Integer.parseInt(effect.getParam(3)));
			seekAlienDepth.setOnSeekBarChangeListener(this);
		} else {
			findViewById(R.id.LinearEffectAlien).setVisibility(View.GONE);
		}
		
		
		// Fills the labels from the values just seeded into the model.
		updateUI();
		// Runs last, over the whole window's view tree, so it reaches every view set up above.
		Util.changeFont((ViewGroup) getWindow().getDecorView());
	}

	/**
	 * Rewrites the mix label and the labels of the visible effect only. It reads the model, not
	 * the bars, so the text shows stored units such as hertz or decibels. The mix label is
	 * rewritten even when its row is hidden.
	 */
	protected void updateUI() {
		// Mix
		textMix.setText(getContext().getString(R.string.mix)
				+ ": " + transformProgress(seekDepth, effect.getMix()) + "%");
		// Flanger
		if (effect.getId().equals("flanger")) {
			((TextView) findViewById(R.id.TextFlangerRate)).setText(getContext().getString(R.string.rate)
					 + ": " + effect.getParam(0));
			((TextView) findViewById(R.id.TextFlangerDepth)).setText(getContext().getString(R.string.depth_min)
					 + ": " + effect.getParam(1));
			((TextView) findViewById(R.id.TextFlangerFeedback)).setText(getContext().getString(R.string.feedback)
					 + ": " + effect.getParam(2));
		}	
		// Chorus
		if (effect.getId().equals("chorus")) {
			((TextView) findViewById(R.id.TextChorusRate)).setText(getContext().getString(R.string.rate)
					 + ": " + effect.getParam(0));
			((TextView) findViewById(R.id.TextChorusDepth)).setText(getContext().getString(R.string.depth_min)
					 + ": " + effect.getParam(1));
		}
		// Tremolo
		if (effect.getId().equals("tremolo")) {
			((TextView) findViewById(R.id.TextTremoloRate)).setText(getContext().getString(R.string.rate)
					 + ": " + effect.getParam(0));
			((TextView) findViewById(R.id.TextTremoloDepth)).setText(getContext().getString(R.string.depth_min)
					 + ": " + effect.getParam(1));
		}
		// Autowah
		if (effect.getId().equals("auto_wah")) {
			((TextView) findViewById(R.id.TextAutowahRate)).setText(getContext().getString(R.string.rate)
					 + ": " + effect.getParam(0));
			((TextView) findViewById(R.id.TextAutowahDepth)).setText(getContext().getString(R.string.depth_min)
					 + ": " + effect.getParam(1));
			((TextView) findViewById(R.id.TextAutowahMinFreq)).setText(getContext().getString(R.string.min_frequency)
					 + ": " + effect.getParam(2) + " Hz");
		}
		// Parametric
		if (effect.getId().equals("parametric_eq")) {
			((TextView) findViewById(R.id.TextParametricFreq)).setText(getContext().getString(R.string.frequency)
					 + ": " + effect.getParam(0) + " Hz");
			((TextView) findViewById(R.id.TextParametricQ)).setText(getContext().getString(R.string.q)
					 + ": " + effect.getParam(1));
			((TextView) findViewById(R.id.TextParametricBoost)).setText(getContext().getString(R.string.boost_cut) 
					+ ": " + effect.getParam(2) + " db");

		}
		// DELAY
		if (effect.getId().equals("delay")) {
			// Delay time is an index into the note_value string array, so the label shows that
			// entry rather than the number. An index past the end of the array throws.
			String[] notes_txt = getContext().getResources().getStringArray(
					R.array.note_value);
			((TextView) findViewById(R.id.TextDelayTime)).setText(getContext().getString(R.string.time)
					 + ": " + notes_txt[Integer.parseInt(effect.getParam(0))]);
			((TextView) findViewById(R.id.TextDelayFeedback)).setText(getContext().getString(R.string.feedback)
					 + ": " + effect.getParam(1));
		}
		// REVERB
		if (effect.getId().equals("reverb")) {
			((TextView) findViewById(R.id.TextReverbTime)).setText(getContext().getString(R.string.reverb_time)
					 + ": " + effect.getParam(0));
			((TextView) findViewById(R.id.TextReverbDecay)).setText(getContext().getString(R.string.decay)
					 + ": " + effect.getParam(1));
		}
		// PHASER
		if (effect.getId().equals("phaser")) {
			((TextView) findViewById(R.id.TextPhaserRate)).setText(getContext().getString(R.string.rate)
					 + ": " + effect.getParam(0));
			((TextView) findViewById(R.id.TextPhaserDepth)).setText(getContext().getString(R.string.depth_min)
					 + ": " + effect.getParam(1));
		}
		// VOCODER
		if (effect.getId().equals("vocoder")) {
			((TextView) findViewById(R.id.TextVocoderLow)).setText(getContext().getString(R.string.low_freq) 
					+ ": " + effect.getParam(0) + " Hz");
			((TextView) findViewById(R.id.TextVocoderHigh)).setText(getContext().getString(R.string.high_freq)
					 + ": " + effect.getParam(1) + " Hz");
		}
		// ALIEN
		if (effect.getId().equals("alien")) {
			((TextView) findViewById(R.id.TextAlienRate)).setText(getContext().getString(R.string.rate)
					 + ": " + effect.getParam(0));

		}		
		// TUBE
		if (effect.getId().equals("tube_distortion")) {
			((TextView) findViewById(R.id.TextTubePregain)).setText(getContext().getString(R.string.pregain)
					 + ": " + effect.getParam(0));
			((TextView) findViewById(R.id.TextTubePostgain)).setText(getContext().getString(R.string.postgain)
					 + ": " + effect.getParam(1));
			((TextView) findViewById(R.id.TextTubeDuty)).setText(getContext().getString(R.string.dutty_offset) 
					+ ": " + effect.getParam(2));
			((TextView) findViewById(R.id.TextTubeSlope)).setText(getContext().getString(R.string.slope)
					 + ": " + effect.getParam(3));

		}		
		// Compressor
		if (effect.getId().equals("compressor")) {
			// The upper threshold bar is enabled only while the lower threshold is below 100.
			seekCompressorThreshold2.setEnabled(effect.getParamInt(0) < 100);
			// Compressor parameters are stored as raw bar positions and are converted to display
			// units only here, through Conversions.
			String Threshold1 = Conversions.getFaderCompressThreshold(effect.getParamInt(0));
			String Threshold2 = Conversions.getFaderCompressThreshold(effect.getParamInt(5));
			String Ratio = Conversions.getFaderCompressRatio(effect.getParamInt(1));
			int Decay = Conversions.getFaderCompressRelease(effect.getParamInt(3));
			String Makeup = Conversions.getFaderCompressMakeupGain(effect.getParamInt(4));
			((TextView) findViewById(R.id.TextCompressorThreshold1)).setText(getContext().getString(R.string.threshold_low)
					 + ": " + Threshold1 + " db");
			((TextView) findViewById(R.id.TextCompressorThreshold2)).setText(getContext().getString(R.string.threshold_high)
					 + ": " + Threshold2 + " db");
			((TextView) findViewById(R.id.TextCompressorRatio)).setText(getContext().getString(R.string.ratio) + 
					" " + Ratio);
			((TextView) findViewById(R.id.TextCompressorAttack)).setText(getContext().getString(R.string.attack) + 
					": " +	Conversions.getFaderCompressAttack(effect.getParamInt(2)) + " ms");
			((TextView) findViewById(R.id.TextCompressorDecay)).setText(getContext().getString(R.string.release)
					 + ": " +  Decay + " ms");
			((TextView) findViewById(R.id.TextCompressorMakeupGain)).setText(getContext().getString(R.string.makeup_gain) + 
					": " + Makeup + " db");
		}
	}
	

	/**
	 * Turns a bar's current progress into the value stored in the model, choosing the mapping by
	 * view id. Bars with no case, including the mix bar and every compressor bar, pass their
	 * progress through unchanged. For example, vocoder low progress 5 gives (5+10)*10 = 150,
	 * vocoder high progress 10 gives (10+150)*10 = 1600, and parametric boost progress 0 gives
	 * -24.
	 */
	private int transformProgress(SeekBar seek) {
		int result = seek.getProgress();
		// The power-of-two cases cast a double to int, so progress 0 gives 1 and progress 4 gives
		// 16.
		if (seek.getId() == R.id.SeekTremoloRate) result = (int) Math.pow(2, result);
		else if (seek.getId() == R.id.SeekAutowahRate) result = (int) Math.pow(2, result);
		else if (seek.getId() == R.id.SeekAutowahMinFreq) result += 100;
		else if (seek.getId() == R.id.SeekParametricFreq) result += 100;
		else if (seek.getId() == R.id.SeekParametricBoost) result -= 24;
		else if (seek.getId() == R.id.SeekVocoderLow) result = (result+10)*10;
		else if (seek.getId() == R.id.SeekVocoderHigh) result = (result+150)*10;
		else if (seek.getId() == R.id.SeekAlienRate) result = (int) Math.pow(2, result);
		return result;
	}

	/**
	 * Reverses the one-argument overload and is used when seeding bars from stored values. Offsets
	 * are undone directly, and the power-of-two bars go through Conversions.unPow. A stored 1600
	 * on the vocoder high bar gives (1600-1500)/10 = 10, which matches the forward example.
	 */
	private int transformProgress(SeekBar seek, int realValue) {
		int result = realValue;
		if (seek.getId() == R.id.SeekTremoloRate) result = Conversions.unPow(realValue);
		else if (seek.getId() == R.id.SeekAutowahRate) result = Conversions.unPow(realValue);
		else if (seek.getId() == R.id.SeekAutowahMinFreq) result -= 100;
		else if (seek.getId() == R.id.SeekParametricFreq) result -= 100;
		else if (seek.getId() == R.id.SeekParametricBoost) result += 24;
		else if (seek.getId() == R.id.SeekVocoderLow) result = (result-100)/10;
		else if (seek.getId() == R.id.SeekVocoderHigh) result = (result-1500)/10;
		else if (seek.getId() == R.id.SeekAlienRate) result = Conversions.unPow(realValue);
		return result;
	}

	/**
	 * Float overload. Only the vocoder bandwidth is scaled by 100; for any other bar the cast
	 * truncates the value toward zero.
	 */
	private int transformProgress(SeekBar seek, float realValue) {
		int result = (int) realValue;
		if (seek.getId() == R.id.SeekVocoderBandwidth) result = (int) (realValue*100);
		return result;
	}

	/**
	 * Ignores the progress passed in and recomputes it through transformProgress(SeekBar), so the
	 * model gets the converted value. The same path runs for user drags and for programmatic
	 * setProgress calls once a listener is attached, because fromUser is not checked.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Vocoder bandwidth is the one value not stored as an integer string: its converted
		// progress is divided by 100f and formatted through Conversions.floatToString, so position
		// 35 becomes 0.35.
		progress = transformProgress(seekBar);
		
		// Main mix
		if (seekBar.getId() == R.id.SeekDepth) 
			effect.setMix(progress);
		
		// Flanger
		else if (seekBar.getId()== R.id.SeekFlangerRate)
			effect.setParam(0, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekFlangerDepth)	
			effect.setParam(1, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekFlangerFeedback)	
			effect.setParam(2, String.valueOf(progress));
		
		// Tremolo
		else if (seekBar.getId()== R.id.SeekTremoloRate)
			effect.setParam(0, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekTremoloDepth)	
			effect.setParam(1, String.valueOf(progress));
		
		// Autowah
		else if (seekBar.getId()== R.id.SeekAutowahRate)
			effect.setParam(0, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekAutowahDepth)	
			effect.setParam(1, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekAutowahMinFreq)	
			effect.setParam(2, String.valueOf(progress));
		
		// Chorus
		else if (seekBar.getId()== R.id.SeekChorusRate)
			effect.setParam(0, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekChorusDepth)	
			effect.setParam(1, String.valueOf(progress));
		
		// Tube
		else if (seekBar.getId()== R.id.SeekTubePregain)
			effect.setParam(0, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekTubePostgain)	
			effect.setParam(1, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekTubeDutty)	
			effect.setParam(2, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekTubeSlope)	
			effect.setParam(3, String.valueOf(progress));
		
		// Parametric
		else if (seekBar.getId()== R.id.SeekParametricFreq)
			effect.setParam(0, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekParametricQ)	
			effect.setParam(1, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekParametricBoost)	
			effect.setParam(2, String.valueOf(progress));
		
		// Phaser
		else if (seekBar.getId()== R.id.SeekPhaserRate)
			effect.setParam(0, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekPhaserDepth)	
			effect.setParam(1, String.valueOf(progress));

		// Reverb
		else if (seekBar.getId()== R.id.SeekReverbTime)
			effect.setParam(0, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekReverbDecay)	
			effect.setParam(1, String.valueOf(progress));
		
		// Delay
		else if (seekBar.getId()== R.id.SeekDelayTime)
			effect.setParam(0, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekDelayFeedback)	
			effect.setParam(1, String.valueOf(progress));
		
		// Compressor
		else if (seekBar.getId()== R.id.SeekCompressorThreshold1) {
			// The lower threshold is stored first. If it now exceeds the upper threshold, the
			// upper bar is pushed to the same position, and that setProgress re-enters this method
			// for the upper bar, which stores parameter 5 and refreshes the labels. For example,
			// with the upper at 30, dragging the lower to 50 leaves both at 50.
			effect.setParam(0, String.valueOf(progress));
			if (progress > effect.getParamInt(5)) {
				seekCompressorThreshold2.setProgress(progress);
				// Returning here skips a second updateUI, because the re-entrant call has already
				// refreshed the labels.
				return;
			}

		}
		else if (seekBar.getId()== R.id.SeekCompressorThreshold2) {	
			// The upper threshold may not drop below the lower one, so the bar snaps back to the
			// lower value. The re-entrant call then passes this check and stores parameter 5 equal
			// to parameter 0.
			if (progress < effect.getParamInt(0)) {
				seekCompressorThreshold2.setProgress(effect.getParamInt(0));
				return;
			} else {
				// Parameter 5 changes only through this branch, which keeps it at or above
				// parameter 0.
				effect.setParam(5, String.valueOf(progress));
			}
		}
		else if (seekBar.getId()== R.id.SeekCompressorRatio)	
			effect.setParam(1, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekCompressorAttack)	
			effect.setParam(2, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekCompressorDecay)	
			effect.setParam(3, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekCompressorMakeupGain)	
			effect.setParam(4, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekVocoderLow)	
			effect.setParam(0, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekVocoderHigh)	
			effect.setParam(1, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekVocoderBandwidth)	
			effect.setParam(2, Conversions.floatToString((float)progress/100f));

		else if (seekBar.getId()== R.id.SeekAlienRate)	
			effect.setParam(0, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekAlienDetune)	
			effect.setParam(2, String.valueOf(progress));
		else if (seekBar.getId()== R.id.SeekAlienDepth)	
			effect.setParam(3, String.valueOf(progress));
		
		// Reached on every call except the two threshold early returns. A bar with no matching id
		// still refreshes the labels.
		updateUI();
	}

	/**
	 * Touch start and stop need no handling, because each progress step is already written in
	 * onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Stores the chosen position as the visible effect's index parameter and refreshes the labels.
	 * Comparing with the stored value first means the selection made in onCreate is not written
	 * back when it already matches.
	 */
	@Override
	public void onItemSelected(AdapterView<?> spinner, View view, int position,
			long id) {
		if (spinner.getId() == R.id.SpinnerTremoloWave) {
			if (Integer.parseInt(effect.getParam(2)) != position) {
				effect.setParam(2, String.valueOf(position));
				updateUI();
			}
		} else if (spinner.getId() == R.id.SpinnerAutowahWave) {
			// An empty parameter 3 counts as 0, which matches onCreate leaving the spinner at its
			// default, so a first pick of position 0 writes nothing.
			if ((effect.getParam(3).length() > 0 ? Integer.parseInt(effect.getParam(3)) : 0) != position) {
				effect.setParam(3, String.valueOf(position));
				updateUI();
			}
		} else if (spinner.getId() == R.id.SpinnerParametricMode) {
			if (Integer.parseInt(effect.getParam(3)) != position) {
				effect.setParam(3, String.valueOf(position));
				updateUI();
			}
		} else if (spinner.getId() == R.id.SpinnerVocoderWaveform) {
			if (Integer.parseInt(effect.getParam(3)) != position) {
				effect.setParam(3, String.valueOf(position));
				updateUI();
			}
			
		} else if (spinner.getId() == R.id.SpinnerAlienWaveform) {
			// The alien waveform is parameter 1, the same slot seeded in onCreate.
			if (Integer.parseInt(effect.getParam(1)) != position) {
				effect.setParam(1, String.valueOf(position));
				updateUI();
			}
		}
	}

	/**
	 * With nothing selected, the stored index is left unchanged.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Ends the registration made in onCreate, running after the superclass stop handling.
		act.unregisterDialog(this);
	}

}
