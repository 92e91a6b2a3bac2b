package net.pellaro.android.Views.Editor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import net.pellaro.android.App;
import net.pellaro.android.R;
import net.pellaro.android.SoundFormats.SoundFormat;
import net.pellaro.android.Utils.CacheFile;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;

/**
 * Crops the sound file given as the intent's data (a plain path): its waveform with a start and an
 * end marker, which are dragged or set at the playhead, zoom, and play of the selection. The
 * selection is at most maxDuration seconds. Save writes it into "filePrefix.extension" in the cache
 * and hands that file to uploadSample.
 */
public abstract class FilePickerCropBaseAct extends Activity implements CommonWaveformView.WaveformListener {

	protected float maxDuration = Float.MAX_VALUE;
	protected String filePrefix;
	protected FilePickerCropBaseAct act = this;

	private String path;
	private SoundFormat soundFile;
	private CommonWaveformView waveformView;
	private View startMarker;
	private View endMarker;
	private TextView textInfo;
	private TextView textStart;
	private TextView textEnd;
	private ImageButton buttonPlay;
	private ImageButton buttonZoomIn;
	private ImageButton buttonZoomOut;
	private MediaPlayer player;
	private Handler handler = new Handler();
	// Selection and playhead, in seconds.
	private double startSec;
	private double endSec;
	private double playheadSec;
	private int offset;
	private int width;
	private float density;
	private float touchStart;
	private int touchInitialOffset;
	private long touchStartMsec;
	// Marker being dragged: 0 none, 1 start, 2 end.
	private int touchMarker;

	public App app() {
		return (App) getApplication();
	}

