// Stand-in for Amazon's in-app purchasing library: a purchase request gets an id and stays unpaid
// (the app registers no purchasing observer, so no answer is delivered and nothing unlocks).
package com.amazon.inapp.purchasing;

public final class PurchasingManager {
	private static int requests;

	/** @return the id of the request */
	public static synchronized String initiatePurchaseRequest(String sku) {
		return String.valueOf(++requests);
	}
}
