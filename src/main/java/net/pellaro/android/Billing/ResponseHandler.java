package net.pellaro.android.Billing;

/**
 * Hands the store's purchases to the purchase observer that the last purchase request registered.
 */
public class ResponseHandler {

	/**
	 * One observer at a time; a new register replaces one that is still waiting.
	 */
	private static PellaroPurchaseObserver sPurchaseObserver;

	public static synchronized void register(PellaroPurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * Each observer follows one purchase, so it hears one; other activities' billing services that
	 * receive the same broadcast find none.
	 */
	public static synchronized void purchaseResponse(String productId, long purchaseTime, String signedData, String signature) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.postPurchaseStateChange(productId, purchaseTime, signedData, signature);
		// Cleared even when nothing was registered, so each purchase needs its own register.
		sPurchaseObserver = null;
	}
}
