package net.pellaro.android.Views.Editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import net.pellaro.android.Utils.Task;
import net.pellaro.standin.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/** The recorder editor, opened from a loop's recorder channel. */
@RunWith(RobolectricTestRunner.class)
public class RecorderActTest {

	private App app;
	private Store.Account account;
	private ModelBankRecord record;
	private RecorderAct act;

	@Before
	public void setUp() throws Exception {
		Host.start();
		// A premium account: recording and importing are among its features.
		account = Host.login("singer");
		account.features.add("restrictions");
		ModelFeatures.instance().setFeatures(new String[] {"restrictions"});
		app = (App) RuntimeEnvironment.getApplication();
		ModelBankSong song = ModelBankSong.createNew();
		song.setName("Song");
		app.modelContainer().setCurrentSong(song);
		ModelBankLoop loop = song.createNewLoop("Loop 1");
		record = (ModelBankRecord) song.createNewBank(ModelBank.BANK_TYPE_RECORD);
		loop.addBank(record);
		app.modelContainer().setCurrentLoop(loop);
		// The host's microphone: silence, in real time.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size * 1000L / (2 * 44100));
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
	}

	/** LoopAct's row opens the recorder. */
	private RecorderAct openRecorder() {
		LoopAct loopAct = Robolectric.buildActivity(LoopAct.class).setup().get();
		ListView list = (ListView) loopAct.findViewById(R.id.ListUnits);
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.LinearBank).performClick();
		Intent intent = shadowOf(loopAct).getNextStartedActivity();
		act = Robolectric.buildActivity(RecorderAct.class, intent).setup().get();
		return act;
	}

	/** Lets the tasks and the players run, the clock in step with real time. */
	private void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
		}
	}

	private void finishTasks() throws InterruptedException {
		for (int i = 0; i < 500 && Task.getTaskCount(act) > 0; i++)
			run(20);
	}

	@Test
	public void emptyRecorderOffersTheWaysToRecord() {
		openRecorder();
		Dialog choice = ShadowDialog.getLatestDialog();
		assertTrue(choice.findViewById(R.id.LinearDev0).isShown());
		assertTrue(choice.findViewById(R.id.LinearDev1).isShown());
		// Nothing copied: no clipboard row.
		assertFalse(choice.findViewById(R.id.LinearDev2).isShown());
		assertTrue(act.findViewById(R.id.TextEmpty).isShown());
	}

	@Test
	public void recordsFromTheMicrophoneInSteps() throws Exception {
		ModelSettings.instance().setRecordingDirectly(true);
		openRecorder();
		ShadowDialog.getLatestDialog().findViewById(R.id.LinearDev0).performClick();
		Dialog mic = ShadowDialog.getLatestDialog();
		finishTasks();
		// Step 1 shows the account's storage.
		assertEquals(account.storageMax, ModelSettings.instance().getStorageMax());
		mic.findViewById(R.id.RadioDuration1).performClick();
		mic.findViewById(R.id.ButtonWizardNext).performClick();
		mic.findViewById(R.id.RadioCountdown1).performClick();
		mic.findViewById(R.id.ButtonWizardNext).performClick();
		// The metronome (rendered with the loop) plays while the microphone records.
		finishTasks();
		run(4000);
		finishTasks();
		assertEquals(View.VISIBLE, mic.findViewById(R.id.waveform).getVisibility());
		mic.findViewById(R.id.ButtonWizardNext).performClick();
		finishTasks();
		assertTrue(record.isSampleLoaded());
		assertNotNull(act.findViewById(R.id.ImageSample));
	}
}
