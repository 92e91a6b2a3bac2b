/*
 * Robolectric tests that drive the synth editor through its screens as a user would. Each test
 * starts a fresh host with a logged-in account and a one-loop song. It then walks from the song
 * list through the loop editor's new-device dialog to a started SynthAct. Taps, drags, dialog
 * picks and menu items follow, and the tests assert on the ModelBankSynth, the views and what the
 * host's store saved. The coordinate helpers x, y and note read the fields that open() sets, so a
 * test must call open() before using them. The static helpers are package-visible so other editor
 * tests can reuse the same navigation and touch code.
 */
package net.pellaro.android.Views.Editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.time.Duration;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.Bank.ModelBankSynth;
import net.pellaro.android.Models.Bank.ModelBankSynthNote;
import net.pellaro.android.R;
import net.pellaro.android.Views.Common.DialogUpgrade;
import net.pellaro.standin.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The synth editor, opened from a loop's synth channel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SynthActTest {

	/**
	 * Set in setUp for every test, unlike act, bank and grid, which stay null until open() runs.
	 */
	private App app;
	private Store.Account account;
	private SynthAct act;
	private ModelBankSynth bank;
	private SynthGridView grid;

	/**
	 * Runs before each test, so every test gets its own server, login and song; the application is
	 * read after logInWithASong, which uses it itself.
	 */
	@Before
	public void setUp() throws Exception {
		account = logInWithASong("synthist");
		app = (App) RuntimeEnvironment.getApplication();
	}

	/** A fresh server, an account logged in and a new song with a loop. */
	static Store.Account logInWithASong(String username) throws Exception {
		// The host is started before login, and the song is made current in the model container,
		// so the song list opened later has this song and its loop to show.
		Host.start();
		Store.Account account = Host.login(username);
		ModelBankSong song = ModelBankSong.createNew();
		song.setName("Song");
		((App) RuntimeEnvironment.getApplication()).modelContainer().setCurrentSong(song);
		song.createNewLoop("Loop 1");
		return account;
	}

	/** The song list brings the instruments; a new synth channel in the loop editor opens the synth editor. */
	static <T extends CommonAct> T openDevice(App app, Class<T> type, int device) throws Exception {
		// Each screen is built by Robolectric from the intent its predecessor started, so the
		// click order here is the same path a user takes.
		SongAct songAct = Robolectric.buildActivity(SongAct.class).setup().get();
		app.loadSongs(songAct, null, 10);
		ListView parts = (ListView) songAct.findViewById(R.id.ListParts);
		// Robolectric lays out no list rows by itself; without populateItems, getChildAt(0) would
		// return null.
		shadowOf(parts).populateItems();
		parts.getChildAt(0).findViewById(R.id.LinearLoop).performClick();
		LoopAct loopAct = Robolectric.buildActivity(LoopAct.class, shadowOf(songAct).getNextStartedActivity()).setup().get();
		loopAct.findViewById(R.id.LoopHeader).findViewById(R.id.ButtonNew).performClick();
		// The device argument is the id of the clickable row in the new-device dialog, so one
		// helper opens any channel type.
		ShadowDialog.getLatestDialog().findViewById(device).performClick();
		T act = Robolectric.buildActivity(type, shadowOf(loopAct).getNextStartedActivity()).setup().get();
		// Host.finishTasks is run against the new editor before it is returned, so tests begin
		// after whatever work it settles.
		Host.finishTasks(act);
		return act;
	}

	private void open() throws Exception {
		// R.id.LinearDev2 is the synth row of the device dialog, which is why the bank can be cast
		// to ModelBankSynth.
		act = openDevice(app, SynthAct.class, R.id.LinearDev2);
		bank = (ModelBankSynth) act.bank();
		grid = (SynthGridView) act.findViewById(R.id.ViewGrid);
		// The piano roll scrolls to its middle octave.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A touch on the screen at the view's (x, y). */
	static void touch(View view, int action, float x, float y) {
		// Callers give coordinates relative to the view; they are shifted by its window position
		// and dispatched from the root, so normal hit-testing routes them through the parents,
		// including the scroll container.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
		view.getRootView().dispatchTouchEvent(event);
		// MotionEvent.obtain takes an event from a shared pool, so it is recycled once dispatched;
		// down and event times are both now, with no meta state.
		event.recycle();
	}

	/**
	 * A down and an up at the same point with no move in between, which the grid treats as a tap,
	 * not a drag.
	 */
	public static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** The middle of a step of the piano roll (column -1: the note names). */
	private float x(int column) {
		// The grid is right-aligned, so its left edge is the view width minus the grid width, and
		// a column's centre is half a step past its start. With width 500, grid width 480 and step
		// 30, x(0) is 20 + 0 + 15 = 35.
		return grid.getWidth() - grid.getGridWidth() + column * grid.getTimeSizeX() + grid.getTimeSizeX() / 2f;
	}

	/** The middle of the row-th row on screen. */
	private float y(int row) {
		// Integer division: the row height is whole pixels.
		int height = grid.getGridHeight() / bank.getScaledNotes().length;
		// Dividing and remultiplying by the height rounds the scroll down to a row boundary; row 0
		// is the row one below that. With height 40 and scroll 130, y(1) is 120 + 40 + 40 + 20 =
		// 220.
		return act.findViewById(R.id.ScrollGrid).getScrollY() / height * height + height + row * height + height / 2;
	}

	private ModelBankSynthNote note(int row) {
		// Maps the y of the same row back to its index in the scaled notes. With 40-pixel rows,
		// 220 × N / (40 × N) gives index 5, so a test can read the note before tapping it.
		return bank.getScaledNotes()[(int) y(row) * bank.getScaledNotes().length / grid.getGridHeight()];
	}

	/** Sets the length in the properties dialog. */
	private Dialog bars(int radio) {
		// Returns the properties dialog still showing, so callers can change more fields or
		// dismiss it.
		act.findViewById(R.id.ImageProperties).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(radio).performClick();
		return dialog;
	}

	/** Taps an item of a list in a dialog. */
	static void pick(Dialog dialog, int list, int position) {
		ListView items = (ListView) dialog.findViewById(list);
		shadowOf(items).populateItems();
		// The position is passed as the item id too; the looper is then idled so work the click
		// posts has run before assertions.
		items.performItemClick(items.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pick(Dialog list, int position) {
		// Lists in simple dialogs use R.id.ListView.
		pick(list, R.id.ListView, position);
	}

	static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	@Test
	public void choosesAnInstrumentAndHearsItsPreviewOnANewNote() throws Exception {
		// The feature is added before the editor opens; without it, the next test shows the same
		// pick raising the upgrade dialog.
		account.features.add("restrictions");
		open();
		assertEquals("Piano", text(act, R.id.ButtonInstrument));
		act.findViewById(R.id.ButtonInstrument).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(2, ((ListView) dialog.findViewById(R.id.ListCategory)).getCount());
		pick(dialog, R.id.ListInstruments, 1);
		assertFalse(dialog.isShowing());
		// The button text is only read after the host's tasks for the editor are finished.
		Host.finishTasks(act);
		assertEquals("Organ", text(act, R.id.ButtonInstrument));

		// The note is looked up before the tap because the tap targets the same y(1) row.
		ModelBankSynthNote note = note(1);
		tap(grid, x(0), y(1));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(note.isPressed(0));
		// The preview (one note a second) plays the note's second.
		MediaPlayer player = ReflectionHelpers.getField(act.previewPlayer, "mp");
		assertTrue(player.isPlaying());
		// With one note a second, note n starts at n × 1000 milliseconds into the preview.
		assertEquals(5 + 1000 * note.getNoteNumberAbsolute(0), player.getCurrentPosition());
	}

	@Test
	public void restrictedInstrumentsAndUnpaidCategoriesAreNotChosen() throws Exception {
		open();
		act.findViewById(R.id.ButtonInstrument).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		pick(dialog, R.id.ListInstruments, 1);
		// The instrument dialog stays open under the upgrade dialog, so it can be reused after
		// dismissing it.
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogUpgrade);
		ShadowDialog.getLatestDialog().dismiss();

		// Category 1 is unpaid: picking in it shows the buy button, leaves the dialog open and
		// keeps Piano.
		pick(dialog, R.id.ListCategory, 1);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.ButtonPackageBuy).getVisibility());
		assertEquals("Synth leads", ((TextView) dialog.findViewById(R.id.TextPackageDesc)).getText().toString());
		pick(dialog, R.id.ListInstruments, 0);
		assertTrue(dialog.isShowing());
		assertEquals("Piano", bank.getInstrument().getName());
	}

	@Test
	public void editsThePianoRollItsRowsScaleBarsAndOverview() throws Exception {
		open();
		ModelBankSynthNote note = note(1);
		// A single tap writes the default length of 2 steps.
		tap(grid, x(2), y(1));
		assertEquals(2, note.getDuration(2));
		// The drag moves in thirds of a step, from x(4) to x(4) + 3 steps, which is x(7). The note
		// then spans steps 4 to 7, a length of 4.
		touch(grid, MotionEvent.ACTION_DOWN, x(4), y(1));
		for (int i = 0; i <= 9; i++)
			touch(grid, MotionEvent.ACTION_MOVE, x(4) + i * grid.getTimeSizeX() / 3f, y(1));
		touch(grid, MotionEvent.ACTION_UP, x(7), y(1));
		assertEquals(4, note.getDuration(4));
		// A tap on an existing note removes it.
		tap(grid, x(2), y(1));
		assertFalse(note.isPressed(2));

		// A row picked by its name gets the quick patterns.
		tap(grid, 5, y(1));
		// x = 5 lands left of the grid, in the note-name column, which selects the whole row.
		assertEquals(View.VISIBLE, act.findViewById(R.id.ButtonQuickNotes).getVisibility());
		act.findViewById(R.id.ButtonQuickNotes).performClick();
		for (int i = 0; i < 16; i++)
			assertEquals(1, note.getDuration(i));

		// Scale 1 yields 22 rows in this instrument and octave.
		act.findViewById(R.id.ButtonScale).performClick();
		pick(ShadowDialog.getLatestDialog(), 1);
		assertEquals(1, bank.getScale());
		assertEquals(22, bank.getScaledNotes().length);

		// With two bars, Next moves to bar 2: TextTime is 1-based, getCompas is 0-based, and Next
		// is disabled on the last bar.
		bars(R.id.RadioDuration2).dismiss();
		act.findViewById(R.id.ButtonNext).performClick();
		assertEquals("2", text(act, R.id.TextTime));
		assertEquals(1, grid.getCompas());
		assertFalse(act.findViewById(R.id.ButtonNext).isEnabled());

		// The overview shows each bar's steps in its own cell and jumps to the bar and quarter tapped.
		bank.getScaledNotes()[0].press(15, 1);
		act.findViewById(R.id.ButtonZoom).performClick();
		View zoom = act.findViewById(R.id.ZoomView);
		assertEquals(View.VISIBLE, zoom.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap overview = Bitmap.createBitmap(zoom.getWidth(), zoom.getHeight(), Bitmap.Config.ARGB_8888);
		zoom.draw(new Canvas(overview));
		// The overview keeps 16 pixels at each side and splits the rest into four cells of 16
		// steps. A 672-pixel width gives step (640 / 4) / 16 = 10, so the pixel checked is at x =
		// 16 + 150 + 5 = 171, near the top.
		int step = (zoom.getWidth() - 32) / 4 / 16;
		assertEquals(0xFFFF5E00, overview.getPixel(16 + step * 15 + step / 2, 2));
		// x = 20 is inside the first cell, so the tap closes the overview and returns to bar 1.
		tap(zoom, 20, zoom.getHeight() / 2);
		assertEquals(View.GONE, zoom.getVisibility());
		assertEquals("1", text(act, R.id.TextTime));
		assertEquals(0, grid.getCompas());
	}

	/** Opens a view (events, LFO, VCF cutoff, VCF resonance) from the view button. */
	static void view(Activity act, int button) {
		// The mode row must be visible before its buttons are clicked; the one-second idle lets
		// the switch settle.
		act.findViewById(R.id.ButtonView).performClick();
		assertEquals(View.VISIBLE, act.findViewById(R.id.LinearViewMode).getVisibility());
		act.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void drawsTheCurvesAndSetsTheLfoAndFilter() throws Exception {
		open();
		ViewAnimator flipper = (ViewAnimator) act.findViewById(R.id.ViewFlipper);
		view(act, R.id.ButtonViewLfo);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(View.VISIBLE, act.findViewById(R.id.LinearLfoParameters).getVisibility());
		View lfo = act.findViewById(R.id.BendLfo);
		// Half the width and a quarter of the height adds a point between the two ends. Its y of
		// 0.75 shows values are measured upward from the bottom.
		tap(lfo, lfo.getWidth() / 2, lfo.getHeight() / 4);
		assertEquals(3, bank.getPointsLfo(0).size());
		assertEquals(0.75, bank.getPointsLfo(0).get(1).y, 0.02);
		((Spinner) act.findViewById(R.id.SpinnerWaveforms)).setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, bank.getLFoWaveform());
		((SeekBar) act.findViewById(R.id.SeekCycles)).setProgress(3);
		assertEquals(8, bank.getLfoCycles());
		assertEquals("Cycles: 8", text(act, R.id.TextCycles));

		view(act, R.id.ButtonViewVcfCutoff);
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals(View.GONE, act.findViewById(R.id.LinearLfoParameters).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.LinearVcfParameters).getVisibility());
		View cutoff = act.findViewById(R.id.BendVcfCutoff);
		// A quarter of the width and half the height puts the new second point at y 0.5.
		tap(cutoff, cutoff.getWidth() / 4, cutoff.getHeight() / 2);
		assertEquals(0.5, bank.getPointsVcfCutoff(0).get(1).y, 0.02);
		((Spinner) act.findViewById(R.id.SpinnerVcfType)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, bank.getVcfType());

		view(act, R.id.ButtonViewVcfRes);
		assertEquals(3, flipper.getDisplayedChild());
		View res = act.findViewById(R.id.BendVcfRes);
		tap(res, res.getWidth() / 4, res.getHeight() / 4);
		assertEquals(3, bank.getPointsVcfRes(0).size());
	}

	@Test
	public void menuResetsTheBarOrACurveAndPastesNotesFromAnotherBar() throws Exception {
		open();
		// Two bars, so steps 0 and 4 of bar 1 can be pasted into bar 2.
		bars(R.id.RadioDuration2).dismiss();
		ModelBankSynthNote note = note(1);
		tap(grid, x(0), y(1));
		tap(grid, x(4), y(1));
		act.findViewById(R.id.ButtonNext).performClick();
		shadowOf(act).clickMenuItem(R.id.itemPasteNotes);
		Dialog bars = ShadowDialog.getLatestDialog();
		assertEquals("Paste into bar 2 from :", ((TextView) bars.findViewById(R.id.alertTitle)).getText().toString());
		pick(bars, 0);
		// A bar holds 16 steps, so steps 0 and 4 of bar 1 land on 16 and 20.
		assertTrue(note.isPressed(16) && note.isPressed(20));

		// Reset on the note grid clears only the bar on screen; bar 1 keeps its notes.
		shadowOf(act).clickMenuItem(R.id.itemReset);
		assertFalse(note.isPressed(16) || note.isPressed(20));
		assertTrue(note.isPressed(0) && note.isPressed(4));

		// A curve resets in every bar.
		view(act, R.id.ButtonViewLfo);
		View lfo = act.findViewById(R.id.BendLfo);
		tap(lfo, lfo.getWidth() / 2, lfo.getHeight() / 4);
		act.findViewById(R.id.ButtonPrev).performClick();
		tap(lfo, lfo.getWidth() / 2, lfo.getHeight() / 4);
		shadowOf(act).clickMenuItem(R.id.itemReset);
		// Each bar is back to its two end points, and the notes are untouched.
		assertEquals(2, bank.getPointsLfo(0).size());
		assertEquals(2, bank.getPointsLfo(1).size());
		assertTrue(note.isPressed(0));
	}

	@Test
	public void propertiesSetTheNameLengthOctaveAndPortamento() throws Exception {
		open();
		Dialog properties = bars(R.id.RadioDuration4);
		((EditText) properties.findViewById(R.id.EditName)).setText("Bass");
		assertEquals("Bass", bank.getName());
		assertEquals("Bass", text(act, R.id.UnitTitle));
		properties.findViewById(R.id.RadioOctave2).performClick();
		assertEquals(2, bank.getOctave());
		properties.findViewById(R.id.CheckPortamento).performClick();
		assertTrue(bank.getPortamento());
		assertTrue(properties.findViewById(R.id.SeekPortamentoTime).isEnabled());
		properties.dismiss();

		// Shrinking clears the later bars and brings the editor back into the length.
		ModelBankSynthNote note = note(1);
		// Three Next clicks reach bar 4, so columns 0 and 14 are steps 48 and 62.
		for (int i = 0; i < 3; i++)
			act.findViewById(R.id.ButtonNext).performClick();
		tap(grid, x(0), y(1));
		tap(grid, x(14), y(1));
		assertTrue(note.isPressed(48) && note.isPressed(62));
		act.findViewById(R.id.ButtonPrev).performClick();
		act.findViewById(R.id.ButtonPrev).performClick();
		// Column 15 of bar 2 is step 31, the last step once the length is two bars.
		tap(grid, x(15), y(1));
		bars(R.id.RadioDuration2).dismiss();
		assertEquals(2, bank.getDuration());
		assertFalse(note.isPressed(48) || note.isPressed(62));
		// The default 2-step length is cut to 1 by the end of the loop.
		assertEquals(1, note.getDuration(31));
		assertEquals("2", text(act, R.id.TextTime));
	}

	@Test
	public void playsTheRenderWithTheGridFollowingAndSavesButNotEmpty() throws Exception {
		open();
		act.findViewById(R.id.ButtonSave).performClick();
		// An empty bank only shows a toast and stores nothing.
		assertEquals(act.getString(R.string.bank_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(Host.server.store.banks.isEmpty());

		bars(R.id.RadioDuration2).dismiss();
		ModelBankSynthNote note = note(1);
		tap(grid, x(3), y(1));
		act.findViewById(R.id.ButtonPlay).performClick();
		Host.finishTasks(act);
		assertTrue(act.getPlayer().isPlaying());
		assertEquals(act.getString(R.string.stop), text(act, R.id.ButtonPlay));
		// The loop is 4 bars long and plays the 2 bars twice: a third of the way in is the second bar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(act.getPlayer().getDuration() / 3));
		assertEquals("2", text(act, R.id.TextTime));
		assertEquals(1, grid.getCompas());
		act.findViewById(R.id.ButtonPlay).performClick();
		// Stopping returns the editor to bar 1.
		assertEquals("1", text(act, R.id.TextTime));

		tap(grid, x(5), y(1));
		act.findViewById(R.id.ButtonSave).performClick();
		Host.finishTasks(act);
		Store.Bank saved = null;
		// The last stored bank with device "synth" is the one checked.
		for (Store.Bank stored : Host.server.store.banks.values())
			if (stored.device.equals("synth"))
				saved = stored;
		int row = note.number;
		// Each event names its step, the row's note number and its length of 2; events are joined
		// by '|'.
		assertTrue(saved.xml, saved.xml.contains("events_1=\"3:" + row + ":2:0|5:" + row + ":2:0\""));
		// Save stays disabled until the bank changes again.
		assertFalse(act.findViewById(R.id.ButtonSave).isEnabled());
	}

	@Test
	public void notesStretchWithinTheLoopAndScalesDropDisabledOctaves() throws Exception {
		open();
		ModelBankSynthNote note = bank.getScaledNotes()[0];
		// A note stops at the next one and at the end of the loop; a tap takes the last length.
		note.press(6, 1);
		note.press(2, 8);
		assertEquals(4, note.getDuration(2));
		// From step 12, the one-bar loop ends at step 16, again 4.
		note.press(12, 8);
		assertEquals(4, note.getDuration(12));
		// Toggle reuses the last length, 8, which the note at 12 cuts to 4; a second toggle
		// removes it.
		note.toggle(8);
		assertEquals(4, note.getDuration(8));
		note.toggle(8);
		assertEquals(0, note.getDuration(8));

		// The organ has no first octave.
		bank.setInstrument(ModelBankSynth.instruments.get(1));
		bank.setOctave(0);
		bank.setScale(1);
		assertEquals(15, bank.getScaledNotes().length);
		assertEquals(36, bank.getScaledNotes()[0].number);
		// Rows run from high to low note numbers, 36 at the top down to 12 in row 14.
		assertEquals(12, bank.getScaledNotes()[14].number);

	}
}
