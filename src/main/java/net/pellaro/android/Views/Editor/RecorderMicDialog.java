/*
 * Runs a four-step wizard dialog for the editor activity: settings, metronome options, recording
 * over a server-rendered metronome, then review of the take. The integer currentState picks the
 * step, bNext and bPrev move between steps, and updateView makes the widgets match. Most option
 * changes write into act.bank and delete the cached metronome file, so startRecording asks the
 * server for a fresh track before doStartRecording plays it and starts the AudioRecorder in a
 * background Task. When the metronome stops, the recording is stopped, its count-in is cropped off
 * in another Task, and the take is loaded into CommonWaveformView, where mPlayer playback drives
 * the scroll position.
 */
package net.pellaro.android.Views.Editor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pellaro.android.App;
import net.pellaro.android.Models.Bank.ModelBankRecord;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.SoundFormats.SoundFormat;
import net.pellaro.android.Utils.AudioRecorder;
import net.pellaro.android.Utils.BankPlayerParams;
import net.pellaro.android.Utils.CacheFile;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.ExceptionLoopsInfo;
import net.pellaro.android.Utils.ExceptionRecordingFailed;
import net.pellaro.android.Utils.MusicPlayer;
import net.pellaro.android.Utils.MusicPlayerMP;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Task.TaskListener;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.TextProgressBar;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Acts as its own listener for the waveform view, the three radio groups, the sample-rate spinner
 * and both volume seek bars, so onCheckedChanged below tells the groups apart by comparing the
 * group it receives.
 */
