/*
 * Runs a dialog where the user tunes the playback latency setting while listening. A seek bar,
 * offset by 200, maps to the stored loop delay in milliseconds, and two image buttons step it by
 * one. The player alternates between two cached calibration samples, each downloaded from the
 * server when it is not cached yet. A progress view drawn over a waveform bitmap is shifted by the
 * delay, so the user can line the picture up with the sound. onStop ends the alternation, stops
 * playback and frees the bitmap.
 */
package net.pellaro.android.Views.Preferences;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.CacheFile;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.FileRequest;
import net.pellaro.android.Utils.MusicPlayer;
import net.pellaro.android.Utils.MusicPlayerMPPool;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Editor.CommonProgressView;

public class DialogCalibratePlayback extends Dialog  {
	SeekBar seekLatency;
	ModelSettings settings;
	TextView textLatency;
	public ImageView bNoteMinus, bNotePlus;
	MusicPlayerMPPool player;
	File ogg1, ogg2, lastSource;
	boolean forceStop;
	CommonProgressView imageSample;
	/**
	 * Delay as a fraction of the player duration, which is subtracted from reported progress; for
	 * example, a 50 ms delay with a 2000 ms duration gives 0.025.
	 */
	float delayRatio;
	ProgressDialog downloadDialog;
	Bitmap bitmap;
	PreferencesAct act;
	
	
	public DialogCalibratePlayback( PreferencesAct act) {
		super(act,  R.style.PellaroThemeDialog);
		forceStop = false;
		delayRatio = 0;
		setCanceledOnTouchOutside(true);
		this.act = act;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		player = new MusicPlayerMPPool();
		// The duration is in milliseconds and must be set before delayRatio is computed from it in
		// the seek listener.
		player.setDuration((int)(Conversions.compassToSeconds(120, 4, 4) * 1000));
		settings = ModelSettings.instance();
		getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);		
		// Window features must be requested before setContentView, otherwise Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dialog_calibrate_playback);
		TextView textTitle = (TextView)findViewById(R.id.title);
		textTitle.setText(R.string.play_latency);
		
