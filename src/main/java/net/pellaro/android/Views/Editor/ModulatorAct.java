/*
 * Lets the user edit the modulation curves of a modulator bank. Five curves, picked from a pop-up
 * row of image buttons, share one CommonBendView, one modulation-function spinner and one set of
 * seek bars. currentBend is the shared index: choosing a curve runs updateBend, which copies that
 * curve's points and modulation settings from the bank into the view and the controls. Edits flow
 * back the other way. Seek-bar changes go through onProgressChanged, point drags through
 * onPointsChanged and spinner picks through their listeners, and each writes to the bank for
 * currentBend and redraws the view. Player progress is folded into the bank's own loop length
 * before it is drawn on the curve.
 */
package net.pellaro.android.Views.Editor;

import android.graphics.PointF;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import net.pellaro.android.Models.Bank.ModelBankModulator;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.MusicPlayer;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.HelpTip;

public class ModulatorAct extends CommonAct implements SeekBar.OnSeekBarChangeListener, CommonBendView.ViewBendListener, AdapterView.OnItemSelectedListener, MusicPlayer.OnPlayerProgressListener {
    private CommonBendView bendView;
    private Spinner spinnerLfoWaveforms, spinnerModFunction;
    private SeekBar seekModDepth, seekModRepetition, seekModShift, seekModSamples, seekLfoCycles;
    private TextView textDepth, textRepetition, textShift, textModSamples;
    private ImageButton bViewVcoFreq, bViewLfo, bViewVcfCutoff, bViewVcfRes, bViewVca, bView;
    private LinearLayout linearViewMode;
    protected ModelBankModulator bank;
    /**
     * Curve chooser buttons in curve-index order: 0 VCO frequency, 1 LFO, 2 VCF cutoff, 3 VCF
     * resonance, 4 VCA. A button's position in this array is the value currentBend takes when that
     * button is clicked.
     */
    private ImageButton[] viewButtons;
    /**
     * Index into viewButtons and into the bank's per-curve data, used by every per-curve bank read
     * and write in this class. Changing it without calling updateBend would leave the controls
     * showing another curve's values.
     */
    private int currentBend = 0;

