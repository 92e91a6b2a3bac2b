// Stand-in for the licensing library's callback interface (the members the app implements).
package com.android.vending.licensing;

/**
 * Of the library's application error codes, only NOT_MARKET_MANAGED is declared here.
 */
public interface LicenseCheckerCallback {
	/** Errors of the app's own setup; the licence server stand-in reports none. */
	public enum ApplicationErrorCode { NOT_MARKET_MANAGED }
	public void allow();
	public void dontAllow();
	public void applicationError(ApplicationErrorCode errorCode);
}
