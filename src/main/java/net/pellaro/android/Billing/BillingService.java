package net.pellaro.android.Billing;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BillingService extends Service {
	public IBinder onBind(Intent intent) { return null; }
	public boolean checkBillingSupported() { return false; }
	public boolean requestPurchase(String productId, String developerPayload) { return false; }
}
