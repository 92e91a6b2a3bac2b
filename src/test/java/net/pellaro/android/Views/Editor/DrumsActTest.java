/*
 * Runs the drums editor, DrumsAct, under Robolectric against the Host server, after logging in and
 * opening the editor through the device picker. Most steps are taps on the step grid, with
 * coordinates worked out from the grid view's private layout fields. The checks then read the
 * ModelBankDrums that the app container holds as its current bank. Saves and plays are queued as
 * tasks, and Host.finishTasks runs them before the stored XML is read back from Host.server.store.
 * Every test shares app, act, bank and grid from setUp, and a test that rebuilds the activity must
 * fetch grid again before it taps.
 */
package net.pellaro.android.Views.Editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.util.Xml;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.StringReader;
import java.util.ArrayList;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.Models.Bank.ModelBankDrums;
import net.pellaro.android.Models.Bank.ModelBankDrumsElem;
import net.pellaro.android.Models.Bank.ModelBankDrumsPresets;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Views.Common.DialogUpgrade;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/** The drums editor, opened from a loop's new drums channel. */
@RunWith(RobolectricTestRunner.class)
public class DrumsActTest {

	private App app;
	private DrumsAct act;
	private ModelBankDrums bank;
	/**
	 * tap reads its layout figures from this view through reflection, so it must be the grid of
	 * the activity being driven.
	 */
	private DrumsGridView grid;

	@Before
	public void setUp() throws Exception {
		// The server starts before the login that uses it, and both happen before the editor opens
		// so its requests have an account.
		Host.start();
		Host.login("drummer");
		app = (App) RuntimeEnvironment.getApplication();
		// Devices.open shows the editor for the device under R.id.LinearDev1, and that makes the
		// new drums bank the container's current bank, which the cast below relies on.
		act = Devices.open(DrumsAct.class, R.id.LinearDev1);
		bank = (ModelBankDrums) app.modelContainer().getCurrentBank();
		grid = (DrumsGridView) act.findViewById(R.id.ViewGrid);
	}

	/**
	 * Reads an int field of the grid by name. The unboxing throws if the field holds null, and the
	 * cast throws if the field is not an Integer.
	 */
	private int field(String name) {
		return (Integer) ReflectionHelpers.getField(grid, name);
	}

	/** A tap on a row's step (or, for step -1, on its label). */
	private void tap(int row, int step) {
		// Vertical centre of a row: every row above takes timeSizeY plus gridRowSpace, and half a
		// row is added. For example, initialY 10, timeSizeY 40 and gridRowSpace 2 put row 3 at 10
		// + 3 × 42 + 20 = 156.
		int y = field("initialY") + row * (field("timeSizeY") + field("gridRowSpace")) + field("timeSizeY") / 2;
		// A negative step taps at x 2, at the row's left edge where its label is. Otherwise the
		// tap lands mid-column: initialX 100 and timeSizeX 30 put step 1 at 100 + 30 + 15 = 145.
		Devices.tap(grid, step < 0 ? 2 : field("initialX") + step * field("timeSizeX") + field("timeSizeX") / 2, y);
	}

	/**
	 * Indexes the bank's element list, which holds only the kit's enabled elements, so after a kit
	 * change the row index and the element number can differ.
	 */
	private ModelBankDrumsElem row(int row) {
		return bank.getElements().get(row);
	}

	@Test
	public void aKitsRowsLeaveOutItsDisabledElementsAndStepsToggle() throws Exception {
		assertEquals("Acoustic kit", ((TextView) act.findViewById(R.id.ButtonInstrument)).getText().toString());
		// The default kit has 17 rows.
		assertEquals(17, bank.getElements().size());
		tap(0, 1);
		assertTrue(row(0).isTimePressed(1));
		// The second tap on the same step clears it, so a tap toggles a step.
		tap(0, 1);
		assertFalse(row(0).isTimePressed(1));

		act.findViewById(R.id.ButtonInstrument).performClick();
		Dialog kits = ShadowDialog.getLatestDialog();
		// The activity and the dialog's decor view must both be laid out, or the ListView creates
		// no children and getChildAt(1) returns null.
		Devices.layout(act);
		kits.getWindow().getDecorView().measure(1000, 1000);
		kits.getWindow().getDecorView().layout(0, 0, 1000, 1000);
		ListView list = (ListView) kits.findViewById(R.id.ListInstruments);
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The kit change reaches the button text only after the main looper runs its posted work.
		ShadowLooper.idleMainLooper();
		assertEquals("Electro kit", ((TextView) act.findViewById(R.id.ButtonInstrument)).getText().toString());
		// Elements 3 and 4 are disabled in this kit.
		assertEquals(15, bank.getElements().size());
		// With elements 3 and 4 left out, the row at index 3 plays element 5.
		assertEquals(5, row(3).getElement());

		// A bank whose only hits are on the kit's last row is not empty.
		Devices.layout(act);
		// Row 14 is the last of the 15 rows, and it maps to element 16.
		tap(14, 0);
		assertEquals(16, row(14).getElement());
		assertTrue(bank.hasNotes());
	}

