/*
 * Shows a mixer for one loop with several parts: a song master fader, a loop fader, one row per
 * loop channel and two effect-return rows. Each part has stereo level meters, a dB readout and a
 * clip indicator. refreshChannels rebuilds everything from the model. notifyDataSetChanged
 * rebuilds a single row after one of the per-row sub-dialogs closes. Fader listeners write
 * straight into the song, loop or channel and then redraw the master and loop strips. Clip
 * indicators are AnimationDrawables held in fields and in the animations array, whose slots follow
 * row order, so all rows must be built before startAnimations runs; its first call comes from
 * onWindowFocusChanged.
 */
package net.pellaro.android.Views.Editor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.pellaro.android.Models.Bank.ModelBankLoop;
import net.pellaro.android.Models.Bank.ModelBankLoopChannel;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.Bank.ModelVumeter;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.Util;

public class LoopMixerDialog extends Dialog {
	/**
	 * Screen density, used to turn the 80dp fader width on small screens into pixels, e.g. density
	 * 2.0 gives 160 px. Calling getContext() in a field initializer works because field
	 * initializers run after the Dialog constructor.
	 */
	final float scale = this.getContext().getResources().getDisplayMetrics().density;
	/**
	 * Clip animations of the loop strip and the master strip. Every refreshLoop or refreshMaster
	 * call replaces them with a fresh drawable, so they are null until the first refreshChannels.
	 */
	AnimationDrawable animation;
	AnimationDrawable animationMaster;
	private CommonAct act;
	private ModelBankSong song;
	private ModelBankLoop loop;
	private Button bMaster;	
	TextView textVumeter;
	TextView textVol;
	TextView textMasterVumeter;
	TextView textMasterVol;
	ImageView imageClip;
	ImageView imageMasterClip;
	SeekBar seekVol;
	SeekBar seekMasterVol;
	CommonVumeterView vumeter1;
	CommonVumeterView vumeter2;
	CommonVumeterView vumeterMaster1;
	CommonVumeterView vumeterMaster2;
	LinearLayout linearChannels;
	/**
	 * One clip animation per row in display order: loop channels at 0 to size-1, then the reverb
	 * and delay rows at size and size+1.
	 */
	private AnimationDrawable[] animations;

	
	/**
	 * The song is taken from the loop, so the master settings shown belong to the loop's own song.
	 * A touch outside the dialog dismisses it.
	 */
	public LoopMixerDialog(CommonAct context, ModelBankLoop loop) {
		super(context, R.style.PellaroThemeDialog);
		this.loop = loop;
		this.song = loop.getSong();
		act=context;
		setCanceledOnTouchOutside(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hardware volume keys control the music stream while the dialog is shown
		getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The no-title feature must be requested before setContentView, because Android rejects
		// window features once content is set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loop_mixer);
		
		// On screens 480 px wide or less, the Save and Play buttons shrink to 80% of their layout
		// width, e.g. 100 px becomes 80 px.
		if (act.getResources().getDisplayMetrics().widthPixels<=480){
	        View v=findViewById(R.id.ButtonSave);
	        ViewGroup.LayoutParams layout = v.getLayoutParams();
	        layout.width=(int) (layout.width*0.8f);
	        v.setLayoutParams(layout);
	        v=findViewById(R.id.ButtonPlay);
	        layout = v.getLayoutParams();
	        layout.width=(int) (layout.width*0.8f);
	        v.setLayoutParams(layout);
		}

		// Register
		act.registerDialog(this);
		
		// Replaces the activity's single save callback. After a save it runs the activity's
		// default post-save step and rebuilds all rows. onStop clears it again.
		act.saveListener = new CommonAct.OnBankSaved(){

			@Override
			public boolean onBankSaved() {
				act.postSaveDefaultAction();
				refreshChannels(false);
				return true;
			}
			
		};
		
		// Master button
		bMaster=(Button)findViewById(R.id.ButtonMaster);
		bMaster.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing the master dialog rebuilds the whole mixer so every strip shows the
				// edited song values.
				SongMasterDialog loopMasterDialog = new SongMasterDialog(act, song);
				loopMasterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		            public void onDismiss(DialogInterface d) {
		            	refreshChannels(false);
		            }
		        });
				loopMasterDialog.show();		
			}
		});
		
		// Master only for engine version 2 and up
		bMaster.setVisibility(View.VISIBLE);
		if (song.engineVersion<2) bMaster.setVisibility(View.GONE);

		// Loop volume parameter
		seekVol=(SeekBar)findViewById(R.id.SeekParam);
		// On small screens the loop fader is forced to 80dp, converted to pixels with scale; the
		// master fader below gets the same treatment.
		if (Util.isScreenSmall(act)){
            ViewGroup.LayoutParams layout = seekVol.getLayoutParams();
            layout.width=(int) (80*scale);
            seekVol.setLayoutParams(layout);			
		}
		textVol=(TextView)findViewById(R.id.TextParam);
		vumeter1=(CommonVumeterView)findViewById(R.id.Vumeter1);
		vumeter2=(CommonVumeterView)findViewById(R.id.Vumeter2);
		textVumeter=(TextView)findViewById(R.id.TextVumeterDb);
		imageClip=(ImageView)findViewById(R.id.ImageClip);
		
		// Master volume parameter
		seekMasterVol=(SeekBar)findViewById(R.id.SeekMasterParam);
		if (Util.isScreenSmall(act)){
            ViewGroup.LayoutParams layout = seekMasterVol.getLayoutParams();
            layout.width=(int) (80*scale);
            seekMasterVol.setLayoutParams(layout);			
		}
		textMasterVol=(TextView)findViewById(R.id.TextMasterParam);
		vumeterMaster1=(CommonVumeterView)findViewById(R.id.VumeterMaster1);
		vumeterMaster2=(CommonVumeterView)findViewById(R.id.VumeterMaster2);
		textMasterVumeter=(TextView)findViewById(R.id.TextVumeterMasterDb);
		imageMasterClip=(ImageView)findViewById(R.id.ImageMasterClip);

		// Init animations
		animations = new AnimationDrawable[loop.channels.size()+2];
		
		// Add channel views
		linearChannels=(LinearLayout)findViewById(R.id.LinearChannels);
		// Must come after the animations array is allocated and linearChannels is found, since row
		// building writes into both. Passing true leaves the animation start to
		// onWindowFocusChanged.
		refreshChannels(true);
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		// Cleared before unregistering, so a later save no longer rebuilds the rows of a stopped
		// dialog.
		act.saveListener = null;
		
		// Unregister
		act.unregisterDialog(this);
	}
	

	@Override	
	public void onWindowFocusChanged(boolean hasFocus) {  
		super.onWindowFocusChanged(hasFocus);
		// Runs on focus gain and on focus loss. startAnimations skips drawables that are already
		// running, so repeated calls restart nothing.
		startAnimations();
	}
	
	/**
	 * Starts each clip animation that is visible and not yet running. animation, animationMaster
	 * and every slot of animations must be set beforehand. refreshChannels sets them all when the
	 * channel count still matches the one the array was sized for.
	 */
	public void startAnimations(){
		if (!animation.isRunning() && animation.isVisible()) animation.start();  
		if (!animationMaster.isRunning() && animationMaster.isVisible()) animationMaster.start();
		
		// Start channel and effect clip animations
		for (int i = 0; i < animations.length; i++) {
			if (!animations[i].isRunning() && animations[i].isVisible()) animations[i].start();  
		}		
	}
	
	// Channels ============================================================================================================================================   

	public void refreshChannels(boolean initial){
		refreshMaster(initial);
		refreshLoop(initial);
		
		// Loop channels
		linearChannels.removeAllViews();
		
		// Row building sits between loop.startInit() and stopInit(), the same bracket refreshLoop
		// places around its own model reads and writes.
		this.loop.startInit();
		
		for (int i = 0; i < loop.channels.size(); i++) {
			View inflatedView = View.inflate(getContext(), R.layout.dialog_loop_mixer_row, null);
			linearChannels.addView(fillRowChannel(i, inflatedView, linearChannels));
		}

		// Effect channels (hidden when there are no sends)
		View inflatedView = View.inflate(getContext(), R.layout.dialog_loop_mixer_row, null);
		linearChannels.addView(fillRowEffect(inflatedView, linearChannels, 1));
		inflatedView = View.inflate(getContext(), R.layout.dialog_loop_mixer_row, null);
		linearChannels.addView(fillRowEffect(inflatedView, linearChannels, 2));
		
		this.loop.stopInit();
		
		Util.changeFont((ViewGroup) getWindow().getDecorView());
		
		// The rows just built carry new clip drawables, so they are started here. On the first
		// build, onWindowFocusChanged starts them instead.
		if (!initial) startAnimations();
	}

	// Master volume ============================================================================================================================================
	
	public void refreshMaster(boolean initial){
		// Redraws the master strip from song and loop.vumeterMaster. The listener is attached
		// before setProgress, so loading the value can call it with fromUser false; that writes
		// the same volume back to song and updates the label without recursing. A user drag
		// re-runs this method to redraw the meters.
		song.startInit();
		seekMasterVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				song.setMasterVol(progress);
				textMasterVol.setText(Conversions.getFaderValue(progress, false));
				
				// Refresh
				if (fromUser) refreshMaster(false);
			}});
		seekMasterVol.setProgress(song.getMasterVolume());
		// The master meter readings come from the loop, not from the song.
		float vum1 = loop.vumeterMaster.getLeft();
		float vum2 = loop.vumeterMaster.getRight();
		boolean valid=loop.vumeterMaster.isValid();
		// Each dB reading is mapped into the meter's range, and the valid flag is handed to the
		// meter along with it.
		vumeterMaster1.setProgress(Conversions.vumeterDbToRange(vum1), valid);
		vumeterMaster2.setProgress(Conversions.vumeterDbToRange(vum2), valid);
		imageMasterClip.setBackgroundResource(R.anim.clip_animation);
		// A new drawable is fetched each time, so the field always points at the indicator
		// currently shown.
		animationMaster = (AnimationDrawable) imageMasterClip.getBackground();
		if (!valid){
			textMasterVumeter.setVisibility(View.INVISIBLE);
		}
		else{
			textMasterVumeter.setVisibility(View.VISIBLE);
			// The readout shows the larger of the two sides, e.g. left -6.2 and right -3.0 display
			// -3.0.
			textMasterVumeter.setText(Conversions.floatToString(vum1>vum2 ? vum1 : vum2,1));
		}
		if (loop.vumeterMaster.isClip()) imageMasterClip.setVisibility(View.VISIBLE);
		else imageMasterClip.setVisibility((View.INVISIBLE));  
		song.stopInit();
	}

	// Loop volume ============================================================================================================================================
	
	public void refreshLoop(boolean initial){
		// Follows the same pattern as refreshMaster, applied to the loop strip and bracketed by
		// loop.startInit()/stopInit().
		loop.startInit();
		seekVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				loop.setVol(progress);
				textVol.setText(Conversions.getFaderValue(progress, false));
				
				// Refresh
				if (fromUser){
					// A user change redraws this strip and also the master strip, whose meters are
					// read from the same loop.
					refreshLoop(false);
					refreshMaster(false);
				}
			}});
		seekVol.setProgress(loop.getVol());
		float vum1 = loop.vumeter.getLeft();
		float vum2 = loop.vumeter.getRight();
		boolean valid=loop.vumeter.isValid();
		vumeter1.setProgress(Conversions.vumeterDbToRange(vum1),valid);
		vumeter2.setProgress(Conversions.vumeterDbToRange(vum2),valid);
		imageClip.setBackgroundResource(R.anim.clip_animation);
		animation = (AnimationDrawable) imageClip.getBackground();
		if (!valid){
			textVumeter.setVisibility(View.INVISIBLE);
		}
		else{
			textVumeter.setVisibility(View.VISIBLE);
			textVumeter.setText(Conversions.floatToString(vum1>vum2 ? vum1 : vum2,1));
		}
		if (loop.vumeter.isClip()) imageClip.setVisibility(View.VISIBLE);
		else imageClip.setVisibility(View.INVISIBLE);
		loop.stopInit();
	}
	
	/**
	 * Replaces the single row at index i with a freshly built one, then redraws the master and
	 * loop strips. Indices below the channel count are channel rows, and the rest map to effect
	 * numbers, e.g. with 4 channels i=5 gives fxNumber 5-4+1=2.
	 */
	public void notifyDataSetChanged(int i){
		View inflatedView = View.inflate(getContext(), R.layout.dialog_loop_mixer_row, null);
		// The old view is removed first and the new one inserted at i, so row order is kept and
		// the animation slot at i is overwritten with the new row's drawable.
		linearChannels.removeViewAt(i);
		int channels = loop.channels.size();
		if (i < channels) linearChannels.addView(fillRowChannel(i, inflatedView, linearChannels),i);
		else linearChannels.addView(fillRowEffect(inflatedView, linearChannels, i-loop.channels.size()+1),i);
		refreshMaster(false);
		refreshLoop(false);
	}
	
	
	/**
	 * Fills a newly inflated row for the channel at position, wires its sub-dialogs and faders,
	 * and registers its clip animation in animations[position]. The caller adds the returned view
	 * to the list.
	 */
	public View fillRowChannel(final int position, View convertView, ViewGroup parent) {
		final ModelBankLoopChannel currentChannel = loop.channels.get(position);

		ViewHolder holder;
	
		// A fresh holder is built for every row; nothing is stored on the view for reuse.
		holder = new ViewHolder();
		holder.name=(TextView)convertView.findViewById(R.id.TextName);
		holder.imageClip=(ImageView)convertView.findViewById(R.id.ImageClip);
		holder.imagePan=(ImageView)convertView.findViewById(R.id.ImagePan);
		holder.imageFx=(ImageButton)convertView.findViewById(R.id.ImageFx);
		holder.linearVol=(LinearLayout)convertView.findViewById(R.id.LinearParam);
		holder.seekVol=(SeekBar)convertView.findViewById(R.id.SeekParam);
		holder.textVol=(TextView)convertView.findViewById(R.id.TextParam);
		holder.bendVol=(CommonBendView)convertView.findViewById(R.id.BendParam);
		holder.vumeter1=(CommonVumeterView)convertView.findViewById(R.id.Vumeter1);
		holder.vumeter2=(CommonVumeterView)convertView.findViewById(R.id.Vumeter2);
		holder.textVumeter=(TextView)convertView.findViewById(R.id.TextVumeterDb);
		
		// Fonts
    	Util.changeFont((ViewGroup) convertView);	    	

    	// Narrower volume bar on small screens
		if (Util.isScreenSmall(act)){
            ViewGroup.LayoutParams layout = holder.seekVol.getLayoutParams();
            layout.width=(int) (80*scale);
            holder.seekVol.setLayoutParams(layout);			
		}
		
		// Set channel infos
		holder.name.setText(currentChannel.getBank().getName());
		float vum1 = currentChannel.vumeter.getLeft();
		float vum2 = currentChannel.vumeter.getRight();
		boolean valid=currentChannel.vumeter.isValid();
		holder.vumeter1.setProgress(Conversions.vumeterDbToRange(vum1),valid);
		holder.vumeter2.setProgress(Conversions.vumeterDbToRange(vum2),valid);
		if (!valid){
			holder.textVumeter.setVisibility(View.INVISIBLE);
		}
		else{
			holder.textVumeter.setText(Conversions.floatToString(vum1>vum2 ? vum1 : vum2,1));
			holder.textVumeter.setVisibility(View.VISIBLE);
		}
		holder.imageClip.setBackgroundResource(R.anim.clip_animation);
		// Rebuilding a row overwrites its slot, so startAnimations works on the drawable of the
		// row currently shown.
		animations[position] = (AnimationDrawable) holder.imageClip.getBackground();  
		if (currentChannel.vumeter.isClip()) holder.imageClip.setVisibility(View.VISIBLE);
		else holder.imageClip.setVisibility(View.INVISIBLE);  
		
		// Events

    	View.OnClickListener editPan = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opened from the pan knob with false, while the volume text and bend view open
				// the same dialog with true. Dismissing it rebuilds only this row.
				LoopChannelVolPanDialog channelDialog = new LoopChannelVolPanDialog(act,false,currentChannel);
				channelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		            public void onDismiss(DialogInterface d) {
		            	notifyDataSetChanged(position);
		            }
		        });
				channelDialog.show();
			}
    	};

    	View.OnClickListener editFx = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoopChannelFxDialog channelDialog = new LoopChannelFxDialog(act,currentChannel);
				channelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		            public void onDismiss(DialogInterface d) {
		            	// Rebuilds every row rather than just this one, since the effect rows'
		            	// visibility depends on loop.hasFx1Sends() and hasFx2Sends().
		            	refreshChannels(false);
		            }
		        });
				channelDialog.show();
			}
    	};

    	holder.imagePan.setOnClickListener(editPan);
		holder.imageFx.setOnClickListener(editFx);
		
		// Volume
		holder.textVol.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoopChannelVolPanDialog channelDialog = new LoopChannelVolPanDialog(act,true,currentChannel);
				channelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		            public void onDismiss(DialogInterface d) {
		            	notifyDataSetChanged(position);
		            }
		        });
				channelDialog.show();
			}		
		});
		// With a volume envelope, the fader block is hidden and the bend view shows the channel's
		// volume points, disabled.
		if (currentChannel.isVolBend()){
			holder.bendVol.setVisibility(View.VISIBLE);
			holder.linearVol.setVisibility(View.GONE);
			holder.bendVol.setPoints(currentChannel.getVolPoints());
			holder.bendVol.setEnabled(false);
			holder.bendVol.setDisplayLines(false);
			holder.bendVol.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					LoopChannelVolPanDialog channelDialog = new LoopChannelVolPanDialog(act,true,currentChannel);
					channelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			            public void onDismiss(DialogInterface d) {
			            	notifyDataSetChanged(position);
			            }
			        });
					channelDialog.show();					
				}
				
			});
		}
		else{
			holder.bendVol.setVisibility(View.GONE);
			holder.linearVol.setVisibility(View.VISIBLE);
			int vol = currentChannel.getVol();
			holder.textVol.setText(Conversions.getFaderValue(vol, false));
			// Progress is set before the listener is attached, so loading the row does not trigger
			// a refresh.
			holder.seekVol.setProgress(vol);
			holder.seekVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					currentChannel.setVol(progress);
					holder.textVol.setText(Conversions.getFaderValue(progress, false));
					
					// Refresh
					if (fromUser) { refreshMaster(false); refreshLoop(false); }
				}});
		}
		
		// Pan level
		if (currentChannel.isPanBend()){
			holder.imagePan.setImageResource(R.drawable.knob_off);
		}
		else{
			// Pan is split into steps of 11 and clamped to 8, which picks one of nine knob images
			// by offset from knob1, e.g. pan 64 gives 5 and pan 100 gives 9, clamped to 8. This
			// relies on the knob drawables having consecutive resource ids.
			int knob = currentChannel.getPan()/11;
			if (knob>=9) knob=8;
			holder.imagePan.setImageResource(R.drawable.knob1+knob);
		}

		return convertView;
	}

	/**
	 * Fills the return row of effect 1 or 2; any fxNumber other than 1 is treated as 2. The row
	 * index comes after all channel rows, e.g. with 4 channels effect 1 is at 4 and effect 2 at 5,
	 * matching the order in which refreshChannels adds them.
	 */
	public View fillRowEffect(View convertView, ViewGroup parent, final int fxNumber) {
		final int position = loop.channels.size()-1+fxNumber;
		
		convertView.setBackgroundResource(R.drawable.gray);

		ViewHolder holder;
	
		holder = new ViewHolder();
		holder.name=(TextView)convertView.findViewById(R.id.TextName);
		holder.imageClip=(ImageView)convertView.findViewById(R.id.ImageClip);
		holder.imagePan=(ImageView)convertView.findViewById(R.id.ImagePan);
		holder.imageFx=(ImageButton)convertView.findViewById(R.id.ImageFx);
		holder.linearVol=(LinearLayout)convertView.findViewById(R.id.LinearParam);
		holder.seekVol=(SeekBar)convertView.findViewById(R.id.SeekParam);
		holder.textVol=(TextView)convertView.findViewById(R.id.TextParam);
		holder.bendVol=(CommonBendView)convertView.findViewById(R.id.BendParam);
		holder.vumeter1=(CommonVumeterView)convertView.findViewById(R.id.Vumeter1);
		holder.vumeter2=(CommonVumeterView)convertView.findViewById(R.id.Vumeter2);
		holder.textVumeter=(TextView)convertView.findViewById(R.id.TextVumeterDb);

    	// Fonts
    	Util.changeFont((ViewGroup) convertView);	    	

		// Set channel infos
		ModelVumeter vumeter;
		// Effect 1 uses the reverb meter, label and level, and effect 2 uses the delay ones.
		if (fxNumber==1) vumeter=loop.fx1Vumeter;		
		else  vumeter=loop.fx2Vumeter;		
		holder.name.setText(fxNumber==1? act.getString(R.string.reverb_channel) : act.getString(R.string.delay_channel));
		float vum1 = vumeter.getLeft();
		float vum2 = vumeter.getRight();
		boolean valid=vumeter.isValid();
		holder.vumeter1.setProgress(Conversions.vumeterDbToRange(vum1),valid);
		holder.vumeter2.setProgress(Conversions.vumeterDbToRange(vum2),valid);
		if (!valid){
			holder.textVumeter.setVisibility(View.INVISIBLE);
		}
		else{
			holder.textVumeter.setText(Conversions.floatToString(vum1>vum2 ? vum1 : vum2,1));
			holder.textVumeter.setVisibility(View.VISIBLE);
		}
		holder.imageClip.setBackgroundResource(R.anim.clip_animation);
		animations[position] = (AnimationDrawable) holder.imageClip.getBackground();
		if (vumeter.isClip()) holder.imageClip.setVisibility(View.VISIBLE);
		else holder.imageClip.setVisibility(View.INVISIBLE);  
		
		// Events

    	View.OnClickListener editFx = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The effect dialog edits the whole loop, but closing it rebuilds only this effect
				// row.
				LoopFxChannelsDialog channelDialog = new LoopFxChannelsDialog(act,loop);
				channelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		            public void onDismiss(DialogInterface d) {
		            	notifyDataSetChanged(position);
		            }
		        });
				channelDialog.show();
			}
    	};

    	// INVISIBLE keeps the knob's space, so the columns line up with the channel rows.
    	holder.imagePan.setVisibility(View.INVISIBLE);
		holder.imageFx.setOnClickListener(editFx);
		
		// Effect level
		holder.bendVol.setVisibility(View.GONE);
		holder.linearVol.setVisibility(View.VISIBLE);
		int vol;
		if (fxNumber==1) vol = loop.getFx1Vol();
		else vol = loop.getFx2Vol();
		holder.textVol.setText(Conversions.getFaderValue(vol, false));
		// The level is loaded before the listener exists, so building the row writes nothing back
		// to the loop.
		holder.seekVol.setProgress(vol);
		holder.seekVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Writes to effect 1 or 2 according to the fxNumber captured when the row was
				// built.
				if (fxNumber==1) loop.setFx1Vol(progress);
				else loop.setFx2Vol(progress);
				holder.textVol.setText(Conversions.getFaderValue(progress, false));
				
				// Refresh
				if (fromUser) { refreshMaster(false); refreshLoop(false); }
			}});
		
		boolean show;
		// A row without sends is still added, only with GONE, so the indices of later rows do not
		// shift.
		if (fxNumber==1) show = loop.hasFx1Sends();
		else show = loop.hasFx2Sends();
		if (show){
			convertView.setVisibility(View.VISIBLE);
		}
		else{
			convertView.setVisibility(View.GONE);
		}

		return convertView;
	}

	
	// ViewHolder
	class ViewHolder {
		/**
		 * Widgets of one mixer row, looked up once per build so the row's listeners can reach
		 * them.
		 */
		TextView name;
		TextView textVumeter;
		TextView textVol;
		ImageView imageClip;
		ImageView imagePan;
		ImageButton imageFx;
		SeekBar seekVol;
		CommonVumeterView vumeter1;
		CommonVumeterView vumeter2;
		CommonBendView bendVol;
		LinearLayout linearVol;
		LinearLayout linearMain;
	}	
}
