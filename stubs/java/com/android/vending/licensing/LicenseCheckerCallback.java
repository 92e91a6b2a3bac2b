package com.android.vending.licensing;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

public interface LicenseCheckerCallback {
	public enum ApplicationErrorCode { INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS, INVALID_PUBLIC_KEY, MISSING_PERMISSION }
	public void allow();
	public void dontAllow();
	public void applicationError(ApplicationErrorCode errorCode);
}
