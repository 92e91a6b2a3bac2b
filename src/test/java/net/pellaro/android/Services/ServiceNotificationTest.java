package net.pellaro.android.Services;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import net.pellaro.android.Host;
import net.pellaro.standin.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The background check: pending notifications of the account become one notification per type. */
@RunWith(RobolectricTestRunner.class)
public class ServiceNotificationTest {

	@Test
	public void pendingNotificationsAreShownOnePerType() throws Exception {
		Host.start();
		Store.Account account = Host.account("carol");
		account.notifications.add(new Store.Notification("collab_invite", "Invitation", "dave invites you", "12"));
		account.notifications.add(new Store.Notification("collab_invite", "Invitation", "erin invites you", "13"));
		account.notifications.add(new Store.Notification("render_ready", "Render ready", "Your song is ready", "14"));
		account.notifications.add(new Store.Notification("collab_commit", "Collab Jam changed", "erin changed Jam", "13"));

		ServiceNotification service = Robolectric.buildService(ServiceNotification.class).create().get();
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, new Intent()));

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = Shadows.shadowOf(manager).getAllNotifications();
		assertEquals(3, shown.size());
		// App.showNotifications fills them with Notification.setLatestEventInfo.
		assertEquals("Render ready", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("dave invites you", shown.get(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Built in the same millisecond, each still opens its own screen.
		assertEquals("collab_commit", Shadows.shadowOf(shown.get(1).contentIntent).getSavedIntent().getStringExtra("notif_type"));
		assertEquals("collab_invite", Shadows.shadowOf(shown.get(2).contentIntent).getSavedIntent().getStringExtra("notif_type"));
		assertEquals(0, account.notifications.size());
	}
}
