/*
 * Holds all app settings in one lazily created instance whose fields mirror keys of the private
 * "settings" preferences, with each field's initializer as the default until load runs. load also
 * reads the package name, installer and version from the PackageManager. save writes every field
 * back and then re-arms or cancels the notification polling alarm. Setters change only memory, so
 * a caller must call save to keep a change. The exceptions are setRecordShift,
 * setSoundCompressionEdit, setLastInstId and togglePerformanceMode, which write at once. The
 * instrument list lives in its own file beside the preferences.
 */
package net.pellaro.android.Models;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import net.pellaro.android.Services.ServiceNotification;
import net.pellaro.android.Utils.GoogleAccount;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Editor.RecorderAct;
import net.pellaro.android.Views.Preferences.PreferencesAct;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Every setting of the app, kept in memory and persisted in the "settings" SharedPreferences by
 * load and save. The site, song, profile, forum and buy URLs follow the server URL.
 */
public class ModelSettings {
	public static boolean debug = false;
	public static boolean debugSelectServer = false;
	public static boolean googleAccountAvailable;

	/** The server on this machine's loopback. */
	public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080";
	/** Server choices in the preferences; the last one stands for a custom URL. */
	public static String[] serverUrls = new String[] { DEFAULT_SERVER_URL, "http://localhost:8080", "Other..." };

	static {
		// GoogleAccount needs android.accounts (API 5); its static initializer fails without it.
		try {
			GoogleAccount.checkAvailable();
			googleAccountAvailable = true;
		} catch (Throwable t) {
			// Catching Throwable rather than Exception is what lets a NoClassDefFoundError or
			// ExceptionInInitializerError from a device without android.accounts land here instead
			// of failing this class's own initialization.
			googleAccountAvailable = false;
		}
	}

	private static final String PREFS = "settings";
	private static final String INSTRUMENTS_FILE = "instruments.xml";
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms, so polling defaults to once an hour.
	 */
	private static final long DEFAULT_NOTIF_INTERVAL = 60 * 60 * 1000;

	/**
	 * Created on the first call to instance(); its fields hold the defaults below until load runs.
	 */
	private static ModelSettings instance;

	/**
	 * Set only at the end of load, even when the version lookup there fails.
	 */
	private boolean loaded = false;
	/**
	 * Never persisted, so every new process starts logged out although username and password are
	 * still stored.
	 */
	private boolean logged = false;
	private String username = "";
	private String password = "";
	private String email = "";
	private long storageUsed = 0;
	private long storageMax = 0;
	private String serverUrl = DEFAULT_SERVER_URL;
	/**
	 * Compared with the installer package name in load to tell which store installed the app.
	 */
	private static final String AMAZON_STORE = "com.amazon.venezia";
	/**
	 * Replaced by context.getPackageName() in load; getMarketLink and isProVersion use it.
	 */
	private String packageName = "net.pellaro.android";
	private String versionId = "";
	private boolean amazonVersion = false;
	private int build = 0;
	private String notifRingtone = null;
	private boolean notifVibrate = true;
	private boolean notifEnabled = true;
	private boolean notifPushEnabled = false;
	/**
	 * Milliseconds, both for the alarm in refreshNotificationService and in the preferences;
	 * addNotifSettings divides it to seconds.
	 */
	private long notifInterval = DEFAULT_NOTIF_INTERVAL;
	/**
	 * Keyed by ModelNotification type; a type with no entry falls back to whether it is in
	 * DEFAULT_TYPES.
	 */
	private HashMap<String, Boolean> notifEvents = new HashMap<String, Boolean>();
	private int loopDelay = 0;
	private boolean performanceMode = false;
	private boolean forcePreviewMp3 = false;
	private float recordShift = 0f;
	private boolean recordingDirectly = false;
	private int soundCompressionEdit = 8;

	public static ModelSettings instance() {
		if (instance == null)
			instance = new ModelSettings();
		return instance;
	}

