// Stand-in for the licensing library's policy interface (the members the app implements).
package com.android.vending.licensing;

public interface Policy {
	public enum LicenseResponse { LICENSED, NOT_LICENSED, RETRY }
	void processServerResponse(LicenseResponse response, ResponseData rawData);
	boolean allowAccess();
}
