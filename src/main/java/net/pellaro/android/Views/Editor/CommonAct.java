package net.pellaro.android.Views.Editor;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.io.IOException;
import java.util.HashMap;

import net.pellaro.android.App;
import net.pellaro.android.Billing.BillingService;
import net.pellaro.android.Billing.PellaroPurchaseObserver;
import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.Bank.ModelInstrument;
import net.pellaro.android.Utils.BankPlayerParams;
import net.pellaro.android.Utils.CacheFile;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.MusicPlayer;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.SoundPlayer;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Views.Common.HelpOverlay;
import net.pellaro.android.Views.Common.HelpTip;

public abstract class CommonAct extends Activity implements Task.TaskListener<Request>, App.OnCloneListener,
		MusicPlayer.OnPlayerStopListener, MusicPlayer.OnPlayerProgressListener,
		PellaroPurchaseObserver.OnAfterPurchaseListener, CacheFile.OnCacheClearedListener {

	public interface OnBankSaved {
		public boolean onBankSaved();
	}

	public interface OnSaveBankExtras {
		public void postRequest();
		public void configureTask(Task<Request> taskRequest);
		public void addParameters(Request req) throws IllegalArgumentException, IllegalStateException, IOException;
		public String getServiceName();
	}

	public interface OnPostPlayerStartListener {
		public void onPostPlayerStart();
	}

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

	public App app() { return (App) getApplication(); }
	public ModelBankSong song() { return app().modelContainer().getCurrentSong(); }
	protected ModelBank bank() { return app().modelContainer().getCurrentBank(); }
	protected void init() {}
	protected void updateUI() {}
	protected CommonPropertiesDialog createPropertiesDialog() { return null; }
	protected boolean canSave() { return true; }
	protected void saveBank() { saveBank(null); }
	public void saveBank(OnSaveBankExtras extras) {}
	public void saveOrPlay() { saveOrPlay(null, false); }
	public void saveOrPlay(OnSaveBankExtras extras, boolean next) {}
	protected ModelBank getBankToPlay() throws ExceptionLoops { return bank(); }
	public ModelBank getPlayingBank() { return bank(); }
	protected HashMap<String, String> getUnitParameters(ModelBank bank, OnSaveBankExtras extras) { return null; }
	protected void setBankClean(Request request, ModelBank bank) {}
	public MusicPlayer getPlayer() { return app().getPlayer(); }
	public void setPlayer(MusicPlayer player) { app().setPlayer(player); }
	protected void createPlayer() {}
	protected void stopPlayer() {}
	public void onPlayerStop() {}
	public void preStartPlayer() {}
	public void postStartPlayer() {}
	protected void prepareTask() {}
	public void updatePlayerDuration() {}
	public void startProgress() {}
	public void stopProgress() {}
	public void showLayerSave(boolean show) {}
	public void postSave(boolean ok) {}
	public void postSaveDefaultAction() {}
	public void refreshButtons() {}
	public void refreshCountdown() {}
	public void registerDialog(Dialog d) {}
	public void unregisterDialog(Dialog d) {}
	public void updateTitle() {}
	public void loadInstrument(ModelInstrument inst) {}
	public HelpTip[] getDemoSongTips() { return null; }
	public HelpTip[] getTutorialTips() { return null; }
	public int getProgressPoints() { return 64; }
	public void onPlayerProgressChange(float progress) {}
	public void onTaskFinished(Task<Request> task) {}
	public void onCloneFinished(ModelBank bank) {}
	public void onCloneError(Exception e) {}
	public void onAfterPurchase(boolean ok) {}
	public BillingService getBillingService() { return billingService; }
	public void onCacheCleared() {}
}