	/**
	 * The same file backs load, save and the single-key writers below, so the keys used here must
	 * match across them.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void load(Context context) {
		SharedPreferences prefs = prefs(context);
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");
		email = prefs.getString("email", "");
		storageUsed = prefs.getLong("storage_used", 0);
		storageMax = prefs.getLong("storage_max", 0);
		// Read as stored; only setServerUrl strips a trailing slash, so the URL getters expect it
		// to have gone through there.
		serverUrl = prefs.getString("server_url", DEFAULT_SERVER_URL);
		notifRingtone = prefs.getString("notif_ringtone", null);
		notifVibrate = prefs.getBoolean("notif_vibrate", true);
		notifEnabled = prefs.getBoolean("notif_enabled", true);
		notifPushEnabled = prefs.getBoolean("notif_push", false);
		notifInterval = prefs.getLong("notif_interval", DEFAULT_NOTIF_INTERVAL);
		// A type never saved is on only if it appears in DEFAULT_TYPES, the same rule
		// getNotifEventEnabled applies.
		for (String type : ModelNotification.TYPES)
			notifEvents.put(type, prefs.getBoolean("notif_event_" + type, Util.inArray(ModelNotification.DEFAULT_TYPES, type)));
		loopDelay = prefs.getInt("loop_delay", 0);
		performanceMode = prefs.getBoolean("performance_mode", false);
		forcePreviewMp3 = prefs.getBoolean("force_preview_mp3", false);
		recordShift = prefs.getFloat("record_shift", 0f);
		recordingDirectly = prefs.getBoolean("recording_directly", false);
		soundCompressionEdit = prefs.getInt("sound_compression_edit", 8);
		packageName = context.getPackageName();
		// The installer name can be null, for example for a side-loaded build; equals(null) is
		// false, so such a build counts as not the Amazon one.
		amazonVersion = AMAZON_STORE.equals(context.getPackageManager().getInstallerPackageName(packageName));
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			versionId = info.versionName;
			build = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** Persists the settings and brings the notification schedule in line with them. */
	public void save(Context context) {
		SharedPreferences.Editor editor = prefs(context).edit();
		editor.putString("username", username);
		editor.putString("password", password);
		editor.putString("email", email);
		editor.putLong("storage_used", storageUsed);
		editor.putLong("storage_max", storageMax);
		editor.putString("server_url", serverUrl);
		editor.putString("notif_ringtone", notifRingtone);
		editor.putBoolean("notif_vibrate", notifVibrate);
		editor.putBoolean("notif_enabled", notifEnabled);
		editor.putBoolean("notif_push", notifPushEnabled);
		editor.putLong("notif_interval", notifInterval);
		// Only types present in the map are written, so a type left out keeps falling back to its
		// default on the next load.
		for (String type : notifEvents.keySet())
			editor.putBoolean("notif_event_" + type, notifEvents.get(type));
		editor.putInt("loop_delay", loopDelay);
		editor.putBoolean("performance_mode", performanceMode);
		editor.putBoolean("force_preview_mp3", forcePreviewMp3);
		editor.putFloat("record_shift", recordShift);
		editor.putBoolean("recording_directly", recordingDirectly);
		editor.putInt("sound_compression_edit", soundCompressionEdit);
		editor.commit();
		// Runs on every save, so the next poll is pushed to one full interval after this call.
		refreshNotificationService(context);
	}

	// Account ---------------------------------------------------------------------------

	/** Logged in during this run of the app (the session cookie is valid). */
	public boolean isLogged() {
		return logged;
	}

	public void setLogged(boolean logged) {
		this.logged = logged;
	}

	/** An account is stored on this device. */
	public boolean isRegistered() {
		// Both fields are never null because the setters turn null into "".
		return username.length() > 0 && password.length() > 0;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username == null ? "" : username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password == null ? "" : password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email == null ? "" : email;
	}

	/** Logout: forgets the account on this device. */
	public void clearLoginInfo(Context context) {
		username = "";
		password = "";
		email = "";
		storageUsed = 0;
		storageMax = 0;
		logged = false;
		// The features belong to the account being forgotten; clearing them before save stops a
		// later login from inheriting them.
		ModelFeatures.instance().resetFeatures();
		save(context);
	}

