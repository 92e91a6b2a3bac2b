/*
 * Plays audio through a MediaPlayer, either streamed from a URL with asynchronous preparation or
 * from the local file in nextSource with blocking preparation. A CountDownTimer sends progress
 * fractions to progressListener. At the end of a pass the code restarts the same player, stops, or
 * switches to a new source while the replaced player waits in mpOld for a delayed release. In
 * performance mode a runnable on handlerNext, posted for duration plus the loop delay, makes that
 * switch instead of the completion callback. isPreparing and pausePending let pause and resume
 * work on a stream that is still preparing.
 */
package net.pellaro.android.Utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.pellaro.android.Models.ModelSettings;

public class MusicPlayerMP extends MusicPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private MediaPlayer mp; 
	/**
	 * Player replaced during a source switch; it is released one second later or by stop().
	 */
	private MediaPlayer mpOld;
	private OnPlayerStreamingListener streamingListener;

	/* Varibles de control de duraciones */
	
	CountDownTimer countDown;
	/**
	 * Tick interval in ms for the progress timer, which is the duration divided by the number of
	 * progress points.
	 */
	int progressDelay;
	/**
	 * Position in ms taken after the last completed seek; set back to 0 when a new stream starts.
	 */
	int seek=0;
	/**
	 * Set for streams, so progress comes from the player position instead of the time elapsed on
	 * the timer.
	 */
	boolean progressBasedOnPosition=false;
	boolean usePlayerDuration = false;
	
	public int getCurrentPosition(){
		try{
			return mp!=null && mp.isPlaying() ? mp.getCurrentPosition() : 0;
		}catch(IllegalStateException e){
			return 0;
		}
	}
	
	public void setSource(File file){
		super.setSource(file);
	}
	
	public void setUsePlayerDuration(){
		usePlayerDuration = true;
	}
	
	private boolean isPreparing;
	// A pause asked for while the stream prepares; the prepared stream then waits for resume.
	private boolean pausePending;
	
	/**
	 * A new stream starts only when nothing is playing; otherwise only the listener and the
	 * progress mode change. Playback begins in onPrepared.
	 */
	public void play(String url,OnPlayerStreamingListener streamingListener) throws IllegalStateException, IOException, ExceptionLoopsUnrechable {
		this.streamingListener = streamingListener;
		progressBasedOnPosition=true;
		if(mp==null || !mp.isPlaying()){
			seek=0;
			
			mp = new MediaPlayer();
			
			if(ModelSettings.debug)Log.v("url",url);
			
			mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					Log.v("MediPlayer info","What: " + what);
					Log.v("MediPlayer info","Extra: " + extra);
					return false;
				}
			});
			
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setOnErrorListener(this);
			mp.setOnCompletionListener(this);
			mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
				
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					MusicPlayerMP.this.streamingListener.onBufferingUpdate(percent);
					
					if(percent>= 100)mp.setOnBufferingUpdateListener(null);
				}
			});
			
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					if(mp!=null){
						isPreparing=false;
						// A pause that arrived during preparation leaves the prepared player idle
						// until resume() starts it.
						if(pausePending) return;
						MusicPlayerMP.this.streamingListener.startPlaying();
						mp.start(); 
						updateProgressListener();
					}
				}
			}); 
			
			mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer mp) {
					seek=mp.getCurrentPosition();
					updateProgressListener();
					
				}
			});
			try {
				mp.setDataSource(url);
			} catch (IOException e) {
				throw new ExceptionLoopsUnrechable("Network failed, please try again");
			}
			mp.prepareAsync();
			// Set after prepareAsync so that isPlaying() reports true and pause() waits for
			// onPrepared to clear it.
			isPreparing=true;
			pausePending=false;
		}
	}
	
	/**
	 * Prepares nextSource synchronously and reuses the existing player after a reset. If
	 * preparation fails or the file reports under 100 ms, the file is deleted outside debug mode,
	 * mp becomes null and ExceptionLoopsUnrechable is thrown.
	 */
	public void play() throws IllegalStateException, IOException,  ExceptionLoops {
		if(mp==null || !mp.isPlaying()){
			if(mp==null)mp = new MediaPlayer();
			else mp.reset();
			
			if(ModelSettings.debug)Log.v("playing",nextSource.getAbsolutePath());
			FileInputStream fis = new FileInputStream(nextSource);
			try{
				mp.setDataSource(fis.getFD());
				mp.prepare();
			}catch(IOException e){
				if(!ModelSettings.debug)nextSource.delete();
				mp = null;
				throw new ExceptionLoopsUnrechable("Network error. Please try again");
			}catch(IllegalStateException e){
				mp = null;
				throw e;
			}finally {
				fis.close();
			}
			
			if(usePlayerDuration){
				setDuration(mp.getDuration());
			}
			
			if(mp.getDuration() < 100){
				if(!ModelSettings.debug)nextSource.delete();
				mp = null;
				throw new ExceptionLoopsUnrechable("Network error. Please try again");
			}
			
			updateCompletitionCallback();
			currentSource = nextSource;
			// Native looping is used only when loop is set and the settings report that gapless
			// looping is available.
			if(loop && ModelSettings.instance().isGaplessPlaybackLoopAvailable()) mp.setLooping(true);
			mp.start();
			updateProgressListener();
			
		}
	}
	/**
	 * Restarts the progress timer. Example: a duration of 12000 with 60 points gives a 200 ms
	 * tick, and 0 points fall back to 1000 ms. Nothing runs when there is no listener or the
	 * duration is 100 or less.
	 */
	private void updateProgressListener(){
		if( progressListener!=null && duration>100){
			int points = progressListener.getProgressPoints();
			
			if(points>0) progressDelay = duration/points;
			else progressDelay=1000;
			
			if (countDown!=null) countDown.cancel();
			// A stream runs on a 6,000,000 ms timer; a local file runs for its duration plus 5 ms.
			int totalTime =  progressBasedOnPosition ? 5*100*12000 : duration + 5; 
			countDown = new CountDownTimer(totalTime, progressDelay) {
				
				@Override
				public void onTick(long millisUntilFinished) {
					if(mp!=null){
						float progress = 1;
						if(progressBasedOnPosition){
							try{
								progress = mp.getCurrentPosition()/(float)getDuration();
							}catch(IllegalStateException e){
								
							}
							if(progress>1)progress = 1;
						}else {	
							// With a duration of 12000 and 3000 ms left, progress is 9000/12000 =
							// 0.75. At the start it is held at a small positive value.
							progress = (float)(duration - millisUntilFinished)/(float)duration;
							if(progress<0.000001f) progress = 0.000001f;
							
						}
						
						progressListener.onPlayerProgressChange(progress);
					}
				}
				
				@Override
				public void onFinish() {
					// A natively looping player outlives its timer, so the timer is started again
					// for the next pass.
					if(mp!=null) if(mp.isLooping() && mp.isPlaying())updateProgressListener();
				}
				
			}.start();
		}
	}
	
	public boolean isPlaying(){
		try{
			return mp!=null && (isPreparing || mp.isPlaying());
		}catch(IllegalStateException e){
			return false;
		}
	}
	
	public void pause() {
		if(isPlaying()){
			if (countDown!=null) countDown.cancel();
			// A player that is still preparing is not paused directly; the request is kept and
			// applied in onPrepared.
			if(!isPreparing) mp.pause();
			else pausePending=true;
		}
	}
	
	public void seek(float to){
		if(mp!=null && !isPreparing){
			// to is a fraction of the duration, so 0.5 of 12000 ms seeks to 6000 ms.
			mp.seekTo((int)((float) getDuration() * to));
		}
	}
	
	public void setVolume(float to){
		if(mp!=null){
			mp.setVolume(to, to);
		}
	}
	
	public void resume() {
		pausePending=false;
		if(mp!=null && !isPreparing && !mp.isPlaying() ){
			mp.start();
			updateProgressListener();
		}
	}

	/**
	 * The timer and the pending switch are cancelled first, so neither of them fires against a
	 * released player.
	 */
	public void stop() {
		if (countDown!=null) countDown.cancel();
		if(handlerNext!=null)handlerNext.removeCallbacks(runnablePlayNext);
		isPreparing=false;
		if(mp!=null){
			mp.release();
			mp = null;
			if(progressListener!=null) progressListener.onPlayerProgressChange(0);
		}
		if(stopListener!=null)stopListener.onPlayerStop();
		if(mpOld!=null){
			mpOld.release();
			mpOld = null;
		}
		
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mp.reset();
		Log.e("MediaPlayerError","What: " + what + " Extra: " + extra);
		if(streamingListener!=null)streamingListener.onError();
		if(handlerNext!=null)handlerNext.removeCallbacks(runnablePlayNext);
		return true;
	}

	/**
	 * Sets the completion listener again, since runnablePlayNext removes it. Then schedules
	 * runnablePlayNext for duration plus the loop delay, or schedules nothing when the duration is
	 * 100 or less.
	 */
	private void updateCompletitionCallback(){
		if(mp!=null){
			mp.setOnCompletionListener(this);
			if(handlerNext!=null) handlerNext.removeCallbacks(runnablePlayNext);
			if(duration>100)handlerNext.postDelayed(runnablePlayNext, duration+ModelSettings.instance().getLoopDelay());
		}
	}

	/**
	 * Runs only in performance mode when a different next file exists. Removing the completion
	 * listener stops onCompletion from also handling the same end.
	 */
	Runnable runnablePlayNext = new Runnable(){

		@Override
		public void run() {
			if(mp!=null) if(ModelSettings.instance().isPerformanceMode() && isNextLoopDifferent()){
				mp.setOnCompletionListener(null);
				onCompleteInt();
			}
		}};

	Handler handlerNext = new Handler();
	
	/**
	 * With loop set and a different nextSource that exists, the current player moves to mpOld and
	 * play() starts the new file; play() errors are only printed. With the same source the player
	 * restarts, and without loop playback stops.
	 */
	private void onCompleteInt(){
		if(completitionListener!=null)completitionListener.onPlayerPreCompletition();
		if(loop){
			if(currentSource!=nextSource && nextSource.exists()){
				mpOld = mp;
				mp = null;
				try {
					play();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ExceptionLoops e) {
					e.printStackTrace();
				}
				
				Handler handlerRelease = new Handler();
				handlerRelease.postDelayed(new Runnable(){
					public void run(){
						if(mpOld!=null){
							mpOld.release();
							mpOld = null;
							System.gc();
						}
					}
				}, 1000);
			}else{
				updateCompletitionCallback();
				mp.start();
				updateProgressListener();
			}
			
		}else{
			
			stop();
		}
		if(completitionListener!=null)completitionListener.onPlayerPostCompletition();
	}
	
	@Override
	public void onCompletion(MediaPlayer player) {
		// In performance mode a switch to a different existing file is left to runnablePlayNext.
		if(!ModelSettings.instance().isPerformanceMode() || currentSource==nextSource || !nextSource.exists()){
			onCompleteInt();
		}
	}
	
	@Override
	public boolean isNextLoopDifferent(){
		return currentSource!=nextSource && nextSource.exists();
	}

	public interface OnPlayerStreamingListener{
		void onBufferingUpdate(int percent);
		void startPlaying();
		void onError();
	}
}
