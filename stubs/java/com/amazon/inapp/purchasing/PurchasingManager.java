package com.amazon.inapp.purchasing;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

public final class PurchasingManager {
	public static String initiatePurchaseRequest(String sku) { return null; }
}
