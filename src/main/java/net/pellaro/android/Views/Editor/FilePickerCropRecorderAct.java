/*
 * Crop picker for a record bank. The crop is limited to the bank's length in seconds, and the
 * cropped file goes back to the caller as a file URI instead of being uploaded. With no current
 * bank the app restarts.
 */
package net.pellaro.android.Views.Editor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

import net.pellaro.android.Models.Bank.ModelBankRecord;
import net.pellaro.android.Utils.Util;

public class FilePickerCropRecorderAct extends FilePickerCropBaseAct {

	protected ModelBankRecord bank;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		filePrefix="record";		

		bank = (ModelBankRecord) app().modelContainer().getCurrentBank();
		if(bank==null){
			Util.restartApp(this);
		}else{
			this.maxDuration = bank.getLengthSeconds();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void uploadSample(String filename) {

		Log.v("pellaro", "uploadSample Result "+filename);
		setResult(RESULT_OK);
		Intent intent = new Intent();
		Uri uri = Uri.fromFile(new File(filename));
		intent.setData(uri);
		// This later setResult, with the intent, replaces the first one.
		setResult(RESULT_OK, intent);
		finish();

	}



}
