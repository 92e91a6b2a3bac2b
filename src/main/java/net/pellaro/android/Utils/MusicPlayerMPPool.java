/*
 * Plays local files through a MediaPlayer that setSource creates and prepares synchronously;
 * play() then starts it. play() also posts two callbacks timed from the duration plus the loop
 * delay. Half a second before that point runnablePrepareNext keeps the current player in mpOld and
 * sends the pre-completion notice. At that point runnablePlayNext sends the post-completion notice
 * and releases mpOld one second later.
 */
package net.pellaro.android.Utils;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.pellaro.android.Models.ModelSettings;

public class MusicPlayerMPPool extends MusicPlayer implements MediaPlayer.OnErrorListener {
	private MediaPlayer mp; 
	private MediaPlayer mpOld;
	
	public int getCurrentPosition(){
		return mp!=null && mp.isPlaying() ? mp.getCurrentPosition() : 0;
	}
	
	/**
	 * A null or missing file clears nextSource and mp, so play() only logs. A file that fails to
	 * prepare is deleted outside debug mode.
	 */
	public void setSource(File file){
		if(file!=null && file.exists()){
			nextSource = file;
			mp = new MediaPlayer();
			if(ModelSettings.debug)Log.v("playing",nextSource.getAbsolutePath());
			try {
				FileInputStream fis;
				fis = new FileInputStream(nextSource);
				mp.setDataSource(fis.getFD());
				mp.prepare();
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
	
	public void play() throws IllegalStateException, IOException, ExceptionLoops {
			if(mp==null) {
				nextSource= null;
				Log.e("pellaro_player","Empty play");
				
			}else{
				try{
					// A zero duration counts as a broken file, which is deleted outside debug mode
					// before ExceptionLoopsUnrechable is thrown.
					if(mp.getDuration()==0){
						if(!ModelSettings.debug)nextSource.delete();
						throw new ExceptionLoopsUnrechable("Network error. Please try again");
					}
					currentSource = nextSource;
					if(handlerNext!=null){
						handlerNext.removeCallbacks(runnablePlayNext);
						handlerNext.removeCallbacks(runnablePrepareNext);
					}
					// Example: a duration of 8000 with a loop delay of 0 posts the prepare
					// callback at 7500 ms and the play-next callback at 8000 ms.
					handlerNext.postDelayed(runnablePrepareNext, duration+ModelSettings.instance().getLoopDelay()-500);
					handlerNext.postDelayed(runnablePlayNext, duration+ModelSettings.instance().getLoopDelay());
					mp.start();
				}catch(IllegalStateException e){
					e.printStackTrace();
				}
			}
	}
	
	public boolean isPlaying(){
		try{
			return mp!=null && mp.isPlaying();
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
		if(stopListener!=null)stopListener.onPlayerStop();
	}
	
	/**
	 * Removes both pending callbacks before releasing the players, so neither callback runs
	 * against a released player.
	 */
	protected void cleanup(){
		if(handlerNext!=null){
			handlerNext.removeCallbacks(runnablePlayNext);
			handlerNext.removeCallbacks(runnablePrepareNext);
		}
		if(mp!=null){
			mp.release();
			mp = null;
		}
		if(mpOld!=null){
			try{
				mpOld.release();
			}catch(IllegalStateException e){
				e.printStackTrace();
			}
			mpOld = null;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(mp!=null)mp.release();
		Log.e("MediaPlayerError","What: " + what + " Extra: " + extra);
		return true;
	}
	
	
	Runnable runnablePlayNext = new Runnable(){

		@Override
		public void run() {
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
			if(completitionListener!=null)completitionListener.onPlayerPostCompletition();
			
		}};
		
	Runnable runnablePrepareNext = new Runnable(){

	@Override
	public void run() {
		// Keeps the playing player so it can be released after the next source takes over.
		mpOld = mp;
		if(completitionListener!=null)completitionListener.onPlayerPreCompletition();
	}};
		
	Handler handlerNext = new Handler();
}
