/*
 * These tests drive the arpeggiator editor with taps and clicks on its keyboard, step buttons,
 * octave controls, dialogs and curve views. They then check the ModelBankArpeggiator the activity
 * edits, the texts it shows and the XML the server's store holds after Save. setUp logs in an
 * account that has a song. open() must run before key() or click(): it starts ArpAct from the
 * loop's first device row and caches the bank and the keyboard view. tap, pick, text and view come
 * from SynthActTest, and Host.finishTasks runs the background tasks a click starts, such as the
 * instrument load, the render or the save.
 */
package net.pellaro.android.Views.Editor;

import static net.pellaro.android.Host.finishTasks;
import static net.pellaro.android.Views.Editor.SynthActTest.pick;
import static net.pellaro.android.Views.Editor.SynthActTest.tap;
import static net.pellaro.android.Views.Editor.SynthActTest.text;
import static net.pellaro.android.Views.Editor.SynthActTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.time.Duration;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.Models.Bank.ModelBankArpeggiator;
import net.pellaro.android.R;
import net.pellaro.android.Utils.MusicPlayerMP;
import net.pellaro.standin.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The arpeggiator editor, opened from a loop's arpeggiator channel. */
@RunWith(RobolectricTestRunner.class)
public class ArpActTest {

	/**
	 * Features added to this account before open() are the ones the editor sees when it starts.
	 */
	private Store.Account account;
	private ArpAct act;
	private ModelBankArpeggiator bank;
	private View keyboard;

	@Before
	public void setUp() throws Exception {
		account = SynthActTest.logInWithASong("arpist");
	}

	private void open() throws Exception {
		// The editor is reached through the LinearDev0 device row, as a user reaches it, and the
		// bank is read from the opened activity.
		act = SynthActTest.openDevice((App) RuntimeEnvironment.getApplication(), ArpAct.class, R.id.LinearDev0);
		bank = act.bank();
		keyboard = act.findViewById(R.id.Keyboard);
	}

	/** A key of the keyboard (0: C), or the main note mark above it. */
	private void key(int note, boolean mark) {
		// Key positions are given in dp and scaled to pixels, so the taps land on the same keys at
		// any screen density.
		float density = act.getResources().getDisplayMetrics().density;
		// Key n is tapped at (n * 30 + 15) dp across: with keys 30 dp wide from the left edge,
		// that is the key's centre; for n = 4 at density 2 this is 270 px. A y of 10 dp hits the
		// main-note mark row, and 50 dp hits the key itself.
		tap(keyboard, (note * 30 + 15) * density, (mark ? 10 : 50) * density);
	}

	private void click(int id) {
		act.findViewById(id).performClick();
	}

