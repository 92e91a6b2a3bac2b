/*
 * Adds song-only controls to the common properties dialog: a publish button, an audio profile
 * choice, a time signature choice and the song length. Publishing saves the bank first when it has
 * unsaved changes, and the pre-publish request waits for the save callback. Changing the time
 * signature or the BPM recomputes the player length and refreshes the length text.
 */
package net.pellaro.android.Views.Editor;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

/**
 * 
 * Song properties dialog
 * 
 *
 */
public class SongPropertiesDialog extends
		CommonPropertiesDialog {
	
	protected Button bPublish;
	protected RadioGroup radioGroupAudioProfile;
	protected RadioGroup radioGroupTime;
	
	public SongPropertiesDialog(CommonAct context, ModelBank bank)  {
		super(context,bank);
		songBasics=true;
	}
	
	@Override
	protected int getCustomLayout() {
		return R.layout.song_properties;
	}
	
	public SongAct context() {
		// The cast requires the dialog to be created from a SongAct, or it throws
		// ClassCastException when first used.
		return (SongAct)context;
	}


	// Initialize specific UI components
	@Override
	protected void init() {
		bPublish=(Button)findViewById(R.id.ButtonPublish);
		bPublish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Demo songs cannot be published and get an error instead.
				if(context().bank().isDemoSong()) {
					Util.showError(context, R.string.tutorial_cant_publish);
				}
				else if(bank.isDirtyDepth()) {
					// The request is sent from the save callback, so it starts only after saving
					// has finished.
					context.saveListener=new CommonAct.OnBankSaved() {
						@Override
						public boolean onBankSaved() {
							context().doPrePublishRequest();
							return false;
						}
					};
					context.saveBank(null);
				}
				else {
					context().doPrePublishRequest();
				}
			}
		});
			radioGroupAudioProfile=(RadioGroup)findViewById(R.id.RadioGroupAudioProfile);
		    radioGroupAudioProfile.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		        public void onCheckedChanged(RadioGroup group, int checkedId) {
		        	// Profile index from the id offset, so the radio ids must be consecutive, e.g.
		        	// RadioAudioProfile0+2 gives profile 2.
		        	int profile=checkedId-R.id.RadioAudioProfile0;
		        	if(group==radioGroupAudioProfile) {            		
		        		if(context().bank().getAudioProfile()!=profile) {
		        			context().bank().setAudioProfile(profile);
		        			
		        		}
		        	}
		        }
		    });
		    
		    radioGroupTime=(RadioGroup)findViewById(R.id.RadioGroupTime);
		    radioGroupTime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		        public void onCheckedChanged(RadioGroup group, int checkedId) {
		        	// Same id-offset rule starting from RadioTime44. Only a real change updates
		        	// the bank and recomputes the length.
		        	int time=checkedId-R.id.RadioTime44;
		        	if(group==radioGroupTime) {
		        		if(bank.getTimeSignature()!=time) {
		        			context().bank().setTimeSignature(time);
		        			updateLength();
		        		}
		        	}
		        }
		    });
		    
		    // Checking the stored choices fires the listeners above, but their equal-value checks
		    // stop any write or length update.
		    RadioButton radio=(RadioButton)findViewById(R.id.RadioAudioProfile0+context().bank().getAudioProfile());
		    radio.setChecked(true);
		    radio=(RadioButton)findViewById(R.id.RadioTime44+bank.getTimeSignature());
		    radio.setChecked(true);
	}
	
	
	@Override
    protected void changeBpm(SeekBar seekBar) {
    	super.changeBpm(seekBar);
    	// Length depends on the BPM, so it is recomputed after the base class has applied the new
    	// value.
    	updateLength();
    }
	
	protected void updateLength() {
		context().updatePlayerLength();
		Float length=bank.getLengthSeconds();
		TextView text=(TextView)findViewById(R.id.TextLength);
		// Length is rounded to whole seconds before formatting.
		text.setText(Util.formatSeconds(Math.round(length))+" "+context.getString(R.string.sec));
    }
	
	
	
	

}
