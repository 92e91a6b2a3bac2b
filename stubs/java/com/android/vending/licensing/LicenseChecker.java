package com.android.vending.licensing;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {}
	public synchronized void checkAccess(LicenseCheckerCallback callback) {}
	public synchronized void onDestroy() {}
}
