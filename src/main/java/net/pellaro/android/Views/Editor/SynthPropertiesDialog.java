/*
 * Binds the synth properties layout to the bank of the owning SynthBaseAct: note duration, octave
 * and portamento. init maps radio button ids to values, attaches listeners that write each change
 * to the bank and notify the activity, and then sets the controls to the bank's current values.
 */
package net.pellaro.android.Views.Editor;

import android.util.SparseIntArray;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.R;

public class SynthPropertiesDialog extends CommonPropertiesDialog {
	
	/**
	 * Radio button id to value; init also uses them in reverse, finding the button for a value
	 * with indexOfValue.
	 */
	protected SparseIntArray mapOctave;
	protected SparseIntArray mapDurations;
	
	private RadioGroup radioGroupOctave;
	private RadioGroup radioGroupDuration;
	private CheckBox checkPortamento;
	private SeekBar seekPortamentoTime;
	
	public SynthPropertiesDialog(CommonAct context, ModelBank bank) {
		super(context, bank);
	}

	@Override
	protected int getCustomLayout() {
		return R.layout.synth_properties;
	}
	
	/**
	 * Casts the stored context, so the dialog must be built with a SynthBaseAct.
	 */
	public SynthBaseAct context() {
		return (SynthBaseAct) context;
	}

	@Override
	protected void init() {
		
		mapDurations = new SparseIntArray(3);
		mapDurations.put(R.id.RadioDuration1, 1);
		mapDurations.put(R.id.RadioDuration2, 2);
		mapDurations.put(R.id.RadioDuration4, 4);
		radioGroupDuration = (RadioGroup)findViewById(R.id.RadioGroupDuration);
		radioGroupDuration.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// SparseIntArray.get returns 0 for an id that is not mapped.
				int duration = mapDurations.get(checkedId);
				context().bank().setDuration(duration);
				context().onDurationChanged();
			}
		});
		
		mapOctave = new SparseIntArray(3);
		mapOctave.put(R.id.RadioOctave0, 0);
		mapOctave.put(R.id.RadioOctave1, 1);
		mapOctave.put(R.id.RadioOctave2, 2);
		radioGroupOctave = (RadioGroup)findViewById(R.id.RadioGroupOctave);
		radioGroupOctave.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int octave = mapOctave.get(checkedId);
				// The scale is rebuilt from the new octave before the grid is asked to update.
				context().bank().setOctave(octave);
				context().bank().refreshScale();
				context().updateViewGrid();
			}
		});
		
		checkPortamento = (CheckBox)findViewById(R.id.CheckPortamento);
		checkPortamento.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				context().bank().setPortamento(isChecked);
				seekPortamentoTime.setEnabled(isChecked);
			}
		});

		seekPortamentoTime = (SeekBar)findViewById(R.id.SeekPortamentoTime);
		seekPortamentoTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				context().bank().setPortamentoTime(progress);				
			}
		});
				
		// initial state:
		RadioButton radioDuration = (RadioButton)findViewById(mapDurations.keyAt(mapDurations.indexOfValue(context().bank().getDuration())));
		radioDuration.setChecked(true);
		RadioButton radioOctave = (RadioButton)findViewById(mapOctave.keyAt(mapOctave.indexOfValue(context().bank().getOctave())));
		radioOctave.setChecked(true);
		// The checkbox is set to the opposite of the bank value and performClick toggles it back,
		// which fires the listener so the seek bar's enabled state matches.
		checkPortamento.setChecked( !context().bank().getPortamento() );
		seekPortamentoTime.setProgress(context().bank().getPortamentoTime());
		checkPortamento.performClick();
	}
	
}