public class RecorderMicDialog extends Dialog implements CommonWaveformView.WaveformListener,
		RadioGroup.OnCheckedChangeListener,
		AdapterView.OnItemSelectedListener,
		OnSeekBarChangeListener {

	/**
	 * Wizard steps in display order; updateView shows them as steps 1 to 4, and besides the
	 * constructor only the button handlers, doStartRecording, stopRecording and resetFilename
	 * change currentState.
	 */
	public static final int STATE_INIT = 0;
	public static final int STATE_METRONOME = 1;
	public static final int STATE_RECORDING = 2;
	public static final int STATE_END = 3;
	private int currentState;

	protected RecorderAct act;
	/**
	 * Map radio button ids to bar counts, so a checked id turns into a value for act.bank and a
	 * saved value turns back into the id to check when the dialog opens.
	 */
	protected SparseIntArray mapDurations;
	protected SparseIntArray mapCountDown;
	protected TextView textStep;
	protected TextView textTitle;
	private RadioGroup radioGroupDuration;
	private RadioGroup radioGroupFormat;
	private RadioGroup radioCountDown;
	private CheckBox checkNoiseReduction;
	private Spinner spinnerSampleRate;
	protected TableLayout tableMetronome;
	protected TableLayout tableSettings;
	private SeekBar seekLoopVol;
	private SeekBar seekMetronomeVol;
	protected TextProgressBar progressStorage;
	protected LinearLayout linearRecording;
	private TextView textCount;
	/**
	 * Decoded take, set by loadSoundFile; doCutFile writes the cropped copy from it and the
	 * waveform view draws it.
	 */
	private SoundFormat soundFile;
	/**
	 * Cached metronome track for the current options; deleteMetronome removes it whenever an
	 * option that shapes the track changes, and startRecording reuses it only while it exists.
	 */
	File metronomeFile;
	protected Button bPlay;
	private Button bNext;
	private Button bPrev;
	protected Button bStorageView;
	protected Button bStorageBuy;

	/**
	 * Microphone recorder for the current take; null when no take is recording, which close and
	 * stopRecording use as their guard.
	 */
	private AudioRecorder mRecorder = null;
	/**
	 * Plays the metronome during recording; its stop event is what ends the recording.
	 */
	private MusicPlayer player;
	/**
	 * Recreated before each playback or recording; it runs both the waveform refresh loop and the
	 * delayed stop after the metronome ends.
	 */
	private Handler mHandler;
	/**
	 * Absolute path of the current take in the cache; resetFilename sets it to null, and the
	 * delayed stop and the crop callback check it so a discarded take is not processed.
	 */
	private String filename;
	private CommonWaveformView waveformView;

	/**
	 * Seconds of audio kept before the first recorded bar when the count-in is cropped; playback
	 * and the waveform marker add it back to find the loop start.
	 */
	public static final float CUT_BEFORE_START = 0.5f;

	/**
	 * Plays the finished take in the review step, apart from player, which only plays the
	 * metronome.
	 */
	MediaPlayer mPlayer;

	/**
	 * Milliseconds waited after the metronome stops before the recorder is stopped and the take is
	 * cropped.
	 */
	public static final long DELAY_AFTER_STOP = 500;
	/**
	 * Largest waveform pixel position, read from the view once a take is loaded; trap and
	 * setOffsetGoalNoUpdate clamp against it.
	 */
	private int maxPos;
	private Vibrator vibrator;


	/** WaveForm */
	private int mWidth;
	/**
	 * Current horizontal scroll of the waveform in pixels; updateWaveForm moves it toward
	 * mOffsetGoal a step per refresh.
	 */
	private int mOffset;
	private int mOffsetGoal;
	private int mStartPos;
	private int mEndPos;
	/**
	 * True while a finger is on the waveform; it blocks goal updates and easing so the drag alone
	 * sets mOffset.
	 */
	private boolean mTouchDragging;
	/**
	 * Touch x and scroll offset at the start of a drag; moves scroll by the finger's travel from
	 * these.
	 */
	private float mTouchStart;
	private int mTouchInitialOffset;
	private long mWaveformTouchStartMsec;
	/**
	 * Beat index computed from metronome progress inside the progress listener.
	 */
	private int count;



	/**
	 * Starts in the settings step; widgets are looked up only in onCreate, so methods that touch
	 * them need the dialog to have been created first.
	 */
	public RecorderMicDialog(RecorderAct context) {

		super(context, R.style.PellaroThemeDialog);
		this.act = context;
		this.currentState = STATE_INIT;
		// AUTOCLOSE
		this.setCanceledOnTouchOutside(true);
	}

	/**
	 * Builds the UI from the layout, seeds each control from act.bank, attaches listeners, then
	 * shows step 1 and starts the storage query.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Hardware volume keys then control the music stream, the one mPlayer plays on.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// requestFeature has to come before setContentView, which Android enforces by throwing.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.record_mic);
		vibrator = (Vibrator)act.getSystemService(Context.VIBRATOR_SERVICE);
		// Every later option change calls deleteMetronome on this path, so setup stops here if the
		// cache slot can't be reserved.
		try {
			metronomeFile = CacheFile.instance().reserve("metronome.ogg");
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		} catch (ExceptionLoops e1) {
			e1.printStackTrace();
			return;
		}
		textStep = (TextView)this.findViewById(R.id.TextWizardStep);
		textTitle = (TextView)this.findViewById(R.id.TextTitle);

		tableSettings = (TableLayout)this.findViewById(R.id.TableSettings);
		tableMetronome = (TableLayout)findViewById(R.id.TableMetronome);

		spinnerSampleRate = (Spinner)findViewById(R.id.SpinnerSampleRates);
		spinnerSampleRate.setSelection(act.bank.getSampleRateIndex());
		spinnerSampleRate.setOnItemSelectedListener(this);

		mapDurations = new SparseIntArray(3);
		mapDurations.put(R.id.RadioDuration1, 1);
		mapDurations.put(R.id.RadioDuration2, 2);
		mapDurations.put(R.id.RadioDuration4, 4);
		mapCountDown = new SparseIntArray(2);
		mapCountDown.put(R.id.RadioCountdown1, 1);
		mapCountDown.put(R.id.RadioCountdown2, 2);
		this.radioGroupDuration = (RadioGroup)this.findViewById(R.id.RadioGroupDuration);
		// Finds the button whose mapped value equals the saved duration; indexOfValue gives -1 for
		// an unmapped value, so the saved duration must be 1, 2 or 4 for a button to be found.
		RadioButton radio = (RadioButton)this.findViewById(mapDurations.keyAt(
				mapDurations.indexOfValue(act.bank.getDuration())));
		// Checked before the listener is set, so restoring the saved value does not run
		// onCheckedChanged or delete the metronome.
		radio.setChecked(true);
		this.radioGroupDuration.setOnCheckedChangeListener(this);

		radioGroupFormat = (RadioGroup)findViewById(R.id.RadioGroupFormat);
		// Compressed banks record AMR; the sample-rate row is hidden for them, since the AMR
		// recorder in doStartRecording takes no rate.
		if (act.bank.isCompressed()) {
			RadioButton radioF = (RadioButton)this.findViewById(R.id.RadioFormatAmr);
			radioF.setChecked(true);
		} else {
			RadioButton radioF = (RadioButton)this.findViewById(R.id.RadioFormatWav);
			radioF.setChecked(true);
		}
		radioGroupFormat.setOnCheckedChangeListener(this);

		if (act.bank.isCompressed()) {
			findViewById(R.id.TableRowSampleRate).setVisibility(View.INVISIBLE);
		}
		else {
			findViewById(R.id.TableRowSampleRate).setVisibility(View.VISIBLE);
		}

		this.progressStorage = (TextProgressBar)this.findViewById(R.id.ProgressSpace);
		this.progressStorage.setText(act.getString(R.string.loading) + "...");
		this.bStorageView = (Button)findViewById(R.id.ButtonStorageView);
		this.bStorageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the storage page under the site URL from settings.
				Intent intent= Util.getOpenUrlIntent(RecorderMicDialog.this.getContext(), ModelSettings.instance().getSiteUrl()+"account/storage");
		        act.startActivity(intent);
			}
		});
		this.bStorageBuy = (Button)findViewById(R.id.ButtonStorageBuy);
		this.bStorageBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	// Buying goes ahead only when the restrictions feature check passes.
	        	if (ModelFeatures.instance().controlFeature(act, "restrictions")) {
	        		ModelFeatures.instance().buyStorage(act, act);
	        	}
			}
		});
		if (!ModelFeatures.instance().canBuyStorage()) {
			this.bStorageBuy.setVisibility(View.GONE);
		}

		this.seekMetronomeVol = (SeekBar)findViewById(R.id.SeekMetronomeVol);
		this.seekMetronomeVol.setOnSeekBarChangeListener(this);

		this.radioCountDown = (RadioGroup)this.findViewById(R.id.RadioGroupCountDown);
		// Same lookup as for duration, so the saved count-down must be 1 or 2.
		RadioButton radioCountDownActual = (RadioButton)this.findViewById(mapCountDown.keyAt(
				mapCountDown.indexOfValue(act.bank.getCountDown())));
		radioCountDownActual.setChecked(true);
		this.radioCountDown.setOnCheckedChangeListener(this);

		final CheckBox checkClickSound = (CheckBox)this.findViewById(R.id.RadioClickSound);
		checkClickSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				act.bank.setClickDuringRecord(isChecked);
				// Dropping the cached track makes the next startRecording request a new one with
				// the current options.
				deleteMetronome();
			}
		});
		final CheckBox checkVibrateSound = (CheckBox)this.findViewById(R.id.RadioClickVibrate);
		checkVibrateSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				act.bank.setVibrateDuringRecord(isChecked);
				deleteMetronome();
			}
		});
		// The metronome volume bar is enabled only when the click is heard. These setChecked calls
		// come after the listeners are attached, so a change of state also writes back to act.bank
		// and deletes the cached track.
		if (act.bank.getClickRecord()) {
			checkClickSound.setChecked(true);
			seekMetronomeVol.setEnabled(true);
		}
		else {
			checkClickSound.setChecked(false);
			seekMetronomeVol.setEnabled(false);
		}
		if (act.bank.getVibrateRecord()) {
			checkVibrateSound.setChecked(true);
		}
		else {
			checkVibrateSound.setChecked(false);
		}

		bPlay = (Button)this.findViewById(R.id.ButtonPlay);
		bPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button toggles: a tap while the take is playing stops and frees the player.
				if (mPlayer != null && mPlayer.isPlaying()) {
					mPlayer.stop();
					mPlayer.release();
					mPlayer = null;
				}
				else {
					if (mPlayer != null)
						mPlayer.release();
					mPlayer = new MediaPlayer();
					try {
						// Starts the waveform refresh loop 100 ms ahead; timerPlayer reposts
						// itself only while mPlayer plays, so the loop ends with playback.
						mHandler = new Handler();
						mHandler.postDelayed(timerPlayer, 100);
						if (ModelSettings.debug) {
							Log.v("playing", filename);
						}
						mPlayer.setDataSource(filename);
						mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mPlayer.prepare();
						// The cropped take keeps CUT_BEFORE_START seconds before the loop, so (0.5
						// + shift) * 1000 - 500 ms lands half a second before the marked loop
						// start; e.g. shift 0.2 gives 700 - 500 = 200 ms, with the loop start at
						// 0.7 s.
						float shift = CUT_BEFORE_START + act.bank.getShift();
						mPlayer.seekTo((int)(shift * 1000) - 500);
						mPlayer.start();
					} catch (Exception e) {
						Util.showError(act, e);
					}
				}
			}
		});

		this.seekLoopVol = (SeekBar)findViewById(R.id.SeekLoopVol);
		this.seekLoopVol.setOnSeekBarChangeListener(this);

		this.linearRecording = (LinearLayout)findViewById(R.id.LinearRecording);
		this.textCount = (TextView)findViewById(R.id.TextCount);

		this.bPrev = (Button)this.findViewById(R.id.ButtonWizardPrev);
		this.bPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back from metronome returns to settings; from recording or review it discards
				// the take and returns to the metronome step.
				switch (currentState) {
					case STATE_METRONOME:
						currentState = STATE_INIT;
						updateView();
						break;
					case STATE_RECORDING:
						resetFilename();
						break;
					case STATE_END:
						resetFilename();
						break;
				}
			}
		});
		this.bNext = (Button)this.findViewById(R.id.ButtonWizardNext);
		this.bNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (currentState) {
					case STATE_INIT:
						// Recording is refused while used storage exceeds the account maximum;
						// both figures come from ModelSettings, which updateStorage refreshes.
						if (ModelSettings.instance().getStorageUsed() > ModelSettings.instance().getStorageMax()) {
				        	ModelFeatures.instance().controlStorage(act, act.getString(R.string.storage_buy));
				        	return;
						}
						currentState = STATE_METRONOME;
						updateView();
						break;
					case STATE_METRONOME:
						// startRecording sets the state itself once recording actually begins.
						startRecording();
						break;
					case STATE_END:
						// Hands the finished take's path to the activity.
						act.setFilename(filename, false);
						break;
				}
			}
		});

		// waveform
		this.waveformView = (CommonWaveformView)findViewById(R.id.waveform);
		this.waveformView.setListener(this);

		this.checkNoiseReduction = (CheckBox)this.findViewById(R.id.CheckNoiseReduction);
		this.checkNoiseReduction.setChecked(act.bank.getNoiseReduction());
		this.checkNoiseReduction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				act.bank.setNoiseReduction(isChecked);
			}
		});

		// Applies the step 1 layout and starts the account query that fills progressStorage.
		updateView();
		updateStorage();
		Util.changeFont((ViewGroup)this.getWindow().getDecorView());
	}

	/**
	 * Duration also updates the activity's player; duration and count-down change the metronome's
	 * length, so the cached track is dropped; format only switches the compressed flag and the
	 * sample-rate row.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		if (group == radioGroupDuration) {
			// mapDurations.get returns 0 for an id it does not hold.
			act.bank.setDuration(mapDurations.get(checkedId));
			act.updatePlayerDuration();
			deleteMetronome();
		}
		if (group == radioCountDown) {
			act.bank.setCountDown(mapCountDown.get(checkedId));
			deleteMetronome();
		}
		if (group == radioGroupFormat) {
			act.bank.setCompressed(radioGroupFormat.getCheckedRadioButtonId() == R.id.RadioFormatAmr);
			if (act.bank.isCompressed()) {
				findViewById(R.id.TableRowSampleRate).setVisibility(View.INVISIBLE);
			}
			else {
				findViewById(R.id.TableRowSampleRate).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Stores the chosen rate index, the first rate doStartRecording tries.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		act.bank.setSampleRateIndex(spinnerSampleRate.getSelectedItemPosition());
		deleteMetronome();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}

	/**
	 * Any move of either volume bar drops the cached track, since both volumes go into the
	 * save_bank request that renders it.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		deleteMetronome();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}


	/**
	 * Both dismiss and cancel, which also covers outside touches, cancel the activity's tasks and
	 * stop playback and recording before the dialog goes away.
	 */
	@Override
	public void dismiss() {
		Task.cancelAll(act);
		this.close();
		super.dismiss();
	}

	@Override
	public void cancel() {
		Task.cancelAll(act);
		this.close();
		super.cancel();
	}

	/**
	 * Stops the metronome player and, if a take is recording, stops and frees the recorder;
	 * stopRecording then moves to review when a file name is set.
	 */
	public void close() {
		if (this.player != null && this.player.isPlaying()) {
			this.player.stop();
		}
		if (this.mRecorder != null) {
			this.stopRecording();
		}
	}


	/**
	 * Fetches account info in a Task and saves it into ModelSettings; the callback then reads used
	 * and maximum storage back from ModelSettings and shows them as a percentage and as text.
	 */
	protected void updateStorage() {

		TaskListener<Request> callback = new TaskListener<Request>() {
			@Override
			public void onTaskFinished(Task<Request> task) {
				act.app().handleMessages(act);
				if (task.failed()) {
					task.getError().printStackTrace();
					Util.showError(act, task.getError());
				}
				else {
					try {
						ModelSettings.instance().saveAccountInfo(act, task.getResult().getContentAsXml());
						long used = ModelSettings.instance().getStorageUsed();
						long total = ModelSettings.instance().getStorageMax();
						if (ModelSettings.debug) Log.v("storage_used", used + "");
						if (used > 0) {
							// Percentage in long arithmetic, e.g. used 250 of total 1000 gives 25.
							progressStorage.setProgress((int)(100 * used / total));
						}
						else {
							progressStorage.setProgress(0);
						}
						progressStorage.setText(Conversions.formatSizeKB(used) + " " + act.getString(R.string.of) + " " + Conversions.formatSizeKB(total));
						progressStorage.invalidate();
					} catch (XmlPullParserException e) {
						Util.showError(act, e);
					} catch (IOException e) {
						Util.showError(act, e);
					}
				}
			}
		};

		Task<Request> getInfoRequest = Task.getOrCreate(act, callback, App.TASK_REQUEST_GET_INFO_ACCOUNT);
		getInfoRequest.run(act, new Callable<Request>() {
			public Request call() throws Exception {
				Request request = new Request(act, act.app());
				HashMap<String,String> params = new HashMap<String, String>();
				params.put("service", "get_account_info");
				request.addParameters(params);
				request.run();
				return request;
			}
		});
	}

	/**
	 * Resets the shared button texts and icon, then sets each panel's visibility for the state;
	 * every branch sets the same widgets, so none keeps a value from the previous step.
	 */
	protected void updateView() {
		textTitle.setVisibility(View.VISIBLE);
		bNext.setText(act.getString(R.string.next));
		bPrev.setText(act.getString(R.string.prev));
		bNext.setCompoundDrawablesWithIntrinsicBounds(null, null, act.getResources().getDrawable(R.drawable.btn_ico_next), null);
		switch (currentState) {
			case STATE_INIT:
				tableSettings.setVisibility(View.VISIBLE);
				tableMetronome.setVisibility(View.GONE);
				bPlay.setVisibility(View.GONE);
				bPrev.setVisibility(View.GONE);
				bNext.setVisibility(View.VISIBLE);
				linearRecording.setVisibility(View.GONE);
				waveformView.setVisibility(View.GONE);
				checkNoiseReduction.setVisibility(View.GONE);
				textStep.setText(act.getString(R.string.step) + " 1 " + act.getString(R.string.of) + " 4");
				textTitle.setVisibility(View.GONE);
				break;
			case STATE_METRONOME:
				tableSettings.setVisibility(View.GONE);
				tableMetronome.setVisibility(View.VISIBLE);
				bPlay.setVisibility(View.GONE);
				bPrev.setVisibility(View.VISIBLE);
				bNext.setVisibility(View.VISIBLE);
				bNext.setText(act.getString(R.string.record_start));
				bNext.setCompoundDrawablesWithIntrinsicBounds(null, null, act.getResources().getDrawable(R.drawable.vumeter_clip_0), null);
				linearRecording.setVisibility(View.GONE);
				waveformView.setVisibility(View.GONE);
				checkNoiseReduction.setVisibility(View.GONE);
				textStep.setText(act.getString(R.string.step) + " 2 " + act.getString(R.string.of) + " 4");
				textTitle.setText(R.string.record_step_metronome);
				textTitle.setVisibility(View.GONE);
				break;
			case STATE_RECORDING:
				tableSettings.setVisibility(View.GONE);
				tableMetronome.setVisibility(View.GONE);
				bPlay.setVisibility(View.GONE);
				bPrev.setText(act.getString(R.string.discard_record));
				bPrev.setVisibility(View.VISIBLE);
				bNext.setVisibility(View.GONE);
				linearRecording.setVisibility(View.VISIBLE);
				waveformView.setVisibility(View.GONE);
				checkNoiseReduction.setVisibility(View.GONE);
				textStep.setText(act.getString(R.string.step) + " 3 " + act.getString(R.string.of) + " 4");
				textTitle.setText(R.string.record_step_recording);
				break;
			case STATE_END:
				tableSettings.setVisibility(View.GONE);
				tableMetronome.setVisibility(View.GONE);
				bPlay.setVisibility(View.VISIBLE);
				bPrev.setText(act.getString(R.string.discard_record));
				bPrev.setVisibility(View.VISIBLE);
				bNext.setVisibility(View.VISIBLE);
				linearRecording.setVisibility(View.GONE);
				waveformView.setVisibility(View.VISIBLE);
				checkNoiseReduction.setVisibility(View.VISIBLE);
				textStep.setText(act.getString(R.string.step) + " 4 " + act.getString(R.string.of) + " 4");
				textTitle.setText(R.string.record_step_end);
				break;
		}
	}

	/**
	 * Deleting the cache file is how each option change invalidates the track; startRecording
	 * checks for the file to decide whether to request a new one.
	 */
	private void deleteMetronome() {
		if (metronomeFile.exists()) {
			metronomeFile.delete();
		}
	}

	/**
	 * Stops both players and frees the recorder without calling its stop, then clears the file
	 * name and returns to the metronome step. The null name makes a pending delayed stop or crop
	 * callback skip the discarded take.
	 */
	private void resetFilename() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.stop();
		}
		if (player != null && player.isPlaying()) {
			player.stop();
		}
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		filename = null;
		currentState = STATE_METRONOME;
		updateView();
	}

	/**
	 * Reuses the cached metronome when it exists; otherwise it sends the current song, loop
	 * volume, count-down, metronome volume and click flag as a save_bank request, writes the reply
	 * into the cache file, and starts recording from the callback.
	 */
	void startRecording() {
		if (metronomeFile.exists()) {
			doStartRecording(metronomeFile);
		}
		else {
			TaskListener<Request> callback = new TaskListener<Request>() {
				@Override
				public void onTaskFinished(Task<Request> task) {
					if (task.failed()) {
						task.getError().printStackTrace();
						Util.showError(act, task.getError());
					}
					else {
						doStartRecording(metronomeFile);
					}
				}
			};

			final Task<Request> taskRequest = Task.getOrCreate(act, callback, 13);
			ProgressDialog progressDialog = new ProgressDialog(act);
			progressDialog.setTitle(act.getString(R.string.please_wait));
			taskRequest.setProgressDialog(progressDialog, 0);
			taskRequest.run(act, new Callable<Request>() {
				public Request call() throws Exception {
					Request req = new Request(act, act.app());
					HashMap<String,String> params = new HashMap<String, String>();
					params.put("service", "save_bank");
					params.put("quality", Integer.toString(ModelSettings.instance().getSoundCompressionEdit()));
					params.put("current_song", "" + act.app().modelContainer().getCurrentSong().getId());
	        		XmlSerializer serializer = Xml.newSerializer();
	        		StringWriter writer = new StringWriter();
					serializer.setOutput(writer);
					serializer.startDocument("UTF-8", true);
					serializer.startTag("", "banks");
					serializer.attribute(null, "current_song", act.app().modelContainer().getCurrentSong().getId() + "");
					// Player parameters cover the recorded bars; the volumes come straight from
					// the seek bars at request time.
					BankPlayerParams playerParams = new BankPlayerParams(act.app(), act.bank().getDuration());
					playerParams.setVolume(seekLoopVol.getProgress());
					playerParams.setMetronome(act.bank.getCountDown(), seekMetronomeVol.getProgress(), act.bank.getClickRecord());
					playerParams.toXml(serializer, act.app().modelContainer().getCurrentLoop());
					act.bank().getSong().toXml(serializer, false);
					serializer.endTag("", "banks");
					serializer.endDocument();
					params.put("parameters", writer.toString());
					req.addParameters(params);
					// On a server error that still confirmed the sync, the bank is marked clean
					// before the error is passed on to the callback.
					try {
						req.run();
					}
					catch (ExceptionLoopsError e) {
		            	if (e.confirmedSync) {
		            		act.setBankClean(req, act.bank().getSong());
		            	}
						throw e;
					}
					act.setBankClean(req, act.bank().getSong());
					// Any old file is replaced before the reply body is written into it.
					if (metronomeFile.exists()) {
						metronomeFile.delete();
					}
					metronomeFile.createNewFile();
					req.getContentAsFile(metronomeFile);
					return req;
				}
			});
		}
	}

	/**
	 * Runs mRecorder.start in a background Task. On failure, or if the recorder ends up in its
	 * error phase, the take is discarded and an error shown.
	 */
	void startAudioRecorder() {
		TaskListener<Boolean> callback = new TaskListener<Boolean>() {
			@Override
			public void onTaskFinished(Task<Boolean> task) {
				if (task.failed()) {
					resetFilename();
					task.getError().printStackTrace();
					Util.showError(act, task.getError());
				}
				else {
					if (mRecorder != null && mRecorder.getPhase() == AudioRecorder.Phase.ERROR) {
						Util.showError(act, R.string.recorder_error);
						resetFilename();
					}
				}
			}
		};
		Task<Boolean> taskRecord = Task.getOrCreate(act, callback, 13);
		taskRecord.run(act, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				mRecorder.start(act);
				return true;
			}
		});
	}

	/**
	 * Stops the activity player, shows the recording step, reserves the take file and builds the
	 * recorder, then wires the metronome player: its progress drives the beat counter and
	 * vibration, and its stop schedules stopRecording and the crop.
	 */
	void doStartRecording(File metromone) {
		act.stopPlayer();
		currentState = STATE_RECORDING;
		updateView();
		try {
			// The extension follows the format: AMR when compressed, WAV otherwise.
			File file = CacheFile.instance().reserve("record" + (act.bank.isCompressed() ? ".amr" : ".wav"));
			filename = file.getAbsolutePath();
		} catch (Exception e) {
			resetFilename();
			Util.showError(act, e);
			return;
		}
		boolean recordingDirectly = ModelSettings.instance().getRecordingDirectly();
		if (act.bank.isCompressed()) {
			// Compressed takes pass zeros for source, rate, channel and encoding.
			mRecorder = new AudioRecorder(false, 0, 0, 0, 0, recordingDirectly);
		}
		else {
			int i = act.bank.getSampleRateIndex();
			int encoding = AudioFormat.ENCODING_PCM_16BIT;
			if (ModelSettings.debug) {
				Log.v("sample_rate", i + " " + encoding);
			}
			// try the next sample rates until the recorder initializes
			do {
				// force recreation
				if (mRecorder != null) {
					mRecorder.release();
					mRecorder = null;
				}
				mRecorder = new AudioRecorder(true, MediaRecorder.AudioSource.MIC,
																			ModelBankRecord.sampleRates[i], AudioFormat.CHANNEL_CONFIGURATION_MONO,
																			encoding, recordingDirectly);
				// Starting from the saved index, each pass tries the next rate until a recorder
				// reaches INITIALIZING or the list runs out; e.g. a failing saved index 1 moves on
				// to index 2. After the last entry the last recorder is kept and checked below.
				i++;
			}
			while (i < ModelBankRecord.sampleRates.length & mRecorder.getPhase() != AudioRecorder.Phase.INITIALIZING);
		}
		// A recorder left in ERROR by either branch discards the take before the metronome plays.
		if (mRecorder.getPhase() == AudioRecorder.Phase.ERROR) {
			resetFilename();
			Util.showError(act, R.string.recorder_error);
		}
		else {
			// lets go
			mRecorder.setOutputFile(filename);
			mRecorder.prepare();
			mHandler = new Handler();
			if (ModelSettings.debug) {
				Log.v("start_record", filename);
			}
			try {
				player = new MusicPlayerMP();
				player.setLoop(false);
				player.setSource(metromone);
				player.setOnPlayerStopListener(new MusicPlayer.OnPlayerStopListener() {
					public void onPlayerStop() {
						// After DELAY_AFTER_STOP ms this stops the recorder, which shows the
						// review step, then crops the count-in unless the take was discarded
						// meanwhile.
						mHandler.postDelayed(new Runnable() {
							public void run() {
								stopRecording();
								try {
									if (filename != null) {
										// The crop starts at the count-in length minus
										// CUT_BEFORE_START, so half a second before the first
										// recorded bar is kept; e.g. a 2 s count-in starts the
										// crop at 1.5 s.
										doCutFile(act.bank.getCountDownSeconds() - CUT_BEFORE_START);
									}
								} catch (Exception e) {
									resetFilename();
									Util.showError(act, e);
								}
							}
						}, DELAY_AFTER_STOP);
				    }
				});
				final boolean withVibrate = act.bank.getVibrateRecord();
				int delay = 500;

				textCount.setTextColor(Color.parseColor("#FF5E00"));
				textCount.setText("");
				// Total beats, count-in bars plus recorded bars; e.g. 2 bars and 1 count-in bar at
				// 4 beats gives 12.
				final int duration = (act.bank.getDuration() + act.bank.getCountDown()) * act.bank.getBeatsInBar();
				// Player length is the same bar count converted to milliseconds at the song's BPM.
				player.setDuration((int)(Conversions.compassToSeconds(act.song().getBpm(), act.bank.getDuration() + act.bank.getCountDown(), act.bank.getBeatsInBar()) * 1000));
				player.setOnPlayerProgressListener(new MusicPlayer.OnPlayerProgressListener() {
					public void onPlayerProgressChange(float progress) {
						if (progress > 0) {
							// Beat index from the progress fraction, e.g. progress 0.5 of 12 beats
							// is beat 6.
							count = (int)(duration * progress);
							// Beats on a bar line get the accent color and a 25 ms buzz, the
							// others white and 15 ms.
							if (count % act.bank.getBeatsInBar() == 0) {
								textCount.setTextColor(Color.parseColor("#FF5E00"));
								if (withVibrate) {
									vibrator.vibrate(25);
								}
							}
							else {
								textCount.setTextColor(Color.parseColor("#FFFFFF"));
								if (withVibrate) {
									vibrator.vibrate(15);
								}
							}
							// Counts relative to the first recorded beat: with 1 count-in bar of 4
							// beats, beats 0 to 3 show -4 to -1, beat 4 shows Go!, then 1, 2 and
							// so on.
							int actual = count - act.bank.getCountDown() * act.bank.getBeatsInBar();
							if (actual != 0) {
								textCount.setText(actual + "");
							} else {
								textCount.setText("Go!");
							}
							// The next callback recomputes count from progress, replacing this
							// increment.
							count++;
						}
					}
					// Reports the beat total as the number of progress points.
					public int getProgressPoints() { return duration; }
				}, delay);
				System.gc();
				// The recorder Task is launched just before the metronome starts playing.
				startAudioRecorder();
				player.play();
			}
			catch (Exception e) {
				resetFilename();
				Util.showError(act, e);
			}
		}
	}

	/**
	 * Does nothing without an active recorder; otherwise stops and frees it and moves to review
	 * only while a take file is still set.
	 */
	void stopRecording() {
		if (ModelSettings.debug && filename != null) {
			Log.v("stop_recording", filename);
		}
		if (mRecorder == null) return;
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;
		if (filename != null) {
			currentState = STATE_END;
			updateView();
		}
	}

	/**
	 * Loads the raw take to turn startTime into a frame, then in a Task writes the frames from
	 * there to the end into filename plus .tmp and reads that copy back; the callback puts the
	 * copy in place of the original and reloads it for review.
	 */
	private void doCutFile(float startTime) throws ExceptionLoopsInfo, FileNotFoundException, IOException, ExceptionRecordingFailed {
		loadSoundFile();
		waveformView.setSoundFile(soundFile);
		final int startFrame = waveformView.secondsToFrames(startTime);
		final int endFrame = soundFile.getNumFrames();
		if (ModelSettings.debug) {
			Log.v("cutting_from", startTime + "");
			Log.v("start_frame", startFrame + "");
			Log.v("end_frame", endFrame + "");
		}
		TaskListener<Boolean> callback = new TaskListener<Boolean>() {
			@Override
			public void onTaskFinished(Task<Boolean> task) {
				if (task.failed()) {
					task.getError().printStackTrace();
					Util.showError(act, task.getError());
				}
				else if (filename != null) {
					// The original is deleted first because the copy is renamed to its name.
					File oldFile = new File(filename);
					oldFile.delete();
					File newFile = new File(filename + ".tmp");
					newFile.renameTo(oldFile);
					loadFromFile();
				}
			}
		};
		final Task<Boolean> task = Task.getOrCreate(act, callback, App.TASK_CROP_AUDIO);
		ProgressDialog progressDialog = new ProgressDialog(act);
		progressDialog.setTitle(act.getString(R.string.processing));
		task.setProgressDialog(progressDialog);
		task.run(act, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				File outFile = new File(filename + ".tmp");
				// Copies endFrame - startFrame frames, e.g. start 30 and end 500 copy 470.
				soundFile.WriteFile(outFile, startFrame, endFrame - startFrame);
				SeekTest progressListener = new SeekTest();
				// SeekTest returns true for every progress report.
				SoundFormat.create(filename + ".tmp", progressListener);
				return true;
			}
		});
	}

	/**
	 * Reopens the current take for review; a missing file, a failed decode or any other error
	 * shows a message and discards the take.
	 */
	private void loadFromFile() {
		if (filename != null) {
			File file = new File(filename);
			if (!file.exists()) {
				Util.showError(act, act.getString(R.string.file_not_exists) + " " + filename, false);
				resetFilename();
				return;
			}
			try {
				loadSoundFile();
				finishOpeningSoundFile();
			} catch (java.io.FileNotFoundException e) {
				Util.showError(act, act.getString(R.string.file_not_exists) + " " + filename, false);
				resetFilename();
				return;
			} catch (Exception e) {
				Util.showError(act, e);
				resetFilename();
				return;
			}
		}
	}

	/**
	 * SoundFormat.create returns null for a format it can't read; the message then names the
	 * extension, e.g. take.ogg reports ogg, or reports a missing extension for a name without a
	 * dot, and the take is discarded.
	 */
	private void loadSoundFile() throws java.io.FileNotFoundException, java.io.IOException, ExceptionRecordingFailed {
		// Try to load the file as a SoundFile.
		File file = new File(filename);
		soundFile = SoundFormat.create(file.getAbsolutePath(), null);
		if (soundFile == null) {
			String[] components = file.getName().toLowerCase().split("\\.");
			String err;
			if (components.length < 2) {
				err = act.getString(R.string.no_extension_error);
			} else {
				err = act.getString(R.string.bad_extension_error) + " " +
				components[components.length - 1];
			}
			resetFilename();
			Util.showError(act, err, false);
			return;
		}
	}

	/**
	 * Puts the start marker and the playback cursor at the loop start, CUT_BEFORE_START plus the
	 * bank shift, resets the scroll to 0, scales heights to screen density and stores maxPos for
	 * clamping; the two durations are only logged.
	 */
	private void finishOpeningSoundFile() {
		waveformView.setSoundFile(soundFile);
		int shiftPos =  waveformView.secondsToPixels(CUT_BEFORE_START + act.bank.getShift());
		waveformView.setParameters(shiftPos, 0, shiftPos);
		waveformView.setPlayback(shiftPos);

		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		waveformView.recomputeHeights(metrics.density);
		mOffset = 0;
		mOffsetGoal = 0;
		maxPos = waveformView.maxPos();
		double sampleSeconds = waveformView.pixelsToSeconds(maxPos);
		float deviceSeconds = act.bank().getLengthSeconds();
		if (ModelSettings.debug) {
			Log.v("Sample duration", sampleSeconds + " sec");
			Log.v("Device duration", deviceSeconds + " sec");
		}
		waveformView.invalidate();
	}

	/**
	 * Clamps a pixel position to 0..maxPos, e.g. -5 gives 0 and maxPos + 3 gives maxPos.
	 */
	private int trap(int pos) {
		if (pos < 0) {
			return 0;
		}
		if (pos > maxPos) {
			return maxPos;
		}
		return pos;
	}

	/**
	 * Ignored while dragging. Otherwise clamps so the view's middle stays on the waveform: with
	 * maxPos 1000 and width 400, a goal of 900 becomes 800, and a negative goal becomes 0. Only
	 * the goal is set; updateWaveForm moves toward it.
	 */
	private void setOffsetGoalNoUpdate(int offset) {
		if (mTouchDragging) {
			return;
		}
		mOffsetGoal = offset;
		if (mOffsetGoal + mWidth / 2 > maxPos) {
			mOffsetGoal = maxPos - mWidth / 2;
		}
		if (mOffsetGoal < 0) {
			mOffsetGoal = 0;
		}
	}

	/**
	 * While mPlayer plays, moves the cursor to the playback time and aims the scroll to keep the
	 * cursor mid-view; otherwise hides the cursor with -1. Then steps the scroll toward its goal
	 * and redraws.
	 */
	private synchronized void updateWaveForm() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			int now = mPlayer.getCurrentPosition();
			int playbackPos = waveformView.millisecsToPixels(now);
			waveformView.setPlayback(playbackPos);
			setOffsetGoalNoUpdate(playbackPos - mWidth / 2);
		}
		else {
			waveformView.setPlayback(-1);
		}
		if (!mTouchDragging) {
            int offsetDelta;
            // A tenth of the gap when more than 10 px away, else one pixel; e.g. offset 0 and goal
            // 100 move 10, offset 95 and goal 100 move 1.
            if (mOffsetGoal < mOffset - 10) {
                offsetDelta = (mOffsetGoal - mOffset) / 10;
            } else if (mOffsetGoal < mOffset) {
                offsetDelta = -1;
            } else if (mOffsetGoal > mOffset + 10) {
                offsetDelta = (mOffsetGoal - mOffset) / 10;
            } else if (mOffsetGoal > mOffset){
                offsetDelta = 1;
            } else {
            	offsetDelta = 0;
            }
            mOffset += offsetDelta;
        }
        waveformView.setParameters(mStartPos, mEndPos, mOffset);
        waveformView.invalidate();
	}

	/**
	 * Refreshes the waveform and reposts itself every 200 ms while mPlayer plays; the first run is
	 * posted by the play button.
	 */
	private Runnable timerPlayer = new Runnable() {
		public void run() {
			updateWaveForm();
			if (mPlayer != null && mPlayer.isPlaying()) {
				mHandler.postDelayed(timerPlayer, 200);
			}
		}
	};

	/**
	 * Records the view's width for centering and continues the update when the scroll is off its
	 * goal or playback is running.
	 */
	@Override
	public void waveformDraw() {
		mWidth = waveformView.getMeasuredWidth();
		if (mOffsetGoal != mOffset) {
			updateWaveForm();
		} else if (mPlayer != null && mPlayer.isPlaying()) {
			updateWaveForm();
		}
	}

	@Override
	public void waveformFling(float x) {
	}

	/**
	 * Captures the start x and offset so moves scroll by the finger's travel.
	 */
	@Override
	public void waveformTouchStart(float x) {
		mTouchDragging = true;
		mTouchStart = x;
		mTouchInitialOffset = mOffset;
		mWaveformTouchStartMsec = System.currentTimeMillis();
	}

	@Override
	public void waveformTouchMove(float x) {
		// Dragging left raises the offset: start x 200, now 150 and initial offset 40 give 90,
		// then trap clamps it.
		mOffset = trap((int)(mTouchInitialOffset + (mTouchStart - x)));
		updateWaveForm();
	}

	@Override
	public void waveformTouchEnd() {
		// Pins the goal to where the drag left the scroll, so easing does not pull it back.
		mTouchDragging = false;
		mOffsetGoal = mOffset;
		long elapsedMsec = System.currentTimeMillis() - mWaveformTouchStartMsec;
		if (elapsedMsec < 300) {
			if (mPlayer != null) {
				mPlayer.isPlaying();
			}
		}
	}

	/**
	 * Progress listener that returns true for every report.
	 */
	private class SeekTest implements SoundFormat.ProgressListener  {
		public boolean reportProgress(double fractionComplete) {
			return true;
		}
	}

}
