/*
 * Settings screen with four tabs (notifications, engine, cache and account) that loads values from
 * the ModelSettings singleton into widgets and writes each change straight back from widget
 * listeners. onCreate builds the tabs, sets up every tab, calls updateUI to show current state,
 * and only then attaches the notification-event listeners, so loading values is not counted as a
 * user change. Slow work (clearing caches, downloading instruments, checking usernames, saving the
 * account) runs through Task objects whose callbacks refresh the screen or report an error.
 * Settings are saved in onStop, and pending notification changes are sent to the server through
 * doSaveAccount when the back key is pressed.
 */
package net.pellaro.android.Views.Preferences;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pellaro.android.App;
import net.pellaro.android.Models.Bank.ModelInstrument;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.Models.ModelNotification;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.CacheInstrument;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.FileRequest;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.DialogAlert;

public class PreferencesAct extends TabActivity {
	/**
	 * Casts the application object to App, which supplies the caches, the model container, the
	 * account refresh and the message handling used throughout this screen.
	 */
	protected App app(){	
		return (App) getApplication();
	}

	static final public int ANDROID_BUILD_GINGERBREAD = 9;
	private static final int RINGTONE_REQUEST_CODE = 1;
	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
	private TabHost tabHost;
	/**
	 * Polling intervals in milliseconds, indexed by position in the interval spinner: 10 min, 30
	 * min, 1 h, 2 h, 4 h, 8 h, then 60 * 1000 (1 min) last, which the spinner lists only in debug
	 * mode. For example, position 2 stores 3,600,000.
	 */
	private long[] notifIntervals = { 60 * 10 * 1000, 60 * 30 * 1000, 60 * 60 * 1000, 120 * 60 * 1000, 4 * 60 * 60 * 1000, 8 * 60 * 60 * 1000, 60 * 1000};
	
	// Account
	private TextView textAccountType;
	private TextView textStorageUsed;
	private TextView registerUsername;
	private EditText registerPassword;
	private EditText registerEmail;
	private Button bSave;
	private Button bCancel;
	private Button bViewStorage;
	private TextView textUsernameTip;
	private static final int TASK_REQUEST_CHECK_USERNAME = 1;
	/**
	 * Sequence number for delayed username checks; each edit posts a message whose what is the
	 * current value, then increments it.
	 */
	private int lastCheckId = 0;
	/**
	 * Debounces username checks. Typing three characters within a second posts messages 0, 1 and 2
	 * and leaves lastCheckId at 3. When they arrive, only message 2 equals 3 - 1, so one check
	 * runs for the final text, a second after the last keystroke.
	 */
	protected Handler usernameHandler = new Handler() {
		public void handleMessage(Message msg) {				
			// Only validate the latest pending username check
			if(msg.what == (lastCheckId - 1)) doValidateUsername();
		}
	};	
	private Button bUpgrade;
	/**
	 * Login values from before an edit, in the order password, email, username. doSaveAccount uses
	 * them to roll back ModelSettings if saving fails; null when there is nothing to restore.
	 */
	private String[] previousLogin;
	/**
	 * Set once the account data has been refreshed, so switching back to the account tab does not
	 * request it again; onRestart refreshes regardless of it.
	 */
	private boolean updated = false;
	/**
	 * Raised by notification changes; while true, the back key sends the settings to the server
	 * through doSaveAccount.
	 */
	protected boolean accountModified = false;
	
	// Engine
	private Button bPlayLatencyCalibrate;
	protected RadioGroup radioGroupRecording;
	protected Spinner spinnerAudioQuality;

	// Cache
	private TextView textCache;
	private TextView textImageCache;
	private TextView textInstCache;
	private Button bDownloadInstCache;
	/**
	 * Instruments still missing from the cache, captured when a download run starts;
	 * downloadInstrument walks this list by index.
	 */
	private ArrayList<ModelInstrument> insts;
	/**
	 * Stays null if App could not supply the cache in onCreate, which is why each use below checks
	 * for null first.
	 */
	private CacheInstrument instCache;
	/**
	 * Stop flag for a download run: when true, the chain ends after the current instrument.
	 * Clearing the instrument cache and onDestroy raise it; starting a run lowers it.
	 */
	private boolean cancel = false;
	/**
	 * True while a chain of instrument downloads is running, so another click on the download
	 * button does not start a second chain alongside it.
	 */
	private boolean downloading = false;
	
	// Notifications
	protected Button bNotifRingtone;	
	protected Spinner spinnerNotifInterval;
	protected CheckBox checkNotifVibrate;
	protected CheckBox checkNotifEnable;
	protected CheckBox checkPushNotif;
	protected CheckBox checkNotifCollabInvite;
	protected CheckBox checkNotifCollabCommit;
	protected CheckBox checkNotifRenderReady;
	protected CheckBox checkNotifPubSongRemix;
	protected CheckBox checkNotifPubSongComment;
	protected CheckBox checkNotifPubSongCommentReply;
	protected CheckBox checkNotifBandInvite;
	
	// Others
	protected CheckBox checkPerformance;
	
