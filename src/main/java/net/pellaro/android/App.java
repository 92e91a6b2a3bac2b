/*
 * Holds app-wide state for the process and runs the main server calls of the app. The constructor
 * installs a default uncaught-exception handler, creates the message queue and model container,
 * and warms the instrument and file caches on a background thread. onCreate then fills static
 * lookup arrays from resources. The account, song, bank and login commands each build a service
 * parameter map, run a Request inside a Task keyed by a TASK_ constant, and report through a
 * listener after draining queued messages onto the calling activity. Parsing the song list feeds
 * shared state: instrument lists, feature quotas, ad fields, collaboration status, invitations and
 * the message queue.
 */
package net.pellaro.android;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.Callable;

import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.Models.Bank.ModelBankDrums;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.Bank.ModelBankSynthArpCommon;
import net.pellaro.android.Models.Bank.ModelBankSynthScale;
import net.pellaro.android.Models.Bank.ModelInstrument;
import net.pellaro.android.Models.Bank.ModelInstrumentCategory;
import net.pellaro.android.Models.ModelContainer;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.Models.ModelMarketLicense;
import net.pellaro.android.Models.ModelNotification;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.Utils.CacheFile;
import net.pellaro.android.Utils.CacheImage;
import net.pellaro.android.Utils.CacheInstrument;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.ExceptionHandler;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsLogin;
import net.pellaro.android.Utils.ExceptionLoopsUnrechable;
import net.pellaro.android.Utils.Message;
import net.pellaro.android.Utils.MusicPlayer;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Editor.ArpAct;
import net.pellaro.android.Views.Editor.DrumsAct;
import net.pellaro.android.Views.Editor.LoopAct;
import net.pellaro.android.Views.Editor.ModulatorAct;
import net.pellaro.android.Views.Editor.RecorderAct;
import net.pellaro.android.Views.Editor.SamplerAct;
import net.pellaro.android.Views.Editor.SongAct;
import net.pellaro.android.Views.Editor.SynthAct;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class App extends Application {

        /**
         * Shared model root returned by modelContainer(); song loading, deleting, cloning and
         * notifications all read or change it.
         */
        protected ModelContainer modelContainer;
        /**
         * FIFO of user-facing messages. loadSongsFromString adds each server message text here,
         * and most task callbacks drain it with handleMessages before handling their result.
         */
        protected Queue<Message> messages;
        /**
         * These cache fields start null and are only set by their getters below, which create each
         * cache on first use.
         */
        private CacheFile bankCache;
		private CacheImage imageCache;
		private CacheInstrument instCache;
		protected MusicPlayer player;
		
		
		/**
		 * Earliest time, on the SystemClock.elapsedRealtime clock in milliseconds, at which
		 * canMakeRequest allows another request; the initial 0 allows one at once.
		 */
		protected long nextRequest = 0;
		/**
		 * Length in milliseconds of the current wait, kept so getNextRequestProgress can turn the
		 * remaining time into a percentage.
		 */
		protected long nextRequestDelay = 0;
		
		/**
		 * Sizes are in bytes and are passed as given to the cache factories in the getters below.
		 */
		public static final int CACHE_SIZE = 30000000; //30 MB de cache
		public static final int INST_CACHE_SIZE = 50000000; //50 MB para instrumentos
		public static final int IMG_CACHE_SIZE = 5000000; //5 MB para imagenes (samplers)
		
		public static final int ACT_IMPORT         			= 0;
		public static final int ACT_LOAD_AUDIOTRACK			= 1;
		public static final int ACT_BUY					    = 3;
		public static final int ACT_SONG_PUBLISH            = 4;
		public static final int ACT_IMPORT_EXPLORE			= 5;
		public static final int ACT_REGISTER				= 6;
		public static final int ACT_COLLAB_ROOM				= 7;
		public static final int ACT_IMPORT_FILE				= 8;
		public static final int ACT_CROP_FILE				= 9;		
		
		/**
		 * Keys passed to Task.getOrCreate so each background job can be told apart.
		 */
		public static final int TASK_REQUEST_UPDATE_SONGS  			 		  = 0;
		public static final int TASK_REQUEST_LOAD_SONG		    		 		  = 1;
		public static final int TASK_REQUEST_BANK_CLONE			 			      = 2;
		public static final int TASK_REQUEST_BANK_DELETE         		 		  = 3;
		public static final int TASK_REQUEST_LOGIN         	 			  	      = 4;
		public static final int TASK_REQUEST_BANK_PLAY         	 		 		  = 5;
		public static final int TASK_REQUEST_BANK_CACHE         	 		 		  = 6;
		public static final int TASK_REQUEST_SONG_DIRTY                   		  = 7;
		public static final int TASK_REQUEST_SONG_PUBLISH                		  = 8;
		public static final int TASK_REQUEST_SAVE_ACCOUNT                 		  = 9;
		public static final int TASK_REQUEST_GET_INFO_ACCOUNT                     = 10;
		public static final int TASK_REQUEST_GET_INFO_CREDITS                     = 11;
		public static final int TASK_CROP_AUDIO                                   = 12;		
		public static final int TASK_REQUEST_AUDIOTRACK_BACK 		              = 13;		
		public static final int TASK_REQUEST_REFRESH                              = 14;
		public static final int TASK_REQUEST_SAMPLE_WAVEFORM                      = 15;
		public static final int TASK_REQUEST_SONG_PRE_PUBLISH                     = 16;
		public static final int TASK_REQUEST_DEMO_SONG                     		  = 17;
		public static final int TASK_REQUEST_SAMPLE_UPLOAD                        = 18;
		public static final int TASK_REQUEST_EXPORT_DEVICE                        = 19;
		public static final int TASK_REQUEST_UPLOAD_LICENSE                       = 20;
		public static final int TASK_CLEAR_CACHE                                  = 21;
		public static final int TASK_REQUEST_VALIDATE_FEATURE                     = 22;
		public static final int TASK_REQUEST_SONG_CREATE                          = 23;
		public static final int TASK_REQUEST_COLLAB_STATUS                        = 24;
		public static final int TASK_REQUEST_COLLAB_ACTIVATE                      = 25;
		public static final int TASK_REQUEST_COLLAB_REPLY_INVITATION              = 26;
		public static final int TASK_REQUEST_COLLAB_LOAD                          = 27;
		public static final int TASK_REQUEST_COLLAB_SEND_MESSAGE                  = 28;
		public static final int TASK_REQUEST_COLLAB_GET_LOCK                      = 29;
		public static final int TASK_REQUEST_COLLAB_SEND_INVITATION               = 30;
		public static final int TASK_REQUEST_COLLAB_GET_INVITATIONS               = 31;
		public static final int TASK_REQUEST_COLLAB_REMOVE_INVITATIONS            = 32;
		public static final int TASK_REQUEST_COLLAB_LOAD_MORE_MESSAGES            = 33;
		public static final int TASK_REQUEST_LOAD_MORE_SONGS                      = 34;
		public static final int TASK_REQUEST_COLLAB_REFRESH_LITE                  = 35;
		public static final int TASK_SAMPLER_GET_SAMPLES                          = 36;
		public static final int TASK_SAMPLER_NEW_SAMPLE                           = 37;
		public static final int TASK_SAMPLER_DELETE_SAMPLE                        = 38;
		public static final int TASK_SAMPLER_PLAY_SAMPLE                          = 38;
		public static final int TASK_SAMPLER_UPDATE_SAMPLE                        = 39;
		public static final int TASK_SAMPLER_LOAD_SAMPLE                          = 40;		
		public static final int TASK_SAMPLER_LOAD_IMG                             = 41;		
		public static final int TASK_REQUEST_INSTRUMENT_PREVIEW                   = 42;
		// ---------------------------------------------------------------------		
		
		private String lastLogId = "";
		private String token;		
		public boolean showedSplash = false;
		private boolean tutorialMode;
		/**
		 * Custom locale applied by loadLocale; it stays null when the user has none, and then
		 * onConfigurationChanged leaves the system locale alone.
		 */
		private Locale locale = null;		
		
        // ---------------------------------------------------------------------
        public String adText = "";
        /**
         * Filled from the last <ad> and <ad_app> elements of a song list; loadSongs clears all
         * four before parsing, so a response without these elements leaves them empty.
         */
        public String adUrl  = "";

        public String adApp    = "";
        public String adAppUrl = "";
        
        public String build;
        
        // ---------------------------------------------------------------------
        private boolean appAddShowed = false;
        
		/**
		 * Runs before onCreate. A failure while creating a cache on the background thread is only
		 * printed; the field then stays null and the next getter call tries again.
		 */
		public App() {
			super();

			if (ModelSettings.debug) {
				Log.v("PellaroApp", "starting");
			}

			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

			this.messages = new LinkedList<Message>();
			this.modelContainer = new ModelContainer();

			new Thread(new Runnable() {
				public void run() {
					try {
						getInstrumentCache();
						getFileCache();
					} catch (ExceptionLoops exception) {
						exception.printStackTrace();
					}
				}
			}).start();
		}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			// After a configuration change the custom locale, when set, is written into the new
			// configuration and pushed to the resources and the default Locale, so strings keep
			// using it instead of whatever locale newConfig carries.
			super.onConfigurationChanged(newConfig);
			if (locale != null) {
				newConfig.locale = locale;
				Locale.setDefault(locale);
				getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
			}
		}

		/**
		 * Applies the locale saved under custom_locale, if any, to the default Locale and the app
		 * resources, and remembers the device language the first time this happens.
		 */
		public void loadLocale() {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			String lang = settings.getString("custom_locale", "");
			Configuration config = getBaseContext().getResources().getConfiguration();
			
			String currentLang = config.locale.getLanguage();
			// Skips when no custom locale is saved or its language already matches. Only the
			// language part of the current locale is compared, so a saved value with a region,
			// such as 'pt-BR', never equals 'pt' and is applied again on each call.
			if (!currentLang.equals(lang) && !"".equals(lang)) {
				try {
					if (!lang.contains("-")) {
						locale = new Locale(lang);
					} else {
						// A value such as 'pt-BR' becomes Locale('pt', 'br'). A value ending in a
						// dash splits into one part, and the index error it raises is caught below
						// before the locale field is assigned.
						String parts[] = lang.split("-");
						locale = new Locale(parts[0], parts[1].toLowerCase());
					}
					Locale.setDefault(locale);
					config.locale = locale;
					getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
					
					// The device language is stored only when default_locale is still empty, so
					// switching custom locales later does not overwrite the original value.
					if (settings.getString("default_locale", "").equals("")) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("default_locale", currentLang);
						editor.commit();
					}
				} catch (RuntimeException e) {
					e.printStackTrace();	
				}
			}
		}
		
		/**
		 * Static lookups filled in onCreate; they are null before it runs, so getScaleNames and
		 * any other reader need the Application to be created first.
		 */
		public static String[] effectsLoopNames;
		public static String[] effectsRecoderNames;
		public static String[] effectsSongMasterNames;
		public static String[] bankNamesMin;
		public static ModelBankSynthScale[] scales;

		@Override
		public void onCreate() {
			super.onCreate();

			effectsLoopNames      = getResources().getStringArray(R.array.effects_loop_names);
			effectsRecoderNames   = getResources().getStringArray(R.array.effects_recorder_names);
			effectsSongMasterNames= getResources().getStringArray(R.array.effects_songmaster_names);
			bankNamesMin          = getResources().getStringArray(R.array.bank_names_min);

			String scaleNames[] = getResources().getStringArray(R.array.scale_names);
			// Builds twelve scales, each pairing the name at the same index of scale_names with a
			// comma-separated list of values between 0 and 11; scale_names needs at least twelve
			// entries or this throws.
			scales = new ModelBankSynthScale[12];
			scales[0] = new ModelBankSynthScale(scaleNames[0], "0,1,2,3,4,5,6,7,8,9,10,11"); // Cromatica
			scales[1] = new ModelBankSynthScale(scaleNames[1], "0,2,4,5,7,9,11");   //major
			scales[2] = new ModelBankSynthScale(scaleNames[2], "0,2,3,5,7,8,10");   //natural minor
			scales[3] = new ModelBankSynthScale(scaleNames[3], "0,2,4,7,9");        //pentatonic major
			scales[4] = new ModelBankSynthScale(scaleNames[4], "0,3,5,7,10");       //pentatonic minor
			scales[5] = new ModelBankSynthScale(scaleNames[5], "0,5,7");            //perfect fifth
			scales[6] = new ModelBankSynthScale(scaleNames[6], "0,2,4,6,8,10");     //whole tone
			scales[7] = new ModelBankSynthScale(scaleNames[7], "0,2,3,5,7,9,10");   //dorian
			scales[8] = new ModelBankSynthScale(scaleNames[8], "0,1,3,5,7,8,10");
			scales[9] = new ModelBankSynthScale(scaleNames[9], "0,2,4,6,7,9,11");   //lidian
			scales[10] = new ModelBankSynthScale(scaleNames[10], "0,2,4,5,7,8,10");
			scales[11] = new ModelBankSynthScale(scaleNames[11], "0,1,3,5,6,8,10");
		}

		public ModelContainer modelContainer() {
			return modelContainer;
		}

		/**
		 * Returns the installed versionCode, or 0 when the package lookup fails.
		 */
		public int getVersion() {
			PackageInfo pi;
			try {
				pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				return pi.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("App", "Package name not found", e);
			}
			return 0;
		}
		
		/**
		 * Names come out in the same order as scales, so an index picked from this list also
		 * selects scales[index].
		 */
		public static String[] getScaleNames() {
			String[] names = new String[scales.length];
			for (int i=0; i<scales.length; i++) {
				names[i] = scales[i].name;
			}
			return names;
		}

		/**
		 * Lazy getter; the constructor's background thread calls this and getInstrumentCache early
		 * so later callers usually find them created. If creation throws, the field stays null and
		 * the exception reaches the caller.
		 */
		public CacheFile getFileCache() throws ExceptionLoops {
			if (bankCache == null) {
				bankCache = CacheFile.create(this, CACHE_SIZE);
			}
			return bankCache;
		}
		public CacheImage getImageCache() throws ExceptionLoops {
			if(imageCache == null){
				imageCache = CacheImage.createImageCache(this, IMG_CACHE_SIZE);
			}
			return imageCache;
		}
		public CacheInstrument getInstrumentCache() throws ExceptionLoops {
			if(instCache == null){
				instCache = CacheInstrument.createInstrumentCache(this, INST_CACHE_SIZE);
			}
			return instCache;
		}		

		/**
		 * Maps a bank type to the editor activity that opens it; any other value returns null, so
		 * callers must check before starting the intent.
		 */
		public Intent getIntent(int unitType) {
			Intent intent = null;

			switch (unitType) {
				case ModelBank.BANK_TYPE_SONG:
					intent = new Intent(this, SongAct.class);
					break;
				case ModelBank.BANK_TYPE_LOOP:
					intent = new Intent(this, LoopAct.class);
					break;
				case ModelBank.BANK_TYPE_SYNTH:
					intent = new Intent(this, SynthAct.class);
					break;
				case ModelBank.BANK_TYPE_DRUMS:
					intent = new Intent(this, DrumsAct.class);
					break;
				case ModelBank.BANK_TYPE_MODULATOR:
					intent = new Intent(this, ModulatorAct.class);
					break;
				case ModelBank.BANK_TYPE_RECORD:
					intent = new Intent(this, RecorderAct.class);
					break;
				case ModelBank.BANK_TYPE_ARPEGGIATOR:
					intent = new Intent(this, ArpAct.class);
					break;
				case ModelBank.BANK_TYPE_SAMPLER:
					intent = new Intent(this, SamplerAct.class);
					break;
				default:
					break;
			}

			return intent;
		}

		public void queueMessage(Message message) {
			this.messages.add(message);
		}

		/**
		 * Shows each queued message on the given activity, oldest first, until the queue is empty.
		 * Task callbacks call it before checking success, so server messages appear on failure
		 * too.
		 */
		public void handleMessages(Activity act) {
			Message message;
			while (messages.peek() != null) {
				message = messages.poll();
				Util.showMessage(act, message);
			}
		}
		
		/**
		 * Takes the wait in seconds. Example: 10 gives nextRequestDelay 10000 ms and nextRequest
		 * equal to now plus 10000, and canMakeRequest returns false until that moment.
		 */
		public void setNextRequestDelay(int delayNextRequest) {
			this.nextRequestDelay = delayNextRequest * 1000;
			this.nextRequest = SystemClock.elapsedRealtime() + this.nextRequestDelay;
			
			if (ModelSettings.debug)
				Log.v("nextRequest", "now: " + SystemClock.elapsedRealtime() +" - next: " + nextRequest);
		}
		public boolean canMakeRequest() {
			if (ModelSettings.debug)
				Log.v("nextRequest", "now: " + SystemClock.elapsedRealtime() +" - next: " + nextRequest);
			return SystemClock.elapsedRealtime() >= this.nextRequest;
		}
		public long getNextRequestTime() {
			return this.nextRequest;
		}
		/**
		 * Percent of the current wait already passed. Example: a delay of 10000 ms with 7500 ms
		 * left gives passed 2500 and a result of 25; a delay of 0 returns 100 without dividing.
		 */
		public int getNextRequestProgress() {
			long passed = (this.nextRequestDelay-(this.nextRequest-SystemClock.elapsedRealtime()));
			return (this.nextRequestDelay>0)?(int)(100*passed/this.nextRequestDelay):100;
		}
		public void setLastLogId(String logId) {
			this.lastLogId = logId;
		}
		public String getLastLogId() {
			return this.lastLogId;
		}
		public void setToken(String token) {
			this.token = token;
		}

		public void setTutorialMode(boolean active) {
			this.tutorialMode = active;
		}
		public boolean isTutorialMode() {
			return this.tutorialMode;
		}

		/**
		 * Turns the model container's pending notifications into status-bar notifications, grouped
		 * by type, then clears them.
		 */
		public void showNotifications() {			
			ArrayList<ModelNotification> notifications = modelContainer.getNotifications();
			if (notifications.size() == 0)
				return;

			ModelNotification notification;
			PendingIntent contentIntent;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n;

			// At most one notification per type, posted with the type's index in TYPES as its id,
			// so a new batch cancels and replaces the previous one of that type.
			for (int i = 0; i < ModelNotification.TYPES.length; i++) {
				
			    ArrayList<ModelNotification> list = new ArrayList<ModelNotification>();
			    for (int j = 0; j < notifications.size(); j++) {
			        if (notifications.get(j).getType().equals(ModelNotification.TYPES[i]))
			           list.add( notifications.get(j) );
			    }

				if (list.size() != 0) {

					// de los mensajes del mismo tipo solo muestra uno
					mNotificationManager.cancel(i);
					// Title, body and target intent come from the first notification of that type;
					// when there are more, their count goes into n.number, so three of one type
					// show as a single notification numbered 3.
					notification = list.get(0);

					contentIntent = notification.getIntent(this);

					n = new Notification(ModelNotification.getIcon(ModelNotification.TYPES[i]), notification.getTitle(), System.currentTimeMillis());
					n.flags |= Notification.FLAG_AUTO_CANCEL;

					if (list.size() > 1)
						n.number = list.size();

					// Sound is added only when a ringtone URI is set, and vibration only when the
					// vibrate setting is on.
					String uri = ModelSettings.instance().getNotifRingtone();
					if (uri != null)
						n.sound = Uri.parse(uri);

					if (ModelSettings.instance().getNotifVibrate())
						n.defaults |= Notification.DEFAULT_VIBRATE;

					n.setLatestEventInfo(this, notification.getTitle(), notification.getBody(), contentIntent);
					mNotificationManager.notify(i, n);

				}
			}
			// Empties the shared list after posting, including entries whose type is not in TYPES,
			// so each entry is handled once.
			notifications.clear();			
		}
		public MusicPlayer getPlayer() {
			return this.player;
		}
		/**
		 * Stops the current player before replacing it, even when the same instance is passed
		 * again; passing null stops playback and leaves no player.
		 */
		public void setPlayer(MusicPlayer player) {
			if (this.player != null)
				this.player.stop();
			this.player = player;
		}

		// ---------------------------------------------------------------------------------------------------
        // Loading commands
        // ---------------------------------------------------------------------------------------------------
		
		public interface OnRefreshAccountListener {
			public void onRefreshAccount();			
		}
		
		/**
		 * Fetches account info with the get_account_info service under a progress dialog. On
		 * failure the error is shown and the listener is not called.
		 */
		public void refreshAccount(final Activity act, final OnRefreshAccountListener listener) {			
			ProgressDialog progressDialog = new ProgressDialog(act);
			progressDialog.setTitle(getResources().getString(R.string.loading));
			
			Task.TaskListener<Request> callback = new Task.TaskListener<Request>() {
				public void onTaskFinished(Task<Request> task) {
					handleMessages(act);
					if (task.failed()) {
						task.getError().printStackTrace();
						Util.showError(act, task.getError());
					} else {
						try {
							// The response XML is saved as account info before the listener runs,
							// so the listener sees the new values; a parse or read error is shown
							// and the listener is skipped.
							ModelSettings.instance().saveAccountInfo(act, task.getResult().getContentAsXml());
							listener.onRefreshAccount();
							
						} catch (XmlPullParserException e) {
							Util.showError(act, e);
						} catch (IOException e) {
							Util.showError(act, e);
						}
					}
				};
			};
						
			Task<Request> getInfoRequest = Task.getOrCreate(act, callback, TASK_REQUEST_GET_INFO_ACCOUNT);
			getInfoRequest.setProgressDialog(progressDialog, 0);
			getInfoRequest.run(this, new Callable<Request>() {
				
				public Request call() throws Exception {
					Request request = new Request(App.this, App.this, false);
					
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("service", "get_account_info");
					
					request.addParameters(map);
					request.run();
					
					return request;
				}
			});			
		}
		
		/**
		 * Requests the first page of the user's banks, logging in first when needed, then parses
		 * the reply into songs and the shared state read by loadSongsFromString.
		 */
		public ArrayList<ModelBankSong> loadSongs(Activity act, ModelMarketLicense licenseChecker, int rowsByPage) throws ClientProtocolException, XmlPullParserException, IOException, ExceptionLoops, ExceptionLoopsLogin, InterruptedException {
			try {
				// Instruments saved earlier are loaded first, so the instrument lists are filled
				// even if the request below fails; any error here is printed and ignored.
				loadInstrumentsFromXml(ModelSettings.instance().getInstrumentsXml(act));
			} catch (Exception e) {				
				e.printStackTrace();
			}

			HashMap<String, String> map = new HashMap<String, String>();

            // 1. se arma el xml de parametros (con last_inst_id)
            int lastInstId = ModelSettings.instance().getLastInstId(act);
            map.put("service", "get_my_banks");
            
            // License fields are sent only when a checker is given and reports itself loaded.
            if(licenseChecker != null && licenseChecker.loaded()) {
            	map.put("android_license_body", licenseChecker.licenseBody); 
            	map.put("android_license_signature", licenseChecker.licenseSignature);
            }            

            // Example: rowsByPage 20 and a stored last instrument id of 57 give limit='20'
            // last_inst_id='57'; offset is the literal 0, so this always asks for the first page.
            String xml =
                "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>" +
                "<query>"+
                    "<filter device='song' offset='0' limit='"+rowsByPage+"' last_inst_id='"+lastInstId+"'/>" +                                      
                "</query>";

            map.put("parameters", xml);

		// si no esta logueado, loguearse antes
            Request request;
            // When not logged in, the same query goes through the login path; otherwise it runs as
            // a normal request with the locale added.
            if (!ModelSettings.instance().isLogged()) {
            	request = new Request(this, this, true);
            	request.addParameters(map);
            	request.login();
            } else {
            	request = new Request(this, this, false);
            	request.addParameters(map);
            	request.addLocale();
            	request.run();
            }

		// se reinician las features y los anuncios
            ModelFeatures.instance().reset();
            // Features and ad fields are cleared only after the request returns, so the parse
            // below fills them from this response alone, while a failed request leaves the old
            // values.
            adText= ""; adUrl = "";
            adApp = ""; adAppUrl = "";

            return loadSongsFromString(act, request.getContentAsString());
		}
		
        /**
         * Walks the XML with a pull parser, returning every bank element as a song and routing the
         * other known elements into settings, the model container, features, ad fields and the
         * message queue.
         */
        public ArrayList<ModelBankSong> loadSongsFromString(Activity act, String content) throws XmlPullParserException, IOException {
        	ArrayList<ModelBankSong> newSongs = new ArrayList<ModelBankSong>();
        	
            ModelBankSong song;
            XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(content));
			int eventType = parser.getEventType();

			// Each start tag is checked against every known name in turn; unknown tags and other
			// events are just stepped over.
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {					
					case XmlPullParser.START_TAG:
						
						// <banks last_inst_id="" person_img="" more="" />
					if (parser.getName().equalsIgnoreCase("banks")) {				

						// last_inst_id is stored only when present and non-empty; a non-numeric
						// value throws NumberFormatException out of this method.
						String string  = parser.getAttributeValue(null, "last_inst_id");							
						int lastInstId = 0;
						if (string != null && string.length() > 0) {
							lastInstId = Integer.parseInt(string);
							ModelSettings.instance().setLastInstId(act, lastInstId);
						}								
						modelContainer().collabStatus.fromXml(parser);
						String img = parser.getAttributeValue(null, "person_img");
						if(img != null) modelContainer().setPersonImg(img);
						modelContainer().setMoreSongs(parser.getAttributeValue(null, "more").equals("1"));
					}					
					
					// <quotas>
					if (parser.getName().equalsIgnoreCase("quotas")) {
						ModelFeatures.instance().loadQuotasFromXml(parser);
					}
					
					// <ad text="" url="" />
					if (parser.getName().equalsIgnoreCase("ad")) {
						loadAdFromXml(parser);											
					}
					
					// <ad_app app="" url="" />
					if (parser.getName().equalsIgnoreCase("ad_app")) {
						loadAdAppFromXml(parser);
					}
									
					if (parser.getName().equalsIgnoreCase("bank")) {
						song = ModelBankSong.createFromXml(parser);
						newSongs.add(song);
					}
												
					//<message>...</message>						
					if (parser.getName().equalsIgnoreCase("message")) {
						// nextText moves the parser to the closing message tag, and the break
						// skips the remaining name checks for it.
						String message = parser.nextText();
						
						if (ModelSettings.debug)
							Log.v("message", message);
						
						queueMessage(new Message(Message.MSG_IM, message));							
						break;
					}
					
					if (parser.getName().equalsIgnoreCase("instruments")) {
						// loadInstrumentsFromXml consumes events up to the end of the instruments
						// element; then the whole response string, not only that element, is
						// passed to saveInstruments.
						loadInstrumentsFromXml(parser);
						ModelSettings.instance().saveInstruments(act, content);
					}
					
					if (parser.getName().equalsIgnoreCase("invitations")) {
						modelContainer.loadInvitationsFromXml(parser);
					}
					
					break;
				}

				// The event is read again from the parser instead of reusing eventType, because
				// helpers called above may have moved it forward; next is called only while the
				// document has not ended.
				eventType = parser.getEventType();
				if (eventType != XmlPullParser.END_DOCUMENT)
					eventType = parser.next();
			}
			return newSongs;
        }
		
       /**
        * XmlPullParser returns null for an absent attribute, so a missing text or url leaves the
        * field null rather than empty.
        */
       private void loadAdFromXml(XmlPullParser parser) {
    	   adText = parser.getAttributeValue(null, "text");
    	   adUrl  = parser.getAttributeValue(null, "url");
       }
       private void loadAdAppFromXml(XmlPullParser parser) {
    	   adApp  = parser.getAttributeValue(null, "app");
    	   adAppUrl = parser.getAttributeValue(null, "url");    	   
       }
       
       /**
        * Reads inst_cat and inst elements into the static drum and synth lists until the end of
        * the instruments element; a null parser does nothing.
        */
       public void loadInstrumentsFromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
    		
    		ModelInstrumentCategory instCat = null;
    		if (parser != null) {
    			int eventType = parser.getEventType();
    			while (eventType != XmlPullParser.END_DOCUMENT) {
    				switch (eventType) {

					case XmlPullParser.START_TAG:

						if (parser.getName().equalsIgnoreCase("inst_cat")) {
							// The four static lists are replaced only when the first inst_cat of
							// this call appears, so input with no categories keeps the previous
							// lists.
							if (instCat == null) {	// se reinician las listas con la primera categoria
								ModelBankSynthArpCommon.instrumentCategories = new ArrayList<ModelInstrumentCategory>();
								ModelBankSynthArpCommon.instruments = new ArrayList<ModelInstrument>();
								ModelBankDrums.instrumentCategories = new ArrayList<ModelInstrumentCategory>();
								ModelBankDrums.instruments = new ArrayList<ModelInstrument>();								
							}
							// A category whose device is neither drums nor synth still becomes the
							// current one, so the inst entries under it join no list.
							instCat = ModelInstrumentCategory.createFromXml(parser);
							if (instCat.getDevice().equals(ModelBank.BANK_TYPES[ModelBank.BANK_TYPE_DRUMS]))
								ModelBankDrums.instrumentCategories.add(instCat);
							if (instCat.getDevice().equals(ModelBank.BANK_TYPES[ModelBank.BANK_TYPE_SYNTH]))
								ModelBankSynthArpCommon.instrumentCategories.add(instCat);
						}

						// Each inst joins the list matching the device of the most recent inst_cat
						// before it.
						if (parser.getName().equalsIgnoreCase("inst")) {
							// se adiciona a drums o a synth segun la categoria actual
							if (instCat.getDevice().equals(ModelBank.BANK_TYPES[ModelBank.BANK_TYPE_DRUMS]))
								ModelBankDrums.instruments.add(ModelInstrument.createFromXml(instCat, parser));
							if (instCat.getDevice().equals(ModelBank.BANK_TYPES[ModelBank.BANK_TYPE_SYNTH]))
								ModelBankSynthArpCommon.instruments.add(ModelInstrument.createFromXml(instCat, parser));
						}

						break;

					case XmlPullParser.END_TAG:

						// Returns with the parser on the closing instruments tag, so a caller's
						// loop resumes from the next event.
						if (parser.getName().equalsIgnoreCase("instruments")) {
							return; // termina de cargar los instrumentos
						}
						break;
					}
    				eventType = parser.getEventType();
    				if (eventType != XmlPullParser.END_DOCUMENT)
    					eventType = parser.next();
    			}
    		}
    	}		
        public interface OnLoadSongListener {        	    
 		    public void onLoadSong();
         }
        /**
         * Loads the model container's current song in a background task and calls the listener on
         * success. Connect and socket timeouts are rethrown as ExceptionLoopsUnrechable; other
         * errors are shown as they are.
         */
        public void loadSong(Activity act, final OnLoadSongListener listener) {
			ProgressDialog progressDialog = new ProgressDialog(act);
			progressDialog.setTitle(getResources().getString(R.string.loading));

			Task.TaskListener<Boolean> callback = new Task.TaskListener<Boolean>() {
				public void onTaskFinished(Task<Boolean> task) {
					if (task.failed()) {
						task.getError().printStackTrace();
						Util.showError(act, task.getError());
					} else {
						listener.onLoadSong();
					}
				};
			};

			Task<Boolean> songRequest = Task.getOrCreate(App.this, callback, TASK_REQUEST_LOAD_SONG);
			songRequest.setProgressDialog(progressDialog, 0);
			songRequest.run(this, new Callable<Boolean>() {
				public Boolean call() throws Exception {
					try {
						loadSong(modelContainer.getCurrentSong());
					} catch (ConnectTimeoutException e) {						
						throw new ExceptionLoopsUnrechable(App.this);
					} catch (SocketTimeoutException e) {						
						throw new ExceptionLoopsUnrechable(App.this);
					}					
					return true;
				}
			});
		}
       
       /**
        * Loads one song's full content with the load_bank service and parses it into the given
        * object. A null song does nothing; a negative id throws before any request is sent.
        */
       public void loadSong(ModelBankSong song) throws ClientProtocolException, IOException, ExceptionLoops, XmlPullParserException, ExceptionLoopsLogin, InterruptedException {
       	if (song != null) {
				
			if(song.id < 0) throw new ExceptionLoops(getString(R.string.internal_error), false);
				
			Request request = new Request(this, this);

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("service", "load_bank");

			String xml = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?><bank device='song' id='" + song.getId() + "' />";
			map.put("parameters", xml);
			request.addParameters(map);
			request.run();
			
			XmlPullParser parser = request.getContentAsXml();
			long startTime = 0;
			// In debug builds the parse time is logged in seconds; for example 1500 ms is logged
			// as 1.5.
			if (ModelSettings.debug) {
				startTime = SystemClock.elapsedRealtime();
			}
			song.loadFromXml(parser);             
			if (ModelSettings.debug) {
				Log.v("load_time", Conversions.floatToString((SystemClock.elapsedRealtime()-startTime) / 1000f));
			}
       	}			
       }

        
    	public interface OnCloneListener {
    		public void onCloneFinished(ModelBank bank);    	
    		public void onCloneError(Exception error);
    	}
    	/**
    	 * Asks the server to clone bank id of the given type within currentSong, then parses the
    	 * reply into the current song in the callback and reports the new bank.
    	 */
    	public void cloneBank(Activity act, final OnCloneListener listener, final long id, final int type, final long currentSong) {		
			ProgressDialog progressDialog = new ProgressDialog(act);
			progressDialog.setTitle(getString(R.string.cloning));

			Task.TaskListener<XmlPullParser> callback = new Task.TaskListener<XmlPullParser>() {
				public void onTaskFinished(Task<XmlPullParser> task) {
					handleMessages(act);
					if (task.failed()) {
						task.getError().printStackTrace();
						listener.onCloneError(task.getError());

					} else {
						XmlPullParser parser = task.getResult();
						ModelBank bank = null;
						// For the song type nothing is parsed, so onCloneFinished receives null;
						// after a parse error the error is shown and onCloneFinished is still
						// called, also with null.
						if(type != ModelBank.BANK_TYPE_SONG) {
							try {
								bank = modelContainer.getCurrentSong().loadFromXml(parser, type);
							} catch (SocketTimeoutException e) {
								Util.showError(act, new ExceptionLoopsUnrechable(act));
							} catch (Exception e) {
								e.printStackTrace();
								Util.showError(act, e);
							}
						}
						listener.onCloneFinished(bank);
					}
				};
			};

			Task<XmlPullParser> cloneRequest = Task.getOrCreate(act, callback, TASK_REQUEST_BANK_CLONE);
			cloneRequest.setProgressDialog(progressDialog);
			cloneRequest.run(this, new Callable<XmlPullParser>() {

				// A negative id is rejected before any request; otherwise the parser over the
				// reply becomes the task result handed to the callback.
				public XmlPullParser call() throws Exception {
					// clone
					if(id < 0) throw new ExceptionLoops(getString(R.string.internal_error), false);
						Request request = new Request(act, App.this);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("service", "load_bank");
					
					String xml = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>"
							+ "<bank current_song='" + currentSong + "' device='" + ModelBank.BANK_TYPES[type]
							+ "' id='" + id + "' clone='1' />";
					map.put("parameters", xml);
					request.addParameters(map);
					request.run();
					
					return request.getContentAsXml();
				}
			});
		}
       
        
       public interface OnDeleteListener {
    	   public void onDeleteFinished();    	   
       }
		/**
		 * Sends save_bank with the song's device name, id and a status of 3. The song is removed
		 * from the model container only after the request succeeds, and then the listener runs.
		 */
		public void deleteSong(final Activity act, final ModelBankSong song, final OnDeleteListener listener) {
			ProgressDialog progressDialog = new ProgressDialog(act);
			progressDialog.setTitle(getResources().getString(R.string.processing));

			Task.TaskListener<Boolean> callback = new Task.TaskListener<Boolean>() {
				public void onTaskFinished(Task<Boolean> task) {
					handleMessages(act);
					if (task.failed()) {
						task.getError().printStackTrace();
						Util.showError(act, task.getError());
					} else {
						modelContainer().removeSong(song);
						listener.onDeleteFinished();
					}
				}
			};

			Task<Boolean> deleteRequest = Task.getOrCreate(act, callback, TASK_REQUEST_BANK_DELETE);
			deleteRequest.setProgressDialog(progressDialog);
			deleteRequest.run(act, new Callable<Boolean>() {
				public Boolean call() throws Exception {
					Request request = new Request(act, App.this);

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("service", "save_bank");

					String xml = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?><banks><bank device='" + (song.getTypeName()) + "' id='" + song.getId()
							+ "' status='3'/></banks>";

					map.put("parameters", xml);
					request.addParameters(map);
					request.run();

                    return Boolean.valueOf(true);
				}
			});
		}
		
		public interface OnLoginListener {        	    
 		    public void onLoginSuccesful();
 		    public void onLoginError(Exception error);
	    }
		/**
		 * Runs the refresh service through the login path under a wait dialog. Failures are shown;
		 * success only drains queued messages, so no listener is taken.
		 */
		public void reloadFeatures(final Activity act) {
			ProgressDialog progressDialog = new ProgressDialog(act);
			progressDialog.setTitle(getString(R.string.please_wait));

			Task.TaskListener<Boolean> callback = new Task.TaskListener<Boolean>() {
				public void onTaskFinished(Task<Boolean> task) {
					handleMessages(act);
					if (task.failed()) {
						Util.showError(act, task.getError());
					} 
				}
			};

			Task<Boolean> loginRequest = Task.getOrCreate(act, callback, TASK_REQUEST_REFRESH);
			loginRequest.setProgressDialog(progressDialog);
			loginRequest.run(act, new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					Request request = new Request(act, App.this, true);

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("service", "refresh");

					request.addParameters(map);
					request.login();
					return new Boolean(true);
				}
			});
		}		
		
		/**
		 * Runs the login service; login errors go to the listener, while other failures are
		 * printed and shown in a dialog.
		 */
		public void login(final Activity act, final OnLoginListener listener) {
			ProgressDialog progressDialog = new ProgressDialog(act);
			progressDialog.setTitle(getString(R.string.logging_in));

			Task.TaskListener<Boolean> callback = new Task.TaskListener<Boolean>() {
				public void onTaskFinished(Task<Boolean> task) {
					handleMessages(act);
					if(task.failed()) {
						// Only an error whose class is exactly ExceptionLoopsLogin goes to the
						// listener; subclasses and all other errors are printed and shown.
						if (task.getError().getClass() == ExceptionLoopsLogin.class) 
							listener.onLoginError(task.getError());
						else {
							task.getError().printStackTrace();
							Util.showError(act, task.getError());
						}
					} 
					else {
						// A finished task is not enough: success is reported only if ModelSettings
						// now says the user is logged in, otherwise a generic error is shown.
						if (ModelSettings.instance().isLogged()) {
							listener.onLoginSuccesful();
						} else {
							Util.showError(act, R.string.error);
						}
					}
				}
			};

			Task<Boolean> loginRequest = Task.getOrCreate(act, callback, TASK_REQUEST_LOGIN);
			loginRequest.setProgressDialog(progressDialog);
			loginRequest.run(act, new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					Request request = new Request(act, App.this, true);

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("service", "login");

					request.addParameters(map);
					request.login();

                    return new Boolean(true);
				}
			});
		}
		// ------------------------------------------------------------------------
		
		public boolean shouldShowAppAd(Activity act, String app) {
			
			// no se muestra si el anuncio ya se mostro, si alguna de las dos apps esta instalada,
			// si es anterior a android 4.0 (API 14), o si el dispositivo tiene menos de 4 pulgadas
			if(appAddShowed) return false;					
			// The paid package name is the given one with '_free' removed, so 'x_free' gives 'x';
			// both names are checked for installation.
			String appPaid = app.replace("_free", "");
			
			PackageManager pm = getPackageManager();			
			try {
				// If either package is installed the method returns false, except for two fixed
				// usernames, which go on to the remaining checks.
				pm.getPackageInfo(app, PackageManager.GET_ACTIVITIES);
				if(!ModelSettings.instance().getUsername().equals("tester_one") &&
				   !ModelSettings.instance().getUsername().equals("tester_two"))
					return false;
			} catch (PackageManager.NameNotFoundException e) {}

			try {
				pm.getPackageInfo(appPaid, PackageManager.GET_ACTIVITIES);
				if(!ModelSettings.instance().getUsername().equals("tester_one") &&
				   !ModelSettings.instance().getUsername().equals("tester_two"))
					return false;
			} catch (PackageManager.NameNotFoundException e) {}

			
			if(Build.VERSION.SDK_INT < 14) return false;						
			
			DisplayMetrics dm = new DisplayMetrics();
		    act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		    
		    // Screen diagonal in inches from pixels over dpi. Example: 720 by 1280 pixels at 320
		    // dpi gives 2.25 and 4.0 inches, a diagonal of about 4.59, so the ad is allowed.
		    double x = Math.pow(dm.widthPixels/dm.xdpi,2);
		    double y = Math.pow(dm.heightPixels/dm.ydpi,2);
		    
		    return (Math.sqrt(x+y) < 4) ? false : true;
		}
		
		/**
		 * Once set, shouldShowAppAd returns false for the rest of the process, since nothing here
		 * clears the flag.
		 */
		public void setAppAdShowed(){
			this.appAddShowed = true;
		}
}
