/*
 * Runs a market license check for the main activity and shows a loading dialog while it waits.
 * check() builds an inline Policy that records the last server response and, when it is LICENSED,
 * keeps the signed response body and signature. The callback then dismisses the dialog and posts
 * act.checkService(false) to the UI thread for every outcome, unless the activity is finishing.
 * loaded() is true only once a licensed response has been captured, and onDestroy() releases the
 * checker.
 */
package net.pellaro.android.Models;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.WindowManager;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ResponseData;

import net.pellaro.android.R;
import net.pellaro.android.Views.Main.MainAct;

public class ModelMarketLicense {

	private LicenseChecker licenseChecker;
	private MainAct act;
	private ProgressDialog progressDialog;

	public static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqw9fqutycGaD8A6nPjI6sxq89fRHLTWG7gwtpTUcGztKL3bKGsz1U6N3IQixfLX6QPmHYYS9CwJbd0UMYPdRQGh6gfm8smdbHvZ3TmRLMi2PPB6lbwbarcBcDrOOgzNjlwDHz/8BN5/p5HcyCvrhVOLGn8j8RwLnz5P5C1w0rXnyXJ+M2y2sttd0FCwNs6OE8klmRARAJnkk9lV65KAQpD24uyL923IbFLUsbB4J+snnitIm5exLi8vHzzBFBwC7z+7KUonnUnQprlnN/5bQR+HjS3zEuj9yePSH84Rx8MWD4Tg0Me2nNa3FFiRdOV7jlWWb/+LeRqq2jwzLi6AsOwIDAQAB";
	
	public String licenseBody;
	public String licenseSignature;

	public ModelMarketLicense(MainAct act){
		this.act = act;
	}

	public void check() {
		
		// If the activity's window can no longer host a dialog, show() throws; the error is
		// ignored and the license check still runs.
		try {
			progressDialog = new ProgressDialog(act);
			progressDialog.setTitle(act.getResources().getString(R.string.loading));
			progressDialog.show();
		}catch (WindowManager.BadTokenException e) {  }

		// Cleared so loaded() stays false until this check gets a LICENSED response; the old
		// signature is kept, but loaded() needs both values.
		licenseBody = null;

		Policy policy = new Policy(){

			// Starts at RETRY so allowAccess() denies access until a server response has been
			// processed.
			private LicenseResponse mLastResponse = LicenseResponse.RETRY;

			@Override
			public void processServerResponse(LicenseResponse response, ResponseData rawData) {
				if (response == LicenseResponse.LICENSED) {
					licenseBody = rawData.response;
					licenseSignature = rawData.signature;
				}
				this.mLastResponse = response;
			}

			@Override
			public boolean allowAccess() {
				return (mLastResponse == LicenseResponse.LICENSED);
			}
		};
		
		LicenseCheckerCallback callback = new LicenseCheckerCallback(){
			// Shared by allow, dontAllow and applicationError, so the dialog closes and the
			// activity re-checks its service whatever the result.
			private void doUpdate(){
				if(progressDialog!=null)
					progressDialog.dismiss();
				
				act.runOnUiThread(new Runnable() {
					public void run() {
						act.checkService(false);
					}
				});
			}

			public void allow() {
			    // A finishing activity gets no dialog dismissal and no checkService call.
			    if (act.isFinishing()) {
			        return;
			    }
			    
			    if(ModelSettings.debug)
			    	Log.v("licensing", "allow");
			    
			    doUpdate();
			}

			public void dontAllow() {
				if (act.isFinishing()) 
					return;
				
				if(ModelSettings.debug)
					Log.v("licensing", "dont allow");
				
				doUpdate();
			}

			public void applicationError(ApplicationErrorCode errorCode) {
				if (act.isFinishing()) 
					return;
				
				if(ModelSettings.debug)
					Log.v("licensing", "error: " + errorCode.toString());
				
				doUpdate();
			}
		};

		licenseChecker = new LicenseChecker(act, policy, BASE64_PUBLIC_KEY);
		licenseChecker.checkAccess(callback);

	}

	/**
	 * For example, after a NOT_LICENSED response licenseBody is still null from check(), so this
	 * returns false.
	 */
	public boolean loaded(){
		return licenseBody!=null && licenseSignature!=null;
	}

	public void onDestroy() {
		if(licenseChecker!=null)
			licenseChecker.onDestroy();
	}

}
