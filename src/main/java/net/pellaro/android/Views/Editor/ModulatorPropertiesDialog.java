/*
 * Shows and edits a modulator bank's duration, its waveform, and its noise and VCO volumes. init
 * builds the map from radio-button id to duration and wires each control to write into the bank.
 * It then loads the current bank values into the controls. The text views are looked up before
 * those loads because setting a seek bar's progress can fire its listener, and the listener writes
 * to them.
 */
package net.pellaro.android.Views.Editor;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Conversions;

public class ModulatorPropertiesDialog extends CommonPropertiesDialog {
    private RadioGroup radioGroupDuration;
    private Spinner spinnerWaveforms;
    private SeekBar seekNoiseVol, seekVcoVol;
    private TextView textNoiseVol, textVcoVol;
    /**
     * Maps each radio-button id to its duration: 1, 2 or 4.
     */
    protected SparseIntArray mapDurations;

    public ModulatorPropertiesDialog(CommonAct context, ModelBank bank) {
        super(context, bank);
    }

    @Override
    protected int getCustomLayout() {
        return R.layout.modulator_properties;
    }


    public ModulatorAct context(){return ((ModulatorAct) context);}
    @Override
    protected void init() {
        mapDurations = new SparseIntArray(3);
        mapDurations.put(R.id.RadioDuration1, 1);
        mapDurations.put(R.id.RadioDuration2, 2);
        mapDurations.put(R.id.RadioDuration4, 4);

        radioGroupDuration = (RadioGroup) findViewById(R.id.RadioGroupDuration);
        radioGroupDuration.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Stores the duration for the checked button and has the activity update the
                // player. SparseIntArray.get returns 0 for an id that is not in the map.
                bank.setDuration(mapDurations.get(checkedId));
                context().updatePlayerDuration();
            }
        });

        spinnerWaveforms = (Spinner) findViewById(R.id.SpinnerWaveforms);
        spinnerWaveforms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Writes only when the pick differs, so the initial setSelection below, which uses
                // the stored waveform, causes no write.
                if ( context().bank().getWaveform() != position) {
                    context().bank().setWaveform(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });
        spinnerWaveforms.setAdapter(new CommonModulationsAdapter(context, false, true));

        seekNoiseVol = (SeekBar)findViewById(R.id.SeekNoiseVol);
        seekNoiseVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int p, boolean b) {
                // The fader position is stored as is, and the label is filled from the value read
                // back from the bank through Conversions.getFaderValue.
                context().bank().setNoiseVol(p);
                textNoiseVol.setText(Conversions.getFaderValue(context().bank().getNoiseVol(), true));
            }
        });

        textNoiseVol = (TextView)findViewById(R.id.TextNoiseVol);

        seekVcoVol = (SeekBar)findViewById(R.id.SeekVcoVol);
        seekVcoVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int p, boolean b) {
                context().bank().setVcoVol(p);
                textVcoVol.setText(Conversions.getFaderValue(context().bank().getVcoVol(), true));
            }
        });

        textVcoVol = (TextView)findViewById(R.id.TextVcoVol);

        // Finds the button whose mapped duration equals the bank's. The bank's duration must be 1,
        // 2 or 4, or indexOfValue returns -1 and keyAt is given -1. Checking the button fires the
        // group listener, which stores the same duration again and updates the player.
        RadioButton radio = (RadioButton) findViewById(mapDurations.keyAt(mapDurations.indexOfValue(bank.getDuration())));
        radio.setChecked(true);
        // updateUI
        seekNoiseVol.setProgress(context().bank().getNoiseVol());
        // Labels are set explicitly because setProgress with an unchanged value does not call the
        // listener.
        textNoiseVol.setText(Conversions.getFaderValue(context().bank().getNoiseVol(), true));
        seekVcoVol.setProgress(context().bank().getVcoVol());
        textVcoVol.setText(Conversions.getFaderValue(context().bank().getVcoVol(), true));
        spinnerWaveforms.setSelection(context().bank().getWaveform());
    }

}