	@Test
	public void editsTheNotesRhythmOctavesWalkCurvesAndPropertiesAndSaves() throws Exception {
		// The feature must be present before open(), because the instrument list shown depends on
		// it.
		account.features.add("restrictions");
		open();
		click(R.id.ButtonInstrument);
		// Item 1 of the instrument list loads in a background task, so the button reads Organ only
		// after finishTasks.
		pick(ShadowDialog.getLatestDialog(), R.id.ListInstruments, 1);
		finishTasks(act);
		assertEquals("Organ", text(act, R.id.ButtonInstrument));

		// The first note of a bar is its main note; the mark above another pressed key moves it.
		key(0, false);
		key(4, false);
		key(7, false);
		assertTrue(bank.isPressed(0, 0) && bank.isPressed(4, 0) && bank.isPressed(7, 0));
		assertTrue(bank.isMainNote(0, 0));
		// A tap on the mark above a key that is already pressed makes that key the bar's main
		// note, in place of note 0.
		key(4, true);
		assertTrue(bank.isMainNote(4, 0));
		// Tapping a pressed key releases it. Bar 1 is now left with notes 4 and 7 and main note 4,
		// which is what the saved XML checks at the end.
		key(0, false);
		assertFalse(bank.isPressed(0, 0));

		// The step buttons are consecutive ids, so ArpTime01 + i is step i and ArpTime03 is step 2
		// of bar 1.
		click(R.id.ArpTime03);
		assertEquals(0, bank.getRhythm(0, 2));
		click(R.id.btn_arp_quick);
		// The quick panel (LinearButtons) appears only after btn_arp_quick, and the clear and fill
		// buttons live in it.
		assertEquals(View.VISIBLE, act.findViewById(R.id.LinearButtons).getVisibility());
		click(R.id.btn_arp_clear);
		assertEquals(0, bank.getRhythm(0, 0));
		click(R.id.btn_arp_4);
		int hits = 0;
		// Summing the 16 steps of bar 1 counts its hits: after clear followed by btn_arp_4, the
		// sum is 4.
		for (int i = 0; i < 16; i++)
			hits += bank.getRhythm(0, i);
		assertEquals(4, hits);

		click(R.id.ButtonOctRangeNext);
		// The octave range goes up by one, here to 4; the text shows the range as it is.
		assertEquals("4", text(act, R.id.TextOctRange));
		click(R.id.ButtonFirstOctPrev);
		assertEquals(0, bank.getOctave());
		// The first octave is shown one above the stored value: octave 0 reads "1".
		assertEquals("1", text(act, R.id.TextFirstOct));
		((SeekBar) act.findViewById(R.id.SeekDuration)).setProgress(75);
		assertEquals(75, bank.getNoteLength());
		// A SeekDuration progress of 75 is stored unchanged as the note length, and the label
		// reads "1 / 6".
		assertEquals("1 / 6", text(act, R.id.TextDuration));

		// The random walk can be reseeded; the next save asks for a new one.
		click(R.id.ButtonWalk);
		// Item 8 of the walk dialog is stored as walk 8, and the button names it Random. Only then
		// does the reseed button become visible.
		pick(ShadowDialog.getLatestDialog(), 8);
		assertEquals(8, bank.getWalk());
		assertEquals("Walk: Random", text(act, R.id.ButtonWalk));
		assertEquals(View.VISIBLE, act.findViewById(R.id.ButtonWalkReset).getVisibility());
		// The reseed asks for a new random sequence at the next save, which shows up as
		// random_reset="1" in the XML.
		click(R.id.ButtonWalkReset);

		// Switching to the VCF resonance curve lays out BendVcfRes. A tap a quarter of the way
		// across and down adds one point, so the curve ends up with 3 points.
		view(act, R.id.ButtonViewVcfRes);
		View res = act.findViewById(R.id.BendVcfRes);
		tap(res, res.getWidth() / 4, res.getHeight() / 4);
		assertEquals(3, bank.getPointsVcfRes(0).size());
		// Back on the events view, the step buttons are shown again for the playback checks that
		// follow.
		view(act, R.id.ButtonViewEvents);

		// A one-bar arpeggio grown to two bars repeats its bar.
		click(R.id.ImageProperties);
		Dialog properties = ShadowDialog.getLatestDialog();
		// With two bars the arpeggio repeats its bar, so bar 2 has the same pressed key 4 and the
		// same main note 4, as checked after ButtonNext.
		properties.findViewById(R.id.RadioDuration2).performClick();
		properties.findViewById(R.id.CheckPortamento).performClick();
		assertTrue(bank.getPortamento());
		properties.dismiss();
		click(R.id.ButtonNext);
		assertEquals("2", text(act, R.id.TextTime));
		assertTrue(bank.isPressed(4, 1) && bank.isMainNote(4, 1));

		// Playing, the bar and the step follow the render: the loop plays the 2 bars twice; 40%
		// of it, from the player's start (the clock runs on while the render is awaited), is 60%
		// into bar 2.
		click(R.id.ButtonPrev);
		// Play renders the arpeggio in a background task; finishTasks lets the render finish and
		// the player start.
		click(R.id.ButtonPlay);
		finishTasks(act);
		assertTrue(act.getPlayer().isPlaying());
		// The player's position when playing starts, in ms, is taken off so that the idle lands at
		// 40 % of the loop counted from the player's start.
		int played = ((MusicPlayerMP) act.getPlayer()).getCurrentPosition();
		// The loop plays the 2 bars twice, so it lasts 4 bars. 40 % of 4 bars is 1.6 bars: bar 2,
		// 0.6 of the way in, which is step 0.6 * 16 = 9.6 of 16. The check accepts 9 give or take
		// 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(act.getPlayer().getDuration() * 4 / 10 - played));
		assertEquals("2", text(act, R.id.TextTime));
		int current = -1;
		for (int i = 0; i < 16; i++) {
			// A step that is playing is drawn from one of two drawables, depending on whether the
			// step is on or off. The loop keeps the last step found with either.
			int image = shadowOf(((ImageView) act.findViewById(R.id.ArpTime01 + i)).getDrawable()).getCreatedFromResId();
			if (image == R.drawable.loop_channel_on_current || image == R.drawable.loop_channel_off_strong)
				current = i;
		}
		assertEquals(9, current, 1);
		// A second Play click stops the player before Save runs.
		click(R.id.ButtonPlay);

		click(R.id.ButtonSave);
		finishTasks(act);
		String saved = null;
		// The store may hold other banks, so the loop picks out the one whose device is "arp".
		for (Store.Bank stored : Host.server.store.banks.values())
			if (stored.device.equals("arp"))
				saved = stored.xml;
		// The XML is passed as the failure message, so a mismatch prints what was actually saved.
		assertTrue(saved, saved.contains("notes_1=\"4;7\" notes_2=\"4;7\""));
		assertTrue(saved, saved.contains("main_note_1=\"4\" main_note_2=\"4\""));
		assertTrue(saved, saved.contains("bank_arp_walk=\"8\""));
		assertTrue(saved, saved.contains("random_reset=\"1\""));
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void theTutorialsKeyAndSaveAreWhereItsArrowsPoint() throws Exception {
		((App) RuntimeEnvironment.getApplication()).setTutorialMode(true);
		// Tutorial mode must be set before open(), so that the editor starts with the tutorial tip
		// and its arrow.
		open();
		// Idling lets the posted layout place the arrow before it is tapped.
		ShadowLooper.idleMainLooper();
		// The arrow points up at a key, then left at Save.
		View arrow = act.findViewById(R.id.ImageArrow);
		// A tap at the middle of the arrow and a quarter of the way down lands on the key it
		// points up at. That presses one note and moves the tip on to Save.
		tap(arrow, arrow.getWidth() / 2, arrow.getHeight() / 4);
		assertEquals(1, bank.getCountPressedNotes(0));
		assertEquals(act.getString(R.string.tips_tuto_arp_save), text(act, R.id.TextTip));
		// After the tip changes, the arrow is repositioned in a posted step, so the looper is
		// idled again before the next tap.
		ShadowLooper.idleMainLooper();
		// With the arrow turned to point left, a tap at its left quarter and mid height lands on
		// Save; finishTasks then lets the save reach the server.
		tap(arrow, arrow.getWidth() / 4, arrow.getHeight() / 2);
		finishTasks(act);
		assertEquals(act.getString(R.string.tips_tuto_arp_back), text(act, R.id.TextTip));
		assertNotNull(Host.server.store.banks.get(bank.id));
	}

	@Test
	public void anEmptyArpeggioIsNotSavedABarHoldsFourNotesAndTheOctavesStayInRange() throws Exception {
		open();
		// Saving with no notes pressed only shows the bank_empty toast; nothing reaches the
		// server.
		click(R.id.ButtonSave);
		assertEquals(act.getString(R.string.bank_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(Host.server.store.banks.isEmpty());

		// Five keys are tapped, 0 to 4, but a bar holds four notes: key 4 is refused, and a toast
		// names the limit of 4.
		for (int note = 0; note < 5; note++)
			key(note, false);
		assertEquals(4, bank.getCountPressedNotes(0));
		assertFalse(bank.isPressed(4, 0));
		assertEquals(act.getString(R.string.arp_notes_max, "4"), ShadowToast.getTextOfLatestToast());

		// Range 1..4; the first octave plus the range stays within 5.
		click(R.id.ButtonOctRangeNext);
		// Range 4 with first octave 1 gives 1 + 4 = 5, so both the range's Next and the first
		// octave's Next are disabled.
		assertFalse(act.findViewById(R.id.ButtonOctRangeNext).isEnabled());
		assertEquals(1, bank.getOctave());
		assertFalse(act.findViewById(R.id.ButtonFirstOctNext).isEnabled());
		for (int i = 0; i < 3; i++)
			click(R.id.ButtonOctRangePrev);
		// Three Prev clicks take the range from 4 down to 1, the lowest value, which disables
		// Prev.
		assertEquals("1", text(act, R.id.TextOctRange));
		assertFalse(act.findViewById(R.id.ButtonOctRangePrev).isEnabled());
		for (int i = 0; i < 3; i++)
			click(R.id.ButtonFirstOctNext);
		// With range 1, the first octave can climb three steps, from 1 to 4, since 4 + 1 = 5.
		assertEquals(4, bank.getOctave());
		assertFalse(act.findViewById(R.id.ButtonFirstOctNext).isEnabled());
		click(R.id.ButtonOctRangeNext);
		// Raising the range to 2 at first octave 4 would reach 6, so the first octave drops to 3
		// (3 + 2 = 5). It is shown as "4".
		assertEquals(2, bank.getOctaveRange());
		assertEquals(3, bank.getOctave());
		assertEquals("4", text(act, R.id.TextFirstOct));
	}
}
