package net.pellaro.android.Views.Editor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.pellaro.android.App;
import net.pellaro.android.Billing.BillingService;
import net.pellaro.android.Billing.PellaroPurchaseObserver;
import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.Models.Bank.ModelBankLoop;
import net.pellaro.android.Models.Bank.ModelBankLoopChannel;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.Bank.ModelInstrument;
import net.pellaro.android.Models.Bank.ModelVumeter;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.BankPlayerParams;
import net.pellaro.android.Utils.CacheFile;
import net.pellaro.android.Utils.CacheInstrument;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.ExceptionLoopsErrorSync;
import net.pellaro.android.Utils.FileRequest;
import net.pellaro.android.Utils.MusicPlayer;
import net.pellaro.android.Utils.MusicPlayerMP;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.SoundPlayer;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.DialogList;
import net.pellaro.android.Views.Common.HelpOverlay;
import net.pellaro.android.Views.Common.HelpTip;

import org.xmlpull.v1.XmlSerializer;

/**
 * Base of every editor activity (song, loop and devices). It holds the unit bars of the editors'
 * layouts (unit_title, Play, Save, unit_commons) and of the dialogs that include unit_buttons:
 * title, properties, play, save and the busy and countdown indicators. Saving and playing go
 * through one save_bank request, which saves the dirty banks of the song and answers the render of
 * the unit to play; renders are kept in the file cache per bank and playback target, so a clean
 * unit plays without a request.
 */
