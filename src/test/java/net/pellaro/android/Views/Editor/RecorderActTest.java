/*
 * These tests set up a logged-in account whose song has one loop holding a new recorder bank, then
 * reach RecorderAct as a user does, through the row in LoopAct. The microphone is replaced by a
 * ShadowAudioRecord source that returns silence at real-time speed. run() moves both the wall
 * clock and the main looper in 20 ms steps, so that recording threads and timed UI updates advance
 * together. The tests cover the choice dialog, the microphone wizard, importing and cropping a
 * file, the timing shift, discarding, effects with play and save, running out of storage and
 * buying more, and a tutorial arrow. Host.finishTasks drains the background tasks each step
 * starts.
 */
package net.pellaro.android.Views.Editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.Models.Bank.ModelBankLoop;
import net.pellaro.android.Models.Bank.ModelBankRecord;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.SoundFormats.SoundFormat;
import net.pellaro.android.Utils.Util;
import net.pellaro.standin.Media;
import net.pellaro.standin.Store;
import net.pellaro.standin.StoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The recorder editor, opened from a loop's recorder channel. */
@RunWith(RobolectricTestRunner.class)
public class RecorderActTest {

	/**
	 * The application object, shared by all the activities built in a test.
	 */
	private App app;
	private Store.Account account;
	/**
	 * The recorder bank in the current loop. Each test checks whether a sample is loaded through
	 * it.
	 */
	private ModelBankRecord record;
	/**
	 * Set by openRecorder(); the helpers that follow assume it has been opened.
	 */
	private RecorderAct act;

