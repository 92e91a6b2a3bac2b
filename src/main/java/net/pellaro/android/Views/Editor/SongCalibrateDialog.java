/*
 * Lets the user adjust the loop delay held in ModelSettings with a seek bar and two one-step
 * buttons, shows the value in milliseconds, and saves the settings when the dialog stops. The seek
 * bar progress is the delay shifted by 200, so progress 0 stands for -200 ms. Each progress change
 * stores the setting, refreshes the label and, unless a drag is in progress, reloads and restarts
 * the activity's player if it is playing.
 */
package net.pellaro.android.Views.Editor;

import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.IOException;

import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.Util;

/**
 * Dialog to calibrate playback latency
 */
public class SongCalibrateDialog extends Dialog {
	
		CommonAct act;
		TextView textLatency;
		SeekBar seekLatency;
	    ModelSettings settings;
	    public ImageView bNoteMinus;
	    public ImageView bNotePlus;
	    CommonProgressView imageSample;
	    /**
	     * False while the user drags the thumb, so refreshPlayer skips the many restarts a drag
	     * would cause and restarts once on release.
	     */
	    boolean seekEnabled = true;
	    
	    public SongCalibrateDialog(CommonAct clientAct)  {
	        super(clientAct, R.style.PellaroThemeDialog);
	        setCanceledOnTouchOutside(true);
	        this.act=clientAct;
	    }

	    @Override
	    public void onCreate(Bundle savedInstanceState) {	
	        super.onCreate(savedInstanceState);

	        getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
	        // requestFeature must come before setContentView, or Android throws.
	        getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        setContentView(R.layout.dialog_calibrate_playback);
	        TextView textTitle=(TextView)findViewById(R.id.title);
	        textTitle.setText(R.string.play_latency);

	        imageSample=(CommonProgressView)findViewById(R.id.ImageSample);
	        imageSample.setVisibility(View.GONE);
	        
	        
	        this.textLatency=(TextView)findViewById(R.id.TextLatency);

	        seekLatency=(SeekBar)findViewById(R.id.SeekLatency);
	        // Progress is delay plus 200, e.g. a stored delay of -50 gives progress 150; it is set
	        // before the listener exists, so opening the dialog neither writes the setting nor
	        // restarts playback.
	        seekLatency.setProgress(ModelSettings.instance().getLoopDelay()+200);
	        seekLatency.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					seekEnabled=true;
					// One restart with the final value, since restarts were skipped during the
					// drag.
					refreshPlayer();
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					seekEnabled=false;					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Reverses the +200 shift: progress 230 stores 30 ms, progress 0 stores -200
					// ms.
					ModelSettings.instance().setLoopDelay(progress-200);
					updateUI();
					refreshPlayer();
				}
			});

	        
	        // Minus latency
	        this.bNoteMinus=(ImageView)findViewById(R.id.ButtonMinus);
	        this.bNoteMinus.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int latency=seekLatency.getProgress();
					// setProgress fires onProgressChanged, so this step goes through the same
					// store, label and restart path as a drag; the guard stops at the bottom end.
					if(latency>0) {
						seekLatency.setProgress(latency-1);
					}
				}
			});

			// Plus latency
		     this.bNotePlus=(ImageView)findViewById(R.id.ButtonPlus);
		     this.bNotePlus.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int latency=seekLatency.getProgress();
						// Upper bound is the seek bar's own max, so the largest delay is max minus
						// 200.
						if(latency<seekLatency.getMax()) {
							seekLatency.setProgress(latency+1);
						}						
					}
		     });
		    
		     // Play button
		     Button bPlay=(Button)findViewById(R.id.ButtonPlay);
		     bPlay.setVisibility(View.GONE);
		     
		     updateUI();
		    
		     Util.changeFont((ViewGroup)getWindow().getDecorView());
	    }

	    private void refreshPlayer() {
	    	if(!seekEnabled) return;
			// Restart audio if in progress
			if(act.getPlayer()!=null) {
				try {
					// Only a playing player is reloaded and started again, so a stopped player
					// stays stopped; the exceptions below are only printed, and the new setting
					// stays stored either way.
					if(act.getPlayer().isPlaying()) {
						act.getPlayer().reloadSource();
						act.getPlayer().play();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ExceptionLoops e) {
					e.printStackTrace();
				}
			}
		}

		private void updateUI() {
	        int latency=ModelSettings.instance().getLoopDelay();
	        // Positive values get an explicit plus sign: 30 gives "+30 ms", -20 gives "-20 ms", 0
	        // gives "0 ms".
	        this.textLatency.setText(((latency>0?"+"+latency:latency)+" ms"));	        
		}
	    

		@Override
	    protected void onStop() {
	    	super.onStop();
	    	// The settings are persisted only here, so every change made in the dialog is written
	    	// once when it stops.
	    	ModelSettings.instance().save(act);

	    }
	    
		

}