	/**
	 * Builds the tabs and sets up every widget, then loads values, then acts on the optional tag
	 * and downloadInstruments extras of the starting intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setFullscreen(this);
		
		// Widgets are filled from these settings, so without them the user is told and the
		// activity is asked to close.
		if(!ModelSettings.instance().isLoaded()) {
			Util.showToast(this, "Preferences not found. Restarting app");
			finish();
		}
		
		// If this throws, instCache stays null: the cache tab then shows no instrument progress,
		// and the download button does nothing beyond its toast.
		try {
			instCache = app().getInstrumentCache();
		} catch (ExceptionLoops e1) {
			e1.printStackTrace();
			Util.showError(this, e1);
		}
				
		tabHost = getTabHost(); // The activity TabHost
		// All four tab contents come from one inflated layout; each tab spec points at one of its
		// containers by id.
		LayoutInflater.from(this).inflate(R.layout.preferences, tabHost.getTabContentView(), true);
		tabHost.addTab(tabHost.newTabSpec("notifications").setIndicator(getResources().getString(R.string.notifications), null).setContent(R.id.LinearNotifications));
		tabHost.addTab(tabHost.newTabSpec("engine").setIndicator(getResources().getString(R.string.engine), null).setContent(R.id.LinearEngine));
		tabHost.addTab(tabHost.newTabSpec("cache").setIndicator(getResources().getString(R.string.cache), null).setContent(R.id.LinearCache));
		tabHost.addTab(tabHost.newTabSpec("account").setIndicator(getResources().getString(R.string.account), null).setContent(R.id.LinearRegister));
		
		// Account data is fetched the first time the account tab is shown, not when the screen
		// opens.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				if (tabId.equalsIgnoreCase("account") && !updated) refreshAccount();
			}
		});
		
		// Setting current tab by tag (in case it is passed as a parameter)
		String tag = getIntent().getStringExtra("tag");
		// When this changes the current tab, it goes through the change listener above, so opening
		// straight onto the account tab also triggers the account refresh.
		if (tag != null && tag.length() > 0) tabHost.setCurrentTabByTag(tag);
		
		// updateUI reads fields that these methods assign (cache text views, the download button,
		// notification check boxes), so it must run after all four.
		initAccountTab();
		initEngineTab();
		initCacheTab();		
		initNotificationsTab();

		// Runs before the event check box listeners are attached, so its setChecked calls fill
		// those boxes without writing settings back or raising accountModified.
		updateUI();				
		
		// Load post update UI changes
		initNotificationsTabPostUpdate();
		
		Util.changeTabs(this);
		Util.changeFont((ViewGroup) this.getWindow().getDecorView());
		
		// Download instruments during startup if necessary
		Boolean downloadInstruments = getIntent().getBooleanExtra("downloadInstruments", false);
		// performClick runs the same handler as a tap and starts a download chain when instruments
		// are missing.
		if(downloadInstruments) bDownloadInstCache.performClick();
	}

	/**
	 * Account fields start read-only. Username and password come from ModelSettings here; the
	 * email, storage and account type appear only once updateAccount runs after a refresh. Edit
	 * unlocks the fields and swaps Log Out for Save and Cancel.
	 */
	private void initAccountTab() {
		
		textUsernameTip = (TextView) findViewById(R.id.TextUsernamedTip);
		registerUsername = (TextView) findViewById(R.id.EditRegUsername);
		
		registerUsername.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			// A check is scheduled only when the text differs from the saved username, so typing
			// the saved name back in, or the initial setText below, posts nothing.
			public void afterTextChanged(Editable s) {
				textUsernameTip.setText("");
				if(!s.toString().equals(ModelSettings.instance().getUsername())){
					usernameHandler.sendEmptyMessageDelayed(lastCheckId, 1000);
					lastCheckId++;
				}
			}
		});		

		// The watcher is already attached, but because this text equals the stored username, no
		// check is posted.
		registerUsername.setText(ModelSettings.instance().getUsername());
		registerPassword = (EditText) findViewById(R.id.EditRegPassword);
		registerPassword.setText(ModelSettings.instance().getPassword());
		registerEmail = (EditText) findViewById(R.id.EditRegMail);
		registerUsername.setEnabled(false);
		registerPassword.setEnabled(false);
		registerEmail.setEnabled(false);
		bUpgrade = (Button) findViewById(R.id.ButtonUpgrade);
		bUpgrade.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				ModelFeatures.showUpgrade(PreferencesAct.this, "restrictions", "");
			}
		});
		textAccountType = (TextView) findViewById(R.id.TextRegType);
		textStorageUsed = (TextView) findViewById(R.id.TextStorageUsed);

		bSave = (Button) findViewById(R.id.ButtonSave);
		bSave.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Checks run in the order username, email, password and stop at the first failure
				// with its message. The email only has to be non-blank and contain '@'.
				if(registerUsername.getText().toString().trim().length() == 0){
					Util.showError(PreferencesAct.this, getResources().getString(R.string.register_enter_username), false);
					return;
				}

				if(registerEmail.getText().toString().trim().length() == 0 || !registerEmail.getText().toString().contains("@")){
					Util.showError(PreferencesAct.this, getResources().getString(R.string.register_enter_email), false);
					return;
				}

				if(registerPassword.getText().toString().trim().length() == 0){
					Util.showError(PreferencesAct.this, getResources().getString(R.string.register_enter_password), false);
					return;
				}
				
				// The new values go into ModelSettings before the request because doSaveAccount
				// reads them from there; the snapshot taken first lets its failure path put the
				// old login back.
				previousLogin = new String[] { ModelSettings.instance().getPassword(), ModelSettings.instance().getEmail(), ModelSettings.instance().getUsername() };
				ModelSettings.instance().setPassword(registerPassword.getText().toString().trim());
				ModelSettings.instance().setEmail(registerEmail.getText().toString().trim());
				// Values are stored trimmed, so " bob " is saved as "bob".
				ModelSettings.instance().setUsername(registerUsername.getText().toString().trim());				
				
				doSaveAccount();
			}
		});
		bSave.setVisibility(View.GONE);
		bCancel = (Button) findViewById(R.id.ButtonCancel);
		bCancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		bCancel.setVisibility(View.GONE);
		
		/* Log Out */
		final Button bLogOut = (Button) findViewById(R.id.ButtonLogout);
		bLogOut.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Drops the session cookie as well as the stored login before leaving the screen.
				Request.clearCookie();
				ModelSettings.instance().clearLoginInfo(PreferencesAct.this);
				Util.showToast(PreferencesAct.this, getResources().getString(R.string.logging_out));
				finish();
			}
		});
		final Button bEdit = (Button) findViewById(R.id.ButtonEdit);
		bEdit.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Nothing is saved by entering edit mode; values change only when Save passes
				// validation.
				bEdit.setVisibility(View.GONE);
				bCancel.setVisibility(View.VISIBLE);
				bLogOut.setVisibility(View.GONE);
				bSave.setVisibility(View.VISIBLE);
				registerUsername.setEnabled(true);
				registerPassword.setEnabled(true);
				registerEmail.setEnabled(true);
			}
		});		
		bViewStorage = (Button) findViewById(R.id.ButtonStorageView);
		bViewStorage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The storage page path is appended directly to the site URL from settings and
				// opened through the intent that Util builds.
				Intent intent = Util.getOpenUrlIntent(PreferencesAct.this, ModelSettings.instance().getSiteUrl()+"account/storage"); 
				startActivity(intent);
			}
		});		
	}
	
	private void initEngineTab() {
		bPlayLatencyCalibrate = (Button) findViewById(R.id.ButtonPlayLatencyCalibrate);
		bPlayLatencyCalibrate.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				// When the calibration dialog closes, updateUI redraws engine values such as the
				// loop delay text, so a change made there shows at once.
				DialogCalibratePlayback dialog = new DialogCalibratePlayback(PreferencesAct.this);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {					
					public void onDismiss(DialogInterface dialog) {
						updateUI();
					}
				});
				dialog.show();
			}
		});

		radioGroupRecording = (RadioGroup) findViewById(R.id.RadioGroupRecording);
		
		// radio0 stands for recording directly and radio1 for the other mode. The check is set
		// before the listener is attached, so loading does not write the setting back.
		if (ModelSettings.instance().getRecordingDirectly()) {
			RadioButton radio0 = (RadioButton) findViewById(R.id.radio0);
			radio0.setChecked(true);
		} else {
			RadioButton radio1 = (RadioButton) findViewById(R.id.radio1);
			radio1.setChecked(true);
		}
		
		radioGroupRecording.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radio0) {
					ModelSettings.instance().setRecordingDirectly(true);
				} else {
					ModelSettings.instance().setRecordingDirectly(false);
				}
			}
		});
		
		/* Translation */
		TextView textImproveTranslation = (TextView) findViewById(R.id.TextImproveTranslation);
		textImproveTranslation.setText(Html.fromHtml(getString(R.string.translation_improve)));
		textImproveTranslation.setMovementMethod(LinkMovementMethod.getInstance());
		
		Spinner spinnerLocale = (Spinner) findViewById(R.id.SpinnerLocale);
		// locales and languages are parallel arrays: spinner position n shows languages[n] and
		// selects the code locales[n]. Position 0, with code "", stands for the system default.
		final String[] locales = { "", "de", "en", "es", "fr", "in", "ja", "ko", "nl", "pt-BR", "ru", "sv-SE", "zh-CN", "zh-TW" }; 
		String[] languages = { getString(R.string.default_value), "Deutsch", "English", "Español", "Français", "Indonesia", "日本語", "한국어", "Nederlands", "Português", "Русский", "Svenska", "中国 - 简体中文", "台灣 - 繁體中文"};
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		final String lang = settings.getString("custom_locale", ""); // default = "" = OS Default
		
		ArrayAdapter<String> spinnerLocaleArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, languages);
		spinnerLocaleArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLocale.setAdapter(spinnerLocaleArrayAdapter);
		
		// The saved locale's position is selected before the listener is attached. The spinner
		// still reports a first selection, which the comparison in the listener ignores when
		// nothing changed.
		spinnerLocale.setSelection(Util.arrayPos(locales, lang));
		spinnerLocale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> spinner, View view, final int pos, long id) {				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PreferencesAct.this);
				String lang = settings.getString("custom_locale", ""); // default = "" = OS Default
				// Only a real change is stored. Picking position 0 stores the value kept under
				// default_locale rather than the empty code. loadLocale then applies it, and the
				// app restarts only if the user confirms the dialog.
				if (!locales[pos].equals(lang)) {
					String newLocale = locales[pos];
					if (pos == 0) newLocale = settings.getString("default_locale", ""); // restore system
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("custom_locale", newLocale);
					editor.commit();
					app().loadLocale();
					String restart = getString(R.string.restart_application);
					final DialogAlert alert = new DialogAlert(PreferencesAct.this, restart, restart, "yes");
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							if (alert.confirmed) Util.restartApp(PreferencesAct.this);
						}
					});
					alert.show();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		/* Audio Quality */
		spinnerAudioQuality = (Spinner) findViewById(R.id.SpinnerAudioQuality);
		// Maps the stored compression level to a spinner position: 10 to 0, 4 to 2, anything else
		// to 1. The listener below uses the inverse mapping, with 8 for position 1.
		switch(ModelSettings.instance().getSoundCompressionEdit()) {
		case 4: spinnerAudioQuality.setSelection(2); break;
		case 10: spinnerAudioQuality.setSelection(0); break;
		default: spinnerAudioQuality.setSelection(1); break;
		}

		spinnerAudioQuality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {				
				int quality = 8;
				switch(pos) {
				case 2: quality = 4; break;
				case 1: quality = 8; break;
				case 0: quality = 10; break;
				}
				// An unchanged level returns early, so the spinner's first selection callback does
				// not clear the cache. A real change stores the level and clears the file cache;
				// for example, moving from position 0 to 2 stores 4.
				if (ModelSettings.instance().getSoundCompressionEdit() == quality) return;
				ModelSettings.instance().setSoundCompressionEdit(quality, PreferencesAct.this);
				clearCache(); // clear cache on change
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		
		final EditText editUrl = (EditText)findViewById(R.id.EditServerUrl);
		editUrl.setText(ModelSettings.instance().getServerUrl());
		editUrl.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}			
			public void afterTextChanged(Editable s) {
				// Every keystroke writes the server URL, so the custom field needs no separate
				// save.
				ModelSettings.instance().setServerUrl(s.toString());
			}
		});

		/* Server Url */
		final Spinner spinnerServerUrl = (Spinner) findViewById(R.id.SpinnerServerUrl);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ModelSettings.serverUrls);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerServerUrl.setAdapter(spinnerArrayAdapter);
		spinnerServerUrl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> spinner, View view, final int pos, long id) {				
				String url = (String)spinner.getItemAtPosition(pos);
				// The last entry of serverUrls works as "other": selecting it shows the free-text
				// field and stores nothing itself. Any other entry is stored as the server URL and
				// hides the field.
				if (pos == ModelSettings.serverUrls.length - 1) {
					editUrl.setVisibility(EditText.VISIBLE);					
				} else {
					ModelSettings.instance().setServerUrl(url);
					editUrl.setVisibility(EditText.INVISIBLE);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// A null stored URL, or one matching no entry (compared ignoring case), selects the last
		// entry, so the custom field shows with the stored text.
		boolean founded = false;
		String currentUrl = ModelSettings.instance().getServerUrl();
		if (currentUrl != null) {
			for (int i = 0; i < ModelSettings.serverUrls.length; i++) {
				if (currentUrl.equalsIgnoreCase(ModelSettings.serverUrls[i])) {
					founded = true;
					spinnerServerUrl.setSelection(i);
					break;
				}
			}
		}		
		if (!founded) spinnerServerUrl.setSelection(ModelSettings.serverUrls.length - 1); // last item (other). show custom and set current url 
		if (!ModelSettings.debug || !ModelSettings.debugSelectServer) {		
			// Hide server selection unless debug server selection is enabled
			TableRow row = (TableRow)findViewById(R.id.RowServer);
			row.setVisibility(View.GONE);
		}
		CheckBox checkInstMp3 = (CheckBox) findViewById(R.id.CheckInstMp3);
		checkInstMp3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ModelSettings.instance().setForcePreviewMp3(isChecked);
			}
		});
		checkPerformance = (CheckBox) findViewById(R.id.CheckPerformance);
		checkPerformance.setChecked(ModelSettings.instance().isPerformanceMode());
		// The listener toggles rather than using isChecked, so it must be attached after
		// setChecked above; otherwise the initial check would flip the mode.
		checkPerformance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ModelSettings.instance().togglePerformanceMode(PreferencesAct.this);
				updatePerformanceMode();
			}
		});		
		// The MP3 preview option is shown only in debug builds; its checked state is filled in by
		// updateUI.
		if (!ModelSettings.debug) checkInstMp3.setVisibility(View.GONE);
	}
	
	private void initCacheTab() {
		Button bClearCache = (Button) findViewById(R.id.ButtonClearCache);
		bClearCache.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				clearCache();
			}
		});		
		
		Button bClearImageCache = (Button) findViewById(R.id.ButtonClearImageCache);
		bClearImageCache.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				clearImageCache();
			}
		});
		
		textCache = (TextView) findViewById(R.id.TextCache);
		textImageCache = (TextView) findViewById(R.id.TextImageCache);
		
		/* Instruments Cache */
		textInstCache = (TextView) findViewById(R.id.TextInstCache);
		Button bClearInstCache = (Button) findViewById(R.id.ButtonClearInstCache);
		bClearInstCache.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				// Also raises cancel, so a running download chain stops after its current file
				// instead of filling the cache again.
				cancel = true;
				if (instCache != null) instCache.clear();
				updateUI();
			}
		});
		
		bDownloadInstCache = (Button) findViewById(R.id.ButtonDownloadInstCache);
		bDownloadInstCache.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				Util.showToast(PreferencesAct.this, R.string.download_all_start);
				if (instCache != null) {
					// The list of remaining instruments is fetched again on each click. A run
					// starts at index 0 only when none is active and something is missing.
					insts = instCache.getInstrumentsLeft();
					if(!downloading && insts.size() > 0){
						cancel = false;
						downloading = true;
						downloadInstrument(0, insts.get(0));
					}
				}
			}
		});
	}
	
	private void initNotificationsTab() {
		
		/* Notifications */
		checkNotifEnable = (CheckBox) findViewById(R.id.CheckEnableNotif);
		// Filled before its listener is attached. Toggling it refreshes the notification service,
		// and updateUI then shows or hides the notification table.
		checkNotifEnable.setChecked(ModelSettings.instance().getNotifEnabled());
		checkNotifEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ModelSettings.instance().setNotifEnabled(isChecked);
				ModelSettings.instance().refreshNotificationService(PreferencesAct.this);	
				updateUI();
				accountModified = true;
			}
		});		
					
		checkPushNotif = (CheckBox) findViewById(R.id.CheckPushNotif);
		checkPushNotif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// updateUI calls setChecked on this box, which fires this listener. Comparing with
				// the stored value stops that from refreshing the service, re-running updateUI and
				// raising accountModified again.
				if(isChecked != ModelSettings.instance().getNotifPushEnabled()) {
					ModelSettings.instance().setNotifPushEnabled(isChecked);
					ModelSettings.instance().refreshNotificationService(PreferencesAct.this);	
					updateUI();		
					accountModified = true;
				}
			}
		});
		
		bNotifRingtone = (Button) findViewById(R.id.ButtonNotifRingtone);
		bNotifRingtone.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				// A stored ringtone is preselected in the picker, which also offers default and
				// silent entries; the choice returns to onActivityResult under
				// RINGTONE_REQUEST_CODE.
				if (ModelSettings.instance().getNotifRingtone() != null && ModelSettings.instance().getNotifRingtone().length() > 0) {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ModelSettings.instance().getNotifRingtone()));
				}
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				startActivityForResult(intent, RINGTONE_REQUEST_CODE);
			}
		});
		spinnerNotifInterval = (Spinner) findViewById(R.id.SpinnerIntervalNotif);
		String[] intervals = getResources().getStringArray(R.array.notification_interval);
		// The last interval is only offered in debug mode
		String[] intervalsProd = new String[ModelSettings.debug ? intervals.length : (intervals.length - 1)];
		// Outside debug the array is one shorter and the last string is skipped. For example, with
		// seven strings only indexes 0 to 5 are copied, and these line up with the first six
		// entries of notifIntervals.
		for (int i = 0; i < intervals.length; i++) {
			if (i < intervals.length - 1 || ModelSettings.debug) intervalsProd[i] = intervals[i];
		}
		ArrayAdapter<String> spinnerNotifAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, intervalsProd);
		spinnerNotifAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerNotifInterval.setAdapter(spinnerNotifAdapter);		
		// The spinner position is the stored interval's index in notifIntervals, so the string
		// array and notifIntervals must keep the same order.
		spinnerNotifInterval.setSelection(Util.arrayPos(notifIntervals, ModelSettings.instance().getNotifInterval()));
		spinnerNotifInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {		
				// Writes only when the interval differs, so the initial selection callback stores
				// nothing.
				if(ModelSettings.instance().getNotifInterval()!=notifIntervals[pos] ){
					ModelSettings.instance().setNotifInterval(notifIntervals[pos]);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});	

		checkNotifVibrate = (CheckBox) findViewById(R.id.CheckVibrateNotif);
		checkNotifVibrate.setChecked(ModelSettings.instance().getNotifVibrate());
		checkNotifVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ModelSettings.instance().setNotifVibrate(isChecked);
			}
		});
		
		checkNotifCollabInvite = (CheckBox) findViewById(R.id.CheckNotifCollabInvite);
		checkNotifCollabCommit = (CheckBox) findViewById(R.id.CheckNotifCollabCommit);
		checkNotifRenderReady = (CheckBox) findViewById(R.id.CheckNotifRenderReady);
		checkNotifPubSongRemix = (CheckBox) findViewById(R.id.CheckNotifPubSongRemix);
		checkNotifPubSongComment = (CheckBox) findViewById(R.id.CheckNotifPubSongComment);
		checkNotifPubSongCommentReply = (CheckBox) findViewById(R.id.CheckNotifPubSongCommentReply);
		checkNotifBandInvite = (CheckBox) findViewById(R.id.CheckNotifBandInvite);
	}

	private void initNotificationsTabPostUpdate() {
		// One listener serves all seven event boxes and rewrites every event flag from the current
		// box states, so whichever box fired, the stored flags match the screen.
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ModelSettings settings = ModelSettings.instance();
				settings.setNotifEventEnabled(ModelNotification.TYPE_COLLAB_INVITE, checkNotifCollabInvite.isChecked());
				settings.setNotifEventEnabled(ModelNotification.TYPE_COLLAB_COMMIT, checkNotifCollabCommit.isChecked());
				settings.setNotifEventEnabled(ModelNotification.TYPE_RENDER_READY, checkNotifRenderReady.isChecked());
				settings.setNotifEventEnabled(ModelNotification.TYPE_PUB_SONG_COMMENT, checkNotifPubSongComment.isChecked());
				settings.setNotifEventEnabled(ModelNotification.TYPE_PUB_SONG_COMMENT_REPLY, checkNotifPubSongCommentReply.isChecked());
				settings.setNotifEventEnabled(ModelNotification.TYPE_PUB_SONG_REMIX, checkNotifPubSongRemix.isChecked());
				settings.setNotifEventEnabled(ModelNotification.TYPE_BAND_INVITE, checkNotifBandInvite.isChecked());
				// Marks the change so that it is sent with the account save when back is pressed.
				accountModified = true;
			}
		};
		
		checkNotifCollabInvite.setOnCheckedChangeListener(listener);
		checkNotifCollabCommit.setOnCheckedChangeListener(listener);
		checkNotifRenderReady.setOnCheckedChangeListener(listener);
		checkNotifPubSongRemix.setOnCheckedChangeListener(listener);
		checkNotifPubSongComment.setOnCheckedChangeListener(listener);
		checkNotifPubSongCommentReply.setOnCheckedChangeListener(listener);
		checkNotifBandInvite.setOnCheckedChangeListener(listener);		
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // A null data intent means the picker was left without a choice, and the setting is kept.
        // A null picked URI means silent was chosen, which is stored as null.
        if (requestCode == RINGTONE_REQUEST_CODE && data != null) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri == null) {
                        ModelSettings.instance().setNotifRingtone(null);
                } else {
                        ModelSettings.instance().setNotifRingtone(uri.toString());
                }
        }		
	}
	
	/**
	 * Invalidates the model container's samples cache right away, then clears the file cache
	 * through a Task. On success updateUI shows the new size; on failure the task's error is
	 * shown.
	 */
	protected void clearCache() {
		((App) getApplication()).modelContainer().invalidateSamplesCache();		
		// Clearing runs in a background task
		ProgressDialog dialog = new ProgressDialog(PreferencesAct.this);	
		dialog.setTitle(getResources().getString(R.string.processing));
		Task.TaskListener<Boolean> callback = new Task.TaskListener<Boolean>() {
			public void onTaskFinished(Task<Boolean> task) {
				if(task.failed()){
					Util.showError(PreferencesAct.this, task.getError());
				} else {
					updateUI();
				}
			}
		};
		// clearCache and clearImageCache both request their task under App.TASK_CLEAR_CACHE.
		Task<Boolean> taskRequest = Task.getOrCreate(this, callback, App.TASK_CLEAR_CACHE);
		taskRequest.setProgressDialog(dialog, 0);
		taskRequest.run(this, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				((App) getApplication()).getFileCache().clear();
				return true;
			}
		});
	}
	
	/**
	 * Same flow as clearCache, but for the image cache, and without touching the model container.
	 */
	protected void clearImageCache() {
		// Clearing runs in a background task
		ProgressDialog dialog = new ProgressDialog(PreferencesAct.this);	
		dialog.setTitle(getResources().getString(R.string.processing));
		Task.TaskListener<Boolean> callback = new Task.TaskListener<Boolean>() {
			public void onTaskFinished(Task<Boolean> task) {
				if(task.failed()){
					Util.showError(PreferencesAct.this, task.getError());
				} else {
					updateUI();
				}
			}
		};
		Task<Boolean> taskRequest = Task.getOrCreate(this, callback, App.TASK_CLEAR_CACHE);
		taskRequest.setProgressDialog(dialog, 0);
		taskRequest.run(this, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				((App) getApplication()).getImageCache().clear();
				return true;
			}
		});
	}
	
	/**
	 * Downloads insts one at a time: each successful download calls this again with the next
	 * index, so i runs 0, 1, 2 and so on until the list ends, cancel is raised or a download
	 * fails. The title counts from 1; for example, index 2 of five shows "3 / 5".
	 */
	protected void downloadInstrument(final int i, final ModelInstrument inst) {
		ProgressDialog dialog = new ProgressDialog(PreferencesAct.this);	
		dialog.setTitle((getResources().getString(R.string.processing)+": "+(i+1)+" / "+insts.size()));
		final File file;
		try {
			// reserve supplies the target file for this instrument; if it throws, the chain stops
			// and downloading is cleared so the button can start a new run.
			file = instCache.reserve(inst);
		} catch (final Exception e) {
			downloading = false;
			Util.showError(PreferencesAct.this, e);
			return;
		}
		Task.TaskListener<FileRequest> callback = new Task.TaskListener<FileRequest>() {
			public void onTaskFinished(Task<FileRequest> task) {
				if(task.failed()){
					// On failure any written file is deleted so that a partial download is not
					// kept, and the chain stops with the error shown.
					if(file.exists()) file.delete(); // something bad happened, invalidate download
					downloading = false;
					Util.showError(PreferencesAct.this, task.getError());
				} else {
					updateUI();
					// After each success updateUI refreshes the percentage; the next instrument
					// starts only if one remains and cancel has not been raised.
					if((i + 1) < insts.size() && !cancel) {
						downloadInstrument((i + 1), insts.get(i + 1));
					} else {
						downloading = false;
					}
				}
			}
		};
		Task<FileRequest> taskRequest = Task.getOrCreate(this, callback, 19);
		taskRequest.setProgressDialog(dialog, 3000);
		taskRequest.run(this, new Callable<FileRequest>() {
			public FileRequest call() throws Exception {
				// Inside the task, the instrument URL is fetched and its content written to the
				// reserved file; any exception marks the task as failed for the callback above.
				FileRequest req = new FileRequest(PreferencesAct.this, inst.getUrl());
				req.run();
				req.getContentAsFile(file);
				return req;
			}
		});
	}
	
	/**
	 * Redraws state on every tab. It is called on create and resume, after cache operations, after
	 * calibration, and when notification switches change, so each call must reflect ModelSettings
	 * as it stands.
	 */
	public void updateUI() {

		try {
			// Once hidden, nothing in this method shows the row again.
			if (ModelSettings.instance().isGaplessPlaybackAvailable()) {
				// Loop delay is not used when gapless playback is available
				TableRow rowDelay = (TableRow) this.findViewById(R.id.RowDelay);
				rowDelay.setVisibility(View.GONE);
			}
			
			CheckBox checkInstMp3 = (CheckBox) findViewById(R.id.CheckInstMp3);						
			checkInstMp3.setChecked(ModelSettings.instance().getForcePreviewMp3());
			TextView textLoopDelay = (TextView) findViewById(R.id.TextLoopDelay);
			textLoopDelay.setText(ModelSettings.instance().getLoopDelay() + " ms");
	
			textCache.setText(((App) getApplication()).getFileCache().getSizeMB() + "MB");
			textImageCache.setText(((App) getApplication()).getImageCache().getSizeMB() + "MB");
			
			if (instCache != null) {
				int total = instCache.getCountInstruments();
				int per = 0; 
				// Integer percentage of downloaded instruments: 7 of 9 gives 700 / 9 = 77. A total
				// of 0 stays at 0% instead of dividing by zero.
				if(total > 0) per = ((instCache.getCountDownloaded() * 100) / total);
				textInstCache.setText(per + "% (" + instCache.getSizeMB() + "MB)");
				// The download button hides once the downloaded count equals the total, which
				// includes an empty list (0 of 0).
				if (total == instCache.getCountDownloaded()) {
					bDownloadInstCache.setVisibility(View.GONE);
				} else {
					bDownloadInstCache.setVisibility(View.VISIBLE);
				}
			}

			updatePerformanceMode();
		} catch (ExceptionLoops e) {
			// An ExceptionLoops from any call above is shown to the user; the notification part
			// below still runs.
			Util.showError(PreferencesAct.this, e);
		}

		// Notifications
		ModelSettings settings = ModelSettings.instance();
		checkNotifCollabInvite.setChecked(settings.getNotifEventEnabled(ModelNotification.TYPE_COLLAB_INVITE));
		checkNotifCollabCommit.setChecked(settings.getNotifEventEnabled(ModelNotification.TYPE_COLLAB_COMMIT));
		checkNotifRenderReady.setChecked(settings.getNotifEventEnabled(ModelNotification.TYPE_RENDER_READY));
		checkNotifPubSongComment.setChecked(settings.getNotifEventEnabled(ModelNotification.TYPE_PUB_SONG_COMMENT));
		checkNotifPubSongCommentReply.setChecked(settings.getNotifEventEnabled(ModelNotification.TYPE_PUB_SONG_COMMENT_REPLY));
		checkNotifPubSongRemix.setChecked(settings.getNotifEventEnabled(ModelNotification.TYPE_PUB_SONG_REMIX));
		checkNotifBandInvite.setChecked(settings.getNotifEventEnabled(ModelNotification.TYPE_BAND_INVITE));
		// Push can only be switched on when the settings report it available on this device.
		checkPushNotif.setEnabled(settings.isNotifPushAvailable(this));
		checkPushNotif.setChecked(ModelSettings.instance().getNotifPushEnabled());

		// The interval row is hidden whenever push is enabled, and the whole notification table is
		// hidden while notifications are disabled.
		findViewById(R.id.RowIntervalNotif).setVisibility(settings.getNotifPushEnabled() ? View.GONE : View.VISIBLE);
		findViewById(R.id.TableNotifications).setVisibility(!ModelSettings.instance().getNotifEnabled() ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * The label follows the stored mode, not the check box state.
	 */
	private void updatePerformanceMode() {
		if (ModelSettings.instance().isPerformanceMode()) {
			checkPerformance.setText(R.string.performance_mode_active);
		} else {
			checkPerformance.setText(R.string.performance_mode_disabled);
		}		
	}
	
	/**
	 * Fills the account widgets after a refresh. Storage use is formatted by
	 * Conversions.formatSizeKB, and the "restrictions" feature marks a full account, which hides
	 * the upgrade button.
	 */
	public void updateAccount() {
		textStorageUsed.setText(Conversions.formatSizeKB(ModelSettings.instance().getStorageUsed()));
		registerEmail.setText("" + ModelSettings.instance().getEmail());
		if (ModelFeatures.instance().hasFeature("restrictions")) {
			textAccountType.setText(getString(R.string.account_full));
			bUpgrade.setVisibility(View.GONE); // already enabled
		} else {
			textAccountType.setText(getString(R.string.free_account));
			bUpgrade.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sends a check_username request with the current text. The outcome comes only from whether
	 * the request threw: completion shows the green "available" tip, and any failure shows the red
	 * "taken" tip. App's pending messages are handled before the tip is set.
	 */
	public void doValidateUsername() {
		final String username = registerUsername.getText().toString();
		Task.TaskListener<Boolean> callback = new Task.TaskListener<Boolean>() {
			public void onTaskFinished(Task<Boolean> task) {
				((App)getApplication()).handleMessages(PreferencesAct.this);
				if(task.failed()){
					textUsernameTip.setTextColor(Color.RED);
					textUsernameTip.setText(getResources().getString(R.string.username_taken));									
				} else {
					textUsernameTip.setTextColor(Color.GREEN);
					textUsernameTip.setText(getResources().getString(R.string.username_available));
				}
			}
		};
		// Every check uses the same task id, TASK_REQUEST_CHECK_USERNAME.
		Task<Boolean> checkUsernameRequest = Task.getOrCreate(this, callback, TASK_REQUEST_CHECK_USERNAME);
		checkUsernameRequest.run(this, new Callable<Boolean>(){
			public Boolean call() throws Exception {
				Request request = new Request(PreferencesAct.this, app());
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("service", "check_username");
				map.put("username", username);				
				request.addParameters(map);
				request.run();
				return new Boolean(true);				
			}
		});
	}
	
	/**
	 * Asks App to refresh the account; when it reports back, updated is set and the account
	 * widgets are filled.
	 */
	protected void refreshAccount() {
		app().refreshAccount(this, new App.OnRefreshAccountListener() {
			public void onRefreshAccount() {
				updated = true;
				updateAccount();				
			}			
		});		
	}
	
	/**
	 * Sends username, email, password and notification settings in one save_account request,
	 * reading them from ModelSettings, so callers must write new values there first. Success saves
	 * the settings locally and closes the screen; failure shows the error and restores the
	 * previous login if a snapshot exists.
	 */
	public void doSaveAccount() {
		
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(this.getResources().getString(R.string.saving));
		Task.TaskListener<Boolean> callback = new Task.TaskListener<Boolean>() {
			public void onTaskFinished(Task<Boolean> task) {
				((App)getApplication()).handleMessages(PreferencesAct.this);
				if(task.failed()){
					task.getError().printStackTrace();
					Util.showError(PreferencesAct.this, task.getError());
					// previousLogin is null when the save came from the back key, so nothing is
					// restored then. It is cleared after use so an old snapshot is never applied
					// to a later failure.
					if (previousLogin != null) {
						ModelSettings.instance().setPassword(previousLogin[0]);
						ModelSettings.instance().setEmail(previousLogin[1]);
						ModelSettings.instance().setUsername(previousLogin[2]);
						previousLogin = null;
					}
				} else {
					ModelSettings.instance().save(PreferencesAct.this);
					Util.showToast(PreferencesAct.this, getResources().getString(R.string.ok));					
					finish();
				}
			}
		};
		Task<Boolean> saveAccountRequest = Task.getOrCreate(this, callback, App.TASK_REQUEST_SAVE_ACCOUNT);
		saveAccountRequest.setProgressDialog(progressDialog);
		saveAccountRequest.run(this, new Callable<Boolean>(){
			public Boolean call() throws Exception {
				Request request = new Request(PreferencesAct.this, app(), true);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("service", "save_account");
				map.put("email", ModelSettings.instance().getEmail());
				map.put("password", ModelSettings.instance().getPassword());
				map.put("name", ModelSettings.instance().getUsername());				
				request.addParameters(map);
				// Notification preferences travel with the account save, which is how the back-key
				// path sends notification changes to the server.
				ModelSettings.instance().addNotifSettings(request);
				request.run();
				return new Boolean(true);
			}
			
		});	
	}	
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to the screen with the account tab open refreshes the account again, even when
		// updated is already set.
		if (tabHost.getCurrentTabTag().equalsIgnoreCase("account")) refreshAccount();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Pending notification changes are sent when back is pressed. The flag is cleared so that
		// a second press does not send them again, and super then handles the key as usual.
		if(keyCode==KeyEvent.KEYCODE_BACK && accountModified){
			doSaveAccount();
			accountModified = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Cancels this activity's tasks and raises cancel so that a download chain does not
		// continue.
		Task.cancelAll(this);
		cancel = true;
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the settings each time the screen stops, so values written by the listeners are
		// kept.
		ModelSettings.instance().save(this);
	}

	@Override
	protected void onPause() {
		// Tasks started by this activity are cancelled whenever it pauses.
		Task.cancelAll(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws on resume to pick up changes made while away, such as cache sizes.
		updateUI();
	}
}
