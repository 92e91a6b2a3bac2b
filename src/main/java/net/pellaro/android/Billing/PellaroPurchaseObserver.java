package net.pellaro.android.Billing;

import android.app.Activity;
import android.os.Handler;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelFeatures;

/**
 * Follows one purchase for an activity: when the store reports the item purchased, the purchase is
 * kept as pending (so a failed server check is retried at the next start) and validated with the
 * server, and the listener hears the result.
 */
public class PellaroPurchaseObserver {

	public interface OnAfterPurchaseListener {
		public void onAfterPurchase(boolean ok);
		public BillingService getBillingService();
	}

	private final Activity act;
	private final Handler handler;
	private final OnAfterPurchaseListener listener;

	public PellaroPurchaseObserver(Activity act, Handler handler, OnAfterPurchaseListener listener) {
		this.act = act;
		this.handler = handler;
		this.listener = listener;
	}

	/**
	 * Called from the store's broadcast; runs on the handler's thread.
	 */
	public void postPurchaseStateChange(final String productId, final long purchaseTime, final String signedData, final String signature) {
		// Posted so that the preference write and the server check run on the handler's thread,
		// not on the broadcast's.
		handler.post(new Runnable() {
			public void run() {
				// The keys that ModelFeatures.processPendingPurchase sends with market_validate_feature;
				// a new purchase starts with no retries.
				act.getSharedPreferences("pending_purchases", 0).edit()
					.putString("feature", productId)
					.putString("data", signedData)
					.putString("timestamp", String.valueOf(purchaseTime))
					.putString("signature", signature)
					.remove("retries")
					.commit();
				// commit writes synchronously, so the pending purchase is on disk before the check
				// starts. The keys are fixed, so only one pending purchase is kept and a new one
				// overwrites it.
				ModelFeatures.instance().processPendingPurchase(act, (App) act.getApplication(), listener);
			}
		});
	}
}