	protected abstract void uploadSample(String filename);

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.file_picker_crop);
		density = getResources().getDisplayMetrics().density;
		waveformView = (CommonWaveformView) findViewById(R.id.waveform);
		waveformView.setListener(this);
		startMarker = findViewById(R.id.startmarker);
		endMarker = findViewById(R.id.endmarker);
		textInfo = (TextView) findViewById(R.id.info);
		textStart = (TextView) findViewById(R.id.starttext);
		textEnd = (TextView) findViewById(R.id.endtext);
		buttonPlay = (ImageButton) findViewById(R.id.play);
		buttonZoomIn = (ImageButton) findViewById(R.id.zoom_in);
		buttonZoomOut = (ImageButton) findViewById(R.id.zoom_out);
		buttonPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (player != null) stopPlaying();
				else startPlaying();
			}
		});
		buttonZoomIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				waveformView.zoomIn();
				offset = waveformView.secondsToPixels(startSec) - width / 2;
				update();
			}
		});
		buttonZoomOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				waveformView.zoomOut();
				offset = waveformView.secondsToPixels(startSec) - width / 2;
				update();
			}
		});
		findViewById(R.id.mark_start).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setSelection(playheadSec, endSec, true);
			}
		});
		findViewById(R.id.mark_end).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setSelection(startSec, playheadSec, false);
			}
		});
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		loadFile();
	}

	@Override
	protected void onDestroy() {
		stopPlaying();
		Task.cancelAll(this);
		super.onDestroy();
	}

	private void loadFile() {
		path = getIntent().getData().getPath();
		final Task<SoundFormat> task = Task.getOrCreate(this, new Task.TaskListener<SoundFormat>() {
			public void onTaskFinished(Task<SoundFormat> task) {
				if (task.failed()) {
					Util.showError(act, task.getError(), true);
					return;
				}
				soundFile = task.getResult();
				if (soundFile == null) {
					String name = new File(path).getName().toLowerCase();
					String err = name.indexOf('.') < 0 ? getString(R.string.no_extension_error)
							: getString(R.string.bad_extension_error) + " " + Util.getExtensionFromFilename(name);
					Util.showError(act, err, true);
					return;
				}
				waveformView.setSoundFile(soundFile);
				waveformView.recomputeHeights(density);
				setSelection(0, duration(), true);
			}
		}, App.TASK_CROP_AUDIO);
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.loading));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		task.setProgressDialog(progressDialog);
		task.run(this, new Callable<SoundFormat>() {
			public SoundFormat call() throws Exception {
				return SoundFormat.create(path, new SoundFormat.ProgressListener() {
					public boolean reportProgress(double fractionComplete) {
						task.setProgress((int) (fractionComplete * 100));
						return true;
					}
				});
			}
		});
	}

	private double duration() {
		return (double) soundFile.getNumFrames() * soundFile.getSamplesPerFrame() / soundFile.getSampleRate();
	}

	/**
	 * Keeps the selection inside the sound, start before end and at most maxDuration long: the
	 * marker that was not moved follows the one that was.
	 */
	private void setSelection(double start, double end, boolean movedStart) {
		start = Math.max(0, Math.min(start, duration()));
		end = Math.max(0, Math.min(end, duration()));
		if (movedStart) {
			end = Math.max(end, start);
			if (end - start > maxDuration) end = start + maxDuration;
		} else {
			start = Math.min(start, end);
			if (end - start > maxDuration) start = end - maxDuration;
		}
		startSec = start;
		endSec = end;
		if (playheadSec < startSec || playheadSec > endSec) playheadSec = startSec;
		update();
	}

	private void update() {
		if (soundFile == null) return;
		int startPos = waveformView.secondsToPixels(startSec);
		int endPos = waveformView.secondsToPixels(endSec);
		offset = Math.max(0, Math.min(offset, waveformView.maxPos() - width / 2));
		waveformView.setParameters(startPos, endPos, offset);
		waveformView.setPlayback(waveformView.secondsToPixels(playheadSec));
		// The markers stand inside the selection, against its ends.
		placeMarker(startMarker, startPos - offset);
		placeMarker(endMarker, endPos - offset - endMarker.getWidth());
		textStart.setText(getString(R.string.time_seconds, startSec));
		textEnd.setText(getString(R.string.time_seconds, endSec));
		textInfo.setText(new File(path).getName() + "  " + getString(R.string.time_seconds, endSec - startSec)
				+ " " + getString(R.string.of) + " " + getString(R.string.time_seconds, duration()));
		buttonZoomIn.setEnabled(waveformView.canZoomIn());
		buttonZoomOut.setEnabled(waveformView.canZoomOut());
		buttonPlay.setImageResource(player != null ? R.drawable.btn_ico_stop : R.drawable.btn_ico_play);
		waveformView.invalidate();
	}

	private void placeMarker(View marker, int x) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) marker.getLayoutParams();
		params.leftMargin = x;
		marker.setLayoutParams(params);
	}

	/**
	 * Plays from the playhead to the end marker.
	 */
	private void startPlaying() {
		try {
			player = new MediaPlayer();
			player.setDataSource(path);
			player.prepare();
			player.seekTo((int) (playheadSec * 1000));
			player.start();
			handler.post(timerPlayer);
		} catch (Exception e) {
			player = null;
			Util.showError(act, e);
		}
		update();
	}

	private void stopPlaying() {
		handler.removeCallbacks(timerPlayer);
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		update();
	}

	private Runnable timerPlayer = new Runnable() {
		public void run() {
			if (player == null) return;
			playheadSec = player.getCurrentPosition() / 1000.0;
			if (playheadSec >= endSec || !player.isPlaying()) {
				playheadSec = Math.min(playheadSec, endSec);
				stopPlaying();
			} else {
				handler.postDelayed(timerPlayer, 50);
				update();
			}
		}
	};

	private void save() {
		stopPlaying();
		final int startFrame = waveformView.secondsToFrames(startSec);
		final int numFrames = waveformView.secondsToFrames(endSec) - startFrame;
		final Task<File> task = Task.getOrCreate(this, new Task.TaskListener<File>() {
			public void onTaskFinished(Task<File> task) {
				if (task.failed()) Util.showError(act, task.getError());
				else uploadSample(task.getResult().getAbsolutePath());
			}
		}, App.TASK_CROP_AUDIO);
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.processing));
		task.setProgressDialog(progressDialog);
		task.run(this, new Callable<File>() {
			public File call() throws Exception {
				File out = CacheFile.instance().reserve(filePrefix + "." + Util.getExtensionFromFilename(path).toLowerCase());
				soundFile.WriteFile(out, startFrame, numFrames);
				return out;
			}
		});
	}

	public void waveformTouchStart(float x) {
		touchStart = x;
		touchInitialOffset = offset;
		touchStartMsec = System.currentTimeMillis();
		int pos = (int) x + offset;
		int reach = (int) (24 * density);
		if (Math.abs(pos - waveformView.secondsToPixels(startSec)) <= reach) touchMarker = 1;
		else if (Math.abs(pos - waveformView.secondsToPixels(endSec)) <= reach) touchMarker = 2;
		else touchMarker = 0;
	}

	public void waveformTouchMove(float x) {
		double sec = waveformView.pixelsToSeconds((int) x + offset);
		if (touchMarker == 1) setSelection(sec, endSec, true);
		else if (touchMarker == 2) setSelection(startSec, sec, false);
		else {
			offset = (int) (touchInitialOffset + (touchStart - x));
			update();
		}
	}

	/**
	 * A short touch that did not move a marker puts the playhead there.
	 */
	public void waveformTouchEnd() {
		if (touchMarker == 0 && System.currentTimeMillis() - touchStartMsec < 300 && offset == touchInitialOffset) {
			playheadSec = Math.max(startSec, Math.min(endSec, waveformView.pixelsToSeconds((int) touchStart + offset)));
			if (player != null) player.seekTo((int) (playheadSec * 1000));
			update();
		}
	}

	public void waveformFling(float x) {
		if (touchMarker != 0) return;
		offset -= (int) (x / 4);
		update();
	}

	public void waveformDraw() {
		width = waveformView.getMeasuredWidth();
	}
}
