/*
 * Crop picker for a sampler bank: the crop limit is 3 and the result is uploaded to the "samples"
 * service as a new sample. The request serializes a "new" action and attaches the file with
 * progress reporting. The returned sample is parsed into the shared samples cache and the current
 * bank, then the activity returns RESULT_OK and finishes.
 */
package net.pellaro.android.Views.Editor;

import android.os.Bundle;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import net.pellaro.android.App;
import net.pellaro.android.Models.Bank.ModelBankSampler;
import net.pellaro.android.Models.Bank.ModelBankSamplerSample;
import net.pellaro.android.Models.ModelXmlService;
import net.pellaro.android.R;
import net.pellaro.android.Utils.FileBodyWithProgress;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.RequestService;
import net.pellaro.android.Utils.RequestServiceCallback;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class FilePickerCropSamplerAct extends FilePickerCropBaseAct {

	protected ModelBankSampler bank;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		maxDuration=3f;
		filePrefix="sample";

		bank = (ModelBankSampler) app().modelContainer().getCurrentBank();
		if(bank==null)
			Util.restartApp(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void uploadSample(String filename) {

		RequestService request = new RequestService(act, R.string.uploading);

		request.execute("samples", App.TASK_SAMPLER_NEW_SAMPLE, new RequestServiceCallback() {

			@Override
			public void prepare(XmlSerializer serializer)
					throws IllegalArgumentException, IllegalStateException,
					IOException {
				ModelXmlService ser = new ModelXmlService(serializer, "samples");

				HashMap<String, String> options = new HashMap<String, String>();
				// Fixed options sent with every new sample.
				options.put("noise_reduction", "0");
				options.put("user_oct", "-1");
				options.put("user_note", "-1");

				ser.addAction("new", options);
				ser.close();
			}

			@Override
			public Object execute(Request request)
					throws XmlPullParserException, IOException {
				uploadSampleParserResponse(request.getContentAsXml());
				return null;
			}

			@Override
			public void addExtras(Request request, final Task<Object> task) {
				// The extension is lowercased without its dot, e.g. "take.MP3" gives "mp3" and the
				// MIME type "audio/mp3".
				final String extension = FileUtils.getExtension(filename).replace(".", "").toLowerCase();

				try{

					// WAV files are zipped to filename plus ".zip" and sent as application/zip;
					// other formats go as they are. Both branches report upload percentage to the
					// task.
					if(extension.equals("wav")){
						String zipFileName=filename+".zip";
						Util.zip(filename, zipFileName);
						request.addBinary("sample_file", new File(zipFileName), "application/zip", new FileBodyWithProgress.IFileUploadProgressEventListener() {

							@Override
							public void fileUploadProgressUpdate(FileBodyWithProgress.FileUploadProgressEvent evt) {
								task.setProgress(evt.getPercentComplete());
							}
						});
					}else{
						request.addBinary("sample_file", new File(filename), "audio/"+extension, new FileBodyWithProgress.IFileUploadProgressEventListener() {

							@Override
							public void fileUploadProgressUpdate(FileBodyWithProgress.FileUploadProgressEvent evt) {
								task.setProgress(evt.getPercentComplete());
							}
						});
					}
				}catch(IOException ex){
					ex.printStackTrace();

				}
			}

			@Override
			public void post(Task<Object> task) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * Each start tag named sample, in any case, becomes a sample built from its id and name
	 * attributes. It goes first in the samples cache and becomes the bank's sample, so with
	 * several tags the last one stays on the bank.
	 */
	protected void uploadSampleParserResponse(XmlPullParser parser) throws XmlPullParserException, IOException{

		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event){
			case XmlPullParser.START_TAG:
				if(parser.getName().equalsIgnoreCase("sample")){
					ModelBankSamplerSample sample = new ModelBankSamplerSample(
							parser.getAttributeValue(null, "id"),
							parser.getAttributeValue(null, "name"));

					act.app().modelContainer().getSamplesCache().add(0, sample);
					bank.setSample(sample);
				}
				break;
			}
			// The type is read again and the parser advances only before the document end, so the
			// loop stops at END_DOCUMENT.
			event = parser.getEventType();
			if (event != XmlPullParser.END_DOCUMENT) {
				event = parser.next();
			}
		}
	}

}