	@Test
	public void aSavedFilterTypeGivesItsLevelToTheBarsSavedEmpty() throws Exception {
		// A hit comes first, because a bank with no notes is refused on save.
		tap(2, 0);
		bank.setVcfType(1);
		act.findViewById(R.id.ButtonSave).performClick();
		Host.finishTasks(act);
		XmlPullParser saved = Xml.newPullParser();
		// Parses the XML the server stored for this bank id, so the check covers what was saved
		// rather than the in-memory bank.
		saved.setInput(new StringReader(Host.server.store.banks.get(bank.id).xml));
		ModelBankDrums loaded = ModelBankDrums.createFromXml(saved, bank.id);
		// The loaded bank is given two bars so that bar index 1 exists, a bar that held no points
		// when it was saved.
		loaded.setDuration(2);
		// A delta of 0 demands that both bars start their cutoff curve at exactly the same level.
		assertEquals(bank.getPointsVcfCutoff(1).get(0).y, loaded.getPointsVcfCutoff(1).get(0).y, 0f);
	}

	@Test
	public void aSelectedRowGetsItsMixerQuickNotesAndPitch() {
		// Step -1 taps the row label, which selects the row.
		tap(1, -1);
		assertEquals(View.VISIBLE, act.findViewById(R.id.InstMixer).getVisibility());
		// The mixer takes the place of the action bar while a row is selected.
		assertEquals(View.GONE, act.findViewById(R.id.LinearActionBar).getVisibility());
		((SeekBar) act.findViewById(R.id.SeekInstVol)).setProgress(90);
		((SeekBar) act.findViewById(R.id.SeekInstFx)).setProgress(30);
		((SeekBar) act.findViewById(R.id.SeekInstPan)).setProgress(20);
		// Volume and fx take the seek bar's progress as it is.
		assertEquals(90, row(1).getVol());
		assertEquals(30, row(1).getFx());
		// The pan label is offset from the raw progress: a progress of 20 reads as -30.
		assertEquals("Pan -30", ((TextView) act.findViewById(R.id.TextInstPan)).getText().toString());

		// Quick notes cycle: every 4th step, every 2nd, all.
		act.findViewById(R.id.ButtonQuickNotes).performClick();
		// The first press fills every 4th step, so step 4 is on and step 2 is off.
		assertTrue(row(1).isTimePressed(4) && !row(1).isTimePressed(2));
		act.findViewById(R.id.ButtonQuickNotes).performClick();
		// The second press fills every 2nd step, so step 2 is on and step 3 is off.
		assertTrue(row(1).isTimePressed(2) && !row(1).isTimePressed(3));

		act.findViewById(R.id.ButtonPitch).performClick();
		Dialog pitch = ShadowDialog.getLatestDialog();
		((SeekBar) pitch.findViewById(R.id.SeekPitch)).setProgress(75);
		// The pitch dialog writes to the selected row straight away, and a progress of 75 reads as
		// +0.5 in its label.
		assertEquals(75, row(1).getPitch());
		assertEquals("Pitch: +0.5", ((TextView) pitch.findViewById(R.id.TextPitch)).getText().toString());

		// Tapping the selected row's label again deselects it and hides the mixer.
		tap(1, -1);
		assertEquals(View.GONE, act.findViewById(R.id.InstMixer).getVisibility());
	}

	@Test
	public void theVcfCurvesNeedTheRestrictionsFeature() {
		act.findViewById(R.id.ButtonView).performClick();
		act.findViewById(R.id.ButtonViewVcfCutoff).performClick();
		// Without the feature the upgrade dialog opens, and the flipper stays on its first child,
		// the grid.
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogUpgrade);
		ViewAnimator flipper = (ViewAnimator) act.findViewById(R.id.ViewFlipper);
		assertEquals(0, flipper.getDisplayedChild());

