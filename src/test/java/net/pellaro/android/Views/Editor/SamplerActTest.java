/*
 * Runs the sampler editor, SamplerAct, under Robolectric with native graphics, so bitmaps such as
 * the sample image and the waveform are really drawn. setUp logs in with a song through
 * SynthActTest and grants the account "restrictions" on the server. open starts the editor, which
 * shows the sample browser first when the bank has no sample. Samples are added to
 * Host.server.samples, played and edited through the browser and properties dialogs, imported
 * through the crop activity, or recorded from an AudioRecord source that makes a steady tone. The
 * checks look at the bank, the server's stored samples and the dialogs on top.
 */
package net.pellaro.android.Views.Editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.Models.Bank.ModelBankSampler;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.Bank.ModelBankSynthNote;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.MusicPlayerMP;
import net.pellaro.android.Views.Common.TextProgressBar;
import net.pellaro.standin.Media;
import net.pellaro.standin.SamplerServices;
import net.pellaro.standin.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The sampler editor, opened from a loop's sampler channel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SamplerActTest {

	private App app;
	private Store.Account account;
	private SamplerAct act;
	private ModelBankSampler bank;

	@Before
	public void setUp() throws Exception {
		// The feature is added on the server account after login, and before any test opens the
		// editor.
		account = SynthActTest.logInWithASong("sampling");
		// The sampler comes with the upgraded account.
		account.features.add("restrictions");
		app = (App) RuntimeEnvironment.getApplication();
	}

	private Dialog open() throws Exception {
		// The editor is opened through the device under R.id.LinearDev5, and its bank is read from
		// the activity that was created.
		act = SynthActTest.openDevice(app, SamplerAct.class, R.id.LinearDev5);
		bank = act.bank();
		return focused(ShadowDialog.getLatestDialog());
	}

	/** The window manager gives the dialog the focus (Robolectric does not), and its requests end. */
	private Dialog focused(Dialog dialog) throws Exception {
		// Runs the focus callback that starts the dialog's loading, then finishes the requests it
		// queued.
		dialog.onWindowFocusChanged(true);
		Host.finishTasks(act);
		return dialog;
	}

	@Test
	public void withNoSampleTheBrowserOpensAndCancellingLeaves() throws Exception {
		Dialog browser = open();
		assertTrue(browser instanceof SamplerBrowser);
		assertTrue(browser.isShowing());
		// With no samples, the browser shows its empty text.
		assertTrue(browser.findViewById(R.id.TextEmpty).isShown());
		// Cancelling the browser of a bank with no sample finishes the editor once the looper
		// runs.
		browser.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(act.isFinishing());
	}

	/** The last dialog of this class shown (progress dialogs come on top). */
	private static Dialog shown(Class<? extends Dialog> type) {
		// All shown dialogs are scanned and the last match is kept, so a progress dialog on top
		// does not hide it. The result is null when none match.
		Dialog found = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (type.isInstance(dialog))
				found = dialog;
		return found;
	}

	/** The drawable an image view shows, by resource. */
	private static int image(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private static ListView list(Dialog browser) {
		// Rows are rebuilt on every call, so callers fetch the list again after any change to see
		// its current rows.
		ListView list = (ListView) browser.findViewById(R.id.ListSamples);
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void browserListsPlaysEditsDeletesAndPicksMySamples() throws Exception {
		SamplerServices samples = Host.server.samples;
		samples.add(account, Media.notes(1), 0, 1);
		samples.add(account, Media.notes(2), 5, 2);
		// A sample of another account is added to show that the browser lists only the logged-in
		// user's samples.
		samples.add(Host.server.store.createAccount("other", "pw", "o@example.com"), Media.notes(1), 0, 1);
		Dialog browser = open();
		ListView list = list(browser);
		assertEquals(2, list.getCount());
		// The sample added last is listed first.
		assertEquals("Sample 2", ((TextView) list.getChildAt(0).findViewById(R.id.TextName)).getText().toString());

		// Play downloads the preview and plays it; a second tap stops it.
		View play = list.getChildAt(0).findViewById(R.id.ButtonPlay);
		play.performClick();
		// The preview's download runs as a task, and only then does playback start.
		Host.finishTasks(act);
		// The row is fetched again because the list was rebuilt, and the old view no longer shows
		// the stop icon.
		play = list(browser).getChildAt(0).findViewById(R.id.ButtonPlay);
		assertEquals(R.drawable.button_stop, image(play));
		MediaPlayer player = ((SamplerBrowser) browser).mPlayer;
		assertTrue(player.isPlaying());
		// A second tap stops the same player, and the icon goes back to play.
		play.performClick();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.button_play, image(list(browser).getChildAt(0).findViewById(R.id.ButtonPlay)));

		// Picking a sample sets it on the bank and closes the browser.
		list = list(browser);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The pick takes effect once the looper runs: the browser closes and the bank and
		// instrument button take the sample's name.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(browser.isShowing());
		assertEquals("Sample 2", bank.getSampleName());
		assertEquals("Sample 2", SynthActTest.text(act, R.id.ButtonInstrument));
		// The properties button shows only once the bank has a sample.
		assertTrue(act.findViewById(R.id.ButtonInstrumentProp).isShown());

		// Reopened, the browser shows its list without the loading area.
		act.findViewById(R.id.ButtonInstrument).performClick();
		// The browser is found by class, because another dialog may be the latest, and it needs
		// focus to load again.
		browser = focused(shown(SamplerBrowser.class));
		assertFalse(browser.findViewById(R.id.LinearEmpty).isShown());
		list = list(browser);

		// Edit opens the sample's properties; delete asks first.
		list.getChildAt(1).findViewById(R.id.ButtonEdit).performClick();
		Host.finishTasks(act);
		Dialog properties = shown(SamplerPropertiesDialog.class);
		assertEquals("Sample 1", ((EditText) properties.findViewById(R.id.EditName)).getText().toString());
		// A played sample is in the cache, which the delete clears.
		properties.findViewById(R.id.ButtonPlay).performClick();
		Host.finishTasks(act);
		// A name edited first is not saved: the deleted sample's dialog just closes.
		((EditText) properties.findViewById(R.id.EditName)).setText("Old");
		// The delete's confirmation is the latest dialog, and OK completes it after the looper and
		// the tasks run.
		properties.findViewById(R.id.ButtonDelete).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.ButtonOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Host.finishTasks(act);
		assertFalse(properties.isShowing());
		// One sample is left on the server, and the browser lists one.
		assertEquals(1, samples.of(account).size());
		assertEquals(1, list(browser).getCount());

		// The bank plays another sample, which it keeps; deleting that one clears it.
		assertEquals("Sample 2", bank.getSampleName());
		list(browser).getChildAt(0).findViewById(R.id.ButtonEdit).performClick();
		Host.finishTasks(act);
		shown(SamplerPropertiesDialog.class).findViewById(R.id.ButtonDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Host.finishTasks(act);
		// Deleting the sample the bank uses removes it from the bank.
		assertNull(bank.getSample());
	}

	/** The editor with the first sample of the browser picked. */
	private void openWithSample() throws Exception {
		// The first row of the browser is the sample added last.
		ListView list = list(open());
		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Dialog properties() throws Exception {
		act.findViewById(R.id.ButtonInstrumentProp).performClick();
		// The properties dialog loads its sample through tasks, so they are finished before it is
		// found.
		Host.finishTasks(act);
		return shown(SamplerPropertiesDialog.class);
	}

	@Test
	public void propertiesSetTheKeyOctaveNameLoopAndRangeThenPlayAndSave() throws Exception {
		// An extra sample is added first, so the one under test is listed first and gets picked.
		Host.server.samples.add(account, Media.notes(2), 0, 1);
		// A 220 Hz tone: an A in the second octave.
		SamplerServices.Sample sample = Host.server.samples.add(account, Media.notes(1), 0, 1);
		openWithSample();
		Dialog properties = properties();
		assertTrue(properties.findViewById(R.id.TextDetectedPitch).isShown());
		// The octave label reads 2 for this sample.
		assertEquals("2", ((TextView) properties.findViewById(R.id.TextOct)).getText().toString());
		ImageView image = (ImageView) properties.findViewById(R.id.ImageSample);
		assertNotNull(image.getDrawable());

		// The root key and octave sound from the preview notes (a second each).
		SynthActTest.tap(properties.findViewById(R.id.Keyboard), 125, 100);
		properties.findViewById(R.id.ButtonOctNext).performClick();
		// The preview's inner MediaPlayer is read by reflection.
		MediaPlayer preview = ReflectionHelpers.getField(((SamplerPropertiesDialog) properties).previewPlayer, "mp");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(preview.isPlaying());
		// With one-second preview notes, the seek lands at note 2 × 12 + 4 = 28, that is 28000 ms,
		// plus the 5 the assertion adds.
		assertEquals(5 + (2 * 12 + 4) * 1000, preview.getCurrentPosition());
		// Once a key is picked by hand, the detected-pitch label is hidden.
		assertFalse(properties.findViewById(R.id.TextDetectedPitch).isShown());
		((EditText) properties.findViewById(R.id.EditName)).setText("Bell");
		((Spinner) properties.findViewById(R.id.SpinnerLoopMode)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// The range starts where it is dragged to.
		SynthActTest.touch(image, MotionEvent.ACTION_DOWN, 2, 10);
		SynthActTest.touch(image, MotionEvent.ACTION_UP, image.getWidth() / 4, 10);

		// Play saves the changes and plays the range the server cut.
		properties.findViewById(R.id.ButtonPlay).performClick();
		// Play saves the pending changes, and the server's cut is played back.
		Host.finishTasks(act);
		assertEquals("Bell", sample.name);
		assertEquals(4, sample.userNote);
		// The stored octave is one below what the label shows: the label reads 3 after the raise,
		// and userOct is 2.
		assertEquals(2, sample.userOct);
		assertEquals("1", sample.loopMode);
		assertEquals(0.25, Float.parseFloat(sample.sampleIni), 0.01);
		MusicPlayerMP player = ((SamplerPropertiesDialog) properties).player;
		assertTrue(player.isPlaying());
		// With the range starting at 0.25, the played cut lasts about 750 ms, within 20.
		assertEquals(750, player.getDuration(), 20);
		assertEquals(R.drawable.btn_ico_stop, image(properties.findViewById(R.id.ButtonPlay)));

		// Names are unique among my samples, whatever the case.
		((EditText) properties.findViewById(R.id.EditName)).setText("sample 1");
		// "sample 1" matches Sample 1 apart from case, so the save is refused with a toast and the
		// name stays "Bell".
		properties.findViewById(R.id.ButtonSave).performClick();
		assertEquals(act.getString(R.string.sampler_sample_duplicated_name), ShadowToast.getTextOfLatestToast());
		assertEquals("Bell", sample.name);
		// Closing with a change saves it first.
		((EditText) properties.findViewById(R.id.EditName)).setText("Bell 2");
		// Dismissing the dialog with an unsaved change saves it through tasks before the dialog
		// closes.
		properties.dismiss();
		Host.finishTasks(act);
		assertEquals("Bell 2", sample.name);
		assertFalse(properties.isShowing());
		assertEquals("Bell 2", SynthActTest.text(act, R.id.ButtonInstrument));
	}

	@Test
	public void importsAFileCroppedToThreeSecondsAsTheBanksSample() throws Exception {
		// The source file is written under the app's external files directory, so the returned
		// file URI can be read.
		File file = new File(app.getExternalFilesDir(null), "five.wav");
		FileOutputStream out = new FileOutputStream(file);
		out.write(Media.notes(5));
		out.close();
		open().findViewById(R.id.ButtonImport).performClick();
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser's result carries the file's URI, and the editor then starts the crop
		// activity with it.
		shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Intent crop = shadowOf(act).getNextStartedActivity();
		// The crop activity is built from that intent, and its loading tasks are finished before
		// the markers are checked.
		FilePickerCropSamplerAct picker = Robolectric.buildActivity(FilePickerCropSamplerAct.class, crop).setup().get();
		Host.finishTasks(picker);
		// A selection is at most 3 seconds: the first 3 at first; the start follows the end marker.
		assertEquals("3.00 s", SynthActTest.text(picker, R.id.endtext));
		View waveform = picker.findViewById(R.id.waveform);
		// Dragging the end marker 50 px to the right moves both markers one second and keeps the
		// three seconds between them, so the default zoom is 50 px a second.
		SynthActTest.touch(waveform, MotionEvent.ACTION_DOWN, 150, 20);
		SynthActTest.touch(waveform, MotionEvent.ACTION_MOVE, 200, 20);
		SynthActTest.touch(waveform, MotionEvent.ACTION_UP, 200, 20);
		assertEquals("1.00 s", SynthActTest.text(picker, R.id.starttext));
		assertEquals("4.00 s", SynthActTest.text(picker, R.id.endtext));
		// Zoomed in, a second takes twice the width.
		picker.findViewById(R.id.zoom_in).performClick();
		// Zooming in doubles this to 100 px a second. Zooming back out restores the scale.
		assertEquals(100, ((CommonWaveformView) waveform).secondsToPixels(1));
		picker.findViewById(R.id.zoom_out).performClick();
		// Play runs from the playhead to the end marker.
		picker.findViewById(R.id.play).performClick();
		assertEquals(R.drawable.btn_ico_stop, image(picker.findViewById(R.id.play)));
		// Three seconds of play, with 100 ms to spare, ends playback and brings back the play
		// icon.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(R.drawable.btn_ico_play, image(picker.findViewById(R.id.play)));

		picker.findViewById(R.id.save).performClick();
		Host.finishTasks(picker);
		// Save uploads the cut, finishes the picker with RESULT_OK and gives the bank the new
		// sample.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		SamplerServices.Sample sample = Host.server.samples.of(account).get(0);
		// The stored file holds three seconds: its length is 44 plus 3 × 8000 × 2 bytes.
		assertEquals(44 + 3 * 8000 * 2, sample.file.length);
		assertEquals(sample.name, bank.getSampleName());
		// Back in the editor, the new sample's properties open.
		shadowOf(act).receiveResult(crop, Activity.RESULT_OK, null);
		Host.finishTasks(act);
		assertEquals(sample.name, ((EditText) shown(SamplerPropertiesDialog.class).findViewById(R.id.EditName)).getText().toString());
	}

	/** The record dialog from the browser, its storage figures loaded. */
	private SamplerRecordDialog recordDialog() throws Exception {
		// Recording straight to the file is set before the dialog opens.
		ModelSettings.instance().setRecordingDirectly(true);
		// The host's microphone: an E of 330 Hz at 22050 Hz, in real time.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Counts samples across reads, so the wave continues smoothly from one buffer to the
			// next.
			int sample;

			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Steps by two bytes. The condition stops before a lone last byte, which is left
				// unwritten when the size is odd.
				for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
					int value = (int) (8000 * Math.sin(2 * Math.PI * 330 * sample / 22050));
					data[i] = (byte) value;
					data[i + 1] = (byte) (value >> 8);
				}
				try {
					// Sleeps as long as the bytes would take to arrive: 4410 bytes are 2205
					// samples, which is 100 ms at 22050 Hz.
					Thread.sleep(size * 1000L / (2 * 22050));
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		// The record button is in the browser, and the storage figures come from tasks that are
		// finished here.
		open().findViewById(R.id.ButtonRecord).performClick();
		Host.finishTasks(act);
		return (SamplerRecordDialog) shown(SamplerRecordDialog.class);
	}

	/** Records for the dialog's 3 seconds, the clock in step with real time. */
	private void record(Dialog dialog) throws Exception {
		// Next starts recording, which shows the recording panel.
		dialog.findViewById(R.id.ButtonWizardNext).performClick();
		assertTrue(dialog.findViewById(R.id.LinearRecording).isShown());
		// Runs 180 slices of 20 ms, 3.6 seconds in all, each a real sleep followed by the same
		// advance of the looper's clock, so the recorder and the UI timers stay together past the
		// 3 seconds.
		for (int t = 0; t < 3600; t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		Host.finishTasks(act);
	}

	@Test
	public void recordsASampleAtARateAndKeyThenDiscardsOrSavesIt() throws Exception {
		account.storageUsed = 512;
		Dialog dialog = recordDialog();
		TextProgressBar storage = (TextProgressBar) dialog.findViewById(R.id.ProgressSpace);
		// The storage bar's text is read by reflection. 512 KB of 20 MB is about 2.5 %, and the
		// bar shows 2.
		assertEquals("512 KB of 20 MB", ReflectionHelpers.getField(storage, "text"));
		assertEquals(2, storage.getProgress());
		dialog.findViewById(R.id.ButtonStorageView).performClick();
		// The storage page opens with the site URL followed by account/storage.
		assertEquals(ModelSettings.instance().getSiteUrl() + "account/storage", shadowOf(act).getNextStartedActivity().getStringExtra("url"));
		((Spinner) dialog.findViewById(R.id.SpinnerSampleRates)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// The checkbox writes its state to the bank at once.
		dialog.findViewById(R.id.CheckNoiseReduction).performClick();
		assertFalse(bank.getNoiseReduction());
		SynthActTest.tap(dialog.findViewById(R.id.Keyboard), 125, 100);
		dialog.findViewById(R.id.ButtonOctNext).performClick();
		// The octave label reads 3 after one raise, and the saved sample below stores userOct 2.
		assertEquals("3", ((TextView) dialog.findViewById(R.id.TextOct)).getText().toString());

		record(dialog);
		assertTrue(dialog.findViewById(R.id.waveform).isShown());
		// Playing the take gives about three seconds, within 600 ms.
		dialog.findViewById(R.id.ButtonPlay).performClick();
		MediaPlayer player = ((SamplerRecordDialog) dialog).mPlayer;
		assertTrue(player.isPlaying());
		assertEquals(3000, player.getDuration(), 600);
		// Discard goes back to the settings.
		dialog.findViewById(R.id.ButtonWizardPrev).performClick();
		assertFalse(player.isPlaying());
		assertTrue(dialog.findViewById(R.id.TableSettings).isShown());

		record(dialog);
		// Next on a finished take saves it, closes the dialog and sets the sample on the bank.
		dialog.findViewById(R.id.ButtonWizardNext).performClick();
		Host.finishTasks(act);
		assertFalse(dialog.isShowing());
		SamplerServices.Sample sample = Host.server.samples.of(account).get(0);
		assertEquals(4, sample.userNote);
		assertEquals(2, sample.userOct);
		assertFalse(sample.noiseReduction);
		// Bytes 24 to 27 of a WAV header hold the sample rate, so this is the rate picked at
		// spinner position 1.
		assertEquals(22050, ByteBuffer.wrap(sample.file).order(ByteOrder.LITTLE_ENDIAN).getInt(24));
		assertEquals(sample.name, bank.getSampleName());
		// The take's pitch is the root key picked: E in octave 3 is marked as detected.
		Dialog properties = shown(SamplerPropertiesDialog.class);
		assertTrue(properties.findViewById(R.id.TextDetectedPitch).isShown());
		// The keyboard's listener is read by reflection to check that key 4 is marked as detected.
		assertTrue(((CommonKeybView.CommonKeybViewListener) ReflectionHelpers.getField(properties.findViewById(R.id.Keyboard), "listener")).isDetectedNote(4));
		// The next take's dialog shows the bank's choice.
		act.findViewById(R.id.ButtonInstrument).performClick();
		focused(shown(SamplerBrowser.class)).findViewById(R.id.ButtonRecord).performClick();
		Host.finishTasks(act);
		// The next record dialog starts from the bank's noise-reduction setting, which is still
		// off.
		assertFalse(((CheckBox) shown(SamplerRecordDialog.class).findViewById(R.id.CheckNoiseReduction)).isChecked());
	}

	@Test
	public void recordingIsRefusedWhenTheStorageIsFull() throws Exception {
		// Usage just over the maximum is enough for Next to keep the dialog on its settings
		// without recording.
		account.storageUsed = account.storageMax + 1;
		Dialog dialog = recordDialog();
		dialog.findViewById(R.id.ButtonWizardNext).performClick();
		assertTrue(dialog.findViewById(R.id.TableSettings).isShown());
		assertFalse(dialog.findViewById(R.id.LinearRecording).isShown());
	}

	@Test
	public void playsAndSavesThePianoRollWithItsSample() throws Exception {
		SamplerServices.Sample sample = Host.server.samples.add(account, Media.notes(1), 0, 1);
		openWithSample();
		// One second of looper time lets the grid and its scroll settle before coordinates are
		// computed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		SynthGridView grid = (SynthGridView) act.findViewById(R.id.ViewGrid);
		// A row's height is the grid height divided by the number of scaled notes, rounded down.
		int rowHeight = grid.getGridHeight() / bank.getScaledNotes().length;
		// x is the first step's centre: the grid's width less the grid area's width is the area's
		// left offset, plus half a step. y rounds the scroll down to a row edge and then goes two
		// and a half rows lower. With rows of 20 and a scroll of 130, y is 120 + 40 + 10 = 170.
		SynthActTest.tap(grid, grid.getWidth() - grid.getGridWidth() + grid.getTimeSizeX() / 2,
				act.findViewById(R.id.ScrollGrid).getScrollY() / rowHeight * rowHeight + rowHeight * 2 + rowHeight / 2);
		int pressed = 0;
		for (ModelBankSynthNote note : bank.getScaledNotes())
			pressed += note.isPressed(0) ? 1 : 0;
		// Exactly one note is pressed at step 0, so the tap hit one row.
		assertEquals(1, pressed);
		act.findViewById(R.id.ButtonPlay).performClick();
		Host.finishTasks(act);
		assertTrue(act.getPlayer().isPlaying());

		// With notes in the bank, saving a changed sample saves the bank along.
		Dialog properties = properties();
		properties.findViewById(R.id.ButtonOctPrev).performClick();
		// Saving a changed sample also saves the bank, because the bank has notes.
		properties.findViewById(R.id.ButtonSave).performClick();
		Host.finishTasks(act);
		assertFalse(properties.isShowing());
		// One step down from userOct 1 leaves the stored octave at 0.
		assertEquals(0, sample.userOct);

		// The song loads back with the sample.
		ModelBankSong song = ModelBankSong.createNew();
		// A new song object with the saved song's id is loaded through the app, so the sample
		// comes back from the server.
		song.id = act.song().getId();
		app.loadSong(song);
		ModelBankSampler loaded = null;
		// The last sampler bank in the song is kept. loaded stays null if the song has none, and
		// the assertions below then fail with a NullPointerException.
		for (ModelBank each : song.getBanks())
			if (each instanceof ModelBankSampler)
				loaded = (ModelBankSampler) each;
		assertEquals(sample.name, loaded.getSampleName());
		assertTrue(loaded.getSample().isOwnedByMe());
		assertEquals(0, loaded.getSample().getOctave());
		assertEquals(9, loaded.getSample().getApitchNote());
	}
}
