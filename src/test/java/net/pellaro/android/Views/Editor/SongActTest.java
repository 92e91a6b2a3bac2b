/*
 * These tests open songs from the server's store the way the song list does: the song is made
 * current and loaded, and SongAct is started with the app's intent. They drive SongAct through
 * clicks, context menus and dialogs. A part is a row holding a loop, and each column of a bar
 * holds at most one part; cell() reads and clicks the cell of one part in one column. Most tests
 * start from twoLoops(), then check the ModelBankSong, the texts shown, the players, or what the
 * save put in the store's songs and banks maps. Host.finishTasks drains the background tasks that
 * saving, rendering, publishing and loading start.
 */
package net.pellaro.android.Views.Editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.concurrent.TimeUnit;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.Models.Bank.ModelBankArpeggiator;
import net.pellaro.android.Models.Bank.ModelBankLoop;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.BankPlayerParams;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Views.Common.DialogUpgrade;
import net.pellaro.standin.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The song editor on a song of the stand-in server, opened as the song list opens it. */
@RunWith(RobolectricTestRunner.class)
public class SongActTest {

	/**
	 * The application object. Its model container holds the current song and builds the intent
	 * that starts SongAct.
	 */
	private App app;
	/**
	 * The server's store, where tests create songs and read back what was saved.
	 */
	private Store store;
	/**
	 * The logged-in account. Songs are created under it, and features added to it take effect once
	 * reloaded.
	 */
	private Store.Account account;

	@Before
	public void setUp() throws Exception {
		Host.start();
		account = Host.login("composer");
		store = Host.server.store;
		app = (App) RuntimeEnvironment.getApplication();
	}

	/** MainEditorFrag.editSong: the song current, loaded from the server, its editor started. */
	private SongAct open(long id) throws Exception {
		// The song starts as an empty model that carries only the id; loadSong fills it from the
		// server.
		ModelBankSong song = ModelBankSong.createNew();
		song.id = id;
		app.modelContainer().setCurrentSong(song);
		app.loadSong(song);
		// app.getIntent(0) gives the same intent the song list would start SongAct with.
		return Robolectric.buildActivity(SongAct.class, app.getIntent(0)).setup().get();
	}

	private SongAct openNew() throws Exception {
		// A new song named Tune is created in the store under a fresh id and opened by that id.
		return open(store.createSong(account, store.newId(), "Tune").id);
	}