	/**
	 * Reads a get_account_info reply: <account username email storage_used storage_max (KB)
	 * features="a,b"/>, and saves.
	 */
	public void saveAccountInfo(Activity act, XmlPullParser parser) throws XmlPullParserException, IOException {
		// Scans the whole document, so if several account elements appear the last one wins; with
		// none the stored values are saved unchanged. A missing storage attribute makes
		// Long.parseLong throw NumberFormatException before save runs.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("account")) {
				setUsername(parser.getAttributeValue(null, "username"));
				setEmail(parser.getAttributeValue(null, "email"));
				storageUsed = Long.parseLong(parser.getAttributeValue(null, "storage_used"));
				storageMax = Long.parseLong(parser.getAttributeValue(null, "storage_max"));
				ModelFeatures.instance().setFeatures(Util.fastSplit(parser.getAttributeValue(null, "features"), ','));
			}
		}
		save(act);
	}

	public long getStorageUsed() {
		return storageUsed;
	}

	public long getStorageMax() {
		return storageMax;
	}

	/** The notification settings as save_account fields. */
	public void addNotifSettings(Request request) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("notif_enabled", notifEnabled ? "1" : "0");
		map.put("notif_push", notifPushEnabled ? "1" : "0");
		// Sent in seconds: the default 3,600,000 ms goes out as "3600".
		map.put("notif_interval", Long.toString(notifInterval / 1000));
		String events = "";
		// Enabled types joined with commas in TYPES order, e.g. two enabled types give "a,b" and
		// none give "".
		for (String type : ModelNotification.TYPES)
			if (getNotifEventEnabled(type))
				events += (events.length() > 0 ? "," : "") + type;
		map.put("notif_events", events);
		request.addParameters(map);
	}

	// Server and site ---------------------------------------------------------------------

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String url) {
		serverUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/** The web site is served by the same host, from its root. */
	public String getSiteUrl() {
		return serverUrl + "/";
	}

	public String getSongUrl(long id) {
		return getSiteUrl() + "song/" + id;
	}

	public String getProfileUrl(String username) {
		return getSiteUrl() + "band/" + Util.encodeUrlParam(username);
	}

	public String getForumUrl() {
		return serverUrl + "/forum";
	}

	public String getBuyUrl() {
		return getSiteUrl() + "account/upgrade";
	}

	public String getMarketLink() {
		return "market://details?id=" + packageName;
	}

	/** The build that the Amazon store installed buys there. */
	public boolean isAmazonVersion() {
		return amazonVersion;
	}

	public boolean isProVersion() {
		// The full build is told apart only by its package name ending in "_full".
		return packageName.endsWith("_full");
	}

	public String getVersionId() {
		return versionId;
	}

	public int getBuild() {
		return build;
	}

	// Instruments ----------------------------------------------------------------------

	/** The last get_my_banks reply that listed instruments, or null. */
	public XmlPullParser getInstrumentsXml(Activity act) throws XmlPullParserException, IOException {
		File file = new File(act.getFilesDir(), INSTRUMENTS_FILE);
		if (!file.exists())
			return null;
		XmlPullParser parser = Xml.newPullParser();
		// The whole file is read into memory and the parser starts at its beginning.
		parser.setInput(new StringReader(Util.readFileAsString(file)));
		return parser;
	}

	public void saveInstruments(Activity act, String content) throws IOException {
		// FileOutputStream truncates, so each save replaces the previous list entirely.
		FileOutputStream out = new FileOutputStream(new File(act.getFilesDir(), INSTRUMENTS_FILE));
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/** The id of the newest instrument in the saved list, sent so the server lists only newer ones. */
	public int getLastInstId(Activity act) {
		// Returning 0 when the file is gone, even if an id is still stored, makes the next request
		// list every instrument and rebuild the file.
		if (!new File(act.getFilesDir(), INSTRUMENTS_FILE).exists())
			return 0;
		return prefs(act).getInt("last_inst_id", 0);
	}

	public void setLastInstId(Activity act, int id) {
		// Written straight to the preferences, not held in a field, so save neither needs nor
		// touches it.
		prefs(act).edit().putInt("last_inst_id", id).commit();
	}

	// Notifications --------------------------------------------------------------------

	public String getNotifRingtone() {
		return notifRingtone;
	}

	public void setNotifRingtone(String uri) {
		notifRingtone = uri;
	}

	public boolean getNotifVibrate() {
		return notifVibrate;
	}

	public void setNotifVibrate(boolean vibrate) {
		notifVibrate = vibrate;
	}

	public boolean getNotifEnabled() {
		return notifEnabled;
	}

	public void setNotifEnabled(boolean enabled) {
		notifEnabled = enabled;
	}

	public boolean getNotifPushEnabled() {
		return notifPushEnabled;
	}

	public void setNotifPushEnabled(boolean enabled) {
		notifPushEnabled = enabled;
	}

	/** This build has no push receiver: notifications are polled. */
	public boolean isNotifPushAvailable(Context context) {
		return false;
	}

	public long getNotifInterval() {
		return notifInterval;
	}

	public void setNotifInterval(long interval) {
		notifInterval = interval;
	}

	public boolean getNotifEventEnabled(String type) {
		Boolean enabled = notifEvents.get(type);
		return enabled == null ? Util.inArray(ModelNotification.DEFAULT_TYPES, type) : enabled;
	}

	public void setNotifEventEnabled(String type, boolean enabled) {
		notifEvents.put(type, enabled);
	}

	/**
	 * Polls the server with ServiceNotification every notification interval while notifications
	 * are on and an account is stored; cancels the polling otherwise.
	 */
	public void refreshNotificationService(Context context) {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 and an identical intent make this the same PendingIntent each time, so
		// cancel below matches the alarm set earlier and FLAG_UPDATE_CURRENT reuses it.
		PendingIntent service = PendingIntent.getService(context, 0, new Intent(context, ServiceNotification.class), PendingIntent.FLAG_UPDATE_CURRENT);
		// Polling is skipped while push is chosen, and also without a stored account, since the
		// service would have nobody to poll for.
		if (notifEnabled && !notifPushEnabled && isRegistered())
			alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + notifInterval, notifInterval, service);
		else
			alarms.cancel(service);
	}

	// Engine, cache and recording ---------------------------------------------------------

	/** Extra ms between two loop plays (negative: earlier), from the playback calibration. */
	public int getLoopDelay() {
		return loopDelay;
	}

	public void setLoopDelay(int delay) {
		loopDelay = delay;
	}

	public boolean isPerformanceMode() {
		return performanceMode;
	}

	public void togglePerformanceMode(Context context) {
		// Saves every setting, not just this one, which also refreshes the notification alarm.
		performanceMode = !performanceMode;
		save(context);
	}

	/** MediaPlayer.setNextMediaPlayer chains players without a gap from API 16. */
	public boolean isGaplessPlaybackAvailable() {
		return Build.VERSION.SDK_INT >= 16;
	}

	/** A looping MediaPlayer restarts without a gap from API 16. */
	public boolean isGaplessPlaybackLoopAvailable() {
		return Build.VERSION.SDK_INT >= 16;
	}

	public boolean getForcePreviewMp3() {
		return forcePreviewMp3;
	}

	public void setForcePreviewMp3(boolean force) {
		forcePreviewMp3 = force;
	}

	/** The shift (s) applied to new recordings, as last adjusted. */
	public float getRecordShift() {
		return recordShift;
	}

	public void setRecordShift(float shift, RecorderAct act) {
		recordShift = shift;
		// Only this key is written, and at once, without the alarm refresh that save does.
		prefs(act).edit().putFloat("record_shift", shift).commit();
	}

	public boolean getRecordingDirectly() {
		return recordingDirectly;
	}

	public void setRecordingDirectly(boolean directly) {
		recordingDirectly = directly;
	}

	/** The quality (4, 8 or 10) of the sound the server renders for editing. */
	public int getSoundCompressionEdit() {
		return soundCompressionEdit;
	}

	public void setSoundCompressionEdit(int quality, PreferencesAct act) {
		soundCompressionEdit = quality;
		// Persisted on its own right away, like setRecordShift.
		prefs(act).edit().putInt("sound_compression_edit", quality).commit();
	}
}
