/*
 * These tests drive the modulator editor, opened through the LinearDev3 device row. They read the
 * model container's current bank as the ModelBankModulator being edited, so that bank must be read
 * after the activity opens. Spinner selections are delivered through posted callbacks, so the main
 * looper is idled before the bank is checked, while seek bar changes are applied as they happen.
 * The tests cover the LFO and sample-and-hold curves, touch editing of a curve, the properties
 * dialog, and playing, which sends the bank to the server so the stored XML can be compared with
 * the model.
 */
package net.pellaro.android.Views.Editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.PointF;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.Models.Bank.ModelBankModulator;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Conversions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The modulator editor, opened from a loop's new modulator channel. */
@RunWith(RobolectricTestRunner.class)
public class ModulatorActTest {

	private ModulatorAct act;
	private ModelBankModulator bank;

	@Before
	public void setUp() throws Exception {
		// Host.start must come before login, so that the login reaches a running server.
		Host.start();
		Host.login("modder");
		act = Devices.open(ModulatorAct.class, R.id.LinearDev3);
		// open() makes the modulator the current bank; read before it, the container would not
		// hold this bank.
		bank = (ModelBankModulator) ((App) RuntimeEnvironment.getApplication()).modelContainer().getCurrentBank();
	}

	private void seek(int id, int progress) {
		((SeekBar) act.findViewById(id)).setProgress(progress);
	}

	@Test
	public void eachCurveIsDrawnAndModulated() {
		// The LFO's own controls show only on its curve.
		assertEquals(View.INVISIBLE, act.findViewById(R.id.LinearLfo).getVisibility());
		// The view menu is opened first, and the LFO curve is then chosen from it.
		act.findViewById(R.id.ButtonView).performClick();
		act.findViewById(R.id.ButtonViewLfo).performClick();
		// The LFO panel's visibility changes in a posted step, so the looper is idled before the
		// check.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, act.findViewById(R.id.LinearLfo).getVisibility());
		((Spinner) act.findViewById(R.id.SpinnerLfoWaveforms)).setSelection(2);
		// A SeekLfoCycles progress of 3 is stored as 8 cycles, as the check below shows.
		seek(R.id.SeekLfoCycles, 3);
		// The spinner's selection is delivered through the looper, so the waveform reaches the
		// bank only after this idle.
		ShadowLooper.idleMainLooper();
		assertEquals(2, bank.getLfoWaveform());
		assertEquals(8, bank.getLfoCycles());

		// Sample and hold, with its count of samples.
		((Spinner) act.findViewById(R.id.SpinnerMods)).setSelection(5);
		ShadowLooper.idleMainLooper();
		// Curve 1 is the one on show, the LFO curve chosen above. Waveform 5 is sample and hold,
		// which brings up the SeekSamples bar.
		assertEquals(5, bank.getBendModWaveform(1));
		assertEquals(View.VISIBLE, act.findViewById(R.id.SeekSamples).getVisibility());
		seek(R.id.SeekSamples, 12);
		seek(R.id.SeekDepth, 30);
		seek(R.id.SeekRepetition, 2);
		seek(R.id.SeekShift, 25);
		// A sample count of 12 sizes the sample-and-hold table to 12 entries.
		assertEquals(12, bank.getTableSampleAndHolds(1).length);
		assertEquals(30, bank.getBendModDepth(1));
		// A SeekRepetition progress of 2 gives 4 cycles; the label shows the stored value,
		// "Cycles: 4".
		assertEquals(4, bank.getBendModCycles(1));
		assertEquals(25, bank.getBendModPhase(1));
		assertEquals("Cycles: 4", ((TextView) act.findViewById(R.id.TextRepetition)).getText().toString());

		// Devices.layout gives the views a size, so the touch coordinates below map onto the
		// curve.
		Devices.layout(act);
		CommonBendView bend = (CommonBendView) act.findViewById(R.id.bendview);
		// A tap at half the width and a third of the height from the top adds a middle point at x
		// 0.5, y 1 - 1/3 = 2/3: y counts up from the bottom. The curve then has 3 points.
		Devices.tap(bend, bend.getWidth() / 2, bend.getHeight() / 3);
		ArrayList<PointF> points = bank.getPoints(1);
		assertEquals(3, points.size());
		assertEquals(0.5f, points.get(1).x, 0.01f);
		assertEquals(2f / 3, points.get(1).y, 0.05f);

		// The other curves keep their own settings.
		act.findViewById(R.id.ButtonView).performClick();
		act.findViewById(R.id.ButtonViewVca).performClick();
		ShadowLooper.idleMainLooper();
		// Curve 4, the VCA curve, still has its 2 points, and the spinner shows curve 4's own
		// waveform.
		assertEquals(2, bank.getPoints(4).size());
		// The LFO panel is hidden again, because curve 4 is not the LFO curve.
		assertEquals(View.INVISIBLE, act.findViewById(R.id.LinearLfo).getVisibility());
		assertEquals(bank.getBendModWaveform(4), ((Spinner) act.findViewById(R.id.SpinnerMods)).getSelectedItemPosition());
		assertEquals(8, bank.getBendModCycles(4));
	}

	@Test
	public void propertiesSetTheLengthWaveformAndVolumes() {
		act.findViewById(R.id.ImageProperties).performClick();
		Dialog properties = ShadowDialog.getLatestDialog();
		((RadioButton) properties.findViewById(R.id.RadioDuration4)).setChecked(true);
		((Spinner) properties.findViewById(R.id.SpinnerWaveforms)).setSelection(3);
		((SeekBar) properties.findViewById(R.id.SeekNoiseVol)).setProgress(20);
		((SeekBar) properties.findViewById(R.id.SeekVcoVol)).setProgress(90);
		// The waveform spinner's change is delivered through the looper, so it is idled before any
		// of the four values is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(4, bank.getDuration());
		assertEquals(3, bank.getWaveform());
		assertEquals(20, bank.getNoiseVol());
		assertEquals(90, bank.getVcoVol());
		assertEquals("+4.0 db", ((TextView) properties.findViewById(R.id.TextVcoVol)).getText().toString());
	}

	@Test
	public void playsWhatTheServerRendersAndSaves() throws Exception {
		((Spinner) act.findViewById(R.id.SpinnerMods)).setSelection(5);
		ShadowLooper.idleMainLooper();
		// With 4 samples, the table read just below has 4 values.
		seek(R.id.SeekSamples, 4);
		String samples = "";
		for (float sample : bank.getTableSampleAndHolds(0))
			samples += "|" + Conversions.floatToString(sample);
		act.findViewById(R.id.ButtonPlay).performClick();
		// Play renders on the server, and the render stores the bank under its id, so the XML can
		// be read once the tasks finish.
		Host.finishTasks(act);
		assertTrue(act.getPlayer().isPlaying());
		String xml = Host.server.store.banks.get(bank.id).xml;
		assertTrue(xml.contains("device=\"modulator\""));
		// The sample-and-hold steps are saved as they are.
		assertTrue(xml, xml.contains("vco_freq_bend_samples=\"" + samples.substring(1) + "\""));
	}
}