public abstract class CommonAct extends Activity implements Task.TaskListener<Request>,
		MusicPlayer.OnPlayerStopListener, MusicPlayer.OnPlayerProgressListener,
		PellaroPurchaseObserver.OnAfterPurchaseListener, CacheFile.OnCacheClearedListener {

	/**
	 * Replaces the default post-save action; returning false removes the listener after use.
	 */
	public interface OnBankSaved {
		public boolean onBankSaved();
	}

	/**
	 * Lets a caller send the save through another service with its own fields and progress.
	 */
	public interface OnSaveBankExtras {
		public void postRequest();
		public void configureTask(Task<Request> taskRequest);
		public void addParameters(Request req) throws IllegalArgumentException, IllegalStateException, IOException;
		public String getServiceName();
	}

	public interface OnPostPlayerStartListener {
		public void onPostPlayerStart();
	}

	// What the running save_bank request does when it ends
	protected static final int REQUEST_SAVE = 0;
	protected static final int REQUEST_PLAY = 1;
	protected static final int REQUEST_RELOAD = 2;
	protected static final int REQUEST_EXPORT = 3;

	protected boolean isEnabled = true;
	protected boolean useCountdown = true;
	protected boolean xlarge;
	protected View bPlayType;
	protected View bFx;
	protected View layerSave;
	protected HelpOverlay helpTutorial;
	protected HelpOverlay helpDemoSong;
	protected SoundPlayer previewPlayer;
	protected CacheFile fileCache;
	protected BankPlayerParams playerParams;
	protected Task<Request> taskRequest;
	protected OnBankSaved saveListener;
	protected OnPostPlayerStartListener postStartListener;
	protected boolean isGoingBack;
	protected BillingService billingService;

	protected TextView textTitle;
	protected ImageView imageProgress;
	protected ArrayList<Dialog> dialogs = new ArrayList<Dialog>();
	private MusicPlayer ownPlayer;
	private ModelBank requestBank;
	private int requestAction;
	private int exportType;
	private OnSaveBankExtras requestExtras;
	private Handler handler = new Handler();
	private Runnable countdownRefresh = new Runnable() {
		public void run() {
			refreshCountdown();
		}
	};

	// --------------------------------------------------------------
	// Model
	// --------------------------------------------------------------

	public App app() {
		return (App) getApplication();
	}

	public ModelBankSong song() {
		return app().modelContainer().getCurrentSong();
	}

	/** The edited bank; the device editors keep the container's current bank. */
	protected ModelBank bank() {
		return app().modelContainer().getCurrentBank();
	}

	/** The bank that the play button renders. */
	protected ModelBank getBankToPlay() throws ExceptionLoops {
		return bank();
	}

	public ModelBank getPlayingBank() {
		return bank();
	}

	// --------------------------------------------------------------
	// Activity
	// --------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Before any setContentView: it requests the window features.
		Util.setFullscreen(this);
		xlarge = Util.isScreenXlarge(this);
		playerParams = new BankPlayerParams(app());
		try {
			fileCache = app().getFileCache();
		} catch (ExceptionLoops e) {
			Util.showError(this, e);
		}
		// Explore songs are only listened to, and a collab song is edited only under my lock.
		ModelBankSong song = song();
		isEnabled = song != null && !song.isExploreOnlyMode()
				&& (!song.isCollab() || song.collab.isLockedByMe());

		init();
		// The subclasses restart the app when there is nothing to edit.
		if (bank() == null) {
			finish();
			return;
		}
		updateUI();
		// What the setup wrote into the bank is not an edit; every later change is.
		bank().stopInit();

		if (app().isTutorialMode()) {
			HelpTip[] tips = getTutorialTips();
			if (tips != null) {
				helpTutorial = new HelpOverlay(this, tips);
				helpTutorial.setWaitOnAllTips();
				helpTutorial.start();
			}
		} else if (song != null && song.isDemoSong()) {
			HelpTip[] tips = getDemoSongTips();
			if (tips != null) {
				helpDemoSong = new HelpOverlay(this, tips);
				helpDemoSong.start();
			}
		}
	}

	/**
	 * Binds the unit bars. The subclasses set their layout first and go on with their own views
	 * afterwards.
	 */
	protected void init() {
		textTitle = (TextView) findViewById(R.id.UnitTitle);
		layerSave = findViewById(R.id.LayerSave);
		imageProgress = (ImageView) findViewById(R.id.ImageProgressExtra);
		imageProgress.setBackgroundResource(R.anim.loading_animation);

		bindButtons(findViewById(R.id.ButtonPlay), findViewById(R.id.ButtonSave));

		View bProperties = findViewById(R.id.ImageProperties);
		bProperties.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createPropertiesDialog().show();
			}
		});
		bProperties.setVisibility(isEnabled ? View.VISIBLE : View.GONE);

		// The song's collaboration room, where a plain song also becomes a collab.
		View bCollab = findViewById(R.id.ImageCollab);
		bCollab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(CommonAct.this, CollabRoomAct.class), App.ACT_COLLAB_ROOM);
			}
		});
		bCollab.setVisibility(song() != null && !song().isExploreOnlyMode() ? View.VISIBLE : View.GONE);

		bFx = findViewById(R.id.ButtonFxChannel);
		bFx.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (bank() instanceof ModelBankLoop) {
					new LoopMixerDialog(CommonAct.this, (ModelBankLoop) bank()).show();
				} else if (getChannel() != null) {
					new LoopChannelFxDialog(CommonAct.this, getChannel()).show();
				}
			}
		});

		// Devices play alone, on their channel or within their loop.
		bPlayType = findViewById(R.id.ToggleMix);
		bPlayType.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playerParams.setMode((playerParams.getMode() + 1) % BankPlayerParams.PLAYBACK_TYPES.length);
				updatePlayType();
				if (getPlayer() != null && getPlayer().isPlaying()) {
					getPlayer().stop();
					saveOrPlay();
				}
			}
		});

		Util.changeFont((ViewGroup) getWindow().getDecorView());
	}

	/** Refreshes the unit bars; the subclasses refresh their views after it. */
	protected void updateUI() {
		updateTitle();
		bFx.setVisibility(bank() instanceof ModelBankLoop || getChannel() != null ? View.VISIBLE : View.GONE);
		bPlayType.setVisibility(bank().isDevice() && getChannel() != null ? View.VISIBLE : View.GONE);
		updatePlayType();
		refreshCountdown();
	}

	/** The channel of the edited device in the current loop, or null. */
	private ModelBankLoopChannel getChannel() {
		ModelBankLoop loop = app().modelContainer().getCurrentLoop();
		return loop != null && bank() != null && bank().isDevice() ? loop.getChannelWithBank(bank()) : null;
	}

	private void updatePlayType() {
		if (bPlayType instanceof TextView) {
			((TextView) bPlayType).setText(getResources().getStringArray(R.array.playback_target)[playerParams.getMode()]);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The player belongs to the editor on screen; SongAct makes its own before this.
		if (getPlayer() == null || getPlayer() != ownPlayer) {
			createPlayer();
		}
		updatePlayerDuration();
		if (fileCache != null) {
			fileCache.registerListener(this);
		}
		refreshButtons();
		refreshCountdown();
	}

	@Override
	protected void onPause() {
		// Leaving the editor: no request may start the player afterwards.
		if (isGoingBack) {
			Task.cancelAll(this);
		}
		super.onPause();
		if (getPlayer() != null) {
			getPlayer().stop();
		}
		if (fileCache != null) {
			fileCache.unregisterListener();
		}
		handler.removeCallbacks(countdownRefresh);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (previewPlayer != null) {
			previewPlayer.release();
			previewPlayer = null;
		}
		if (billingService != null) {
			billingService.unbind();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isGoingBack = true;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == App.ACT_BUY) {
			// Back from the buy page: the account may have new features.
			app().reloadFeatures(this);
		} else if (requestCode == App.ACT_COLLAB_ROOM) {
			// The turn may have changed in the room, and with it what may be edited here.
			recreate();
		} else if (requestCode == App.ACT_IMPORT_EXPLORE && resultCode == RESULT_OK) {
			// A unit chosen while exploring goes back to whoever opened the explore.
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.itemCalibrate) {
			new SongCalibrateDialog(this).show();
			return true;
		} else if (item.getItemId() == R.id.itemExport) {
			if (!ModelFeatures.instance().controlFeature(this, ModelFeatures.FEATURE_EXPORT)) {
				return true;
			}
			DialogList list = new DialogList(this, getString(R.string.export_type),
					getResources().getStringArray(R.array.deviceExportTypes));
			list.setListener(new DialogList.DialogListListener() {
				public void onOptionSelected(int which) {
					exportType = which;
					try {
						sendBank(getBankToPlay(), null, REQUEST_EXPORT);
					} catch (ExceptionLoops e) {
						Util.showError(CommonAct.this, e);
					}
				}
			});
			list.show();
			return true;
		} else if (item.getItemId() == R.id.itemDebug) {
			song().dumpDebug();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// --------------------------------------------------------------
	// Unit bars
	// --------------------------------------------------------------

	/** Play and save of the activity, and of each registered dialog that shows them. */
	private void bindButtons(View bPlay, View bSave) {
		if (bPlay != null) {
			bPlay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (getPlayer() != null && getPlayer().isPlaying()) {
						stopPlayer();
					} else {
						saveOrPlay();
					}
				}
			});
		}
		if (bSave != null) {
			bSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (canImport()) {
						// The explored unit goes back, through the editors and the browser, to the
						// editor that asked to import it.
						setResult(RESULT_OK, new Intent().putExtra("id", bank().getId()).putExtra("unitType", bank().getType()));
						finish();
					} else {
						saveBank();
					}
				}
			});
		}
	}

	/** An explored song opened to import a unit of this editor's type (Util.startImport). */
	private boolean canImport() {
		ModelBankSong song = song();
		return song != null && song.isExploreOnlyMode() && song.getExploreType() > 0 && bank() != null
				&& bank().getType() == song.getExploreType();
	}

	public void refreshButtons() {
		boolean playing = getPlayer() != null && getPlayer().isPlaying();
		boolean dirty = bank() != null && bank().isDirtyDepth();
		refreshButtons(findViewById(R.id.ButtonPlay), findViewById(R.id.ButtonSave), playing, dirty);
		for (int i = 0; i < dialogs.size(); i++) {
			Dialog d = dialogs.get(i);
			refreshButtons(d.findViewById(R.id.ButtonPlay), d.findViewById(R.id.ButtonSave), playing, dirty);
		}
	}

	private void refreshButtons(View bPlay, View bSave, boolean playing, boolean dirty) {
		if (bPlay instanceof Button) {
			((Button) bPlay).setText(playing ? R.string.stop : R.string.play);
			((Button) bPlay).setCompoundDrawablesWithIntrinsicBounds(playing ? R.drawable.btn_ico_stop
					: R.drawable.btn_ico_play, 0, 0, 0);
		}
		if (bSave != null && canImport()) {
			((Button) bSave).setText(R.string.do_import);
			bSave.setVisibility(View.VISIBLE);
			bSave.setEnabled(true);
		} else if (bSave != null) {
			bSave.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
			bSave.setEnabled(dirty);
		}
	}

	public void registerDialog(Dialog d) {
		dialogs.add(d);
		bindButtons(d.findViewById(R.id.ButtonPlay), d.findViewById(R.id.ButtonSave));
		refreshButtons();
	}

	public void unregisterDialog(Dialog d) {
		dialogs.remove(d);
		refreshButtons();
	}

	/** The title, and the buttons: a rename in Properties makes the unit dirty and lights Save. */
	public void updateTitle() {
		if (textTitle != null && bank() != null) {
			textTitle.setText(bank().getName());
		}
		refreshButtons();
	}

	/**
	 * Requests come no sooner than the server allows; the countdown shows the wait.
	 */
	public void refreshCountdown() {
		ProgressBar progress = (ProgressBar) findViewById(R.id.ProgressCountdown);
		TextView text = (TextView) findViewById(R.id.TextCountdown);
		if (useCountdown && !app().canMakeRequest()) {
			progress.setProgress(app().getNextRequestProgress());
			text.setText(getString(R.string.changes_in, countdownSeconds()));
			progress.setVisibility(View.VISIBLE);
			text.setVisibility(View.VISIBLE);
			handler.removeCallbacks(countdownRefresh);
			handler.postDelayed(countdownRefresh, 500);
		} else {
			progress.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
		}
	}

	private long countdownSeconds() {
		return (app().getNextRequestTime() - SystemClock.elapsedRealtime() + 999) / 1000;
	}

	public void startProgress() {
		imageProgress.setVisibility(View.VISIBLE);
		((AnimationDrawable) imageProgress.getBackground()).start();
	}

	public void stopProgress() {
		((AnimationDrawable) imageProgress.getBackground()).stop();
		imageProgress.setVisibility(View.GONE);
	}

	public void showLayerSave(boolean show) {
		layerSave.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	protected CommonPropertiesDialog createPropertiesDialog() {
		return new CommonPropertiesDialog(this, bank());
	}

	// --------------------------------------------------------------
	// Save and play
	// --------------------------------------------------------------

	/** The last check before a request; the subclasses add theirs and end with this one. */
	protected boolean canSave() {
		if (!app().canMakeRequest()) {
			Util.showToast(this, getString(R.string.changes_in, countdownSeconds()));
			refreshCountdown();
			return false;
		}
		return true;
	}

	/** The save button. */
	protected void saveBank() {
		saveBank(null);
	}

	public void saveBank(OnSaveBankExtras extras) {
		if (canSave()) {
			try {
				sendBank(getBankToPlay(), extras, REQUEST_SAVE);
			} catch (ExceptionLoops e) {
				Util.showError(this, e);
			}
		}
	}

	/** The play button. */
	public void saveOrPlay() {
		saveOrPlay(null, false);
	}

	/**
	 * Plays the unit: its cached render when it is clean, otherwise a new render (which also saves
	 * the song). next marks a playback that goes on from the previous unit.
	 */
	public void saveOrPlay(OnSaveBankExtras extras, boolean next) {
		ModelBank play = null;
		File file = null;
		try {
			play = getBankToPlay();
			file = play == null || fileCache == null ? null : fileCache.get(play.id, playerParams.getMode());
		} catch (ExceptionLoops e) {
			// Nothing to play: canSave tells why.
		}
		if (file != null && !play.isDirtyDepth()) {
			startPlayer(file);
		} else if (canSave()) {
			if (play == null) {
				Util.showToast(this, R.string.loop_play_empty);
			} else {
				sendBank(play, extras, REQUEST_PLAY);
			}
		}
	}

	/**
	 * The save_bank request: saves the dirty banks of the song and renders the given bank into the
	 * file cache. onTaskFinished does the rest of the action.
	 */
	protected void sendBank(final ModelBank bank, final OnSaveBankExtras extras, int action) {
		requestBank = bank;
		requestAction = action;
		requestExtras = extras;
		taskRequest = Task.getOrCreate(this, this, App.TASK_REQUEST_BANK_PLAY);
		prepareTask();
		if (extras != null) {
			extras.configureTask(taskRequest);
		}
		taskRequest.run(this, new Callable<Request>() {
			public Request call() throws Exception {
				Request req = new Request(CommonAct.this, app());
				req.addParameters(getUnitParameters(bank, extras));
				if (extras != null) {
					extras.addParameters(req);
				}
				try {
					req.run();
				} catch (ExceptionLoopsError e) {
					// The server kept the banks even though the request failed.
					if (e.confirmedSync) {
						setBankClean(req, song());
					}
					throw e;
				}
				setBankClean(req, song());
				if (extras == null) {
					// Ids are the server's from here on.
					req.getContentAsFile(fileCache.reserve(bank.id, playerParams.getMode()));
				}
				return req;
			}
		});
		showLayerSave(true);
		startProgress();
	}

	/** The fields of a save_bank request that saves the song and renders the bank. */
	protected HashMap<String, String> getUnitParameters(ModelBank bank, OnSaveBankExtras extras)
			throws IllegalArgumentException, IllegalStateException, IOException, ExceptionLoops {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("service", extras != null ? extras.getServiceName() : "save_bank");
		params.put("quality", Integer.toString(ModelSettings.instance().getSoundCompressionEdit()));
		params.put("current_song", Long.toString(song().getId()));
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag(null, "banks");
		serializer.attribute(null, "current_song", Long.toString(song().getId()));
		playerParams.toXml(serializer, bank);
		song().toXml(serializer, false);
		serializer.endTag(null, "banks");
		serializer.endDocument();
		params.put("parameters", writer.toString());
		return params;
	}

	/**
	 * After the server kept the banks: new banks take the server's ids, the rendered levels go to
	 * the vumeters and the song is clean.
	 */
	protected void setBankClean(Request req, ModelBank bank) throws ExceptionLoopsErrorSync {
		if (!req.getIds().isEmpty()) {
			song().sincIds(req.getIds());
		}
		// Levels come by bank id, the played bank's output as "master" and a loop's effect
		// returns as "fx1" and "fx2".
		ModelBank played = null;
		for (Map.Entry<String, float[]> level : req.getVumeters().entrySet()) {
			ModelBank leveled = findBank(level.getKey());
			if (leveled != null) {
				leveled.vumeter.setValues(level.getValue()[0], level.getValue()[1]);
				if (leveled.getParent() instanceof ModelBankLoop) {
					ModelBankLoopChannel channel = ((ModelBankLoop) leveled.getParent()).getChannelWithBank(leveled);
					if (channel != null) {
						channel.vumeter.setValues(level.getValue()[0], level.getValue()[1]);
					}
				}
				if (played == null || leveled instanceof ModelBankLoop) {
					played = leveled;
				}
			}
		}
		if (played != null) {
			setLevels(played.vumeterMaster, req.getVumeters().get("master"));
			if (played instanceof ModelBankLoop) {
				setLevels(((ModelBankLoop) played).fx1Vumeter, req.getVumeters().get("fx1"));
				setLevels(((ModelBankLoop) played).fx2Vumeter, req.getVumeters().get("fx2"));
			}
		}
		bank.setClean();
	}

	private void setLevels(ModelVumeter vumeter, float[] levels) {
		if (levels != null) {
			vumeter.setValues(levels[0], levels[1]);
		}
	}

	/** The song or one of its banks, by the id the server gives. */
	private ModelBank findBank(String id) {
		ModelBankSong song = song();
		if (!id.matches("-?[0-9]+")) {
			return null;
		} else if (song.id == Long.parseLong(id)) {
			return song;
		}
		for (int i = 0; i < song.getBanks().size(); i++) {
			if (song.getBanks().get(i).id == Long.parseLong(id)) {
				return song.getBanks().get(i);
			}
		}
		return null;
	}

	/** Hook for the subclasses, after taskRequest is created. */
	protected void prepareTask() {
	}

	public void onTaskFinished(Task<Request> task) {
		stopProgress();
		showLayerSave(false);
		app().handleMessages(this);
		OnSaveBankExtras extras = requestExtras;
		requestExtras = null;
		if (task.failed()) {
			task.getError().printStackTrace();
			postSave(false);
			Util.showError(this, task.getError());
			return;
		}
		if (extras != null) {
			extras.postRequest();
		}
		File file = null;
		try {
			file = fileCache.get(requestBank.id, playerParams.getMode());
		} catch (ExceptionLoops e) {
		}
		if (requestAction == REQUEST_PLAY) {
			startPlayer(file);
		} else if (requestAction == REQUEST_RELOAD && getPlayer() instanceof MusicPlayerMP && getPlayer().isPlaying()) {
			// Performance mode: the looping player changes to the new render at the end of the
			// loop; a song's players take it from the cache at their next column.
			getPlayer().setSource(file);
		} else if (requestAction == REQUEST_EXPORT) {
			exportFile(file);
		}
		postSave(true);
	}

	public void postSave(boolean ok) {
		if (ok) {
			if (saveListener != null) {
				OnBankSaved listener = saveListener;
				if (!listener.onBankSaved() && saveListener == listener) {
					saveListener = null;
				}
			} else {
				postSaveDefaultAction();
			}
		}
		refreshButtons();
	}

	public void postSaveDefaultAction() {
		updateTitle();
	}

	/**
	 * The render was invalidated by a change. In performance mode a new render is requested once
	 * the change is done (the model clears the cache before it changes).
	 */
	public void onCacheCleared() {
		handler.post(new Runnable() {
			public void run() {
				refreshButtons();
				if (ModelSettings.instance().isPerformanceMode() && getPlayer() != null && getPlayer().isPlaying()
						&& Task.getAll(CommonAct.this).isEmpty() && app().canMakeRequest()) {
					try {
						sendBank(getBankToPlay(), null, REQUEST_RELOAD);
					} catch (ExceptionLoops e) {
						Util.showError(CommonAct.this, e);
					}
				}
			}
		});
	}

	/** Copies the render to the sound folder and adds it to the media of the given type. */
	private void exportFile(File render) {
		try {
			File file = new File(Util.getPath(this), Util.encodeFilename(requestBank.getName()) + ".ogg");
			Util.copy(render, file);
			int duration = (int) (1000 * requestBank.getLengthSeconds());
			Uri uri = Util.addToMedia(this, file, requestBank.getName(), song().getName(), duration, exportType);
			Util.showToast(this, getString(R.string.saved_as) + " " + file.getAbsolutePath());
			if (exportType != Util.EXPORT_TYPE_MUSIC) {
				askRingtoneAction(uri);
			}
		} catch (Exception e) {
			Util.showError(this, e);
		}
	}

	/** A ringtone, alarm or notification sound may become the phone's default one. */
	private void askRingtoneAction(final Uri uri) {
		final Dialog dialog = new Dialog(this, R.style.PellaroThemeDialog);
		dialog.setContentView(R.layout.export_ringtone_action);
		dialog.setTitle(R.string.what_to_do_with_ringtone);
		dialog.findViewById(R.id.button_make_default).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int[] types = { 0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION };
				RingtoneManager.setActualDefaultRingtoneUri(CommonAct.this, types[exportType], uri);
				Util.showToast(CommonAct.this, R.string.default_ringtone_success_message);
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.button_do_nothing).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// --------------------------------------------------------------
	// Player
	// --------------------------------------------------------------

	public MusicPlayer getPlayer() {
		return app().getPlayer();
	}

	/** The editor's player; it tells this editor when it stops and how it progresses. */
	public void setPlayer(MusicPlayer player) {
		app().setPlayer(player);
		ownPlayer = player;
		if (player != null) {
			player.setOnPlayerStopListener(this);
			player.setOnPlayerProgressListener(this);
		}
	}

	/** A looping player for a single unit. */
	protected void createPlayer() {
		MusicPlayerMP player = new MusicPlayerMP();
		player.setLoop(true);
		setPlayer(player);
	}

	private void startPlayer(File file) {
		if (file == null || getPlayer() == null) {
			Util.showToast(this, R.string.play_error);
			return;
		}
		try {
			preStartPlayer();
			getPlayer().setSource(file);
			getPlayer().play();
			postStartPlayer();
			if (postStartListener != null) {
				postStartListener.onPostPlayerStart();
			}
		} catch (Exception e) {
			Util.showError(this, e);
		}
		refreshButtons();
	}

	protected void stopPlayer() {
		if (getPlayer() != null) {
			getPlayer().stop();
		}
		refreshButtons();
	}

	public void onPlayerStop() {
		refreshButtons();
	}

	public void preStartPlayer() {
		updatePlayerDuration();
	}

	public void postStartPlayer() {
	}

	/**
	 * A unit plays for the length of its loop: a device repeats along its parent loop.
	 */
	public void updatePlayerDuration() {
		ModelBank bank = bank();
		if (getPlayer() != null && bank != null && song() != null) {
			getPlayer().setDuration((int) (1000 * Conversions.compassToSeconds(song().getBpm(), getLoopBars(),
					bank.getBeatsInBar())));
		}
	}

	private int getLoopBars() {
		ModelBank bank = bank();
		return bank.isDevice() && bank.getParent() != null ? bank.getParent().getDuration() : bank.getDuration();
	}

	/** One progress point per step of the loop. */
	public int getProgressPoints() {
		return bank() == null ? 64 : bank().getTimesInBar() * getLoopBars();
	}

	public void onPlayerProgressChange(float progress) {
	}

	// --------------------------------------------------------------
	// Instruments, help, purchases
	// --------------------------------------------------------------

	/**
	 * Opens the preview of an instrument (one note a second), downloading it into the instrument
	 * cache first when needed.
	 */
	public void loadInstrument(final ModelInstrument inst) {
		if (previewPlayer != null) {
			previewPlayer.release();
			previewPlayer = null;
		}
		try {
			CacheInstrument cache = app().getInstrumentCache();
			File file = cache.get(inst);
			if (file != null) {
				previewPlayer = new SoundPlayer(file, inst.getPreviewOffset());
				return;
			}
			final File download = cache.reserve(inst);
			Task<FileRequest> task = Task.getOrCreate(this, new Task.TaskListener<FileRequest>() {
				public void onTaskFinished(Task<FileRequest> task) {
					if (task.failed()) {
						download.delete();
						Util.showError(CommonAct.this, task.getError());
					} else {
						try {
							previewPlayer = new SoundPlayer(download, inst.getPreviewOffset());
						} catch (IOException e) {
							Util.showError(CommonAct.this, e);
						}
					}
				}
			}, App.TASK_REQUEST_INSTRUMENT_PREVIEW);
			ProgressDialog progress = new ProgressDialog(this);
			progress.setTitle(R.string.instrument_tip_load);
			task.setProgressDialog(progress, 3000);
			task.run(this, new Callable<FileRequest>() {
				public FileRequest call() throws Exception {
					FileRequest req = new FileRequest(CommonAct.this, inst.getUrl());
					req.run();
					req.getContentAsFile(download);
					return req;
				}
			});
		} catch (Exception e) {
			Util.showError(this, e);
		}
	}

	public HelpTip[] getDemoSongTips() {
		return null;
	}

	public HelpTip[] getTutorialTips() {
		return null;
	}

	public void onCloneError(Exception e) {
		Util.showError(this, e);
	}

	/** The store service, while a purchase is on the way. */
	public BillingService getBillingService() {
		if (billingService == null) {
			billingService = new BillingService(this);
		}
		return billingService;
	}

	public void onAfterPurchase(boolean ok) {
		if (billingService != null) {
			billingService.unbind();
			billingService = null;
		}
	}
}