	/** The cell of a part in a column of the bar shown. */
	private static View cell(SongAct act, int part, int column) {
		ListView list = (ListView) act.findViewById(R.id.ListParts);
		// The list creates its rows only when populated, so the part's row exists before the cell
		// is looked up.
		shadowOf(list).populateItems();
		// The column cells are consecutive ids: TextTime0 + column is the cell of that column.
		return list.getChildAt(part).findViewById(R.id.TextTime0 + column);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static String text(Activity act, int id) {
		return text(act.findViewById(id));
	}

	private static void contextItem(SongAct act, View view, int item) {
		// A menu is built by hand and filled by the activity, so the item can be picked as if by a
		// long press.
		ContextMenuBuilder menu = new ContextMenuBuilder(act);
		act.onCreateContextMenu(menu, view, null);
		act.onContextItemSelected(menu.findItem(item));
	}

	private static String dialogMessage() {
		// The message of the latest dialog, used to check refusals and questions.
		return text(ShadowDialog.getLatestDialog().findViewById(R.id.message));
	}

	/** Two loops in a song: the first in each even column of bar 1, the second in the odd ones. */
	private SongAct twoLoops() throws Exception {
		SongAct act = openNew();
		// Each New click adds a loop as a new part: part 0, then part 1.
		act.findViewById(R.id.ButtonNew).performClick();
		act.findViewById(R.id.ButtonNew).performClick();
		for (int column = 0; column < 8; column++)
			cell(act, column % 2, column).performClick();
		return act;
	}

	@Test
	public void opensASavedSongBarByBar() throws Exception {
		SongAct act = twoLoops();
		act.findViewById(R.id.ButtonNext).performClick();
		// In bar 2, column 0 is given to loop 1, and the song is then saved so it can be reopened.
		cell(act, 1, 0).performClick();
		act.findViewById(R.id.ButtonSave).performClick();
		Host.finishTasks(act);

		// The song is opened again by its id, so everything checked comes from the server's copy.
		act = open(act.bank().getId());
		assertEquals("Loop1", text(((ListView) act.findViewById(R.id.ListParts)).getChildAt(0).findViewById(R.id.TextName)));
		assertEquals("1", text(cell(act, 0, 0)));
		assertEquals("", text(cell(act, 1, 0)));
		assertEquals("1", text(act, R.id.TextTime));
		// Prev is disabled on bar 1. On bar 2, the last bar in use, Next is disabled.
		assertFalse(act.findViewById(R.id.ButtonPrev).isEnabled());
		act.findViewById(R.id.ButtonNext).performClick();
		assertEquals("2", text(act, R.id.TextTime));
		assertEquals("1", text(cell(act, 1, 0)));
		assertEquals("", text(cell(act, 0, 0)));
		assertTrue(act.findViewById(R.id.ButtonPrev).isEnabled());
		assertFalse(act.findViewById(R.id.ButtonNext).isEnabled());
	}

	@Test
	public void arrangesLoopsAndColumns() throws Exception {
		SongAct act = openNew();
		ModelBankSong song = act.bank();
		act.findViewById(R.id.ButtonNew).performClick();
		cell(act, 0, 0).performClick();
		cell(act, 0, 0).performClick();
		// A second click on a used cell raises its count from 1 to 2.
		assertEquals("2", text(cell(act, 0, 0)));
		cell(act, 0, 2).performClick();
		// A column can be filled only after the ones before it; column 1 is still empty, so the
		// click on column 2 is refused with a toast.
		assertEquals("Please, fill previous times before", ShadowToast.getTextOfLatestToast());

		View loop = ((ListView) act.findViewById(R.id.ListParts)).getChildAt(0).findViewById(R.id.LinearLoop);
		contextItem(act, loop, R.id.ItemEditName);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.EditName)).setText("Intro");
		// Dismissing the rename dialog applies the name to part 0.
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("Intro", song.getParts().get(0).getName());

		contextItem(act, loop, R.id.ItemClone);
		// A loop that has not been saved cannot be cloned; the dialog asks for a save first.
		assertEquals(app.getString(R.string.loop_clone_save_first), dialogMessage());
		act.findViewById(R.id.ButtonSave).performClick();
		Host.finishTasks(act);
		contextItem(act, loop, R.id.ItemClone);
		Host.finishTasks(act);
		assertEquals(2, song.getParts().size());
		assertEquals("Intro", song.getParts().get(1).getName());
		// After the save and the clone, the store holds two banks, the loop and its copy, and the
		// copy has the name Intro.
		assertEquals(2, store.banks.size());

