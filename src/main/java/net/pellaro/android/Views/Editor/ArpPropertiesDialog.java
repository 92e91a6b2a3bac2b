/*
 * Arpeggiator properties panel built on the shared properties dialog: getCustomLayout names the
 * inner layout and init wires its controls to the bank. Note duration is written to this.bank and
 * the owning activity is told, while portamento time and its on/off flag go through the activity's
 * bank. Each control is given its current value before its listener is attached, so the initial
 * values are not written back.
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

/**
 * Custom dialog for arpeggiator properties
 */
public class ArpPropertiesDialog extends CommonPropertiesDialog {
    /**
     * Radiobutton group for duration choice
     */
    private RadioGroup radioGroupDuration;
    /**
     * Helper array for duration choice
     */
    protected SparseIntArray mapDurations;
    /**
     * Seekbar to set portamento
     */
    private SeekBar seekPortamentoTime;
    /**
     * Check box for portamento
     */
    private CheckBox checkPortamento;

    /**
     * Default constructor
     *
     * @param CommonAct context
     * @param ModelBank bank
     */
    public ArpPropertiesDialog(CommonAct context, ModelBank bank) {
        super(context, bank);
    }

    /**
     * Defines which layout shall be used inside custom inner layout
     *
     * @return
     */
    @Override
    protected int getCustomLayout() {
        return R.layout.arpeggiator_properties;
    }

    /**
     * Returns arp activity - act
     *
     * @return ArpAct
     */
    public ArpAct context() {
        // The constructor accepts any CommonAct, so this cast throws ClassCastException unless the
        // dialog was opened from an ArpAct.
        return (ArpAct) this.context;
    }

    /**
     * Init the view objects and set listeners
     */
    @Override
    protected void init() {
        // Maps each radio button id to its duration value: 1, 2 or 4.
        this.mapDurations = new SparseIntArray(3);
        this.mapDurations.put(R.id.RadioDuration1, 1);
        this.mapDurations.put(R.id.RadioDuration2, 2);
        this.mapDurations.put(R.id.RadioDuration4, 4);

        this.radioGroupDuration = (RadioGroup) this.findViewById(R.id.RadioGroupDuration);
        // Reverse lookup from the bank's duration to its button id: for duration 4, indexOfValue
        // returns the index of value 4 and keyAt gives RadioDuration4. The duration must be 1, 2
        // or 4 for a button to be found.
        RadioButton radioDuration = (RadioButton) this.findViewById(this.mapDurations.keyAt(this.mapDurations.indexOfValue(this.bank.getDuration())));
        // Checked before the listener is set, so opening the dialog does not call setDuration or
        // onDurationChanged.
        radioDuration.setChecked(true);
        this.radioGroupDuration.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (group.getId() == R.id.RadioGroupDuration) {
                    // An id missing from the map yields 0.
                    int duration = ArpPropertiesDialog.this.mapDurations.get(checkedId);
                    ArpPropertiesDialog.this.bank.setDuration(duration);
                    ArpPropertiesDialog.this.context().onDurationChanged();
                }
            }
        });

        this.seekPortamentoTime = (SeekBar) this.findViewById(R.id.SeekPortamentoTime);
        // Set before the listener is attached, so the bank's stored time is not written back on
        // open.
        this.seekPortamentoTime.setProgress(this.context().bank().getPortamentoTime());
        this.seekPortamentoTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Writes on every change, including changes not made by the user.
                ArpPropertiesDialog.this.context().bank().setPortamentoTime(progress);
            }
        });

        this.checkPortamento = (CheckBox) this.findViewById(R.id.CheckPortamento);
        this.checkPortamento.setChecked(this.context().bank().getPortamento());
        // The seek bar is enabled only while portamento is on, both at start and on each toggle
        // below.
        this.seekPortamentoTime.setEnabled(this.context().bank().getPortamento());
        this.checkPortamento.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                ArpPropertiesDialog.this.context().bank().setPortamento(isChecked);
                ArpPropertiesDialog.this.seekPortamentoTime.setEnabled(isChecked);
            }
        });
    }
}