    @Override
    protected void init() {
        // The current bank must be a ModelBankModulator; any other bank type makes this cast throw
        // ClassCastException.
        bank = (ModelBankModulator) app().modelContainer().getCurrentBank();
        // Without a current bank nothing can be shown, so the app is restarted and none of the
        // views or fields below are set up.
        if (bank == null) Util.restartApp(this);
        else {
            bank.startInit();
            setContentView(R.layout.modulator);
            super.init();

            bendView = (CommonBendView) findViewById(R.id.bendview);
            bendView.setListener(this);

            spinnerLfoWaveforms = (Spinner) findViewById(R.id.SpinnerLfoWaveforms);
            spinnerLfoWaveforms.setOnItemSelectedListener(this);
            spinnerLfoWaveforms.setAdapter(new CommonModulationsAdapter(this, false, false));

            spinnerModFunction = (Spinner) findViewById(R.id.SpinnerMods);
            spinnerModFunction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Position -1 is AdapterView.INVALID_POSITION, meaning nothing is selected, so
                    // the modulation controls are hidden.
                    int state = position == -1 ? View.INVISIBLE : View.VISIBLE;

                    seekModDepth.setVisibility(state);
                    seekModRepetition.setVisibility(state);
                    seekModShift.setVisibility(state);

                    textRepetition.setVisibility(state);
                    textShift.setVisibility(state);
                    textDepth.setVisibility(state);

                    // Only the sample-and-hold function uses the sample-count control, so it is shown for
                    // that one alone.
                    state = position == CommonBendView.FUNCTION_SH ? View.VISIBLE : View.INVISIBLE;
                    seekModSamples.setVisibility(state);
                    textModSamples.setVisibility(state);

                    // The bank is written only when the pick differs from the stored function. The
                    // programmatic setSelection in updateBend already matches the stored value, so
                    // it causes no write or redraw.
                    if(bank.getBendModWaveform(currentBend) != spinnerModFunction.getSelectedItemPosition()) {
                        bank.setBendModWaveform(currentBend, spinnerModFunction.getSelectedItemPosition());
                        bendView.setModFunction(bank.getBendModWaveform(currentBend));
                        bendView.invalidate();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            spinnerModFunction.setAdapter(new CommonModulationsAdapter(this, true, false));

            seekModDepth = (SeekBar) findViewById(R.id.SeekDepth);
            seekModDepth.setOnSeekBarChangeListener(this);
            textDepth = (TextView) findViewById(R.id.TextDepth);

            seekModRepetition = (SeekBar) findViewById(R.id.SeekRepetition);
            seekModRepetition.setOnSeekBarChangeListener(this);
            textRepetition = (TextView) findViewById(R.id.TextRepetition);

            seekModShift = (SeekBar) findViewById(R.id.SeekShift);
            seekModShift.setOnSeekBarChangeListener(this);
            textShift = (TextView) findViewById(R.id.TextShift);

            seekModSamples = (SeekBar) findViewById(R.id.SeekSamples);
            seekModSamples.setOnSeekBarChangeListener(this);
            textModSamples = (TextView) findViewById(R.id.TextSamples);

            seekLfoCycles = (SeekBar) findViewById(R.id.SeekLfoCycles);
            seekLfoCycles.setOnSeekBarChangeListener(this);

            linearViewMode = (LinearLayout) findViewById(R.id.LinearViewMode);
            View.OnClickListener viewOnClick = new View.OnClickListener() {
                public void onClick(View v) {
                    ImageButton b = (ImageButton) v;

                    // The clicked button's index in viewButtons becomes the new curve. A view that
                    // is not in the array leaves currentBend unchanged.
                    for (int i = 0; i < viewButtons.length; i++) {
                        if (viewButtons[i].getId() == v.getId()) {
                            currentBend = i;
                            break;
                        }
                    }
                    updateBend();
                    // The toggle button takes the chosen curve's icon so it shows which curve is
                    // being edited, and the chooser row is closed.
                    bView.setImageDrawable(b.getDrawable());
                    linearViewMode.setVisibility(View.GONE);
                }
            };

            bViewVcoFreq = (ImageButton) findViewById(R.id.ButtonViewVcoFreq);
            bViewVcoFreq.setOnClickListener(viewOnClick);
            bViewLfo = (ImageButton) findViewById(R.id.ButtonViewLfo);
            bViewLfo.setOnClickListener(viewOnClick);
            bViewVcfCutoff = (ImageButton) findViewById(R.id.ButtonViewVcfCutoff);
            bViewVcfCutoff.setOnClickListener(viewOnClick);
            bViewVcfRes = (ImageButton) findViewById(R.id.ButtonViewVcfRes);
            bViewVcfRes.setOnClickListener(viewOnClick);
            bViewVca = (ImageButton) findViewById(R.id.ButtonViewVca);
            bViewVca.setOnClickListener(viewOnClick);

            // The array is filled after the click listeners are attached; the handlers read it
            // only when a button is tapped.
            viewButtons = new ImageButton[5];
            viewButtons[0] = bViewVcoFreq;
            viewButtons[1] = bViewLfo;
            viewButtons[2] = bViewVcfCutoff;
            viewButtons[3] = bViewVcfRes;
            viewButtons[4] = bViewVca;

            bView = (ImageButton) findViewById(R.id.ButtonView);
            bView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opening the chooser disables the button of the curve already shown so it
                    // cannot be picked again; a second tap closes the row.
                    if (linearViewMode.getVisibility() != View.VISIBLE) {
                        for (int i = 0; i < viewButtons.length; i++) {
                            if (i == currentBend)
                                viewButtons[i].setEnabled(false);
                            else
                                viewButtons[i].setEnabled(true);
                        }
                        linearViewMode.setVisibility(View.VISIBLE);
                    } else
                        linearViewMode.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected ModelBankModulator bank() {
        return bank;
    }

    @Override
    protected CommonPropertiesDialog createPropertiesDialog() {
        return new ModulatorPropertiesDialog(this, bank);
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        // Controls are only disabled here, never re-enabled.
        if (!isEnabled) {
            spinnerModFunction.setEnabled(false);
            seekModDepth.setEnabled(false);
            seekModRepetition.setEnabled(false);
            seekModSamples.setEnabled(false);
            seekModShift.setEnabled(false);
            bendView.setEnabled(false);
        }

        spinnerLfoWaveforms.setSelection(bank.getLfoWaveform());
        seekLfoCycles.setProgress(transformProgress(seekLfoCycles,bank.getLfoCycles()));

        // The click runs the chooser handler, which selects curve 0, calls updateBend and copies
        // its icon to the toggle button, so the screen reopens on the VCO frequency curve.
        bViewVcoFreq.performClick();
        updateBend();
    }

    /**
     * Loads curve currentBend from the bank into the bend view and the controls. The writes back
     * to the bank that happen during this, from setMax and from the direct onProgressChanged
     * calls, fall between startInit and stopInit.
     */
    protected void updateBend() {
        bank.startInit();
        // Read before setMax: a new max makes the listener write the previous curve's position here.
        int cycles = bank.getBendModCycles(currentBend);

        // The LFO waveform spinner and the LFO cycle row apply only to curve 1.
        spinnerLfoWaveforms.setVisibility(currentBend == 1 ? View.VISIBLE : View.INVISIBLE);
        ((LinearLayout) findViewById(R.id.LinearLfo)).setVisibility(currentBend == 1 ? View.VISIBLE : View.INVISIBLE);

        // The repetition bar stores a power-of-two exponent, so its max sets the top cycle count:
        // 9 allows 1 to 512 cycles for curve 0, 4 allows up to 16 for the LFO curve, and 6 allows
        // up to 64 for curves 2 to 4. Y-axis labels exist only for the two frequency curves; the
        // other curves pass null.
        String[] pointNames = null;
        switch (currentBend) {
            case 0: {
                seekModRepetition.setMax(9);
                pointNames = new String[5];
                pointNames[0] = "800 Hz";
                pointNames[1] = "625 Hz";
                pointNames[2] = "450 Hz";
                pointNames[3] = "275 Hz";
                pointNames[4] = "100 Hz";
                break;
            }
            case 1: {
                seekModRepetition.setMax(4);
                break;
            }
            case 2: {
                seekModRepetition.setMax(6);
                pointNames = new String[5];
                pointNames[0] = "3 kHz";
                pointNames[1] = "2.4 kHz";
                pointNames[2] = "1.7 kHz";
                pointNames[3] = "1.1 kHz";
                pointNames[4] = "500 Hz";
                break;
            }
            case 3:
            case 4:
                seekModRepetition.setMax(6);
        }

        bendView.setPoints(bank.getPoints(currentBend));
        bendView.setPointsYNames(pointNames);
        bendView.setModFunction(bank.getBendModWaveform(currentBend));
        bendView.setModDepth(bank.getBendModDepth(currentBend));
        bendView.setModRepetition(bank.getBendModCycles(currentBend));
        bendView.setModShift(bank.getBendModPhase(currentBend));
        bendView.setModSamples(bank.getTableSampleAndHolds(currentBend));

        spinnerModFunction.setSelection(bank.getBendModWaveform(currentBend));

        seekModDepth.setProgress(transformProgress(seekModDepth, bank.getBendModDepth(currentBend)));
        // onProgressChanged ignores its progress argument and reads the bar itself. Calling it
        // directly refreshes the label and the bend view even when setProgress left the value
        // unchanged and so fired no callback.
        onProgressChanged(seekModDepth, 0, false);

        // Uses the count saved before setMax, so the bar shows this curve's own cycles.
        // onProgressChanged then writes those cycles back to the bank and the view.
        seekModRepetition.setProgress(transformProgress(seekModRepetition, cycles));
        onProgressChanged(seekModRepetition, 0, false);

        seekModSamples.setProgress(bank.getBendModSamples(currentBend));
        onProgressChanged(seekModSamples, 0, false);

        seekModShift.setProgress(bank.getBendModPhase(currentBend));
        onProgressChanged(seekModShift, 0, false);
        bank.stopInit();

    }

    @Override
    public void onPlayerProgressChange(float progress) {
        // Progress 1.0 is pulled just below 1 so the modulo below does not wrap the end of the
        // song back to the start of the curve.
        if (progress >= 1.0f) progress = 0.999f;
        // Integer ratio of the parent's duration to this bank's. For example, parent 4 and bank 1
        // give 4, so progress 0.3 becomes 1.2 and the modulo leaves 0.2, the position within the
        // bank's current pass. Clamped progress 0.999 gives 3.996, which becomes 0.996.
        int ratio = bank.getParent().getDuration() / bank.getDuration();
        progress = (progress * ratio) % 1.0f;
        bendView.onPlayerProgressChange(progress);
    }

    @Override
    public void onPointsChanged(CommonBendView bendView, ArrayList<PointF> points) {
        bank.setPoints(currentBend, points);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Handles the LFO waveform spinner. The bank is written only on a real change, so the
        // setSelection in updateUI does not rewrite it.
        if (bank.getLfoWaveform() != position)
            bank.setLfoWaveform(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    /**
     * Maps the bar's position to a value with transformProgress, stores it in the bank for
     * currentBend (or for the LFO), then updates the matching label and the bend view. The
     * progress argument is unused, which lets updateBend call this with 0.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int p = transformProgress(seekBar);
        if (seekBar.getId() == R.id.SeekLfoCycles) {
            ((TextView) findViewById(R.id.TextCycles)).setText(getString(R.string.cycles)+ ": " + p);
            bank.setLfoCycles(p);
        } else if (seekBar.getId() == R.id.SeekDepth)
        {
            bank.setBendModDepth(currentBend, p);
            bendView.setModDepth(p);
            bendView.invalidate();
        }
        else if (seekBar.getId() == R.id.SeekRepetition) {
            p = transformProgress(seekModRepetition);


            bank.setBendModCycles(currentBend, p);
            textRepetition.setText(getString(R.string.cycles)+ ": " + p);
            bendView.setModRepetition(p);
            bendView.invalidate();
        } else if (seekBar.getId() == R.id.SeekShift) {
            bank.setBendModPhase(currentBend, p);
            bendView.setModShift(p);
            bendView.invalidate();
        } else if (seekBar.getId() == R.id.SeekSamples) {
            textModSamples.setText(getString(R.string.samples) + ": " + p);
            // The sample count is stored only when it changes. setCountSamples returns what the
            // view's setModSamples takes, the same kind of value updateBend reads from
            // getTableSampleAndHolds.
            if (p != bank.getBendModSamples(currentBend)) {
                bendView.setModSamples(bank.setCountSamples(currentBend, p));
                bendView.invalidate();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    /**
     * Turns a seek position into a stored value. The repetition and LFO cycle bars count in powers
     * of two (position 3 gives 8); other bars pass the position through unchanged.
     */
    private int transformProgress(SeekBar seek) {
        float fp = (float)seek.getProgress();
        return (seek.getId() == R.id.SeekRepetition ? (int)Math.pow(2.0f,fp) : seek.getId() == R.id.SeekLfoCycles ? (int)Math.pow(2.0f,fp) : (int)fp);
    }

    /**
     * Goes the other way, from a stored value to a seek position. Repetition and LFO cycle counts
     * go through Conversions.unPow; other values are returned as given.
     */
    private int transformProgress(SeekBar seek, int p)
    {
        if (seek.getId() == R.id.SeekRepetition)
            p = Conversions.unPow(p);
        else if (seek.getId() == R.id.SeekLfoCycles)
            p = Conversions.unPow(p);
        else if (seek.getId() == R.id.SeekDepth) { }
        return p;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.modulator_menu, menu);
        // The debug entry is kept only when ModelSettings.debug is set.
        if (ModelSettings.debug == false) menu.removeItem(R.id.itemDebug);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // No item is handled here; every selection goes to the parent class.
            default:return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public HelpTip[] getDemoSongTips() {
        // Builds five tips for the demo song, each with its own gravities and offsets; only the
        // fourth one carries an illustration.
        HelpTip[] tips = new HelpTip[5];
        tips[0] = new HelpTip(R.string.tips_mod_intro_title, R.string.tips_mod_intro, 0,Gravity.BOTTOM,Gravity.BOTTOM,-100,-100);
        tips[1] = new HelpTip(R.string.tip_mod_curves_title, R.string.tip_mod_curves, 0,Gravity.BOTTOM,Gravity.LEFT,222,60);
        tips[2] = new HelpTip(R.string.tips_mod_bend_title, R.string.tips_mod_bend, 270,Gravity.TOP,Gravity.BOTTOM | Gravity.RIGHT,100,10);
        tips[3] = new HelpTip(R.string.tip_mod_diagram_title, R.string.tip_mod_diagram, 270,Gravity.TOP,Gravity.BOTTOM,-100,-100);
        tips[3].setImage(R.drawable.tutorial_mod);
        tips[4] = new HelpTip(R.string.tips_bank_final_title, R.string.tips_bank_final, 90,Gravity.TOP,Gravity.BOTTOM,-100,-100);
        return tips;
    }

    @Override
    public HelpTip[] getTutorialTips() {
        // This screen has no tutorial tips.
        return new HelpTip[0];
    }
}
