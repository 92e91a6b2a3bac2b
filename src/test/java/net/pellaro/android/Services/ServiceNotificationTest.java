/*
 * Checks the background notification check end to end: each test queues Store.Notification entries
 * on an account, runs the service's handler once, and reads what reached the NotificationManager
 * through its Robolectric shadow. The find and tap helpers pick a posted notification by title and
 * return the intent its tap would fire, so each assertion is about where a tap leads and what
 * extras it carries. The first test covers merging by type, draining the queue and the link built
 * for each type. The second covers song types whose extra is empty.
 */
package net.pellaro.android.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import net.pellaro.android.Host;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.Views.Main.BrowserAct;
import net.pellaro.android.Views.Main.MainAct;
import net.pellaro.standin.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The background check: pending notifications of the account become one notification per type, each opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class ServiceNotificationTest {

	@Test
	public void pendingNotificationsAreShownOnePerTypeAndOpenTheirScreens() throws Exception {
		// Each test starts the host itself, since there is no @Before here, and does so before any
		// account or setting is read.
		Host.start();
		Store.Account account = Host.account("carol");
		// The expected links are built from the configured site URL rather than written out, so
		// site + "song/15" follows whatever base the settings hold.
		String site = ModelSettings.instance().getSiteUrl();
		// The arguments are type, title, body and an extra; going by the assertions, the extra is
		// a song id, a band name or a full URL depending on the type.
		account.notifications.add(new Store.Notification("collab_invite", "Invitation", "dave invites you", "12"));
		account.notifications.add(new Store.Notification("collab_invite", "Invitation", "erin invites you", "13"));
		account.notifications.add(new Store.Notification("render_ready", "Render ready", "Your song is ready", "14"));
		// The commit has the same extra "13" as the second invitation but a different type, so it
		// still gets a notification of its own.
		account.notifications.add(new Store.Notification("collab_commit", "Collab Jam changed", "erin changed Jam", "13"));
		account.notifications.add(new Store.Notification("pub_song_comment", "Comment", "Nice song", "15"));
		// The band name has a space, which the link at the band assertion carries as "The+Band".
		account.notifications.add(new Store.Notification("band_invite", "Band", "Join us", "The Band"));
		account.notifications.add(new Store.Notification("message", "News", "Read this", site + "news"));

		// create() runs the service's onCreate, so the handler below runs on a fully created
		// service.
		ServiceNotification service = Robolectric.buildService(ServiceNotification.class).create().get();
		// The handler is called by reflection with an empty Intent, so one check runs
		// synchronously in the test before the results are read.
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, new Intent()));

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		// Seven queued entries, with the two invitations merged into one, give 6 notifications.
		assertEquals(6, shown.size());
		// The handler empties the account's queue as it posts.
		assertEquals(0, account.notifications.size());
		// A "message" extra is already a full URL, and it ends up as the intent's data rather than
		// as a "url" extra.
		assertEquals(site + "news", tap(shown, "News").getData().toString());
		// Each song and band notification opens its own page
		assertEquals(site + "song/15", tap(shown, "Comment").getStringExtra("url"));
		assertEquals(site + "song/14", tap(shown, "Render ready").getStringExtra("url"));
		assertEquals(site + "band/The+Band", tap(shown, "Band").getStringExtra("url"));
		// Band and song pages open in BrowserAct with the page in the "url" extra.
		assertEquals(BrowserAct.class.getName(), tap(shown, "Band").getComponent().getClassName());
		// Built in the same millisecond as the invitation, the commit opens its own screen.
		assertEquals("collab_commit", tap(shown, "Collab Jam changed").getStringExtra("notif_type"));
		// The first invitation stands for both, its text set by App.showNotifications with setLatestEventInfo.
		Intent invitation = tap(shown, "Invitation");
		assertEquals(MainAct.class.getName(), invitation.getComponent().getClassName());
		assertEquals("collab_invite", invitation.getStringExtra("notif_type"));
		// "12" comes from the first of the two queued invitations.
		assertEquals("12", invitation.getStringExtra("notif_extra"));
		assertEquals("dave invites you", find(shown, "Invitation").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A main screen that handled one of the two taps still handles the other.
		assertNotEquals(invitation.getLongExtra("notif_hash", 0), tap(shown, "Collab Jam changed").getLongExtra("notif_hash", 0));
	}

	@Test
	public void songNotificationsWithoutTheirSongOpenTheMainScreen() throws Exception {
		Host.start();
		Store.Account account = Host.account("carol");
		// An empty extra leaves these song types with no song to point at.
		account.notifications.add(new Store.Notification("render_ready", "Render ready", "Your song is ready", ""));
		account.notifications.add(new Store.Notification("collab_commit", "Collab Jam changed", "erin changed Jam", ""));

		ServiceNotification service = Robolectric.buildService(ServiceNotification.class).create().get();
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, new Intent()));

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		assertEquals(2, shown.size());
		// With no song id, render_ready opens the main screen rather than a song page.
		assertEquals(MainAct.class.getName(), tap(shown, "Render ready").getComponent().getClassName());
		// The main screen opened by the commit's tap shows the song list.
		MainAct act = Robolectric.buildActivity(MainAct.class, tap(shown, "Collab Jam changed")).setup().get();
		// Lets the main screen's background loading finish before checking what it started.
		Host.finishTasks(act);
		// Nothing further was launched, so the commit's tap leaves the user on the main screen.
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	/**
	 * Scans the posted notifications by EXTRA_TITLE and returns the first match, so titles are
	 * expected to be unique within one run.
	 */
	private static Notification find(List<Notification> shown, String title) {
		for (Notification n : shown)
			if (n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().equals(title))
				return n;
		// A missing title fails the test and names the title.
		throw new AssertionError(title);
	}

	private static Intent tap(List<Notification> shown, String title) {
		// Reads the intent saved in the PendingIntent's shadow, which is what a tap would fire,
		// without sending it.
		return shadowOf(find(shown, title).contentIntent).getSavedIntent();
	}
}
