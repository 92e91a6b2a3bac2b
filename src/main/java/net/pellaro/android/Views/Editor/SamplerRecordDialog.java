/*
 * Runs a three-step recording wizard in a dialog: choose a preview note, octave and sample rate,
 * record a clip that is stopped automatically after 3000 ms, then review its waveform and upload
 * it. currentState (STATE_INIT, STATE_RECORDING, STATE_END) decides which panels updateView shows
 * and what the Prev and Next buttons do. startRecording builds an AudioRecorder and hands it to
 * startAudioRecorder, whose background task may block on that recorder until stopRecording or
 * resetFilename notifies it; the task callback then moves to STATE_END and loads the file into
 * CommonWaveformView. The scroll fields (mOffset, mOffsetGoal, mWidth, maxPos) are shared by the
 * touch callbacks, updateWaveForm and timerPlayer, which ease the view toward a goal offset and
 * follow playback. uploadSample zips the recording, posts it with the note, octave and
 * noise-reduction settings, and stores the returned sample in the bank.
 */
package net.pellaro.android.Views.Editor;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pellaro.android.App;
import net.pellaro.android.Models.Bank.ModelBankRecord;
import net.pellaro.android.Models.Bank.ModelBankSamplerSample;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.Models.ModelXmlService;
import net.pellaro.android.R;
import net.pellaro.android.SoundFormats.SoundFormat;
import net.pellaro.android.Utils.AudioRecorder;
import net.pellaro.android.Utils.CacheFile;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.ExceptionRecordingFailed;
import net.pellaro.android.Utils.FileBodyWithProgress;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.RequestService;
import net.pellaro.android.Utils.RequestServiceCallback;
import net.pellaro.android.Utils.SoundPlayer;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.TextProgressBar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SamplerRecordDialog extends Dialog implements
		CommonWaveformView.WaveformListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Wizard states held in currentState; every transition is followed by updateView so the
	 * visible panels and button labels match the state.
	 */
	public static final int STATE_INIT = 0;
	public static final int STATE_RECORDING = 1;
	public static final int STATE_END = 2;

	protected SamplerAct act;
	/**
	 * Absolute path of the reserved cache file for the current take; null whenever no recording
	 * exists, which loadFromFile and the record callback check before using it.
	 */
	private String filename;

	private int currentState;

	private CommonWaveformView waveformView;
	private CheckBox checkNoiseReduction;
	private Spinner spinnerSampleRate;
	CommonKeybView keybView;
	TextView textOct;
	ImageView bOctNext, bOctPrev;
	/**
	 * -1 means no key is selected yet, and playPreview does nothing in that case.
	 */
	int currentNote = -1;
	/**
	 * Zero-based octave, limited to 0..ModelBankSamplerSample.MAX_SAMPLE_OCTAVE by the octave
	 * buttons; updateOctaves shows it plus one, so the default 1 is displayed as "2".
	 */
	int currentOctave = 1;

	protected ImageButton bPlay;

	SoundPlayer previewPlayer;

	ProgressBar progressRecord;
	AnimationDrawable animRecordProgress;
	ImageView imgRecordProgress;

	ImageView progress;
	AnimationDrawable progressAnimation;

	protected LinearLayout linearRecording;
	private Button bNext, bPrev;
	LinearLayout linearPlay;
	protected LinearLayout linearSettings;

	protected Button bStorageView, bStorageBuy;
	/**
	 * Spinner position used by startRecording as the first entry of ModelBankRecord.sampleRates to
	 * try.
	 */
	int sampleRateIndex = 0;

	protected TextProgressBar progressStorage;
	protected ImageButton bStop;

	/**
	 * Non-null only while a take is being recorded; stopRecording and resetFilename clear it under
	 * its own lock so the waiting record task can see the change.
	 */
	private AudioRecorder mRecorder = null;

	public SamplerRecordDialog(SamplerAct context) {
		super(context, R.style.PellaroThemeDialog);

		act = context;
		currentState = STATE_INIT;

		this.setCanceledOnTouchOutside(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the hardware volume keys adjust the music stream, which both the preview player
		// and playback use.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Window features must be requested before setContentView, so this order cannot be
		// swapped.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.setContentView(R.layout.sampler_record);

		// Halts the activity's own playback before this dialog starts its audio.
		act.stopPlayer();

		progressRecord = (ProgressBar) findViewById(R.id.progressRecording);
		imgRecordProgress = (ImageView) findViewById(R.id.ImageRecordingProgress);
		imgRecordProgress.setBackgroundResource(R.anim.recording_animation);
		animRecordProgress = (AnimationDrawable) imgRecordProgress.getBackground();

		bStop = (ImageButton) findViewById(R.id.ButtonStop);
		bStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRecording();
			}
		});

		progress = (ImageView) findViewById(R.id.ImageProgress);
		progress.setBackgroundResource(R.anim.loading_animation);
		progressAnimation = (AnimationDrawable) progress.getBackground();
		linearPlay = (LinearLayout) findViewById(R.id.LinearPlay);
		linearSettings = (LinearLayout) findViewById(R.id.TableSettings);

		spinnerSampleRate = (Spinner) findViewById(R.id.SpinnerSampleRates);
		spinnerSampleRate.setSelection(sampleRateIndex);
		spinnerSampleRate.setOnItemSelectedListener(this);

		progressStorage = (TextProgressBar) findViewById(R.id.ProgressSpace);
		progressStorage.setText(act.getString(R.string.loading) + "...");

		bStorageView = (Button) findViewById(R.id.ButtonStorageView);
		bStorageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = Util.getOpenUrlIntent(getContext(), ModelSettings.instance().getSiteUrl() + "account/storage");
				act.startActivity(intent);
			}
		});

		bStorageBuy = (Button) findViewById(R.id.ButtonStorageBuy);
		bStorageBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ModelFeatures.instance().controlFeature(act, "restrictions"))
					ModelFeatures.instance().buyStorage(act, act);
			}
		});

		if (!ModelFeatures.instance().canBuyStorage())
			bStorageBuy.setVisibility(View.GONE);

		boolean useMp3 = false;

		try {
			int seekOffset = 0;
			// On Gingerbread or later, or when the debug setting forces it, the MP3 preview
			// resource is used with a seek offset of 5; otherwise the OGG resource with offset 0.
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD || (ModelSettings.debug && ModelSettings.instance().getForcePreviewMp3())) {
				useMp3 = true;
				seekOffset = 5;
			}
			previewPlayer = new SoundPlayer(MediaPlayer.create(act, useMp3 ? R.raw.sampler_mp3 : R.raw.sampler_ogg), seekOffset);
		} catch (IOException e) {
			// If the preview player cannot be built, previewPlayer stays null and playPreview
			// silently skips playback.
			e.printStackTrace();
		}

		textOct = (TextView) findViewById(R.id.TextOct);
		bOctPrev = (ImageView) findViewById(R.id.ButtonOctPrev);
		bOctPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The octave only changes inside range, but updateOctaves runs either way so the
				// buttons' enabled state is refreshed.
				if (currentOctave > 0) {
					currentOctave--;
					playPreview();
				}
				updateOctaves();
			}
		});
		bOctNext = (ImageView) findViewById(R.id.ButtonOctNext);
		bOctNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentOctave + 1 <= ModelBankSamplerSample.MAX_SAMPLE_OCTAVE) {
					currentOctave++;
					playPreview();
				}
				updateOctaves();
			}
		});
		updateOctaves();

		keybView = (CommonKeybView) findViewById(R.id.Keyboard);

		keybView.setListener(new CommonKeybView.CommonKeybViewListener() {

			@Override
			public void onNoteSelectedlistener(int note) {
				// Storing the note before invalidating lets isPressed highlight the new key on
				// redraw.
				currentNote = note;
				playPreview();

				keybView.invalidate();
			}

			@Override
			public boolean isPressed(int note) {
				return note == currentNote;
			}

			@Override
			public boolean isDetectedNote(int note) {
				return false;
			}
		});

		bPlay = (ImageButton) findViewById(R.id.ButtonPlay);
		bPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles playback: a running player is stopped and released, otherwise any old
				// player is released and a fresh one plays the recorded file.
				if (mPlayer != null && mPlayer.isPlaying()) {
					mPlayer.stop();
					mPlayer.release();
					mPlayer = null;
				} else {
					if (mPlayer != null)
						mPlayer.release();
					mPlayer = new MediaPlayer();

					try {
						// timerPlayer first fires after 100 ms and then reschedules itself every
						// 200 ms while playing, keeping the waveform cursor in step.
						mHandler = new Handler();
						mHandler.postDelayed(timerPlayer, 100);

						if (ModelSettings.debug)
							Log.v("playing", filename);

						mPlayer.setDataSource(filename);
						mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mPlayer.prepare();
						mPlayer.start();

					} catch (Exception e) {
						Util.showError(act, e);
					}
				}
			}
		});

		linearRecording = (LinearLayout) findViewById(R.id.LinearRecording);
		bPrev = (Button) findViewById(R.id.ButtonWizardPrev);
		bPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both recording and reviewed takes are discarded the same way, returning to
				// STATE_INIT; in STATE_INIT the button is hidden.
				switch (currentState) {
				case STATE_RECORDING:
					resetFilename();
					break;

				case STATE_END:
					resetFilename();
					break;
				}
			}
		});
		bNext = (Button) findViewById(R.id.ButtonWizardNext);
		bNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (currentState) {
				case STATE_INIT: {
					// Recording is refused when the stored account usage already exceeds the
					// quota; the storage prompt is shown instead.
					if (ModelSettings.instance().getStorageUsed() > ModelSettings.instance().getStorageMax()) {
						ModelFeatures.instance().controlStorage(act, act.getString(R.string.storage_buy));
					} else
						startRecording();

					break;
				}

				// STATE_RECORDING has no case because Next is hidden while recording.
				case STATE_END: {
					uploadSample();
					break;
				}
				}
			}
		});

		waveformView = (CommonWaveformView) findViewById(R.id.waveform);
		waveformView.setListener(this);

		checkNoiseReduction = (CheckBox) findViewById(R.id.CheckNoiseReduction);
		// The checkbox mirrors and writes the bank's noise-reduction flag, which uploadSample
		// later sends as "1" or "0".
		checkNoiseReduction.setChecked(act.bank().getNoiseReduction());
		checkNoiseReduction.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				act.bank().setNoiseReduction(isChecked);
			}
		});

		// updateView sets the STATE_INIT layout; updateStorage fetches account usage
		// asynchronously and fills progressStorage when it returns.
		updateView();
		updateStorage();
		Util.changeFont((ViewGroup) getWindow().getDecorView());
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Only the index is kept; the spinner's item list is defined by the layout.
		sampleRateIndex = spinnerSampleRate.getSelectedItemPosition();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void dismiss() {
		// Pending tasks are cancelled first so no record or upload callback runs against a closed
		// dialog, then audio and recording are stopped.
		Task.cancelAll(act);
		close();

		super.dismiss();
	}

	@Override
	public void cancel() {
		Task.cancelAll(act);
		close();

		super.cancel();
	}

	public void close() {
		if (mPlayer != null && mPlayer.isPlaying())
			mPlayer.stop();

		// stopRecording also wakes a record task still waiting on the recorder, so the task can
		// finish.
		if (mRecorder != null)
			stopRecording();
	}

	public void playPreview() {
		if (previewPlayer != null && currentNote != -1)
			previewPlayer.play((currentOctave * 12 + currentNote) * 1000, 400);
	}

	protected void updateOctaves() {
		textOct.setText(new StringBuilder(String.valueOf(currentOctave + 1)).toString());

		// Each arrow is disabled and shown with its off image at its range end, so octave 0
		// disables Prev and MAX_SAMPLE_OCTAVE disables Next.
		if (currentOctave < ModelBankSamplerSample.MAX_SAMPLE_OCTAVE) {
			bOctNext.setEnabled(true);
			bOctNext.setImageResource(R.drawable.btn_next_on);
		} else {
			bOctNext.setEnabled(false);
			bOctNext.setImageResource(R.drawable.btn_next_off);
		}

		if (currentOctave > 0) {
			bOctPrev.setEnabled(true);
			bOctPrev.setImageResource(R.drawable.btn_prev_on);
		} else {
			bOctPrev.setEnabled(false);
			bOctPrev.setImageResource(R.drawable.btn_prev_off);
		}
	}

	protected void uploadSample() {
		RequestService request = new RequestService(act, R.string.uploading);
		request.execute("samples", App.TASK_SAMPLER_NEW_SAMPLE, new RequestServiceCallback() {

			@Override
			public void prepare(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
				// The request body is a single "new" action under "samples"; user_oct is sent
				// zero-based, as stored in currentOctave.
				ModelXmlService xml = new ModelXmlService(serializer, "samples");

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("noise_reduction", act.bank().getNoiseReduction() ? "1" : "0");
				params.put("user_note", new StringBuilder(String.valueOf(currentNote)).toString());
				params.put("user_oct", new StringBuilder(String.valueOf(currentOctave)).toString());

				xml.addAction("new", params);

				xml.close();
			}

			@Override
			public Object execute(final Request req) throws XmlPullParserException, IOException {
				uploadSampleParserResponse(req.getContentAsXml());
				return null;
			}

			@Override
			public void addExtras(Request request, final Task<Object> task) {
				// The archive is written next to the recording, e.g. ".../record.wav" becomes
				// ".../record.wav.zip".
				String zipfile = filename + ".zip";

				try {
					Util.zip(filename, zipfile);

					request.addBinary("sample_file", new File(zipfile), "application/zip",
							new FileBodyWithProgress.IFileUploadProgressEventListener() {
								public void fileUploadProgressUpdate(FileBodyWithProgress.FileUploadProgressEvent evt) {
									// Upload progress from the file body is forwarded to the task
									// so its progress display advances.
									task.setProgress(evt.getPercentComplete());
								}
							});

				} catch (IOException e) {
					// A zip failure is only logged here, so the request goes out without the
					// sample_file part.
					e.printStackTrace();
				}
			}

			@Override
			public void post(Task<Object> task) {
				// Dismissing also cancels the remaining tasks via Task.cancelAll before the sample
				// properties screen opens.
				SamplerRecordDialog.this.dismiss();
				act.showSampleProperties();
			}
		});
	}

	private void uploadSampleParserResponse(XmlPullParser p) throws XmlPullParserException, IOException {
		int eventType = p.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG: {
				// Each "sample" element becomes a ModelBankSamplerSample from its id and name
				// attributes, inserted at the front of the samples cache and set as the bank's
				// current sample.
				if (p.getName().equalsIgnoreCase("sample")) {
					ModelBankSamplerSample sample = new ModelBankSamplerSample(p.getAttributeValue(null, "id"), p.getAttributeValue(null, "name"));
					act.app().modelContainer().getSamplesCache().add(0, sample);
					act.bank().setSample(sample);
				}

				break;
			}
			}
			// The event is re-read and the parser advanced only when not already at END_DOCUMENT,
			// so the loop ends cleanly on the final event.
			eventType = p.getEventType();
			if (eventType != XmlPullParser.END_DOCUMENT)
				eventType = p.next();
		}
	}

	protected void updateStorage() {
		Task.TaskListener<Request> callback = new Task.TaskListener<Request>() {
			@Override
			public void onTaskFinished(Task<Request> task) {
				// Server messages are handled before the result is inspected, whether the request
				// failed or not.
				act.app().handleMessages(act);

				if (task.failed()) {
					task.getError().printStackTrace();
					Util.showError(act, task.getError());
				} else {
					try {
						ModelSettings.instance().saveAccountInfo(act, task.getResult().getContentAsXml());

						long storageUsed = ModelSettings.instance().getStorageUsed();
						long storageMax = ModelSettings.instance().getStorageMax();

						if (ModelSettings.debug)
							Log.v("storage_used", new StringBuilder(String.valueOf(storageUsed)).toString());

						// Usage is shown as a whole percentage of the quota, e.g. 250 KB used of
						// 1000 KB gives 25.
						if (storageUsed > 0)
							progressStorage.setProgress((int) ((storageUsed * 100) / storageMax));
						else
							progressStorage.setProgress(0);

						progressStorage.setText(Conversions.formatSizeKB(storageUsed) + " " + act.getString(R.string.of) + " "
								+ Conversions.formatSizeKB(storageMax));
						progressStorage.invalidate();
					} catch (XmlPullParserException e) {
						Util.showError(act, e);

					} catch (IOException e) {
						Util.showError(act, e);
					}
				}
			}
		};

		// getOrCreate with a fixed task id lets an existing account-info task be reused rather
		// than started twice.
		Task<Request> getInfoRequest = Task.getOrCreate(act, callback, App.TASK_REQUEST_GET_INFO_ACCOUNT);
		getInfoRequest.run(act, new Callable<Request>() {
			@Override
			public Request call() throws Exception {
				// The request runs on the task's thread and is returned so the listener can parse
				// its XML body.
				Request request = new Request(act, act.app());
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("service", "get_account_info");
				request.addParameters(map);
				request.run();

				return request;
			}
		});
	}

	protected void updateView() {
		// Labels and the Next icon are reset first, then each state overrides what it needs.
		bNext.setText(act.getString(R.string.next));
		bPrev.setText(act.getString(R.string.prev));
		bNext.setCompoundDrawablesWithIntrinsicBounds(null, null, act.getResources().getDrawable(R.drawable.btn_ico_next), null);

		switch (currentState) {
		// Only the settings panel and a "start recording" button are visible before any take
		// exists.
		case STATE_INIT:
			linearSettings.setVisibility(View.VISIBLE);
			bPlay.setVisibility(View.GONE);
			bPrev.setVisibility(View.GONE);
			bNext.setVisibility(View.VISIBLE);
			linearRecording.setVisibility(View.GONE);
			waveformView.setVisibility(View.GONE);
			linearPlay.setVisibility(View.GONE);
			bNext.setVisibility(View.VISIBLE);
			bNext.setText(act.getString(R.string.record_start));
			bNext.setCompoundDrawablesWithIntrinsicBounds(act.getResources().getDrawable(R.drawable.record), null, null, null);
			break;

		// While recording, only the progress panel and the Discard button remain; Next is hidden
		// so the take can only be stopped or discarded.
		case STATE_RECORDING:
			linearSettings.setVisibility(View.GONE);
			bPlay.setVisibility(View.GONE);
			bPrev.setText(act.getString(R.string.discard_record));
			bPrev.setVisibility(View.VISIBLE);
			bNext.setVisibility(View.GONE);
			linearRecording.setVisibility(View.VISIBLE);
			waveformView.setVisibility(View.GONE);
			linearPlay.setVisibility(View.GONE);
			break;

		// After recording, the waveform, play control, Discard and Save are shown.
		case STATE_END:
			linearSettings.setVisibility(View.GONE);
			bPlay.setVisibility(View.VISIBLE);
			bPrev.setText(act.getString(R.string.discard_record));
			bPrev.setVisibility(View.VISIBLE);
			bNext.setVisibility(View.VISIBLE);
			bNext.setText(R.string.save);
			bNext.setCompoundDrawablesWithIntrinsicBounds(act.getResources().getDrawable(R.drawable.ic_menu_save), null, null, null);
			linearRecording.setVisibility(View.GONE);
			waveformView.setVisibility(View.VISIBLE);
			linearPlay.setVisibility(View.VISIBLE);

			break;
		}
	}

	/**
	 * The recording is discarded and the dialog goes back to STATE_INIT. The recorder is released,
	 * a waiting record task is woken and mRecorder is cleared.
	 */
	private void resetFilename() {
		// Playback is stopped before the file reference is dropped.
		if (mPlayer != null && mPlayer.isPlaying())
			mPlayer.stop();

		if (mRecorder != null) {
			mRecorder.release();
			synchronized (mRecorder) {
				mRecorder.notify();
				mRecorder = null;
			}
		}

		// Removes the pending automatic stop and any timerPlayer refresh so neither fires after
		// the reset.
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);

		filename = null;

		currentState = STATE_INIT;
		updateView();
	}

	void startAudioRecorder() {
		Task.TaskListener<Boolean> callback = new Task.TaskListener<Boolean>() {
			@Override
			public void onTaskFinished(Task<Boolean> task) {
				// The recording animation stops whatever the outcome.
				animRecordProgress.stop();

				if (task.failed()) {
					resetFilename();
					task.getError().printStackTrace();
					Util.showError(act, task.getError());
				} else {
					// mRecorder is normally cleared by stopRecording before this runs, so this
					// branch only reports a recorder that is still set and in ERROR phase.
					if (mRecorder != null && mRecorder.getPhase() == AudioRecorder.Phase.ERROR) {
						Util.showError(act, R.string.recorder_error);
						resetFilename();

					} else if (filename != null) {
						currentState = STATE_END;
						updateView();

						if (filename != null)
							loadFromFile();
					}
				}
			}
		};

		// The recorder is captured locally so the task starts and waits on this exact object even
		// after mRecorder is set to null.
		final AudioRecorder recorder = mRecorder;
		animRecordProgress.start();
		Task<Boolean> taskRecord = Task.getOrCreate(act, callback, 13);
		taskRecord.run(act, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				if (ModelSettings.debug)
					Log.v("start_record", filename);

				// Schedules the automatic stop 3000 ms after recording starts, matching the
				// countdown shown in progressRecord.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						stopRecording();
					}
				}, 3000);

				recorder.start(act);

				// When recording to a file rather than directly, the task blocks until
				// stopRecording or resetFilename clears mRecorder and notifies; the while loop
				// also covers a notify that happens before wait is reached.
				if (isAmr() || !ModelSettings.instance().getRecordingDirectly()) // wait for stopping
					synchronized (recorder) {
						while (mRecorder == recorder)
							recorder.wait();
					}

				return true;
			}
		});
	}

	protected boolean isAmr() {
		// Returns false here, so recordings use the .wav path with a sample-rate search; a
		// subclass may override it.
		return false;
	}

	void startRecording() {
		act.stopPlayer();

		// The state and layout change before the file is reserved, so a failure can fall back
		// through resetFilename.
		currentState = STATE_RECORDING;
		updateView();

		try {
			// Reserves a cache file whose extension follows isAmr, e.g. "record.wav" for the
			// default.
			File file = CacheFile.instance().reserve("record" + (isAmr() ? ".amr" : ".wav"));
			filename = file.getAbsolutePath();
		} catch (Exception e) {
			resetFilename();
			Util.showError(act, e);
			return;
		}

		boolean directMode = ModelSettings.instance().getRecordingDirectly();

		if (isAmr()) {
			if (ModelSettings.debug)
				Log.v("sample_rate", "AMR");

			mRecorder = new AudioRecorder(false, 0, 0, 0, 0, directMode);

		} else {
			int audioSource = 1;
			int audioFormat = 2;
			int rateIndex = sampleRateIndex;

			if (ModelSettings.debug)
				Log.v("sample_rate", new StringBuilder().append(rateIndex).append(" ").append(audioFormat).toString());

			// try the following sample rates until one initializes
			do {
				if (mRecorder != null) {
					mRecorder.release();
					mRecorder = null;
				}

				// Each failed attempt is released before the next rate is tried; the loop stops at
				// the first recorder in INITIALIZING phase or after the last rate in the list.
				mRecorder = new AudioRecorder(true, audioSource, ModelBankRecord.sampleRates[rateIndex], 2, audioFormat, directMode);
				rateIndex++;
			} while ((rateIndex < ModelBankRecord.sampleRates.length) & (mRecorder.getPhase() != AudioRecorder.Phase.INITIALIZING));
		}

		// If every rate failed, the last recorder's phase decides whether the take is abandoned.
		if (mRecorder.getPhase() == AudioRecorder.Phase.ERROR) {
			resetFilename();
			Util.showError(act, R.string.recorder_error);
		} else {
			mRecorder.setOutputFile(filename);
			mRecorder.prepare();
			// Created before startAudioRecorder because its task posts the automatic stop on this
			// handler, and resetFilename clears it.
			mHandler = new Handler();

			progressRecord.setProgress(0);
			final long time = 3000;

			CountDownTimer timer = new CountDownTimer(time, 200) {
				@Override
				public void onTick(final long millisUntilFinished) {
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (ModelSettings.debug)
								Log.v("progress", new StringBuilder(String.valueOf((int) ((time - millisUntilFinished) * 100 / time))).toString());

							// Progress is the elapsed share of 3000 ms, e.g. 1800 ms remaining
							// gives (3000 − 1800) × 100 / 3000 = 40.
							progressRecord.setProgress((int) ((time - millisUntilFinished) * 100 / time));
						}
					});
				}

				@Override
				public void onFinish() {
					progressRecord.setProgress(100);
				}
			};
			timer.start();

			System.gc();

			try {
				startAudioRecorder();
			} catch (Exception e) {
				// If the record task cannot be started, the countdown is cancelled and the dialog
				// returns to STATE_INIT.
				timer.cancel();
				resetFilename();
				Util.showError(act, e);
			}
		}
	}

	void stopRecording() {
		// Safe to call with no active recorder; then it only logs in debug mode.
		if (ModelSettings.debug && filename != null)
			Log.v("stop_recording", filename);

		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();

			// This pairs with the wait() in startAudioRecorder(). The lock is on the same recorder
			// object, and mRecorder is cleared while that lock is held. Without it the record task
			// would never finish and STATE_END would never be reached.
			synchronized (mRecorder) {
				mRecorder.notify();
				mRecorder = null;
			}
		}
	}

	private void loadFromFile() {
		// The waveform is hidden and a loading animation shown while the file is parsed.
		waveformView.setVisibility(View.INVISIBLE);
		progress.setVisibility(View.VISIBLE);
		progressAnimation.start();

		if (filename != null) {
			File f = new File(filename);

			// A missing file reverts to STATE_INIT with an error naming the path.
			if (!f.exists()) {
				Util.showError(act, act.getString(R.string.file_not_exists) + " " + filename, false);
				resetFilename();
			} else {
				try {
					loadSoundFile();
					finishOpeningSoundFile();

				} catch (FileNotFoundException e) {
					Util.showError(act, act.getString(R.string.file_not_exists) + " " + filename, false);
					resetFilename();

				} catch (Exception e) {
					Util.showError(act, e);
					resetFilename();
				}

				// The loading animation is removed and the waveform redrawn after both success and
				// handled failure.
				progress.setVisibility(View.GONE);
				progressAnimation.stop();
				waveformView.setVisibility(View.VISIBLE);

				updateWaveForm();
			}
		}
	}

	private void loadSoundFile() throws FileNotFoundException, IOException, ExceptionRecordingFailed {
		File f = new File(filename);
		soundFile = SoundFormat.create(f.getAbsolutePath(), null);

		// SoundFormat.create returns null for unsupported files; the error names the extension,
		// e.g. "record.xyz" gives "xyz", or a no-extension message when the name has no dot.
		if (soundFile == null) {
			String[] components = f.getName().toLowerCase().split("\\.");
			String err;

			if (components.length < 2)
				err = act.getString(R.string.no_extension_error);
			else
				err = act.getString(R.string.bad_extension_error) + " " + components[components.length - 1];

			resetFilename();
			Util.showError(act, err, false);
		}
	}

	private void finishOpeningSoundFile() {
		waveformView.setSoundFile(soundFile);
		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		waveformView.recomputeHeights(metrics.density);

		// Scroll position and goal restart at the left edge for each newly loaded file.
		mOffset = 0;
		mOffsetGoal = 0;
		// maxPos is the waveform's last pixel position and bounds all scrolling through trap and
		// setOffsetGoalNoUpdate.
		maxPos = waveformView.maxPos();
		double sampleSeconds = waveformView.pixelsToSeconds(maxPos);

		if (ModelSettings.debug)
			Log.v("Sample duration", new StringBuilder(String.valueOf(sampleSeconds)).append(" sec").toString());

		waveformView.invalidate();
	}

	/**
	 * Scroll state shared by the touch callbacks, updateWaveForm and timerPlayer: mOffset is the
	 * current left pixel, mOffsetGoal the target it eases toward, mWidth the view width.
	 */
	private int mWidth;
	private int mOffset;
	private int mOffsetGoal;
	private boolean mTouchDragging;
	private float mTouchStart;
	private int mTouchInitialOffset;
	private int mStartPos;
	private int mEndPos;

	private long mWaveformTouchStartMsec;
	private int maxPos;

	private Handler mHandler;
	MediaPlayer mPlayer;

	private int trap(int pos) {
		// Clamps a pixel position to 0..maxPos, e.g. with maxPos 800, −20 becomes 0 and 900
		// becomes 800.
		if (pos < 0)
			return 0;
		if (pos > maxPos)
			return maxPos;
		return pos;
	}

	private void setOffsetGoalNoUpdate(int offset) {
		// The goal is left alone while the user drags so playback does not fight the touch.
		if (mTouchDragging)
			return;

		mOffsetGoal = offset;
		// Keeps the goal so that at most half a view width lies past the end, e.g. maxPos 1000 and
		// width 400 turn 900 into 800; a result below zero is raised to 0.
		if (mOffsetGoal + mWidth / 2 > maxPos)
			mOffsetGoal = maxPos - mWidth / 2;
		if (mOffsetGoal < 0)
			mOffsetGoal = 0;
	}

	private synchronized void updateWaveForm() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			int now = mPlayer.getCurrentPosition();
			int playbackPos = waveformView.millisecsToPixels(now);
			waveformView.setPlayback(playbackPos);
			// While playing, the goal centres the playback cursor, e.g. cursor 600 with width 400
			// gives goal 400.
			setOffsetGoalNoUpdate(playbackPos - mWidth / 2);
		} else {
			waveformView.setPlayback(-1);
		}

		if (!mTouchDragging) {
			int offsetDelta;

			// The offset moves a tenth of the remaining distance when more than 10 pixels away,
			// otherwise one pixel, e.g. 150 pixels away gives a step of 15, 5 pixels away a step
			// of 1.
			if (mOffsetGoal < mOffset) {
				offsetDelta = mOffsetGoal - mOffset;
				if (offsetDelta > 10)
					offsetDelta = offsetDelta / 10;
				else if (offsetDelta > 0)
					offsetDelta = 1;
				else if (offsetDelta < -10)
					offsetDelta = offsetDelta / 10;
				else if (offsetDelta < 0)
					offsetDelta = -1;
				else
					offsetDelta = 0;
			} else {
				offsetDelta = mOffsetGoal - mOffset;
				if (offsetDelta > 10)
					offsetDelta = offsetDelta / 10;
				else if (offsetDelta > 0)
					offsetDelta = 1;
				else if (offsetDelta < -10)
					offsetDelta = offsetDelta / 10;
				else if (offsetDelta < 0)
					offsetDelta = -1;
				else
					offsetDelta = 0;
			}
			mOffset += offsetDelta;
		}

		// The view always receives the current offset, even mid-drag, so it redraws the scrolled
		// position.
		waveformView.setParameters(mStartPos, mEndPos, mOffset);
		waveformView.invalidate();
	}

	@Override
	public void waveformDraw() {
		// Width is read on each draw because it is only known once the view has been measured.
		mWidth = waveformView.getMeasuredWidth();

		// Another update is only triggered while scrolling toward the goal or following playback,
		// so an idle waveform stops redrawing itself.
		if (mOffsetGoal != mOffset)
			updateWaveForm();
		else if (mPlayer != null && mPlayer.isPlaying())
			updateWaveForm();
	}

	@Override
	public void waveformFling(float x) {
	}

	@Override
	public void waveformTouchStart(float x) {
		// Dragging suspends the goal easing until waveformTouchEnd.
		mTouchDragging = true;
		mTouchStart = x;
		mTouchInitialOffset = mOffset;
		mWaveformTouchStartMsec = System.currentTimeMillis();
	}

	@Override
	public void waveformTouchMove(float x) {
		// The offset follows the finger inversely, e.g. start x 300, now 250, initial offset 100
		// gives 150, clamped by trap.
		mOffset = trap((int) (mTouchInitialOffset + (mTouchStart - x)));
		updateWaveForm();
	}

	@Override
	public void waveformTouchEnd() {
		mTouchDragging = false;
		// Setting the goal to the dragged offset stops the view easing back after release.
		mOffsetGoal = mOffset;

		long elapsedMsec = System.currentTimeMillis() - mWaveformTouchStartMsec;
		if (elapsedMsec < 300) {
			if (mPlayer != null) {
				mPlayer.isPlaying();
			}
		}
	}

	private Runnable timerPlayer = new Runnable() {
		@Override
		public void run() {
			// Refreshes the cursor and reschedules every 200 ms only while playback runs, so the
			// loop ends by itself when playback stops.
			updateWaveForm();

			if (mPlayer != null && mPlayer.isPlaying()) {
				mHandler.postDelayed(timerPlayer, 200);
			}
		}
	};

	/**
	 * Decoded recording given to the waveform view; set by loadSoundFile and left null when the
	 * format is not recognised.
	 */
	private SoundFormat soundFile;

}
