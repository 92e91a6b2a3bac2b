package net.pellaro.android.Models;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

import android.app.Activity;
import android.content.Context;

import java.io.IOException;

import net.pellaro.android.Utils.Request;
import net.pellaro.android.Views.Editor.RecorderAct;
import net.pellaro.android.Views.Preferences.PreferencesAct;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ModelSettings {
	public static boolean debug = false;
	public static boolean debugSelectServer = false;
	public static boolean googleAccountAvailable = false;
	public static String[] serverUrls = new String[] { "" };

	private static ModelSettings instance;

	public static ModelSettings instance() {
		if (instance == null)
			instance = new ModelSettings();
		return instance;
	}

	public void load(Context context) {}
	public boolean isLoaded() { return false; }
	public void save(Context context) {}
	public boolean isLogged() { return false; }
	public boolean isRegistered() { return false; }
	public String getUsername() { return null; }
	public void setUsername(String username) {}
	public String getPassword() { return null; }
	public void setPassword(String password) {}
	public String getEmail() { return null; }
	public void setEmail(String email) {}
	public void clearLoginInfo(Context context) {}
	public void saveAccountInfo(Activity act, XmlPullParser parser) throws XmlPullParserException, IOException {}
	public long getStorageUsed() { return 0; }
	public long getStorageMax() { return 0; }
	public void addNotifSettings(Request request) {}
	public String getServerUrl() { return null; }
	public void setServerUrl(String url) {}
	public String getSiteUrl() { return null; }
	public String getSongUrl(long id) { return null; }
	public String getProfileUrl(String username) { return null; }
	public String getForumUrl() { return null; }
	public String getBuyUrl() { return null; }
	public String getMarketLink() { return null; }
	public boolean isAmazonVersion() { return false; }
	public boolean isProVersion() { return false; }
	public String getVersionId() { return null; }
	public String getBuild() { return null; }
	public XmlPullParser getInstrumentsXml(Activity act) throws XmlPullParserException, IOException { return null; }
	public void saveInstruments(Activity act, String content) throws IOException {}
	public int getLastInstId(Activity act) { return 0; }
	public void setLastInstId(Activity act, int id) {}
	public String getNotifRingtone() { return null; }
	public void setNotifRingtone(String uri) {}
	public boolean getNotifVibrate() { return false; }
	public void setNotifVibrate(boolean vibrate) {}
	public boolean getNotifEnabled() { return false; }
	public void setNotifEnabled(boolean enabled) {}
	public boolean getNotifPushEnabled() { return false; }
	public void setNotifPushEnabled(boolean enabled) {}
	public boolean isNotifPushAvailable(Context context) { return false; }
	public long getNotifInterval() { return 0; }
	public void setNotifInterval(long interval) {}
	public boolean getNotifEventEnabled(String type) { return false; }
	public void setNotifEventEnabled(String type, boolean enabled) {}
	public void refreshNotificationService(Context context) {}
	public int getLoopDelay() { return 0; }
	public void setLoopDelay(int delay) {}
	public boolean isPerformanceMode() { return false; }
	public void togglePerformanceMode(Context context) {}
	public boolean isGaplessPlaybackAvailable() { return false; }
	public boolean isGaplessPlaybackLoopAvailable() { return false; }
	public boolean getForcePreviewMp3() { return false; }
	public void setForcePreviewMp3(boolean force) {}
	public float getRecordShift() { return 0; }
	public void setRecordShift(float shift, RecorderAct act) {}
	public boolean getRecordingDirectly() { return false; }
	public void setRecordingDirectly(boolean directly) {}
	public int getSoundCompressionEdit() { return 0; }
	public void setSoundCompressionEdit(int quality, PreferencesAct act) {}
}
