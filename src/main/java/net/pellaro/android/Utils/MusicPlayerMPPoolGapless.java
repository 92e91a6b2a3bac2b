/*
 * Plays a chain of local files without gaps: each newly prepared MediaPlayer is linked with
 * setNextMediaPlayer to the previous player while that player is still playing. play() starts the
 * first player, and each start or completion posts runnablePrepareNext 500 ms before the end. That
 * runnable moves the current player to mpOld and parks the older one in mpUnused until it stops
 * playing. A CountDownTimer reports progress to progressListener.
 */
package net.pellaro.android.Utils;

import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.pellaro.android.Models.ModelSettings;

public class MusicPlayerMPPoolGapless extends MusicPlayer implements MediaPlayer.OnErrorListener {
	private MediaPlayer mp, mpOld; 
	
	/* Varibles de control de duraciones */
	
	CountDownTimer countDown;
	int progressDelay;
	boolean progressBasedOnPosition = false;
	/**
	 * Players that have been replaced wait here until they have finished and are released.
	 */
	private ArrayList<MediaPlayer> mpUnused = new ArrayList<MediaPlayer>();
	
	public int getCurrentPosition(){
		return mp!=null && mp.isPlaying() ? mp.getCurrentPosition() : 0;
	}
	
	@Override
	public synchronized void setSource(final File file){
		if(file!=null && file.exists()){
			nextSource = file;
			mp = new MediaPlayer();
			if(ModelSettings.debug)Log.v("playing",nextSource.getAbsolutePath());
			try {
				FileInputStream fis;
				fis = new FileInputStream(nextSource);
				mp.setDataSource(fis.getFD());
				// By the natural end of this player, the linked player has already taken over. So
				// the post-completion notice is sent and the next prepare callback is posted.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						if(completitionListener!=null)completitionListener.onPlayerPostCompletition();
						try {
							prepareCallbacksNext();
						} catch (ExceptionLoopsUnrechable e) {
							e.printStackTrace();
						}
					}
				});
				mp.prepare();
				// The link is made only while the previous player is playing; otherwise the new
				// player waits for play().
				if(mpOld!=null && mpOld.isPlaying()){
					if(ModelSettings.debug)Log.v("playing","setting next media player");
					mpOld.setNextMediaPlayer(mp);
				}
			} catch (IllegalStateException e) {
				if(!ModelSettings.debug)nextSource.delete();
				e.printStackTrace();
			} catch (IOException e) {
				if(!ModelSettings.debug)nextSource.delete();
				e.printStackTrace();
			} 
		}else{
			nextSource = null;
			mp=null;
			Log.e("pellaro_player","File does not exists "+ (file!=null ? file.getAbsolutePath() : "") );
		}
	}
	
	private void updateProgressListener(){
		if( progressListener!=null && duration>100){
			int points = progressListener.getProgressPoints();
			
			// Example: a duration of 9000 with 30 points gives a 300 ms tick, and 0 points fall
			// back to 1000 ms.
			if(points>0) progressDelay = duration/points;
			else progressDelay=1000;
			
			if (countDown!=null) countDown.cancel();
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
							progress = (float)(duration - millisUntilFinished)/(float)duration;
							if(progress<0.000001f) progress = 0.000001f;
							
						}
						
						progressListener.onPlayerProgressChange(progress);
					}
				}
				
				@Override
				public void onFinish() {
					if(mp!=null) if(mp.isPlaying())updateProgressListener();
				}
				
			}.start();
		}
	}
	
	public void play() throws IllegalStateException, IOException, ExceptionLoops {
			if(mp==null) {
				nextSource= null;
				Log.e("pellaro_player","Empty play");
				
			}else{
				try{
					
					if(mp.getDuration()==0){
						if(!ModelSettings.debug)nextSource.delete();
						throw new ExceptionLoopsUnrechable("Network error. Please try again");
					}
					prepareCallbacksNext();
					
					mp.start();
					updateProgressListener();
				}catch(IllegalStateException e){
					e.printStackTrace();
				}
			}
	}
	
	/**
	 * Marks nextSource as current and removes any pending runnablePrepareNext, so only one is
	 * queued. Example: a duration of 10000 posts it at 9500 ms.
	 */
	private void prepareCallbacksNext() throws ExceptionLoopsUnrechable{	
		currentSource = nextSource;
		if(handlerNext!=null){
			handlerNext.removeCallbacks(runnablePrepareNext);
		}
		handlerNext.postDelayed(runnablePrepareNext, duration-500);
	}
	
	public boolean isPlaying(){
		try{
			// Also counts the previous player, which may still be playing the end of its file just
			// after the hand-off.
			return (mp!=null && mp.isPlaying()) || (mpOld!=null && mpOld.isPlaying()) ;
		}catch(IllegalStateException e){
			return false;
		}
	}

	
	public void reloadSource() {
		cleanup();
		super.reloadSource();
	}
	
	public void stop() {
		cleanup();
		if (countDown!=null) countDown.cancel();
		if(progressListener!=null) progressListener.onPlayerProgressChange(0);
		if(stopListener!=null)stopListener.onPlayerStop();
	}
	
	protected void cleanup(){
		if(handlerNext!=null){
			handlerNext.removeCallbacks(runnablePrepareNext);
		}
		// Parked players that are mp or mpOld are skipped here because they are released just
		// below, so no player is released twice.
		for(int i=0; i<mpUnused.size(); i++) if(mpUnused.get(i)!=null && mpUnused.get(i)!=mp && mpUnused.get(i)!=mpOld) mpUnused.get(i).release();
		mpUnused.clear();
		if(mp!=null){
			mp.release();
			mp = null;
		}
		if(mpOld!=null){
			mpOld.release();
			mpOld = null;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Any player error tears down all players and the pending callback.
		cleanup();
		Log.e("MediaPlayerError","What: " + what + " Extra: " + extra);
		return true;
	}
	
		
	Runnable runnablePrepareNext = new Runnable(){

	@Override
	public void run() {
		// The previous old player is parked rather than released at once, since it may still
		// be finishing; parked players that have finished are released here.
		if(mpOld!=null)mpUnused.add(mpOld);
		mpOld = mp;
		// The loop walks backwards so that remove(i) does not shift entries still to be visited.
		// Players still playing stay parked, and a player whose isPlaying throws is removed.
		for(int i=mpUnused.size()-1; i>=0; i--){
			MediaPlayer p = mpUnused.get(i);
			if(p==mp || p==mpOld) continue;
			try{
				if(p.isPlaying()) continue;
				p.release();
			}catch(IllegalStateException e){
			}
			mpUnused.remove(i);
		}
		if(completitionListener!=null)completitionListener.onPlayerPreCompletition();
	}};
		
	Handler handlerNext = new Handler();
}