		contextItem(act, ((ListView) act.findViewById(R.id.ListParts)).getChildAt(1).findViewById(R.id.LinearLoop), R.id.ItemDelete);
		// Deleting a loop asks for confirmation, and the answer is handled through the looper.
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonOk).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, song.getParts().size());

		// Columns: delete the first, insert before it, clear from the second.
		cell(act, 0, 1).performClick();
		// Column 0 held the 2 and column 1 the 1. Deleting column 0 moves the 1 to column 0 and
		// leaves column 1 empty.
		contextItem(act, act.findViewById(R.id.ImageFrom0), R.id.ItemDeleteColumn);
		assertEquals("1", text(cell(act, 0, 0)));
		assertEquals("", text(cell(act, 0, 1)));
		// Inserting before column 0 moves its content to column 1. Resetting column 1 then empties
		// it, while column 0 reads 1.
		contextItem(act, act.findViewById(R.id.ImageFrom0), R.id.ItemInsertColumn);
		assertEquals("1", text(cell(act, 0, 1)));
		contextItem(act, act.findViewById(R.id.ImageFrom1), R.id.ItemResetColumn);
		assertEquals("", text(cell(act, 0, 1)));
		assertEquals("1", text(cell(act, 0, 0)));

		cell(act, 0, 1).performClick();
		act.findViewById(R.id.ImageFrom1).performClick();
		// Clicking the marker above column 1, which is filled, makes playing start from it.
		assertEquals(1, act.playFrom);
		act.findViewById(R.id.ImageFrom5).performClick();
		// Column 5 is empty, so its marker leaves the starting column at 1.
		assertEquals(1, act.playFrom);

		while (song.getParts().size() < 32)
			act.findViewById(R.id.ButtonNew).performClick();
		act.findViewById(R.id.ButtonNew).performClick();
		// A song holds 32 loops at most: the click past that adds nothing and shows the limit
		// dialog.
		assertEquals(32, song.getParts().size());
		assertEquals(app.getString(R.string.song_loops_limit), dialogMessage());
	}

	@Test
	public void playsTheLoopsColumnByColumn() throws Exception {
		SongAct act = twoLoops();
		ModelBankSong song = act.bank();
		act.findViewById(R.id.ButtonPlay).performClick();
		Host.finishTasks(act);
		assertTrue(act.getPlayer().isPlaying());
		assertEquals(app.getString(R.string.stop), text(act, R.id.ButtonPlay));
		// playActual is the index of the column playing; it is 0 right after Play.
		assertEquals(0, act.playActual);

		// The next column's loop is rendered ahead, and played when the first one ends.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		// After 2 s of clock, the render of the next column's loop has been started. Once
		// finished, it is in the file cache under that loop's id and the playback device.
		Host.finishTasks(act);
		File next = act.fileCache.get(song.getParts().get(1).getLoop().getId(), BankPlayerParams.PLAYBACK_DEVICE);
		assertNotNull(next);
		ShadowLooper.idleMainLooper(5600, TimeUnit.MILLISECONDS);
		// By 7.6 s in all, play has moved to column 1.
		assertEquals(1, act.playActual);
		// The first one has ended: what plays is the second column's player.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertTrue(act.getPlayer().isPlaying());

		act.findViewById(R.id.ButtonPlay).performClick();
		assertFalse(act.getPlayer().isPlaying());
		// Stopping sets playActual to -1 and turns the button's label back to Play.
		assertEquals(-1, act.playActual);
		assertEquals(app.getString(R.string.play), text(act, R.id.ButtonPlay));
	}

	@Test
	public void savesTheSongUnderTheServersIds() throws Exception {
		SongAct act = twoLoops();
		ModelBankSong song = act.bank();
		// Loops not yet saved have negative ids. Saving swaps them for the server's ids, which the
		// stored song XML refers to.
		assertTrue(song.getParts().get(0).getLoop().getId() < 0);
		assertTrue(act.findViewById(R.id.ButtonSave).isEnabled());
		act.findViewById(R.id.ButtonSave).performClick();
		Host.finishTasks(act);

		ModelBankLoop first = song.getParts().get(0).getLoop();
		assertTrue(store.banks.containsKey(first.getId()));
		// After the save, neither the song nor its loops are dirty, so Save is disabled.
		assertFalse(song.isDirtyDepth());
		assertFalse(act.findViewById(R.id.ButtonSave).isEnabled());
		assertTrue(store.songs.get(song.getId()).xml.contains("bank=\"" + first.getId() + "\""));
		// The render of the start column came with it: its levels and its cached sound.
		assertTrue(first.vumeterMaster.isValid());
		assertNotNull(act.fileCache.get(first.getId(), BankPlayerParams.PLAYBACK_DEVICE));
	}

	@Test
	public void savingRefusesAnEmptySongANamelessOneAndAnEmptyStartColumn() throws Exception {
		SongAct act = openNew();
		act.findViewById(R.id.ButtonPlay).performClick();
		// Play on a song with no loop only shows the song_empty toast.
		assertEquals(app.getString(R.string.song_empty), ShadowToast.getTextOfLatestToast());
		act.findViewById(R.id.ButtonNew).performClick();
		cell(act, 0, 0).performClick();
		cell(act, 0, 1).performClick();
		act.bank().setName("");
		act.saveBank();
		// An empty name stops the save with the bank_name_empty toast.
		assertEquals(app.getString(R.string.bank_name_empty), ShadowToast.getTextOfLatestToast());
		act.bank().setName("Tune");
		// Column 2 is empty, since only columns 0 and 1 are used, so starting from it is refused
		// with song_play_empty.
		act.playFrom = 2;
		act.saveBank();
		assertEquals(app.getString(R.string.song_play_empty), ShadowToast.getTextOfLatestToast());
		// None of the refusals starts a task, and the song stays dirty.
		assertTrue(Task.getAll(act).isEmpty());
		assertTrue(act.bank().isDirtyDepth());
	}

	@Test
	public void propertiesRenameRetimeAndMigrateTheLoops() throws Exception {
		SongAct act = openNew();
		ModelBankSong song = act.bank();
		act.findViewById(R.id.ImageProperties).performClick();
		Dialog properties = ShadowDialog.getLatestDialog();
		((EditText) properties.findViewById(R.id.EditName)).setText("Waltz");
		// Typing the name updates the title as it changes, before the dialog is closed.
		assertEquals("Waltz", text(act, R.id.UnitTitle));
		// The rename alone makes the saved song dirty: Save lights up.
		assertTrue(act.findViewById(R.id.ButtonSave).isEnabled());

		act.findViewById(R.id.ButtonNew).performClick();
		ModelBankLoop loop = song.getParts().get(0).getLoop();
		ModelBankArpeggiator arp = (ModelBankArpeggiator) song.createNewBank(ModelBank.BANK_ARPEGGIATOR);
		// The arpeggiator is added directly to the model, so the changes of bar size below have a
		// note to move.
		loop.addBank(arp);
		((SeekBar) properties.findViewById(R.id.SeekBpm)).setProgress(30);
		// A SeekBpm progress of 30 gives 90 bpm.
		assertEquals(90, song.getBpm());
		properties.findViewById(R.id.RadioAudioProfile1).performClick();
		assertEquals(1, song.getAudioProfile());
		properties.findViewById(R.id.RadioTime34).performClick();
		assertEquals(ModelBankSong.TIME_34, song.getTimeSignature());
		// In 3/4, the loop has 12 steps a bar instead of 16.
		assertEquals(12, loop.getTimesInBar());
		// The player plays the 4 bars of 3/4 at 90 bpm.
		assertEquals(8000, act.getPlayer().getDuration());

		// A note on the first step of bar 2 stays there, and alone, back in 4/4.
		arp.setDuration(2);
		// Step 12 is the first step of bar 2 when a bar has 12 steps.
		arp.getNote(0).press(12, 1);
		properties.findViewById(R.id.RadioTime44).performClick();
		// Back in 4/4, bar 2 starts at step 16, so the note is there and step 12 is empty.
		assertEquals(1, arp.getNote(0).getDuration(16));
		assertEquals(0, arp.getNote(0).getDuration(12));
	}

	@Test
	public void publishesWithTheChosenLicence() throws Exception {
		SongAct act = twoLoops();
		act.findViewById(R.id.ImageProperties).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonPublish).performClick();
		Host.finishTasks(act);
		// The publish flow runs its background work in two rounds: the second call lets the task
		// started by the first one finish.
		Host.finishTasks(act);
		ShadowActivity.IntentForResult publish = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(SongPublishAct.class.getName(), publish.intent.getComponent().getClassName());

		SongPublishAct publishAct = Robolectric.buildActivity(SongPublishAct.class, publish.intent).setup().get();
		((Spinner) publishAct.findViewById(R.id.SpinnerLicenses)).setSelection(3);
		ShadowLooper.idleMainLooper();
		// The license text shown is entry 3 of the licenses_effects array, matching the spinner
		// position.
		assertEquals(app.getResources().getStringArray(R.array.licenses_effects)[3], text(publishAct, R.id.TextLicense));
		publishAct.findViewById(R.id.ButtonPublish).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(publishAct).getResultCode());

		// The publish screen's OK is handed back to the song editor, which then sends the song to
		// the server in two rounds of tasks.
		shadowOf(act).receiveResult(publish.intent, Activity.RESULT_OK, null);
		Host.finishTasks(act);
		Host.finishTasks(act);
		Store.Song stored = store.songs.get(act.bank().getId());
		// The published song is locked on the server, and its XML records license 3.
		assertTrue(stored.locked);
		assertTrue(stored.xml.contains("license=\"3\""));
		assertEquals(app.getString(R.string.song_publish_pending), dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonOk).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming the pending notice closes the editor.
		assertTrue(act.isFinishing());
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLongNameLeavesSaveAndPlayWholeAtTheTopRight() throws Exception {
		// The long name is meant to push the title against the buttons in a 640 dp wide landscape
		// layout.
		SongAct act = open(store.createSong(account, store.newId(), "Chamame del estero y de la laguna grande").id);
		ShadowLooper.idleMainLooper();
		int width = act.getWindow().getDecorView().getWidth();
		// Save and Play must each be fully visible, with their visible width equal to their own
		// width, and inside the window.
		for (int id : new int[] { R.id.ButtonSave, R.id.ButtonPlay }) {
			Rect shown = new Rect();
			View button = act.findViewById(id);
			assertTrue(button.getGlobalVisibleRect(shown));
			assertEquals(button.getWidth(), shown.width());
			assertTrue(shown.right <= width);
		}
		// Play sits flush against the window's right edge.
		assertEquals(width, act.findViewById(R.id.ButtonPlay).getRight());
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void masterDialogSetsVolumeSchemaAndInsertEffects() throws Exception {
		account.features.add("restrictions");
		SongAct act = twoLoops();
		ModelBankSong song = act.bank();
		// The new feature reaches the client only after features are reloaded and the task that
		// fetches them finishes.
		app.reloadFeatures(act);
		Host.finishTasks(act);
		act.findViewById(R.id.ButtonMaster).performClick();
		Dialog master = ShadowDialog.getLatestDialog();
		((SeekBar) master.findViewById(R.id.SeekMasterVol)).setProgress(50);
		assertEquals(50, song.getMasterVolume());
		master.findViewById(R.id.RadioMasterSchema2).performClick();
		// Schema 2 is the manual mastering mode, and it shows the row of insert effects.
		assertEquals(ModelBankSong.MASTERING_MODE_MANUAL, song.getMateringMode());
		assertEquals(View.VISIBLE, master.findViewById(R.id.RowInserts).getVisibility());
		for (int which = 0; which < 2; which++) {
			master.findViewById(R.id.ButtonAddEffect).performClick();
			ListView effects = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListView);
			shadowOf(effects).populateItems();
			// Items 0 and 1 of the effect list are picked in turn; the second one is the EQ, at
			// insert 1.
			effects.performItemClick(effects.getChildAt(which), which, which);
		}
		assertEquals("eq", song.getEffect(1).getId());
		// After two inserts, adding more effects is disabled.
		assertFalse(master.findViewById(R.id.ButtonAddEffect).isEnabled());

		// The EQ dragged by its handle above the compressor, in the dialog that scrolls on the start's screen.
		ShadowLooper.idleMainLooper();
		ListView inserts = (ListView) master.findViewById(R.id.ListEffects);
		// 5 px below the top of row 1 is the EQ's drag handle.
		float y = inserts.getChildAt(1).getTop() + 5;
		SynthActTest.touch(inserts, MotionEvent.ACTION_DOWN, 5, y);
		SynthActTest.touch(inserts, MotionEvent.ACTION_MOVE, 5, y / 2);
		// Dragging up to y / 2 and releasing at the top moves the EQ to insert 0.
		SynthActTest.touch(inserts, MotionEvent.ACTION_UP, 5, 1);
		assertEquals("eq", song.getEffect(0).getId());

		// After the move the rows are recreated, so row 1 is now the compressor.
		shadowOf(inserts).populateItems();
		inserts.performItemClick(inserts.getChildAt(1), 1, 1);
		Dialog effect = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, effect.findViewById(R.id.LinearEffectCompressor).getVisibility());
		((SeekBar) effect.findViewById(R.id.SeekCompressorRatio)).setProgress(40);
		// A ratio progress of 40 is stored as the compressor's parameter 1, the string "40".
		assertEquals("40", song.getEffect(1).getParam(1));
		effect.dismiss();
		inserts.performItemClick(inserts.getChildAt(0), 0, 0);
		Dialog eq = ShadowDialog.getLatestDialog();
		// The EQ's dialog has no bypass toggle, and its low shelf check writes to the song's EQ.
		assertEquals(View.GONE, eq.findViewById(R.id.ToggleBypass).getVisibility());
		eq.findViewById(R.id.CheckLowShelf).performClick();
		assertTrue(song.getEffect(0).getEq().isLowShelf());
		eq.dismiss();

		// Played from the dialog: the master level of the playing loop shows.
		master.findViewById(R.id.ButtonPlay).performClick();
		Host.finishTasks(act);
		assertTrue(act.getPlayer().isPlaying());
		// While the loop plays, the master level is shown in dB.
		assertEquals(View.VISIBLE, master.findViewById(R.id.TextVumeterDb).getVisibility());
		assertTrue(text(master.findViewById(R.id.TextVumeterDb)).endsWith(" db"));
	}

	@Test
	public void backAsksBeforeLeavingUnsavedChanges() throws Exception {
		SongAct act = twoLoops();
		act.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// The song from twoLoops has not been saved, so Back asks before leaving.
		assertEquals(app.getString(R.string.song_back_save), dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonCancel).performClick();
		ShadowLooper.idleMainLooper();
		// Cancel keeps the editor open; OK on the same question finishes it.
		assertFalse(act.isFinishing());
		act.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonOk).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(act.isFinishing());
	}

	@Test
	public void calibratesThePlaybackLatency() throws Exception {
		SongAct act = twoLoops();
		act.onOptionsItemSelected(new RoboMenuItem(R.id.itemCalibrate));
		Dialog calibrate = ShadowDialog.getLatestDialog();
		int delay = ModelSettings.instance().getLoopDelay();
		calibrate.findViewById(R.id.ButtonPlus).performClick();
		calibrate.findViewById(R.id.ButtonPlus).performClick();
		// Each Plus adds 1 ms to the loop delay, so two give delay + 2.
		assertEquals(delay + 2, ModelSettings.instance().getLoopDelay());
		assertEquals("+" + (delay + 2) + " ms", text(calibrate.findViewById(R.id.TextLatency)));
		calibrate.dismiss();
		ShadowLooper.idleMainLooper();
		// Reloading the settings shows that the delay was saved when the dialog closed.
		ModelSettings.instance().load(app);
		assertEquals(delay + 2, ModelSettings.instance().getLoopDelay());
	}

	@Test
	public void tutorialAndDemoSongTips() throws Exception {
		app.setTutorialMode(true);
		SongAct act = openNew();
		// In tutorial mode a new song opens on the tip for creating a loop.
		assertEquals(app.getString(R.string.tips_tuto_loop_create), text(act, R.id.TextTip));
		// New loop is where the tip's arrow is.
		ShadowLooper.idleMainLooper();
		View arrow = act.findViewById(R.id.ImageArrow);
		// The arrow's middle lies over New. The tap creates a loop and moves the tip on to
		// selecting it.
		SynthActTest.tap(arrow, arrow.getWidth() / 2, arrow.getHeight() / 2);
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.tips_tuto_loop_selec), text(act, R.id.TextTip));
		// The loop is where the next arrow's head is, at its left: it opens.
		SynthActTest.tap(arrow, arrow.getWidth() / 4, arrow.getHeight() / 2);
		ShadowLooper.idleMainLooper();
		assertEquals(LoopAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		act.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonOk).performClick();
		ShadowLooper.idleMainLooper();
		// Leaving the editor this way turns tutorial mode off.
		act.onDestroy();
		assertFalse(app.isTutorialMode());

		store.createSong(account, store.newId(), "Demo").tutorial = true;
		// A song marked as a tutorial on the server comes back from loadSongs as the demo song.
		ModelBankSong demo = app.loadSongs(act, null, 10).get(0);
		assertTrue(demo.isDemoSong());
		app.modelContainer().setCurrentSong(demo);
		app.loadSong(demo);
		act = Robolectric.buildActivity(SongAct.class, app.getIntent(0)).setup().get();
		assertEquals(app.getString(R.string.tutorial) + " - " + app.getString(R.string.tips_song_tutorial_title), text(act, R.id.TextTipTitle));
		act.findViewById(R.id.ButtonTipNext).performClick();
		assertEquals(app.getString(R.string.tips_song_engine), text(act, R.id.TextTip));
		// The song's properties are where the Panel tip's arrow points.
		for (int i = 0; i < 4; i++)
			act.findViewById(R.id.ButtonTipNext).performClick();
		ShadowLooper.idleMainLooper();
		arrow = act.findViewById(R.id.ImageArrow);
		SynthActTest.tap(arrow, arrow.getWidth() / 4, arrow.getHeight() / 2);
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog() instanceof SongPropertiesDialog);
	}

	@Test
	public void aColumnHoldsOnePartAndDeletingAPartClosesItsColumns() throws Exception {
		SongAct act = twoLoops();
		ModelBankSong song = act.bank();
		cell(act, 1, 0).performClick();
		// A column holds one part, so giving column 0 to loop 1 clears loop 0's cell there.
		assertEquals("1", text(cell(act, 1, 0)));
		assertEquals("", text(cell(act, 0, 0)));
		for (int i = 0; i < 4; i++)
			cell(act, 1, 0).performClick();
		// Past 4 the count starts again at 1: the next column is in use.
		assertEquals("1", text(cell(act, 1, 0)));

		// The second loop plays in columns 1, 3, 5 and 7 (and now 0): without it the first
		// loop's columns close up.
		song.deletePart(1);
		// Loop 0 was left in columns 2, 4 and 6. Once loop 1 is deleted, its empty columns close
		// up: those three become columns 0, 1 and 2, and column 3 is empty.
		assertEquals(1, song.getParts().size());
		for (int column = 0; column < 3; column++)
			assertEquals(1, song.getParts().get(0).getTime(column));
		assertTrue(song.isEmptyTime(3));
	}

	@Test
	public void newLoopIsRefusedByTheAccountsQuota() throws Exception {
		SongAct act = openNew();
		// Loading the song list brings in the account's limits, which cap the song at 8 loops.
		app.loadSongs(act, null, 10);
		for (int i = 0; i < 9; i++)
			act.findViewById(R.id.ButtonNew).performClick();
		assertEquals(8, act.bank().getParts().size());
		// Nine clicks add 8 loops; the ninth opens the upgrade dialog that states the limit.
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogUpgrade);
		assertEquals("Up to 8 loops in a song", text(ShadowDialog.getLatestDialog().findViewById(R.id.TextUpgradeTitle)));
	}
}