	@Before
	public void setUp() throws Exception {
		Host.start();
		// A premium account: recording and importing are among its features.
		account = Host.login("singer");
		// The feature is added both to the account on the server and to the client's
		// ModelFeatures. Each side checks its own copy.
		account.features.add("restrictions");
		ModelFeatures.instance().setFeatures(new String[] {"restrictions"});
		app = (App) RuntimeEnvironment.getApplication();
		ModelBankSong song = ModelBankSong.createNew();
		song.setName("Song");
		// A fresh song, made current with a loop that holds the recorder, before any activity is
		// started.
		inSong(song);
		// The host's microphone: silence, in real time.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					// A chunk of size bytes lasts size / (2 * 44100) seconds at 2 bytes a frame
					// and 44100 frames a second: 8820 bytes is a 100 ms sleep. This keeps
					// recording in step with real time.
					Thread.sleep(size * 1000L / (2 * 44100));
				} catch (InterruptedException e) {
				}
				// Every requested byte is reported as read without being written, which the
				// recorder takes as input.
				return size;
			}
		});
	}

	/** A recorder in a new loop of the song, which is the current one. */
	private void inSong(ModelBankSong song) throws Exception {
		// The song is made current first, so that the loop and the bank created below belong to
		// the song the app is showing.
		app.modelContainer().setCurrentSong(song);
		ModelBankLoop loop = song.createNewLoop("Loop 1");
		record = (ModelBankRecord) song.createNewBank(ModelBank.BANK_TYPE_RECORD);
		loop.addBank(record);
		// setCurrentLoop comes last, after the bank is added, so that LoopAct lists the recorder
		// when it is built.
		app.modelContainer().setCurrentLoop(loop);
	}

	/** LoopAct's row opens the recorder. */
	private RecorderAct openRecorder() {
		LoopAct loopAct = Robolectric.buildActivity(LoopAct.class).setup().get();
		ListView list = (ListView) loopAct.findViewById(R.id.ListUnits);
		// populateItems creates the list's rows, so that child 0 exists to be clicked.
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.LinearBank).performClick();
		// The row click only asks for an activity. The intent it starts is replayed to build the
		// RecorderAct under test.
		Intent intent = shadowOf(loopAct).getNextStartedActivity();
		act = Robolectric.buildActivity(RecorderAct.class, intent).setup().get();
		return act;
	}

	/** Lets the tasks and the players run, the clock in step with real time. */
	private void run(long millis) throws InterruptedException {
		// Time advances in 20 ms steps, with a sleep and then an idle, so that threads and the
		// looper stay in step. The total rounds up to a whole step: run(50) takes 3 steps, or 60
		// ms.
		for (long t = 0; t < millis; t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
		}
	}

	@Test
	public void emptyRecorderOffersTheWaysToRecord() {
		openRecorder();
		Dialog choice = ShadowDialog.getLatestDialog();
		// An empty recorder opens with the choice dialog. Its first two rows, the microphone
		// (LinearDev0) and the import (LinearDev1), are shown.
		assertTrue(choice.findViewById(R.id.LinearDev0).isShown());
		assertTrue(choice.findViewById(R.id.LinearDev1).isShown());
		// Nothing copied: no clipboard row.
		assertFalse(choice.findViewById(R.id.LinearDev2).isShown());
		assertTrue(act.findViewById(R.id.TextEmpty).isShown());
	}

	@Test
	public void recordsFromTheMicrophoneInSteps() throws Exception {
		// The setting makes recording start directly, and the wizard's steps below assume it.
		ModelSettings.instance().setRecordingDirectly(true);
		openRecorder();
		ShadowDialog.getLatestDialog().findViewById(R.id.LinearDev0).performClick();
		Dialog mic = ShadowDialog.getLatestDialog();
		// Step 1 of the wizard loads the account's storage in a task, so the settings hold the
		// server's storageMax after finishTasks.
		Host.finishTasks(act);
		// Step 1 shows the account's storage.
		assertEquals(account.storageMax, ModelSettings.instance().getStorageMax());
		// One bar of recording and a countdown of 1 are chosen, one step at a time.
		mic.findViewById(R.id.RadioDuration1).performClick();
		mic.findViewById(R.id.ButtonWizardNext).performClick();
		mic.findViewById(R.id.RadioCountdown1).performClick();
		mic.findViewById(R.id.ButtonWizardNext).performClick();
		// The metronome (rendered with the loop) plays while the microphone records.
		Host.finishTasks(act);
		// Four real seconds cover the countdown and the one-bar take, with the silent microphone
		// source keeping pace.
		run(4000);
		Host.finishTasks(act);
		// When recording ends, the wizard shows the waveform of the take; Next loads it into the
		// recorder bank.
		assertEquals(View.VISIBLE, mic.findViewById(R.id.waveform).getVisibility());
		mic.findViewById(R.id.ButtonWizardNext).performClick();
		Host.finishTasks(act);
		assertTrue(record.isSampleLoaded());
		assertNotNull(act.findViewById(R.id.ImageSample));
	}

	/** A 4-second WAV on the SD card, one note a second. */
	private File soundFile() throws Exception {
		// The file is written to the app's path from Util.getPath, where the recorder and the crop
		// screen can open it.
		File file = new File(Util.getPath(app), "notes.wav");
		FileOutputStream out = new FileOutputStream(file);
		out.write(Media.notes(4));
		out.close();
		return file;
	}

	/** A take sent as the mic dialog or the crop screen sends it. */
	private void withTake() throws Exception {
		openRecorder();
		// The choice dialog is closed so that the file goes straight to setFilename, which then
		// loads the sample in a task.
		ShadowDialog.getLatestDialog().dismiss();
		act.setFilename(soundFile().getAbsolutePath(), true);
		Host.finishTasks(act);
		assertTrue(record.isSampleLoaded());
	}

	@Test
	public void importsAFileCroppedToTheRecorderLength() throws Exception {
		// A recorder length of one bar is set before opening. At 120 bpm that bar lasts 2 s, so
		// the crop screen's selection ends at 2.0 s.
		record.setDuration(1);
		File file = soundFile();
		openRecorder();
		ShadowDialog.getLatestDialog().findViewById(R.id.LinearDev1).performClick();
		// The import row starts a chooser for a result. Feeding the file's URI back makes the
		// recorder start the crop activity.
		Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Intent edit = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(FilePickerCropRecorderAct.class.getName(), edit.getComponent().getClassName());

		// The crop activity is built from the recorder's intent, and it loads the file in a
		// background task.
		FilePickerCropRecorderAct crop = Robolectric.buildActivity(FilePickerCropRecorderAct.class, edit).setup().get();
		Host.finishTasks(crop);
		// The selection is at most the recorder's length: one bar at 120 bpm.
		assertEquals(act.getString(R.string.time_seconds, 0.0), ((TextView) crop.findViewById(R.id.starttext)).getText().toString());
		assertEquals(act.getString(R.string.time_seconds, 2.0), ((TextView) crop.findViewById(R.id.endtext)).getText().toString());
		// Playing for 500 ms moves the playhead, and mark_start then puts the selection's start at
		// the playhead.
		crop.findViewById(R.id.play).performClick();
		run(500);
		crop.findViewById(R.id.mark_start).performClick();
		crop.findViewById(R.id.save).performClick();
		// Saving the crop runs off the main thread. This waits up to 200 steps of at least 20 ms
		// for the activity to finish.
		for (int i = 0; i < 200 && !crop.isFinishing(); i++)
			run(20);
		Intent result = shadowOf(crop).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		// The result's URI points at the cropped file, which is read back to count its frames.
		SoundFormat cropped = SoundFormat.create(result.getData().getPath(), null);
		assertTrue(cropped.getNumFrames() < 2 * 50 && cropped.getNumFrames() > 50);

		// The crop's result is handed back under the intent that started it, as the framework
		// would return it.
		shadowOf(act).receiveResult(edit, Activity.RESULT_OK, result);
		Host.finishTasks(act);
		assertTrue(record.isSampleLoaded());
		// The loaded take is charged to the account's storage on the server.
		assertTrue(account.storageUsed > 0);
		assertEquals(View.VISIBLE, act.findViewById(R.id.ImageSample).getVisibility());
	}

	@Test
	public void fixesTheTimingAndDiscardsTheTake() throws Exception {
		withTake();
		// A second take replaces the first, as the menu's import hands it on.
		act.setFilename(soundFile().getAbsolutePath(), true);
		Host.finishTasks(act);
		// The timing dialog loads the take in a task before its buttons take effect.
		act.findViewById(R.id.ButtonFixError).performClick();
		Dialog adjust = ShadowDialog.getLatestDialog();
		Host.finishTasks(act);
		adjust.findViewById(R.id.ButtonPlus).performClick();
		// Each Plus adds one ms, so the first gives a shift of 0.001 s, shown as "+1 ms".
		assertEquals(0.001f, record.getShift(), 0.0001f);
		assertEquals("+1 ms", ((TextView) adjust.findViewById(R.id.TextShiftMs)).getText().toString());
		// The shift stays within half a second either way.
		((SeekBar) adjust.findViewById(R.id.SeekAudioShift)).setProgress(2000);
		adjust.findViewById(R.id.ButtonPlus).performClick();
		assertEquals(0.5f, record.getShift(), 0.0001f);
		assertEquals(0.5f, ModelSettings.instance().getRecordShift(), 0.0001f);
		// Center sets the shift back to 0.
		adjust.findViewById(R.id.ButtonCenter).performClick();
		assertEquals(0f, record.getShift(), 0.0001f);
		adjust.dismiss();

		act.findViewById(R.id.ButtonDiscard).performClick();
		// Discard asks for confirmation first; the result arrives through the looper, so it is
		// idled before the recorder is checked.
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(record.isSampleLoaded());
		assertTrue(act.findViewById(R.id.TextEmpty).isShown());
		// The empty recorder is saved, so the server's storage no longer counts the discarded
		// take.
		act.findViewById(R.id.ButtonSave).performClick();
		Host.finishTasks(act);
		// The storage counts what is kept: nothing.
		act.findViewById(R.id.TextEmpty).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.LinearDev0).performClick();
		Host.finishTasks(act);
		// The private text field of ProgressSpace, read by reflection, shows the storage used
		// against the storage allowed.
		assertEquals("0 bytes of 20 MB", ReflectionHelpers.getField(ShadowDialog.getLatestDialog().findViewById(R.id.ProgressSpace), "text"));
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void demoSongFixTimingTipPointsAtFixTiming() throws Exception {
		// A song marked as a tutorial on the server is loaded as the demo song. inSong then gives
		// it a recorder in a new loop.
		Host.server.store.createSong(account, Host.server.store.newId(), "Demo").tutorial = true;
		ModelBankSong demo = app.loadSongs(Robolectric.buildActivity(Activity.class).get(), null, 10).get(0);
		app.loadSong(demo);
		inSong(demo);
		withTake();
		// The recorder, Play, then Fix timing: a tap at its arrow's head fixes the timing. Turned 135
		// degrees, the arrow points down and left, and the tip of its triangle lies 3/8 across and
		// 5/8 down the turned picture.
		act.findViewById(R.id.ButtonTipNext).performClick();
		act.findViewById(R.id.ButtonTipNext).performClick();
		assertEquals(act.getString(R.string.tips_rec_adjust), ((TextView) act.findViewById(R.id.TextTip)).getText().toString());
		// The arrow's position is set in a posted layout step, so the looper is idled before its
		// size and place are used.
		ShadowLooper.idleMainLooper();
		View arrow = act.findViewById(R.id.ImageArrow);
		// Drawn whole: the arrow has its picture's size.
		assertEquals(arrow.getBackground().getIntrinsicWidth(), arrow.getWidth());
		assertEquals(arrow.getBackground().getIntrinsicHeight(), arrow.getHeight());
		// The tap lands at 3/8 across and 5/8 down the arrow, where the tip of the turned triangle
		// lies.
		SynthActTest.tap(arrow, arrow.getWidth() * 3 / 8f, arrow.getHeight() * 5 / 8f);
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog() instanceof RecorderAdjustDialog);
	}

	@Test
	public void effectsAtMostTwoVocodersAPlayAndSave() throws Exception {
		withTake();
		// The first item of the effect list is picked three times. Only two vocoders are allowed,
		// so the third pick shows the limit message.
		for (int i = 0; i < 3; i++) {
			act.findViewById(R.id.ButtonAddEffect).performClick();
			ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListView);
			shadowOf(items).populateItems();
			shadowOf(items).performItemClick(0);
		}
		assertEquals(2, record.getCountEffects("vocoder"));
		assertEquals(act.getString(R.string.loop_vocoder_limit),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());

		act.findViewById(R.id.ImageProperties).performClick();
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.EditName)).setText("Voice");
		ShadowDialog.getLatestDialog().dismiss();
		// Play saves the bank to the server before rendering, so the stored XML has the name Voice
		// and both effects.
		act.findViewById(R.id.ButtonPlay).performClick();
		Host.finishTasks(act);
		assertTrue(act.getPlayer().isPlaying());
		Store.Bank stored = Host.server.store.banks.get(record.id);
		assertEquals("Voice", Store.children(stored.element(), "basics").get(0).getAttribute("name"));
		assertEquals(2, Store.descendants(stored.element(), "effect").size());
	}

	@Test
	public void fullStorageStopsTheRecordingAndOffersToBuyMore() throws Exception {
		// The account is set one byte over its limit, so the wizard refuses to go past step 1.
		account.storageUsed = account.storageMax + 1;
		openRecorder();
		ShadowDialog.getLatestDialog().findViewById(R.id.LinearDev0).performClick();
		Dialog mic = ShadowDialog.getLatestDialog();
		Host.finishTasks(act);
		mic.findViewById(R.id.ButtonWizardNext).performClick();
		// Still at the first step; more storage is offered.
		assertEquals(act.getString(R.string.step) + " 1 " + act.getString(R.string.of) + " 4",
				((TextView) mic.findViewById(R.id.TextWizardStep)).getText().toString());
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(act.getString(R.string.storage_buy_question), ((TextView) offer.findViewById(R.id.message)).getText().toString());

		// Bought in the store, the storage grows to the server's new size.
		StoreStandIn.setPaid("storage1");
		offer.findViewById(R.id.ButtonOk).performClick();
		Host.finishTasks(act);
		assertTrue(ModelFeatures.instance().hasFeature("storage1"));
		assertEquals(account.storageMax, ModelSettings.instance().getStorageMax());

		// The server refuses a take that does not fit.
		account.storageUsed = account.storageMax + 1;
		act.setFilename(soundFile().getAbsolutePath(), true);
		Host.finishTasks(act);
		assertFalse(record.isSampleLoaded());
	}
}
