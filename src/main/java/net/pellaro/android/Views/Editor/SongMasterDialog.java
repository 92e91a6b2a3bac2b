/*
 * Edits a song's master section, namely volume, one of three mastering schemas, an auto mode and a
 * list of insert effects, and shows live level meters for the bank that is playing. onCreate
 * registers the dialog with the activity, hooks a post-start listener so the meters refresh once
 * playback starts, and sets up the widgets between song.startInit and song.stopInit. Every model
 * change then goes through updateUI, which updates the volume text, shows the row that belongs to
 * the chosen schema, allows adding effects only below two, and refreshes the meters except on the
 * first call. In explore-only mode the editing controls are hidden or disabled, and the effect
 * list gets no listeners or context menu.
 */
package net.pellaro.android.Views.Editor;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import net.pellaro.android.App;
import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.Bank.ModelEffect;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.DialogList;
import net.pellaro.android.Views.Common.ListTouchInterceptor;
import net.pellaro.android.Views.Common.ListTouchInterceptor.DropListener;
import net.pellaro.android.Views.Common.ListTouchInterceptor.RemoveListener;

public class SongMasterDialog
	extends Dialog implements OnSeekBarChangeListener {
	
	/**
	 * Maps each schema radio button id to its schema index 0 to 2; it is read forwards in the
	 * change listener and backwards when the current schema's button is checked.
	 */
	protected SparseIntArray mapSchemas;
	protected CommonVumeterView vumeter1;
	protected CommonVumeterView vumeter2;
	/**
	 * Taken from the clip icon's background and run only while the master reports clipping.
	 */
	private AnimationDrawable animation;
	protected ImageView imageClip;
	private ListTouchInterceptor listEffects;
    CommonEffectListAdapter listEffectAdapter;
	private CommonAct context;
	private ModelBankSong song;
	private SeekBar seekVolume;
	protected Button bAddEffect;
	private RadioGroup radioGroupSchema;
	protected Spinner spinnerAutoModes;
	protected TextView textCurrentLoop;
	protected TextView textVumeterDb;
	
    public SongMasterDialog(CommonAct context, ModelBankSong song) {
        super(context, R.style.PellaroThemeDialog);
        this.context=context;
        this.song=song;
        setCanceledOnTouchOutside(true);
  	
    }

    /** Called when the dialog is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
            	
        getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_song_master);
        
        // Paired with unregisterDialog in onStop.
        context.registerDialog(this);
        // Replaces the activity's post-start listener, so after playback starts this dialog's
        // meters are redrawn.
        context.postStartListener=new CommonAct.OnPostPlayerStartListener() {			
			@Override
			public void onPostPlayerStart() {
				updateVumeter();
			}
		};
        
        // The widget setters below fire listeners that write values back into the song; all of
        // that happens before the matching stopInit at the end of onCreate.
        song.startInit();
        
        // text playing loop
        textCurrentLoop=(TextView)findViewById(R.id.TextCurrentLoop);
        
		// Vumeter master
		vumeter1=(CommonVumeterView)findViewById(R.id.Vumeter1);
		vumeter2=(CommonVumeterView)findViewById(R.id.Vumeter2);
		  
		// Vumeter master text
		 textVumeterDb=(TextView)findViewById(R.id.TextVumeterDb);
  	
		// Animation to clip icon
		imageClip=(ImageView)findViewById(R.id.ImageClip);
		// The cast requires the layout to give the clip icon an AnimationDrawable background, or
		// it throws ClassCastException.
		animation=(AnimationDrawable)imageClip.getBackground();

       // Listeners
        listEffects =(ListTouchInterceptor)findViewById(R.id.ListEffects);
        listEffects.setCacheColorHint(Color.TRANSPARENT);
        listEffects.setVerticalFadingEdgeEnabled(false);
        listEffectAdapter=new CommonEffectListAdapter(context, song.getEffects());
    	listEffects.setAdapter(listEffectAdapter);
    	
    	 // Only editable songs get remove, drag and tap handling and the context menu;
    	 // explore-only songs show the list read-only.
    	 if(!song.isExploreOnlyMode()) {
            listEffects.setRemoveListener(new RemoveListener() {
            	public void remove(int which) { 
            		song.deleteEffect(which);  
            		listEffectAdapter.notifyDataSetChanged();
            		// Deleting can bring the count below two, so updateUI may enable the add
            		// button again.
            		updateUI(false);
            	 }
            });
            listEffects.setDropListener(new DropListener() {
            	public void drop(int from, int to) {
            		// Dropping an item onto its own position changes nothing, so the move and the
            		// list refresh are skipped.
            		if(from!=to) {
	            		song.moveEffect(from, to);
	            		listEffectAdapter.notifyDataSetChanged();
            		}
            	 }
            });
            
            listEffects.setOnItemClickListener(new OnItemClickListener() {
            	public void onItemClick(android.widget.AdapterView<?> arg0, android.view.View arg1, int position, long arg3) {
            		  editEffect(position);
            	}
            });
            
            registerForContextMenu(listEffects);
    	 }

        // Button add effect
        bAddEffect=(Button)findViewById(R.id.ButtonAddEffect);
        bAddEffect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				DialogList list=new DialogList(context, context.getString(R.string.effect_select), App.effectsSongMasterNames);
	       	    // Marks the locked effects in the picker, passing whether the restrictions feature
	       	    // is present.
	       	    list.setPaidItems(ModelEffect.getSongLockedEffects(), ModelFeatures.instance().hasFeature("restrictions"));
				list.setListener(new DialogList.DialogListListener() {
					
					@Override
					public void onOptionSelected(int which) {
						// An unlocked index is added at once; a locked one only when
						// controlFeature for "restrictions" returns true for that effect name. The
						// same index picks the display name from App.effectsSongMasterNames and
						// the effect from ModelEffect.EFFECT_SONGMASTER, so the two arrays must
						// stay in the same order.
						if(!Util.inArray(ModelEffect.getSongLockedEffects(),which) || ModelFeatures.instance().controlFeature(context, "restrictions", App.effectsSongMasterNames[which])) {
							song.addEffect(ModelEffect.EFFECT_SONGMASTER[which]);
							listEffectAdapter.notifyDataSetChanged();
							updateUI(false);
						}
					}
				});
				list.show();
			}
		});
       
       if(song.isExploreOnlyMode()) {
    	   bAddEffect.setVisibility(View.GONE);
       }
        
       
       // Seek Volume
        seekVolume=(SeekBar)findViewById(R.id.SeekMasterVol);
        // Set before this dialog is registered as listener, so opening it does not write the
        // volume back.
        seekVolume.setProgress(song.getMasterVolume());
        seekVolume.setOnSeekBarChangeListener(this);
        if(song.isExploreOnlyMode()) {
        	seekVolume.setEnabled(false);
        }
        
		// Make map indexes of radio buttons schemas
 		this.mapSchemas=new SparseIntArray(3);
 		mapSchemas.put(R.id.RadioMasterSchema1,0);
 		mapSchemas.put(R.id.RadioMasterSchema2,1);
 		mapSchemas.put(R.id.RadioMasterSchema3,2);
 		
 		radioGroupSchema=(RadioGroup)findViewById(R.id.RadioGroupMasterSchema);
 		radioGroupSchema.setOnCheckedChangeListener(new OnCheckedChangeListener() {		
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				song.setMasteringMode(mapSchemas.get(checkedId));
				updateUI(false);
			}
		});
 		
 		// Select schame mode
 		RadioButton radio=(RadioButton)findViewById(mapSchemas.keyAt(mapSchemas.indexOfValue(song.getMateringMode())));
 		radio.setChecked(true);	
 		if(song.isExploreOnlyMode()) {
 			radioGroupSchema.setVisibility(View.GONE);
 		}
       
		// Spinner automodes
 		spinnerAutoModes=(Spinner)findViewById(R.id.SpinnerAutoMode);
 		spinnerAutoModes.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				// Writes only a real change, so a selection that matches the stored mode, such as
				// the initial setSelection, leaves the song untouched.
				if(pos!=song.getMasteringAutoMode()) {
					song.setMasteringAutoMode(pos);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
 		spinnerAutoModes.setSelection(song.getMasteringAutoMode());
 		if(song.isExploreOnlyMode()) {
 			spinnerAutoModes.setEnabled(false);
 		}
		
		song.stopInit();
		
		// true skips the meter refresh here; the meters are drawn when the window gains focus or
		// playback starts.
		updateUI(true);
       

        // Change fonts
        Util.changeFont((ViewGroup)getWindow().getDecorView());
    }
    
    private void updateUI(boolean initial) {
    	TextView textVol=(TextView)findViewById(R.id.TextMasterVol);
    	textVol.setText(Conversions.getFaderValue(song.getMasterVolume(),true));
    	
    	// Mode 0 shows only the auto row, mode 1 only the inserts row, and mode 2 hides both; any
    	// other value leaves both rows as they were.
    	switch(song.getMateringMode()) {
		case 0:
			findViewById(R.id.RowInserts).setVisibility(View.GONE);
			findViewById(R.id.RowAuto).setVisibility(View.VISIBLE);	
			break;
		case 1:
			findViewById(R.id.RowInserts).setVisibility(View.VISIBLE);
			findViewById(R.id.RowAuto).setVisibility(View.GONE);
			break;
		case 2:
			findViewById(R.id.RowInserts).setVisibility(View.GONE);
			findViewById(R.id.RowAuto).setVisibility(View.GONE);
			break;
    	}
    	
    	// Btn add effect
    	if(song.getEffects().size()<2) {
    		bAddEffect.setEnabled(true);
    	}
    	else {
    		bAddEffect.setEnabled(false);
    	}
    	
    	// Vumeters
    	if(!initial) {
        	updateVumeter();
        }
	}
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	updateVumeter();
    }
    
    private void updateVumeter() {
        // Vumetro
   		ModelBank loop=context.getPlayingBank();
	    // Text playing loop
		textCurrentLoop.setText("( "+loop.getName()+")");
   	 	boolean valid=loop.vumeterMaster.isValid();
   	 	float vum1=loop.vumeterMaster.getLeft();
   	 	float vum2=loop.vumeterMaster.getRight();
   	 	// Each channel's dB level is converted to the meter's range, and the valid flag goes to
   	 	// the meter with it.
   	 	vumeter1.setProgress(Conversions.vumeterDbToRange(vum1),valid);
   	 	vumeter2.setProgress(Conversions.vumeterDbToRange(vum2),valid);
   	 	if(!valid) {
   	 		textVumeterDb.setVisibility(View.INVISIBLE);

   	 	}
   	 	else {
   	 		// Shows the louder channel with one decimal, e.g. left -6.2 and right -3.5 show "-3.5
   	 		// db"; when the levels are not valid the text is hidden instead.
   	 		textVumeterDb.setText(Conversions.floatToString(vum1>vum2?vum1:vum2,1)+" db");
   	 		textVumeterDb.setVisibility(View.VISIBLE);
   	 	}
   	 	
   	 	// The clip icon is shown and animated while the master reports clipping, and hidden and
   	 	// stopped otherwise.
   	 	if(loop.vumeterMaster.isClip()) {
   	 		animation.start();
   	 		imageClip.setVisibility(View.VISIBLE);
    	}
    	else {
    		animation.stop();
    		imageClip.setVisibility(View.INVISIBLE);
    	}
   	 	
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Fires for user drags and for setProgress calls alike, and each change goes straight into
		// the song and the label.
		song.setMasterVol(progress);
		updateUI(false);
		
	}

	/**
	 * Required by OnSeekBarChangeListener; this dialog does nothing when a drag starts or ends.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	
	protected void editEffect(int position) {
		ModelEffect effect=song.getEffect(position);
		// The equalizer effect opens only if the restrictions feature check passes and uses its
		// own eq dialog; every other effect opens the generic effect dialog.
		if(song.getEffect(position).getId().equals("eq")) {
			if(ModelFeatures.instance().controlFeature(context, "restrictions", context.getString(R.string.channel_eq))) {
				CommonEqDialog dialog=new CommonEqDialog(context, effect.getEq());
				dialog.show();			
			}
		}
		else {
			CommonEffectDialog dialog=new CommonEffectDialog(context, effect);
			dialog.show();
		}
	}
	
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu1, View v,
			ContextMenuInfo menuInfo) {
		 // Explore-only songs get no menu; the list is also never registered for one in that mode.
		 if(!song.isExploreOnlyMode()) {
			super.onCreateContextMenu(menu1, v, menuInfo);
			menu1.setHeaderTitle(R.string.effect);
			context.getMenuInflater().inflate(R.menu.effect_contextual,menu1);
		 }
	}
	

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Sends every menu selection from this dialog's window, context menu items included, to
		// onContextItemSelected so Edit and Delete are handled there.
		return onContextItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result=true;
		// position is the index of the long-pressed row, which is also the effect's index in the
		// song.
		AdapterContextMenuInfo info=(AdapterContextMenuInfo)item.getMenuInfo(); 
		if(item.getItemId()==R.id.ItemEdit) {
			editEffect(info.position);
		}
		else if(item.getItemId()==R.id.ItemDelete) {
			// Same delete path as the swipe remover: model first, then list refresh, then updateUI
			// so the add button follows the new count.
			song.deleteEffect(info.position);
			listEffectAdapter.notifyDataSetChanged();
			listEffects.invalidate();
			updateUI(false);
		}
		else {
			result= super.onContextItemSelected(item);
		}
		
		return result;

	}
	
    @Override
    protected void onStop() {
    	super.onStop();
    	context.unregisterDialog(this);
    }
    
}
