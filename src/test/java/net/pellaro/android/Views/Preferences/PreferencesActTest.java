/*
 * Drives the preferences activity under Robolectric against the in-process Host server, one test
 * per tab plus a refused account edit. Each test starts the server and logs in before the activity
 * opens, so every screen loads a registered account. After each click that starts background work,
 * the tests call Host.finishTasks before checking the views, the server-side account or
 * ModelSettings.
 */
package net.pellaro.android.Views.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.R;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.Utils.MusicPlayer;
import net.pellaro.standin.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The four tabs of the preferences: account, notifications, engine, cache. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActTest {
	private App app;
	/**
	 * Server-side record of the logged-in user, read back to confirm what a save sent to the
	 * server.
	 */
	private Store.Account account;

	/**
	 * The server must be started before login, and the login must happen before any activity
	 * opens, because the screens read the registered account when they load.
	 */
	@Before
	public void setUp() throws Exception {
		Host.start();
		app = (App) RuntimeEnvironment.getApplication();
		account = Host.login("pat");
	}

	private PreferencesAct open() throws InterruptedException {
		// setup() runs the lifecycle through resume, and finishTasks then waits for the loading
		// the activity started, so callers see filled-in views.
		PreferencesAct act = Robolectric.buildActivity(PreferencesAct.class).setup().get();
		Host.finishTasks(act);
		return act;
	}

	/**
	 * Sets the field's text directly, with no key events.
	 */
	private static void type(PreferencesAct act, int id, String text) {
		((TextView) act.findViewById(id)).setText(text);
	}

	@Test
	public void accountTabShowsEditsAndSaves() throws Exception {
		// The server reports 2048, which the account tab must show as "2 MB".
		account.storageUsed = 2048;
		PreferencesAct act = open();
		act.getTabHost().setCurrentTabByTag("account");
		Host.finishTasks(act);
		assertEquals(app.getString(R.string.free_account), ((TextView) act.findViewById(R.id.TextRegType)).getText().toString());
		assertEquals("2 MB", ((TextView) act.findViewById(R.id.TextStorageUsed)).getText().toString());
		act.findViewById(R.id.ButtonStorageView).performClick();
		assertEquals(ModelSettings.instance().getSiteUrl() + "account/storage", shadowOf((Activity) act).getNextStartedActivity().getStringExtra("url"));
		act.findViewById(R.id.ButtonEdit).performClick();
		// An empty email must be refused on the client with a dialog, before anything is sent.
		type(act, R.id.EditRegMail, "");
		act.findViewById(R.id.ButtonSave).performClick();
		assertEquals(app.getString(R.string.register_enter_email), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		type(act, R.id.EditRegMail, "pat@new.example.com");
		type(act, R.id.EditRegPassword, "better");
		act.findViewById(R.id.ButtonSave).performClick();
		Host.finishTasks(act);
		assertEquals("pat@new.example.com", account.email);
		assertEquals("better", account.password);
		// Only a save the server accepts closes the screen.
		assertTrue(act.isFinishing());

		// A fresh activity is needed because the previous one is finishing.
		act = open();
		act.findViewById(R.id.ButtonLogout).performClick();
		assertFalse(ModelSettings.instance().isRegistered());
		assertTrue(act.isFinishing());
	}

	@Test
	public void anEditTheServerRefusesKeepsTheLogin() throws Exception {
		// The username is already taken on the server, so the edit below is refused.
		Host.server.store.createAccount("taken", Host.PASSWORD, "taken@example.com");
		PreferencesAct act = open();
		act.getTabHost().setCurrentTabByTag("account");
		Host.finishTasks(act);
		act.findViewById(R.id.ButtonEdit).performClick();
		type(act, R.id.EditRegUsername, "taken");
		type(act, R.id.EditRegPassword, "better");
		act.findViewById(R.id.ButtonSave).performClick();
		Host.finishTasks(act);
		assertFalse(act.isFinishing());
		// After the refusal, the locally stored credentials must still be the original ones.
		assertEquals("pat", ModelSettings.instance().getUsername());
		assertEquals(Host.PASSWORD, ModelSettings.instance().getPassword());
	}

	@Test
	public void notificationSettingsAreSavedOnBackAndScheduled() throws Exception {
		PreferencesAct act = open();
		((Spinner) act.findViewById(R.id.SpinnerIntervalNotif)).setSelection(0);
		((CheckBox) act.findViewById(R.id.CheckNotifBandInvite)).setChecked(false);
		((CheckBox) act.findViewById(R.id.CheckNotifPubSongCommentReply)).setChecked(true);
		((CheckBox) act.findViewById(R.id.CheckVibrateNotif)).setChecked(false);
		// The ringtone button starts a picker, and its result is fed back by hand with a chosen
		// URI.
		act.findViewById(R.id.ButtonNotifRingtone).performClick();
		Intent picked = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7"));
		shadowOf((Activity) act).receiveResult(shadowOf((Activity) act).getNextStartedActivity(), Activity.RESULT_OK, picked);
		// Runs the callbacks posted while the result was handled.
		ShadowLooper.idleMainLooper();
		// Pressing back, not an explicit button, is what saves the notification settings.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.finishTasks(act);
		// Spinner position 0 maps to an interval of 600 seconds.
		assertEquals("600", account.settings.get("notif_interval"));
		// Expected event list after unchecking band invites and checking comment replies.
		assertEquals("pub_song_remix,pub_song_comment,pub_song_reply_comment,render_ready,collab_commit,collab_invite", account.settings.get("notif_events"));
		ModelSettings settings = ModelSettings.instance();
		assertFalse(settings.getNotifVibrate());
		assertEquals("content://media/internal/audio/media/7", settings.getNotifRingtone());
		// The check runs every ten minutes, until notifications are turned off
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// 600 seconds times 1000 gives the 600000 ms repeat interval.
		assertEquals(600000, alarms.getScheduledAlarms().get(0).getIntervalMs());
		((CheckBox) open().findViewById(R.id.CheckEnableNotif)).setChecked(false);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void engineTabCalibratesAndSetsTheEngine() throws Exception {
		PreferencesAct act = open();
		act.findViewById(R.id.ButtonPlayLatencyCalibrate).performClick();
		// The last shown DialogCalibratePlayback is kept; if none was shown, calibrate stays null
		// and the next use throws.
		DialogCalibratePlayback calibrate = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof DialogCalibratePlayback)
				calibrate = (DialogCalibratePlayback) dialog;
		Host.finishTasks(act);
		((SeekBar) calibrate.findViewById(R.id.SeekLatency)).setProgress(250);
		assertEquals("+50 ms", ((TextView) calibrate.findViewById(R.id.TextLatency)).getText().toString());
		calibrate.findViewById(R.id.ButtonPlay).performClick();
		// Reads the dialog's private player field to confirm that playback really started.
		assertTrue(((MusicPlayer) ReflectionHelpers.getField(calibrate, "player")).isPlaying());
		calibrate.dismiss();
		// Dismissing the dialog commits the chosen delay.
		assertEquals(50, ModelSettings.instance().getLoopDelay());

		((RadioButton) act.findViewById(R.id.radio1)).setChecked(true);
		// Selecting radio1 turns direct recording off.
		assertFalse(ModelSettings.instance().getRecordingDirectly());
		act.findViewById(R.id.CheckPerformance).performClick();
		assertEquals(app.getString(R.string.performance_mode_active), ((TextView) act.findViewById(R.id.CheckPerformance)).getText().toString());
		// Another audio quality drops the cached sounds
		File sound = app.getFileCache().reserve("sound.wav");
		// A 500000-byte cached sound that the quality change must delete.
		new FileOutputStream(sound).write(new byte[500000]);
		((Spinner) act.findViewById(R.id.SpinnerAudioQuality)).setSelection(2);
		ShadowLooper.idleMainLooper();
		Host.finishTasks(act);
		// Spinner position 2 maps to sound compression 4.
		assertEquals(4, ModelSettings.instance().getSoundCompressionEdit());
		assertFalse(sound.exists());
		// Another language asks for a restart
		((Spinner) act.findViewById(R.id.SpinnerLocale)).setSelection(1);
		ShadowLooper.idleMainLooper();
		// Spinner position 1 stores "de" as the custom locale.
		assertEquals("de", PreferenceManager.getDefaultSharedPreferences(app).getString("custom_locale", ""));
		assertEquals(app.getString(R.string.restart_application), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void cacheTabClearsAndDownloadsInstruments() throws Exception {
		// Loads songs through a plain activity that is built but never created.
		app.loadSongs(Robolectric.buildActivity(Activity.class).get(), null, 10);
		File image = app.getImageCache().reserve("image.png");
		// 300000 bytes are expected to show as "0.3MB", megabytes to one decimal place.
		new FileOutputStream(image).write(new byte[300000]);
		PreferencesAct act = open();
		assertEquals("0.3MB", ((TextView) act.findViewById(R.id.TextImageCache)).getText().toString());
		act.findViewById(R.id.ButtonClearImageCache).performClick();
		Host.finishTasks(act);
		assertEquals("0.0MB", ((TextView) act.findViewById(R.id.TextImageCache)).getText().toString());
		TextView instruments = (TextView) act.findViewById(R.id.TextInstCache);
		// The instrument cache text starts with the percent already downloaded.
		assertTrue(instruments.getText().toString().startsWith("0% "));
		act.findViewById(R.id.ButtonDownloadInstCache).performClick();
		Host.finishTasks(act);
		assertTrue(instruments.getText().toString().startsWith("100% "));
		// When the download completes, its button is hidden.
		assertEquals(View.GONE, act.findViewById(R.id.ButtonDownloadInstCache).getVisibility());
		act.findViewById(R.id.ButtonClearInstCache).performClick();
		// Clearing updates the text right away, with no background tasks to wait for.
		assertTrue(instruments.getText().toString().startsWith("0% "));
	}
}
