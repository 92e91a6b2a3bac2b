package net.pellaro.android.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

/** Settings survive save and load; the notification polling follows them. */
@RunWith(RobolectricTestRunner.class)
public class ModelSettingsTest {

	@Test
	public void settingsPersistAndSchedulePolling() {
		Context app = RuntimeEnvironment.getApplication();
		ModelSettings settings = ModelSettings.instance();
		settings.load(app);
		settings.setUsername("fay");
		settings.setPassword("pw");
		settings.setServerUrl("http://127.0.0.1:9/");
		settings.setNotifInterval(8 * 60 * 60 * 1000);
		settings.setNotifEventEnabled(ModelNotification.TYPE_RENDER_READY, false);
		settings.setLoopDelay(-40);
		settings.save(app);
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(8 * 60 * 60 * 1000, alarms.peekNextScheduledAlarm().interval);

		settings.setUsername("other");
		settings.setNotifEventEnabled(ModelNotification.TYPE_RENDER_READY, true);
		settings.setLoopDelay(0);
		settings.load(app);
		assertEquals("fay", settings.getUsername());
		assertFalse(settings.getNotifEventEnabled(ModelNotification.TYPE_RENDER_READY));
		assertTrue(settings.getNotifEventEnabled(ModelNotification.TYPE_COLLAB_INVITE));
		assertEquals(-40, settings.getLoopDelay());
		assertEquals("http://127.0.0.1:9/", settings.getSiteUrl());

		settings.clearLoginInfo(app);
		assertFalse(settings.isRegistered());
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
