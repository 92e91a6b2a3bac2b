/*
 * Singleton that gates app features and usage quotas and starts in-app purchases. Granted feature
 * names are set through setFeatures, and numeric quotas with optional messages and extras are read
 * from server XML by loadQuotasFromXml. The control methods report whether an action may go ahead
 * and, when it may not, show an upgrade dialog, or a toast while a demo song is current, through
 * showUpgrade. Holding FEATURE_RESTRICTIONS makes every quota check pass. Purchases go to the
 * Amazon purchasing API or to the BillingService with a browser fallback, and pending purchases
 * kept in shared preferences are validated against the server at most three times.
 */
package net.pellaro.android.Models;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.amazon.inapp.purchasing.PurchasingManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pellaro.android.App;
import net.pellaro.android.Billing.BillingService;
import net.pellaro.android.Billing.ResponseHandler;
import net.pellaro.android.Billing.PellaroPurchaseObserver;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.DialogAlert;
import net.pellaro.android.Views.Common.DialogUpgrade;
import net.pellaro.android.Views.Editor.RecorderAct;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ModelFeatures
{
	public static final String FEATURE_RECORDER = "recorder";
	public static final String FEATURE_RESTRICTIONS = "restrictions";
	public static final String FEATURE_LOOP_EFFECTS = "loop_effects";
	public static final String FEATURE_EXPORT = "export";
	
	/**
	 * Created on the first call to instance() and reused afterwards.
	 */
	private static ModelFeatures singleton=null;
	/**
	 * The position in this array is the index returned by getFeatureIndex.
	 */
	public static final String[] FEATURES_AVAILABLE =
	{
			FEATURE_RECORDER,
			FEATURE_RESTRICTIONS,
			FEATURE_LOOP_EFFECTS,
			FEATURE_EXPORT
	};
	
	private ModelFeatures()
	{
		reset();
		resetFeatures();
	}
	
	public static ModelFeatures instance()
	{
		if (singleton==null)
			singleton = new ModelFeatures();
		return singleton;
	}
	
	/**
	 * Starts as an empty array, so hasFeature and controlFeature refuse everything until
	 * setFeatures is called.
	 */
	private String[] features;

	private HashMap<String, Integer> quotas;
	private HashMap<String, String> quotasMsg;
	private HashMap<String, String> quotasExtra;
	
	public void reset()
	{
		// Only the quota maps are renewed; granted features are kept.
		quotas = new HashMap<String, Integer>();
		quotasMsg = new HashMap<String, String>();
		quotasExtra = new HashMap<String, String>();
	}
	
	public void resetFeatures()
	{
		features = new String[0];
	}
	
	public void setFeatures(String[] features)
	{
		this.features=features;
	}
	
	public int getFeatureIndex(String name) throws ExceptionLoopsError
	{
		// For example "loop_effects" returns 2; a name not in the list throws ExceptionLoopsError.
		for (int i=0; i<FEATURES_AVAILABLE.length; i++) {
			if (FEATURES_AVAILABLE[i].equals(name))
				return i;
		}
		throw new ExceptionLoopsError("Feature " + name + " does not exists");
	}
	
	public void loadQuotasFromXml(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		int event;
		String id;
		Integer value;
		String msg;
		String extra;

		event = parser.getEventType();
		while (event!=XmlPullParser.END_DOCUMENT) {
            switch (event) {
            	case XmlPullParser.START_TAG:
            		if (parser.getName().equalsIgnoreCase("quota")) {
            			id = parser.getAttributeValue(null, "id");
            			// Integer.parseInt throws NumberFormatException when the value attribute
            			// is missing or not a whole number.
            			value = Integer.parseInt( parser.getAttributeValue(null, "value") );
            			// The maps are not cleared first: ids already present are overwritten and
            			// others are kept, so reset() must run before loading to drop old quotas.
            			quotas.put(id, value);
            			if (ModelSettings.debug)
            				Log.v("quota", id + " = " + value);
            			msg = parser.getAttributeValue(null, "message");
            			// Empty messages and extras are not stored, so getMessage falls back to
            			// its default and getExtra returns null.
            			if (msg!=null && msg.length()>0)
            				quotasMsg.put(id, msg);
            			extra = parser.getAttributeValue(null, "extra");
            			if (extra!=null && extra.length()>0)
            				quotasExtra.put(id, extra);
            		}
            		break;
            	case XmlPullParser.END_TAG:
            		// Parsing stops at the closing quotas tag, leaving the parser there for the
            		// caller.
            		if (parser.getName().equalsIgnoreCase("quotas"))
            			return;
            		break;
            }

            // Lets peek next event
            event = parser.getEventType();
            if (event!=XmlPullParser.END_DOCUMENT)
            	event = parser.next();
		}
	}
	
	protected String getMessage(String name)
	{
		// Uses the server message for the quota if one was stored, otherwise "Quota <name>
		// failed".
		String msg="";
		if (quotasMsg.containsKey(name))
			msg+=quotasMsg.get(name);
		else
			msg+="Quota " + name + " failed";
		
		return msg;
	}
	
	public int getTotal(String name)
	{
		// A quota that was never loaded counts as unlimited.
		if (!quotas.containsKey(name))
			return Integer.MAX_VALUE;
		return quotas.get(name);
	}
	
	public String getExtra(String quota)
	{
		if (!quotasExtra.containsKey(quota))
			return null;
		return quotasExtra.get(quota);
	}
	
	public boolean controlTotal(final Activity act, String name, int count)
	{
		// The result is true when the action may go ahead: the restrictions feature is held, no
		// quota exists for the name, or the quota is above count.
		boolean failed=true;
		if ( Util.inArray(features, ModelFeatures.FEATURE_RESTRICTIONS) )
			failed = true;
		else
			if ( !quotas.containsKey(name) ) {
				failed = true;
			} else {
				// With quota 5, a count of 4 passes and a count of 5 fails and shows the upgrade
				// dialog.
				failed = ( quotas.get(name) > count ) ? true : false;
				if (!failed) {
					if (ModelSettings.debug)
						Log.e("quota_fail", name + " to " + count );
					showUpgrade(act, ModelFeatures.FEATURE_RESTRICTIONS, getMessage(name));
				}
			}
		
		return failed;
	}
	
	protected boolean controlLeft(Context act, String name, int limit)
	{
		boolean failed=true;
		if ( Util.inArray(features, ModelFeatures.FEATURE_RESTRICTIONS) ) {
			failed = true;
		} else {
			if ( !quotas.containsKey(name) ) {
				failed = true;
			} else {
				// On success the quota is used up by one: quota 3 with limit 0 passes and becomes
				// 2; quota 0 fails and stays 0. No dialog is shown here.
				failed = ( quotas.get(name) > limit ) ? true : false;
				if (failed) {
					int i = quotas.get(name);
					quotas.put(name, i-1);
					if (ModelSettings.debug)
						Log.v("quota_" + name, "" + (i-1));
				}
			}
		}
		
		return failed;	
	}
	
	public boolean hasFeature(String name)
	{
		return Util.inArray(features, name);
	}
	
	public boolean controlLeft(Activity act, String name)
	{
		boolean failed=true;
		if ( Util.inArray(features, ModelFeatures.FEATURE_RESTRICTIONS) ) {
			failed = true;
		} else {
			// Uses limit 0, so the check passes while at least one use is left, and each pass
			// consumes one.
			failed = controlLeft(act, name, 0);
			if (!failed) {
				if (ModelSettings.debug)
					Log.e("quota_fail", name );
				showUpgrade(act, ModelFeatures.FEATURE_RESTRICTIONS, getMessage(name));
			}
		}
		
		return failed;
	}
	
	/**
	 * Check if we have access to one of the application features
	 * @param act The parent activity
	 * @param feature The name or id of the feature
	 * @return
	 */
	public boolean controlFeature(Activity act, String feature)
	{
		return controlFeature(act, feature, "");
	}
	
	/**
	 * Check if we have access to one of the application features
	 * @param act The parent activity
	 * @param feature The name or id of the feature
	 * @param str A additonal message 
	 * @return
	 */
	public boolean controlFeature(Activity act, String feature, String str)
	{
		boolean allow = false;
		
		// Access needs the feature among the granted names; otherwise the upgrade prompt shows
		// with the extra message.
		if ( !Util.inArray(features, feature) ) {
			showUpgrade(act, feature, str);
		} else {
			allow = true;
		}
		return allow;
	}


	/**
	 * Print an error with extra data showing the buy button
	 * @param act Activity
	 * @param feature The feature to upgrade
	 * @param extra Additional message
	 */
	public static void showUpgrade(Activity act, String feature, String extra)
	{
		App app = ((App) act.getApplication());
		
		// While a demo song is current a toast appears instead of the purchase dialog.
		if ( app.modelContainer().getCurrentSong()!=null && app.modelContainer().getCurrentSong().isDemoSong()  ) {
			Util.showToast(app, app.getString(R.string.free_account) + "\n" + extra);
		} else {
			DialogUpgrade dialog = new DialogUpgrade(act, feature, extra);
			dialog.show();
		}
	}

	/**
	 * Start buying an in-app feature.
	 * @param act
	 * @param feature
	 */
	public void buyInAppFeature(final Activity act, String feature, final PellaroPurchaseObserver.OnAfterPurchaseListener listener)
	{
		if (ModelSettings.instance().isAmazonVersion()) {
			// The Amazon branch only starts the request; its result is handled elsewhere.
			PurchasingManager.initiatePurchaseRequest(feature);
		} else {
			if (ModelSettings.debug) {
				// Debug builds replace the requested product with a fixed test product id.
				feature = "android.test.purchased";
			}
			BillingService mBillingService = listener.getBillingService();
			Handler mHandler = new Handler();

			PellaroPurchaseObserver mPurchaseObserver;
			// If building or registering the purchase observer throws anything, the buy page is
			// opened in a browser instead.
			try {
				mPurchaseObserver = new PellaroPurchaseObserver(act, mHandler, listener);
	            ResponseHandler.register(mPurchaseObserver);
			} catch (Throwable t) {
				// The activity receives the browser result under request code 3.
				act.startActivityForResult(Util.getOpenUrlIntent(act, ModelSettings.instance().getBuyUrl()), 3);
				return;
			}
	
	        if (mBillingService.checkBillingSupported()) {
	        	// The username is passed along with the product id in the purchase request.
	        	mBillingService.requestPurchase(feature, ModelSettings.instance().getUsername());
	        } else {
				act.startActivityForResult(Util.getOpenUrlIntent(act, ModelSettings.instance().getBuyUrl()), 3);
	        }
		}
	}

	/**
	 * Get if all feautres are enabled
	 * @return
	 */
	public boolean allFeaturesEnabled()
	{
		// Compares only the number of granted features with the number of known ones, not the
		// names.
		return FEATURES_AVAILABLE.length==features.length;
	}
	

	public boolean canBuyStorage()
	{
		// More storage can be bought while any of storage1, storage2,
		// storage3 or storage4 is missing
		if (!instance().hasFeature("storage1") ||
			!instance().hasFeature("storage2") ||
			!instance().hasFeature("storage3") ||
			!instance().hasFeature("storage4") )
		{
			return true;
		}
		return false;
	}
	
	
	public void buyStorage(Activity act, final PellaroPurchaseObserver.OnAfterPurchaseListener listener) {
		
		String tmp = "storage1";
		
		// Picks the next tier in order: none held gives storage1, storage1 held gives storage2,
		// storage1 and storage2 give storage3, the first three give storage4.
		if (hasFeature("storage1"))
		{
			if (hasFeature("storage2"))
				if (hasFeature("storage3"))
					tmp = "storage4";
				else
					tmp = "storage3";
			else
				tmp = "storage2";
		}
		
		buyInAppFeature(act, tmp, listener);
	}
	
	/**
	 * @param act The Activity
	 * @param msg The error message
	 */
	protected void askBuyStorage(final RecorderAct act, final String msg)
	{
		// The dialog is final so the dismiss listener can read its confirmed flag.
		final DialogAlert dialog= (new DialogAlert(act, msg, act.getString(R.string.storage_buy_question), "confirm"));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dismissedDialog) {
					if (dialog.confirmed) {
						// The RecorderAct serves as both the activity and the purchase listener.
						ModelFeatures.instance().buyStorage(act, act);						
					}
				}
		});
		dialog.show();
	}
	
	/**
	 * Checks the storage restriction and, in the RecorderAct, offers to buy more space.
	 * @param act The Activity
	 * @param msg The error message
	 */
	public void controlStorage(Activity act, String msg)
	{
		// Runs only when the restrictions feature is held and the activity's class is exactly
		// RecorderAct; without the feature controlFeature has already shown the upgrade prompt.
		if (instance().controlFeature(act, ModelFeatures.FEATURE_RESTRICTIONS, msg) && act.getClass() == RecorderAct.class)
		{
			if(instance().canBuyStorage())
			{
				instance().askBuyStorage((RecorderAct)act, msg);
			}
			else
			{
				// No more storage can be bought
				Util.showError(act, R.string.storage_limit);
			}
		}
	}
	
	/**
	 * Check for pending purchase setups.
	 */
	public void processPendingPurchase(final Activity act, final App app, final PellaroPurchaseObserver.OnAfterPurchaseListener listener)
	{
		
		// Preferences hold the pending purchase data and a retry counter; with nothing stored
		// there is no pending purchase.
		final SharedPreferences settings = act.getSharedPreferences("pending_purchases", 0);
		if (settings.getAll().isEmpty())
			return;

		final int retries = settings.getInt("retries", 0);
		// The counter starts at 0 and each failure adds one, so at most three attempts run (0, 1
		// and 2).
		if (retries>2) {
			Log.v("purchase", "Too much retries, giving up");
			return;
		}

		if (ModelSettings.debug)
			Log.v("purchase", "Trying to process pending payment...");
		
		ProgressDialog dialog;
		dialog = new ProgressDialog(act);
		dialog.setTitle(act.getString(R.string.please_wait));
		Task.TaskListener<Boolean> callback = new Task.TaskListener<Boolean>() {

			@Override
			public void onTaskFinished(Task<Boolean> task) {
				app.handleMessages(act);
				if (task.failed()) {
					// Each failure raises the stored retry count by one.
					settings.edit().putInt("retries", retries+1).commit();
					Util.showError(act, task.getError());
					Log.v("error", task.getError().getMessage());
				} else {
					// Success clears all pending data, the retry counter included.
					settings.edit().clear().commit();
					Util.showToast(act, R.string.purchase_item_ok);
				}
				// The listener is told the outcome whether the validation passed or failed.
				listener.onAfterPurchase(task.failed() ? false : true);
			}
		};
		
		Task<Boolean> request = Task.getOrCreate(act,callback, 22);
		request.setProgressDialog(dialog, 0);
		request.run(act, new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				// Amazon purchases send the user id and, when stored, the feature and purchase
				// token; other purchases send the feature, data, timestamp and signature.
				if (settings.contains("isAmazon") && settings.getBoolean("isAmazon", false)) {
					Request request = new Request(act, app, true);
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("service", "amazon_validate_feature");
					params.put("user_id", settings.getString("user_id", ""));
					if (settings.contains("feature")) {
						params.put("feature", settings.getString("feature", ""));
						params.put("purchase_token", settings.getString("purchase_token", ""));		
					}
					request.addParameters(params);
					request.run();
				} else {
					Request request = new Request(act, app, true);
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("service", "market_validate_feature");
					params.put("feature", settings.getString("feature", ""));
					params.put("data", settings.getString("data", ""));
					params.put("timestamp", settings.getString("timestamp", ""));
					params.put("signature", settings.getString("signature", ""));
					request.addParameters(params);
					request.run();
				}
				// The call only ever returns true, so a failed task can only come from an
				// exception thrown by the request.
				return new Boolean(true);
			}
			
		});
		
	}
	
}