		// Features are set on the client's ModelFeatures singleton, which the editor checks when a
		// view button is pressed.
		ModelFeatures.instance().setFeatures(new String[] { "restrictions" });
		act.findViewById(R.id.ButtonViewVcfRes).performClick();
		// The resonance curve is the flipper's child at index 2.
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals(View.VISIBLE, act.findViewById(R.id.LinearVcfParameters).getVisibility());
		// A point drawn on the curve goes to the bar's resonance points.
		Devices.layout(act);
		CommonBendView bend = (CommonBendView) act.findViewById(R.id.BendVcfRes);
		Devices.tap(bend, bend.getWidth() / 2, bend.getHeight() / 4);
		ArrayList<android.graphics.PointF> points = bank.getPointsVcfRes(0);
		// The tapped point is inserted between the curve's two ends, so it sits in the middle at x
		// 0.5 within 0.01.
		assertEquals(3, points.size());
		assertEquals(0.5f, points.get(1).x, 0.01f);
	}

	@Test
	public void theMenuResetsPastesAndLoadsAPreset() {
		// With two bars, bar 2 exists for the paste, and the editor's next-bar button becomes
		// usable.
		bank.setDuration(2);
		tap(0, 0);
		tap(0, 3);
		act.findViewById(R.id.ButtonNext).performClick();
		// The time label counts bars from 1, so it reads 2 after one press of next.
		assertEquals("2", ((TextView) act.findViewById(R.id.TextTime)).getText().toString());
		shadowOf(act).clickMenuItem(R.id.itemPasteNotes);
		Dialog paste = ShadowDialog.getLatestDialog();
		ListView bars = (ListView) paste.findViewById(R.id.ListView);
		// The dialog's list is populated so its rows can be read and clicked. The regex allows any
		// number of spaces between "Bar" and "1".
		shadowOf(bars).populateItems();
		assertTrue(((TextView) bars.getChildAt(0).findViewById(R.id.TextName)).getText().toString().matches("Bar +1"));
		bars.performItemClick(bars.getChildAt(0), 0, 0);
		// Steps count across bars at 16 a bar, so bar 1's hits on steps 0 and 3 land on 16 and 19
		// in bar 2.
		assertTrue(row(0).isTimePressed(16) && row(0).isTimePressed(19));

		shadowOf(act).clickMenuItem(R.id.itemReset);
		// Reset clears only the bar on screen: step 16 is cleared while bar 1's step 0 stays.
		assertFalse(row(0).isTimePressed(16));
		assertTrue(row(0).isTimePressed(0));

		shadowOf(act).clickMenuItem(R.id.itemLoadPreset);
		ListView presets = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListView);
		shadowOf(presets).populateItems();
		// The dialog lists exactly the presets named in ModelBankDrumsPresets.
		assertEquals(ModelBankDrumsPresets.presetsNames.length, presets.getCount());
		presets.performItemClick(presets.getChildAt(0), 0, 0);
		// Each element takes its own row of the preset: the rock beat's snare on beats 2 and 4.
		int[] snare = ModelBankDrumsPresets.presetsEvents[0][1];
		for (int step = 0; step < 16; step++)
			assertEquals(snare[step] == 1, row(1).isTimePressed(step));
		// Bar 1's earlier hit on step 3 is gone, so loading a preset replaces hits rather than
		// merging with them.
		assertFalse(row(0).isTimePressed(3));
	}

	@Test
	public void propertiesSetTheLengthAndTheReverb() {
		act.findViewById(R.id.ImageProperties).performClick();
		Dialog properties = ShadowDialog.getLatestDialog();
		((RadioButton) properties.findViewById(R.id.RadioDuration4)).setChecked(true);
		((SeekBar) properties.findViewById(R.id.SeekFxTime)).setProgress(40);
		((SeekBar) properties.findViewById(R.id.SeekFxDecay)).setProgress(60);
		((SeekBar) properties.findViewById(R.id.SeekFxVol)).setProgress(80);
		assertEquals(4, bank.getDuration());
		assertEquals(40, bank.getFxTime());
		assertEquals(60, bank.getFxDecay());
		assertEquals(80, bank.getFxVol());
		// A reverb time progress of 40 reads as 2.0 seconds.
		assertEquals("Time: 2.0 s", ((TextView) properties.findViewById(R.id.TextFxTime)).getText().toString());
		// Next is enabled because the bank now has more than one bar.
		assertTrue(act.findViewById(R.id.ButtonNext).isEnabled());
	}

	@Test
	public void playsAndSavesButRefusesAnEmptyBankOrAnEarlySave() throws Exception {
		act.findViewById(R.id.ButtonSave).performClick();
		// An empty bank is refused with a toast, and no save task is queued.
		assertEquals(act.getString(R.string.bank_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(Task.getAll(act).isEmpty());

		tap(2, 0);
		// The server asked for a wait before the next change.
		app.setNextRequestDelay(10);
		act.findViewById(R.id.ButtonSave).performClick();
		assertTrue(Task.getAll(act).isEmpty());
		app.setNextRequestDelay(0);

		act.findViewById(R.id.ButtonSave).performClick();
		Host.finishTasks(act);
		assertNotNull(Host.server.store.banks.get(bank.id));
		// The hit on row 2 shows up in the saved XML as drumset_element 2.
		assertTrue(Host.server.store.banks.get(bank.id).xml.contains("drumset_element=\"2\""));
		// Play runs only after the save's tasks are done, and its own tasks are then finished so
		// the player has started.
		act.findViewById(R.id.ButtonPlay).performClick();
		Host.finishTasks(act);
		assertTrue(act.getPlayer().isPlaying());
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void theTutorialLoadsAPresetAndSavesAtTheTipsArrow() throws Exception {
		// Tutorial mode is set before the activity is rebuilt, because the tip is chosen when the
		// activity is created.
		app.setTutorialMode(true);
		// The rebuild reuses the first activity's intent, so it opens the same bank. grid is not
		// refreshed here because this test does not tap the grid.
		act = Robolectric.buildActivity(DrumsAct.class, act.getIntent()).setup().get();
		TextView tip = (TextView) act.findViewById(R.id.TextTip);
		assertEquals(act.getString(R.string.tips_tuto_drums_preset), tip.getText().toString());
		shadowOf(act).clickMenuItem(R.id.itemLoadPreset);
		ListView presets = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListView);
		shadowOf(presets).populateItems();
		presets.performItemClick(presets.getChildAt(0), 0, 0);
		ShadowLooper.idleMainLooper();
		// Loading a preset moves the tutorial on to the save tip once the main looper has run.
		assertEquals(act.getString(R.string.tips_tuto_drums_save), tip.getText().toString());
		// Save is where the tip's arrow head is, at its left.
		View arrow = act.findViewById(R.id.ImageArrow);
		// A tap a quarter of the way across the arrow lands by its head, where the tip puts the
		// save action.
		SynthActTest.tap(arrow, arrow.getWidth() / 4, arrow.getHeight() / 2);
		Host.finishTasks(act);
		assertNotNull(Host.server.store.banks.get(bank.id));
		assertEquals(act.getString(R.string.tips_tuto_drums_back), tip.getText().toString());
	}

	@Test
	public void aReopenedBankSavesItsFirstNewStep() throws Exception {
		tap(2, 0);
		act.findViewById(R.id.ButtonSave).performClick();
		Host.finishTasks(act);
		// A rebuild with the same intent reopens the saved bank.
		act = Robolectric.buildActivity(DrumsAct.class, act.getIntent()).setup().get();
		// grid must be fetched again, since tap reads its fields and the old view belongs to the
		// discarded activity.
		grid = (DrumsGridView) act.findViewById(R.id.ViewGrid);
		Devices.layout(act);
		// A freshly reopened bank has no changes, so Save starts disabled.
		assertFalse(act.findViewById(R.id.ButtonSave).isEnabled());
		tap(2, 4);
		ShadowLooper.idleMainLooper();
		// The first new step enables Save once the posted update has run.
		assertTrue(act.findViewById(R.id.ButtonSave).isEnabled());
		act.findViewById(R.id.ButtonSave).performClick();
		Host.finishTasks(act);
		// The saved event list starts with hits at positions 0 and 4, so the step saved earlier
		// and the new one are both kept.
		assertTrue(Host.server.store.banks.get(bank.id).xml.contains("events_1=\"1|0|0|0|1|"));
	}
}
