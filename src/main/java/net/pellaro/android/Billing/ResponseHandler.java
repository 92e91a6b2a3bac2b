package net.pellaro.android.Billing;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

public class ResponseHandler {
	public static synchronized void register(PellaroPurchaseObserver observer) {}
}
