/*
 * Edits drum bank properties in a dialog built on the common properties dialog. A radio group
 * picks a step duration of 1, 2 or 4, and three seek bars set reverb time, effect volume and
 * decay. init fills the controls from the bank and then attaches listeners. Each later change is
 * written straight to the bank, after which the labels are refreshed or the activity is told the
 * duration changed.
 */
package net.pellaro.android.Views.Editor;

import android.util.SparseIntArray;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Conversions;

public class DrumsPropertiesDialog extends CommonPropertiesDialog implements RadioGroup.OnCheckedChangeListener, 
SeekBar.OnSeekBarChangeListener{

	protected SparseIntArray mapDurations;
	private RadioGroup radioGroupDuration;
	private TextView textFxTime, textFxDecay, textFxVol;
	private SeekBar seekFxTime, seekFxDecay, seekFxVol;

	public DrumsPropertiesDialog(CommonAct context, ModelBank bank) {
		super(context, bank);
	}

	@Override
	protected int getCustomLayout(){
		return R.layout.drums_properties;
	}

	/**
	 * The dialog must be opened from a DrumsAct, or this cast fails.
	 */
	public DrumsAct context(){
		return (DrumsAct) context;
	}
	
	@Override
	protected void init(){
		//properties
		radioGroupDuration = ((RadioGroup)findViewById(R.id.RadioGroupDuration));
		// Maps radio ids to durations; the reverse lookup below finds the button whose value
		// equals the bank duration, which must be 1, 2 or 4.
		mapDurations=new SparseIntArray(3);

		mapDurations.put(R.id.RadioDuration1, 1);
		mapDurations.put(R.id.RadioDuration2, 2);
		mapDurations.put(R.id.RadioDuration4, 4);

		((RadioButton)findViewById(
				mapDurations.keyAt(mapDurations.indexOfValue(context().bank().getDuration()))
				)).setChecked(true);

		// Listeners are attached after the initial check and progress values are set, so filling
		// the controls writes nothing back to the bank.
		radioGroupDuration.setOnCheckedChangeListener(this);
		//properties - fx

		textFxVol = (TextView) findViewById(R.id.TextFxVol);
		textFxDecay = (TextView) findViewById(R.id.TextFxDecay);
		textFxTime = (TextView) findViewById(R.id.TextFxTime);

		seekFxTime = (SeekBar) findViewById(R.id.SeekFxTime);
		seekFxDecay = (SeekBar) findViewById(R.id.SeekFxDecay);
		seekFxVol = (SeekBar) findViewById(R.id.SeekFxVol);

		seekFxTime.setProgress(context().bank().getFxTime());
		seekFxVol.setProgress(context().bank().getFxVol());
		seekFxDecay.setProgress(context().bank().getFxDecay());

		updateSeekbars();

		seekFxTime.setOnSeekBarChangeListener(this);
		seekFxDecay.setOnSeekBarChangeListener(this);
		seekFxVol.setOnSeekBarChangeListener(this);
	}

	/**
	 * Labels read the stored bank values, not the bars.
	 */
	protected void updateSeekbars(){


		textFxTime.setText(new StringBuilder().append(this.context.getString(R.string.reverb_time)).append(": ")
				.append(Conversions.getReverbTime(context().bank().getFxTime())));
		textFxVol.setText(new StringBuilder().append(this.context.getString(R.string.volume_min)).append(": ")
				.append(Conversions.getFaderValue(context().bank().getFxVol(), true	)));
		textFxDecay.setText(new StringBuilder().append(this.context.getString(R.string.decay)).append(": ")
				.append(context().bank().getFxDecay()));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		if(seekBar.getId()==R.id.SeekFxVol){
			context().bank().setFxVol(progress);
			updateSeekbars();
		}else if(seekBar.getId()==R.id.SeekFxTime){
			context().bank().setFxTime(progress);
			updateSeekbars();
		}else if(seekBar.getId()==R.id.SeekFxDecay){
			context().bank().setFxDecay(progress);
			updateSeekbars();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(group==radioGroupDuration){
			// An id missing from the map gives SparseIntArray's default of 0.
			int duration = mapDurations.get(checkedId);
			bank.setDuration(duration);
			context().onChangedDuration();
		}
	}

}
