package com.android.vending.licensing;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

public interface Policy {
	public enum LicenseResponse { LICENSED, NOT_LICENSED, RETRY }
	void processServerResponse(LicenseResponse response, ResponseData rawData);
	boolean allowAccess();
}
