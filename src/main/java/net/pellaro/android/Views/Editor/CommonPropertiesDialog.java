/*
 * Base properties dialog for a bank. It shows a shared layout, optionally followed by a subclass's
 * extra layout, and binds a name editor plus a BPM seek bar when songBasics is set. Setup
 * registers the dialog with the owning activity and fills the widgets between bank.startInit and
 * bank.stopInit. Subclasses hook in through getCustomLayout, init and updateUI, and must set
 * songBasics before onCreate runs. A BPM change on a song that has a sample first asks for
 * confirmation; once confirmed, later changes apply directly.
 */
package net.pellaro.android.Views.Editor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.DialogAlert;

public class CommonPropertiesDialog extends Dialog {

	protected EditText editName;
	protected SeekBar seekBpm;
	protected CommonAct context;
	protected ModelBank bank;
	protected TextView textTitle;
	/**
	 * Must be set before onCreate. When false, seekBpm stays null and updateUI skips every BPM
	 * widget.
	 */
	protected boolean songBasics = false;
	/**
	 * True while the BPM warning is open; user moves of the seek bar are snapped back meanwhile.
	 */
	protected boolean showingWarningBpm = false;
	
	public CommonPropertiesDialog(CommonAct context, ModelBank bank) {
		super(context, R.style.PellaroThemeDialog);
		this.context = context;
		this.bank = bank;
		setCanceledOnTouchOutside(true);
	}
 
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    // Window features must be requested before setContentView adds content.
	    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);      
	    setContentView(R.layout.unit_properties);
        int customLayoutId = getCustomLayout();
        // A positive layout id is inflated as extra children appended to MainLayout.
        if (customLayoutId > 0) {
	        LinearLayout linearMain = (LinearLayout) findViewById(R.id.MainLayout);
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        inflater.inflate(customLayoutId, linearMain, true);
        }
	    
	    context.registerDialog(this);
	    // Replaces the activity's post-start listener with one that does nothing.
	    context.postStartListener = new CommonAct.OnPostPlayerStartListener() {			
			@Override
			public void onPostPlayerStart() {
			}
	    }; 
	    	    
	    // The setText and setProgress calls made by updateUI fire the listeners below, so they run
	    // between startInit and stopInit.
	    bank.startInit();
	    
	    textTitle = (TextView) findViewById(R.id.title);
	    // Capitalises the first letter of the type name, e.g. "song" becomes "Song".
	    String upper = bank.getTypeName().substring(0, 1).toUpperCase();
	    String fullName = upper + bank.getTypeName().substring(1);
	    textTitle.setText(fullName + " - " + context.getString(R.string.properties));

	    if (songBasics) {
		    seekBpm = (SeekBar) findViewById(R.id.SeekBpm);
		    seekBpm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override public void onStopTrackingTouch(SeekBar seekBar) { }
				@Override public void onStartTrackingTouch(SeekBar seekBar) { }				
				@Override
				public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
					// A user move while the warning is open is undone by restoring the song's
					// current BPM.
					if (fromUser && showingWarningBpm) {
						seekBpm.setProgress(bpmToSeek(bank.getSong().getBpm()));					
					}
					else if (fromUser && !bank.getSong().bpmWarningOk && bank.getSong().hasSample()) {
						showingWarningBpm = true;
						final DialogAlert alert = new DialogAlert(context, context.getString(R.string.change_bpm), context.getResources().getString(R.string.change_bpm_warning), "confirm");
						alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (alert.confirmed) {
									bank.getSong().bpmWarningOk = true;
									changeBpm(seekBar);
								}
								else {
									seekBpm.setProgress(bpmToSeek(bank.getSong().getBpm()));
								}
								showingWarningBpm = false;
							}
						});						
						alert.show();
					}
					else {
						// Changes not made by the user, such as updateUI's setProgress, also land
						// here and write the same BPM back.
						changeBpm(seekBar);					
					}
				}
			});
	    }
	    
	    editName = (EditText) findViewById(R.id.EditName);
	    editName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Skips setName when the text is unchanged, for example after updateUI's setText,
				// but the title is refreshed either way.
				if (!bank.getName().equals(s.toString()))
					bank.setName(s.toString());
				context.updateTitle();
			}
		});

	    init();
	    updateUI(true);
	    bank.stopInit();
		Util.changeFont((ViewGroup) getWindow().getDecorView ());
	}

	/**
	 * Hook for subclasses; 0 means no extra layout.
	 */
	protected int getCustomLayout() {
		return 0;
	}
	    
    protected void init() {
    	
	}
	
    protected void updateUI(boolean onCreate) {
    	if (songBasics)
	        seekBpm.setProgress(bpmToSeek(bank.getSong().getBpm()));
        editName.setText(bank.getName());
	    if (songBasics) {
		    TextView textChange = (TextView) findViewById(R.id.TextBpm);
		    textChange.setText(bank.getSong().getBpm() + " bpm");			    
	    }
    }

	protected void changeBpm(SeekBar seekBar) {
		bank.getSong().setBpm(seekToBpm(seekBar));
	    TextView textChange = (TextView) findViewById(R.id.TextBpm);
	    textChange.setText(bank.getSong().getBpm() + " bpm");    
	}
	
	/**
	 * The seek bar is offset by 60 BPM: progress 60 gives 120 BPM, and bpmToSeek inverts this.
	 */
	protected int seekToBpm(SeekBar seek) {
		return seek.getProgress() + 60;
	}
	
	protected int bpmToSeek(int bpm) {
		return bpm - 60;
	}
	
	/**
	 * Pairs with registerDialog in onCreate.
	 */
	protected void onStop() {
		super.onStop();
	    context.unregisterDialog(this);
	}

}
