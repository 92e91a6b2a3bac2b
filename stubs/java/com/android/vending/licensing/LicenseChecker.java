// Stand-in for the licensing library's checker and the store's licence server behind it: every
// check is refused (NOT_LICENSED). No key, setting or start makes it answer otherwise.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	private final Policy policy;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The key is ignored here. The library's checker rejects a malformed key.
	 */
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		this.policy = policy;
	}

	/** Answers later, on the main thread, as the licence server would. */
	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		handler.post(new Runnable() {
			public void run() {
				policy.processServerResponse(Policy.LicenseResponse.NOT_LICENSED, new ResponseData());
				if (policy.allowAccess())
					callback.allow();
				else
					callback.dontAllow();
			}
		});
	}

	public synchronized void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
