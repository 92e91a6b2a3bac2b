package net.pellaro.android.Billing;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

import android.app.Activity;
import android.os.Handler;

public class PellaroPurchaseObserver {
	public interface OnAfterPurchaseListener {
		public void onAfterPurchase(boolean ok);
		public BillingService getBillingService();
	}
	public PellaroPurchaseObserver(Activity act, Handler handler, OnAfterPurchaseListener listener) {}
}