		imageSample = (CommonProgressView)findViewById(R.id.ImageSample);
		bitmap = BitmapFactory.decodeResource(act.getResources(), R.drawable.calibrate_play_wave);
		imageSample.setImageBitmap(bitmap );
		imageSample.setVisibility(View.VISIBLE);
		textLatency = (TextView)findViewById(R.id.TextLatency);
		seekLatency = (SeekBar)findViewById(R.id.SeekLatency );
		// The seek bar is offset by 200 so that negative delays can be selected
		seekLatency.setProgress(ModelSettings.instance().getLoopDelay() + 200);
		seekLatency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean user) {
				// Undo the 200 offset; progress 150 stores -50 ms. updateUI reads the setting
				// back, so it must run after this store.
				settings.setLoopDelay(value - 200);
				updateUI();
				if (player != null)
					delayRatio = (float)(value - 200) / (float)player.getDuration();
			}			
		});
		
		bNoteMinus =(ImageView)findViewById(R.id.ButtonMinus);
		bNoteMinus.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				int pos = seekLatency .getProgress();
				// The bounds checks here and in the plus button keep progress within 0 to the
				// bar's maximum.
				if (pos > 0) seekLatency .setProgress(pos -1); 
			}
		});
		bNotePlus =(ImageView)findViewById(R.id.ButtonPlus);
		bNotePlus.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				int pos = seekLatency .getProgress();
				if (pos < seekLatency .getMax()) seekLatency .setProgress(pos + 1); 
			}
		});
		
		player.setOnPlayerProgressListener(new MusicPlayer.OnPlayerProgressListener() {			
			@Override
			public void onPlayerProgressChange(float progress) {
				// Subtracting the ratio moves the drawn position back by the delay, so a positive
				// delay draws the cursor behind the audio.
				imageSample.onPlayerProgressChange(progress - delayRatio);				
			}			
			@Override
			public int getProgressPoints() {
				return 64;
			}
		});
		player.setLoop(false);
		ogg1 = CacheFile.instance().get("calibrate1.ogg");
		// When a sample is missing, a download starts in the background; playing stays blocked
		// until checkFiles finds both files.
		if (ogg1 ==  null) {
			downloadDialog = new ProgressDialog(act);
			downloadDialog.setTitle(R.string.processing);			
			downloadSound(1);
		}
		ogg2 = CacheFile.instance().get("calibrate2.ogg"); 
		if (ogg2 ==  null) {
			downloadDialog = new ProgressDialog(act);
			downloadDialog.setTitle(R.string.processing);			
			downloadSound(2);
		}
		Button bPlay = (Button)findViewById(R.id.ButtonPlay);
		bPlay.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The button toggles playback. The files are re-read from the cache on each press,
				// so downloads that finish after onCreate are picked up.
				if (player.isPlaying()) player.stop();
				else {
					if (checkFiles()) {	
						startPlayer();
					}
				}
			}			
		});

		updateUI();
		Util.changeFont((ViewGroup)getWindow().getDecorView());
	}

	/**
	 * Returns true only when both samples are cached, and refreshes ogg1 and ogg2 for startPlayer.
	 */
	private boolean checkFiles() {
		ogg1 = CacheFile.instance().get("calibrate1.ogg");
		if (ogg1 !=  null) {
			ogg2 = CacheFile.instance().get("calibrate2.ogg");
			if (ogg2 !=  null) return true;
		}
		return false;
	}
	
	private void updateUI() {
		int delay = ModelSettings.instance().getLoopDelay();
	    // Only positive values get a plus sign: 20 shows "+20 ms", 0 shows "0 ms", and -30 shows
	    // "-30 ms".
	    textLatency.setText((delay > 0 ? "+" + delay: delay) + " ms");
	}
	
	/**
	 * Playback always starts with the first sample; the completion listener then swaps sources
	 * after each run.
	 */
	private void startPlayer() {
		lastSource = ogg1 ;
		player.setSource(ogg1);
		player.setOnPlayerCompletitionListener(new MusicPlayer.OnPlayerCompletitionListener() {
			@Override
			public void onPlayerPreCompletition() {
			}

			@Override
			public void onPlayerPostCompletition() {
				// Alternate between both calibration samples until stopped
				if (!forceStop) { 
					// A reference comparison is enough because lastSource is only ever assigned
					// one of the two fields.
					if (lastSource == ogg1)				
						lastSource = ogg2	;
					else 
						lastSource = ogg1;
					player.setSource(lastSource);
				try {
					player.play();
				} catch (Exception e) {
					e.printStackTrace();
					Util.showError(act, e);
				} 
				}
			}			
		});
		try {
			System.gc();
			player.play();
		} catch (Exception e) {
			e.printStackTrace();
			Util.showError(act, e);
		}		
	}
	
	private void downloadSound(final int number) {
		final ProgressDialog dialog = new ProgressDialog(act);
		dialog.setTitle(R.string.processing);

		Task.TaskListener<FileRequest> callback = new Task.TaskListener<FileRequest>() {
			@Override
			public void onTaskFinished(Task<FileRequest> task) {
				// A failure is only reported. Nothing retries, so play stays inactive until the
				// dialog is created again.
				if (task.failed()) {
					task.getError().printStackTrace();
					Util.showError(act ,task.getError() );					
				}
			}
		};
		Task<FileRequest> taskRequest = Task.getOrCreate(
				act, callback, 14 + number); // one task per sound, so that both downloads run
		taskRequest.setProgressDialog(dialog, 0);
		taskRequest.run(act, new Callable<FileRequest>() {
			@Override
			public FileRequest call() throws Exception {
				FileRequest req = new FileRequest(act, settings.getServerUrl() + "/res/calibrate" + number + ".ogg");
				req.run();
				// The cache name matches the one checkFiles looks up, so a finished download makes
				// the sample playable.
				File file	= CacheFile.instance().reserve("calibrate" + number + ".ogg");
				req.getContentAsFile(file);
				return req;
			}
		});
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		// The flag is set before stopping, so a completion callback that arrives later does not
		// switch samples and play again.
		forceStop = true;
		if (player != null && player.isPlaying()) player.stop();
		// The null check, together with clearing the field, stops a second onStop from recycling
		// the bitmap twice.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}	
}
