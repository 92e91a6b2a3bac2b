/*
 * Editor screen for an arpeggiator bank. It wires the layout's widgets to a ModelBankArpeggiator,
 * writes each widget change into that bank, and redraws widgets from it. Two fields act as shared
 * state: currentCompas, the zero-based bar being edited, and viewMode, the id of the chosen view
 * button. updateCompas redraws for them: it picks the ViewAnimator child, slides it in and loads
 * the bend points for that bar. Playback callbacks move currentCompas and currentTime so the step
 * strip and bend cursors follow the music. Everything after init relies on init having found a
 * bank and assigned the widget fields.
 */
package net.pellaro.android.Views.Editor;

import android.content.DialogInterface;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;

import net.pellaro.android.Models.Bank.ModelBankArpeggiator;
import net.pellaro.android.Models.Bank.ModelBankSynthNote;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.MusicPlayer;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.DialogList;
import net.pellaro.android.Views.Common.HelpTip;

/**
 * Acts as the listener for its own seek bars, spinners, bend views and the music player's
 * progress, so each callback checks the source view's id to tell its widgets apart.
 */
public class ArpAct extends CommonAct implements 
	SeekBar.OnSeekBarChangeListener,  
	AdapterView.OnItemSelectedListener,
	CommonBendView.ViewBendListener,
	MusicPlayer.OnPlayerProgressListener {
	
	/**
	 * Upper limit of the octave range, which the buttons keep between 1 and this value.
	 */
	protected static final int MAX_RANGE_OCTAVE = 4;
	/**
	 * Upper limit of the zero-based first octave; the label shows it plus one, so 0..4 displays as
	 * 1..5.
	 */
	protected static final int MAX_FIRST_OCTAVE = 4;
	
	// Slide Animate
	private static final int FROM_DOWN = 0;
	/**
	 * Direction codes passed to updateCompas, each picking one slide-in animation: FROM_DOWN for
	 * view switches and resets, FROM_LEFT when moving forward or following playback, FROM_RIGHT
	 * when moving back or after a duration change.
	 */
	private static final int FROM_LEFT = 1;
	private static final int FROM_RIGHT = 2;

	/**
	 * Assigned once in init from the current bank; every handler reads and writes the arpeggiator
	 * through it.
	 */
	protected ModelBankArpeggiator bank;
	
	// View Elements
	private ViewAnimator viewFlipper;
	/**
	 * Arrow buttons; updateOctaves and updateCompas always set their enabled state and their
	 * on/off image together, so the two never disagree.
	 */
	public ImageView bFirstOctNext;
	public ImageView bFirstOctPrev;
	public ImageView bNext;
	public ImageView bPrev;
	public ImageView bOctRangeNext;
	public ImageView bOctRangePrev;
	protected ImageButton bQuick;
	private ImageButton bViewEvents;
	private ImageButton bViewLfo;
	private ImageButton bViewVcfCutoff;
	private ImageButton bViewVcfRes;
	protected ImageView bWalkReset;
	/**
	 * The four view-choice buttons in ViewAnimator child order: events, LFO, VCF cutoff, VCF
	 * resonance.
	 */
	private ImageButton[] viewButtons;
	
	// Parameters
	private Button bInstrument;
	private SeekBar seekDuration;
	private SeekBar seekCycles;
	private TextView textCompas;
	private TextView textFirstOct;
	private TextView textOctRange;
	private CommonBendView bendLfo;
	private CommonBendView bendVcfCutoff;
	private CommonBendView bendVcfRes;
	private LinearLayout linearLfoParameters;
	private LinearLayout linearVcfParameters;
	private Spinner spinnerVcfTypes;
	private Spinner spinnerWaveforms;
	protected Button bWalk;
	/**
	 * One image per step of a bar, sized from getTimesInBar in init; element i is the view with id
	 * ArpTime01 + i.
	 */
	private ImageView[] imageRhythm;
	protected LinearLayout linearButtons;
	protected ArpGridView keyboard;
	
	private LinearLayout linearViewMode;
	private ImageButton bView;
	/**
	 * Holds the resource id of the view button last tapped, compared against the R.id.ButtonView
	 * ids everywhere.
	 */
	private int viewMode; // Current view Events/VCF/LFO

	/**
	 * Zero-based bar index; labels show it plus one and the arrows keep it within
	 * 0..getDuration()-1.
	 */
	private int currentCompas = 0;
	/**
	 * Step under the playhead within the bar, or -1 when none is highlighted.
	 */
	private int currentTime = -1;
	/**
	 * What updateCompas last drew; lastViewMode starts at -1, which matches no view id, so the
	 * first call always redraws.
	 */
	private int lastCompas = 0;
	private int lastViewMode = -1;
	/**
	 * Number of step images in the layout; those at or beyond getTimesInBar are hidden in init.
	 */
	protected static final int IMAGE_RHYTM_MAX = 16;

	/**
	 * Cached base note; -1 means getBaseNote has not read it yet.
	 */
	int baseNote = -1;
	boolean toolbarEdit = false;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the bank's instrument every time the screen returns; skipped when init found no
		// bank.
		if (bank != null){
			loadInstrument(bank.getInstrument());
		}
	}
	
	/**
	 * Fetches the current bank and, only if there is one, inflates the layout and wires every
	 * widget; otherwise the app restarts and the widget fields stay unset.
	 */
	@Override
	protected void init()  {
		
		// ** MODEL **
		bank = (ModelBankArpeggiator)app().modelContainer().getCurrentBank();
		if (bank != null){
			bank.startInit();

			// ** VIEW **
			setContentView(R.layout.arpeggiator);

			super.init();
			
			// * Parameters *
			
			// Instrument
			bInstrument = (Button)findViewById(R.id.ButtonInstrument);
			bInstrument.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// On dismiss, the label and the loaded instrument are refreshed whether or not
					// the user picked a different instrument.
					CommonInstrumentDialog dialog = new CommonInstrumentDialog(ArpAct.this, bank, R.string.synth_instruments, R.drawable.ico_synth_sm);				
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface arg0) {
							bInstrument.setText(bank.getInstrument().getName());
							loadInstrument(bank.getInstrument());
						}
					});
					dialog.show();
				}
			});
			
			viewFlipper = (ViewAnimator)findViewById(R.id.ViewFlipper);			
			// Parameters LFO	
			bendLfo = (CommonBendView)findViewById(R.id.BendLfo);
			bendLfo.setListener(this);
			linearLfoParameters = (LinearLayout)findViewById(R.id.LinearLfoParameters);
			spinnerWaveforms = (Spinner)findViewById(R.id.SpinnerWaveforms);
			spinnerWaveforms.setOnItemSelectedListener(this);
			// The adapter's initial selection reaches onItemSelected, which writes to the bank
			// only when the position differs from the stored waveform.
			spinnerWaveforms.setAdapter(new CommonModulationsAdapter(this, false, false));
			seekCycles = (SeekBar)findViewById(R.id.SeekCycles);
			// The seek bar's progress is an exponent; transformProgress turns it into 2 to that
			// power before it reaches the bank.
			seekCycles.setOnSeekBarChangeListener(this);		
			
			// Parameters VCF
			
			linearVcfParameters = (LinearLayout)findViewById(R.id.LinearVcfParameters);
			// VCF - Type
			spinnerVcfTypes = (Spinner)findViewById(R.id.SpinnerVcfType);
			spinnerVcfTypes.setOnItemSelectedListener(this);			
			
			// VCF - Cut Off
			String[] pointNames = { "15 kHz", "3.5 kHz", "900 Hz", "200 Hz", "50 Hz" };
			// Labels for the five y-axis marks of the cutoff bend.
			bendVcfCutoff = (CommonBendView)findViewById(R.id.BendVcfCutoff);
			bendVcfCutoff.setPointsYNames(pointNames);
			bendVcfCutoff.setListener(this);
			// Both VCF bends start as a flat line at height 0.5 from x 0 to 1; updateCompas
			// replaces these with the bank's points for the current bar.
			ArrayList<PointF> pointsVcfCutoff = new ArrayList<PointF>();
			pointsVcfCutoff.add(new PointF(0, 0.5f));
			pointsVcfCutoff.add(new PointF(1, 0.5f));
			bendVcfCutoff.setPoints(pointsVcfCutoff);
		
			// VCF - Res
			bendVcfRes = (CommonBendView)findViewById(R.id.BendVcfRes);
			bendVcfRes.setListener(this);
			ArrayList<PointF> pointsVcfRes = new ArrayList<PointF>();
			pointsVcfRes.add(new PointF(0, 0.5f));
			pointsVcfRes.add(new PointF(1, 0.5f));
			bendVcfRes.setPoints(pointsVcfRes);

			textCompas = (TextView)findViewById(R.id.TextTime);
			// Button Prev
			bPrev = (ImageView)findViewById(R.id.ButtonPrev);
			bPrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Stops at the first bar; the Next handler below stops at getDuration()-1.
					if (currentCompas > 0){
						currentCompas--;
						updateCompas(FROM_RIGHT);
					}						
				}
			});
	
			// Button Next
			bNext = (ImageView)findViewById(R.id.ButtonNext);
			bNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (currentCompas + 1 < bank.getDuration()){
						currentCompas++;
						updateCompas(FROM_LEFT);
					}						
				}
			});
			
			// ** View **
			linearViewMode = (LinearLayout)findViewById(R.id.LinearViewMode);
			
			// Shared by the four view buttons: stores the tapped button's id as viewMode, redraws
			// sliding from the top, copies that button's icon onto bView and closes the chooser.
			View.OnClickListener viewOnClick = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ImageButton b = (ImageButton)view;				
					viewMode = view.getId();
					updateCompas(FROM_DOWN);					
					bView.setImageDrawable(b.getDrawable());					
					linearViewMode.setVisibility(View.GONE);
				}			
			};

			bViewEvents = (ImageButton)findViewById(R.id.ButtonViewEvents);
			bViewEvents.setOnClickListener(viewOnClick);

			bViewLfo = (ImageButton)findViewById(R.id.ButtonViewLfo);
			bViewLfo.setOnClickListener(viewOnClick);

			bViewVcfCutoff = (ImageButton)findViewById(R.id.ButtonViewVcfCutoff);
			bViewVcfCutoff.setOnClickListener(viewOnClick);

			bViewVcfRes = (ImageButton)findViewById(R.id.ButtonViewVcfRes);
			bViewVcfRes.setOnClickListener(viewOnClick);

			viewButtons = new ImageButton[4];
			viewButtons[0] = bViewEvents;
			viewButtons[1] = bViewLfo;
			viewButtons[2] = bViewVcfCutoff;
			viewButtons[3] = bViewVcfRes;

			bView = (ImageButton)findViewById(R.id.ButtonView);
			bView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Toggles the chooser; on opening, the button for the view already shown is
					// disabled so it cannot be picked again.
					if (linearViewMode.getVisibility() != View.VISIBLE){
						
						// Disable the button of the current view, enable the others
						for (int i = 0; i < viewButtons.length; i++){
							if (viewMode == viewButtons[i].getId()){
								viewButtons[i].setEnabled(false);
							}else{
								viewButtons[i].setEnabled(true);
							}
						}
											
						linearViewMode.setVisibility(View.VISIBLE);
					}else{
						linearViewMode.setVisibility(View.GONE);
					}
					
				}
			});				

			// ** Rhythm Pattern **
			imageRhythm = new ImageView[bank.getTimesInBar()];

			// Finds the tapped step by comparing view references, toggles that step in the current
			// bar only, and redraws the strip; taps are ignored while editing is disabled.
			View.OnClickListener listener = new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					if (isEnabled){
						for (int i = 0; i < bank.getTimesInBar(); i++){
							if (imageRhythm[i] == view){					
								bank.toggleRhythm(currentCompas, i);
								updateRhythm();
								break;
							}
						}						
					}
				}				
			};
			
			for (int i = 0; i < bank.getTimesInBar(); i++){
				// Adds i to the first step's id, so the layout's step ids must be consecutive for
				// this lookup to land on the right view.
				imageRhythm[i] = (ImageView)findViewById(R.id.ArpTime01 + i);
				imageRhythm[i].setOnClickListener(listener);
				imageRhythm[i].setVisibility(View.VISIBLE);
			}						

			// If bank.getTimesInBar() < IMAGE_RHYTM_MAX, hide the rest
			if (bank.getTimesInBar() < IMAGE_RHYTM_MAX){
				for (int i = bank.getTimesInBar(); i < IMAGE_RHYTM_MAX; i++){
					findViewById(R.id.ArpTime01 + i).setVisibility(View.GONE);
				}
			}

			// Set Click Listeners
			Button bRandom = (Button)findViewById(R.id.btn_arp_random);
			// Each quick-fill button below changes only the current bar and then redraws the
			// strip; All passes 1 and Clear passes 0 to quickRhythmAll.
			bRandom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					bank.quickRhythmRandom(currentCompas);
					updateRhythm();
				}
			});
			Button bAll = (Button)findViewById(R.id.btn_arp_all);
			bAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					bank.quickRhythmAll(currentCompas, 1);
					updateRhythm();
				}
			});
			Button b12 = (Button)findViewById(R.id.btn_arp_12);
			b12.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					bank.quickRhythm(currentCompas, 12);
					updateRhythm();
				}
			});
			Button b8 = (Button)findViewById(R.id.btn_arp_8);
			b8.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					bank.quickRhythm(currentCompas, 8);
					updateRhythm();
				}
			});
			Button b4 = (Button)findViewById(R.id.btn_arp_4);
			b4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					bank.quickRhythm(currentCompas, 4);
					updateRhythm();
				}
			});
			Button bClear = (Button)findViewById(R.id.btn_arp_clear);
			bClear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					bank.quickRhythmAll(currentCompas, 0);
					updateRhythm();
				}
			});

			linearButtons = (LinearLayout)findViewById(R.id.LinearButtons);
			bQuick = (ImageButton)findViewById(R.id.btn_arp_quick);
			bQuick.setOnClickListener(new View.OnClickListener() {							
				@Override
				public void onClick(View arg0) {
					// Toggles the quick-fill panel and keeps bQuick's selected state matching its
					// visibility; the panel starts hidden.
					linearButtons.setVisibility(linearButtons.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
					if (linearButtons.getVisibility() == View.VISIBLE){
						bQuick.setSelected(true);
					}else{
						bQuick.setSelected(false);
					}
				}
			});		
			linearButtons.setVisibility(View.GONE);

			// ** Octave Range **
			textOctRange = (TextView)findViewById(R.id.TextOctRange);
			bOctRangePrev = (ImageView)findViewById(R.id.ButtonOctRangePrev);
			bOctRangePrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					if (isEnabled){
						int current = bank.getOctaveRange();
						// Range cannot drop below 1; updateOctaves runs even when the value is
						// unchanged, refreshing the arrows.
						if (current > 1){
							bank.setOctaveRange(current - 1);
						}						
						updateOctaves();
					}
				}
			});
			bOctRangeNext = (ImageView)findViewById(R.id.ButtonOctRangeNext);
			bOctRangeNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isEnabled){
						int current = bank.getOctaveRange();
						if (current + 1 <= MAX_RANGE_OCTAVE){
							bank.setOctaveRange(current + 1);
						}						
						updateOctaves();
					}
				}
			});
			
			// *** First Octave ***
			textFirstOct = (TextView)findViewById(R.id.TextFirstOct);
			bFirstOctPrev = (ImageView)findViewById(R.id.ButtonFirstOctPrev);
			bFirstOctPrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isEnabled){
						int current = bank.getOctave();
						// First octave cannot drop below 0; the Next handler below caps it at
						// MAX_FIRST_OCTAVE.
						if (current > 0){
							bank.setOctave(current - 1);						
						}						
						updateOctaves();
					}
				}
			});
			bFirstOctNext= (ImageView)findViewById(R.id.ButtonFirstOctNext);
			bFirstOctNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isEnabled){
						int current = bank.getOctave();
						if (bank.getOctave() + 1 <= MAX_FIRST_OCTAVE){
							bank.setOctave(current + 1);						
						}
						updateOctaves();
					}
				}
			});	
			// -------
			// WALK
			// -------
			bWalk = (Button)findViewById(R.id.ButtonWalk);
			bWalk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The chosen list index is stored directly as the walk mode and later used to
					// index the same R.array.arp_walk strings.
					DialogList dialog = new DialogList(ArpAct.this, getString(R.string.arp_walk), getResources().getStringArray(R.array.arp_walk));
					dialog.setListener(new DialogList.DialogListListener() {
						@Override
						public void onOptionSelected(int number) {
							bank.setWalk(number);
							updateWalk();						
						}				
					});
					dialog.show();
				}
			});	
			
			bWalkReset = (ImageView) findViewById(R.id.ButtonWalkReset);				
			bWalkReset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// One full turn over one second about the icon's centre, with a toast when it
					// ends; the bank is reseeded right away, not after the animation.
					Animation refreshAnim = new RotateAnimation(0.0f, 360.0f,
							Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					
					refreshAnim.setRepeatCount(0);
					refreshAnim.setDuration(1000);
					refreshAnim.setAnimationListener(new Animation.AnimationListener(){
						@Override
						public void onAnimationEnd(Animation animation) {
							Util.showToast(ArpAct.this, R.string.arp_walk_reseed);					
						}
						@Override public void onAnimationRepeat(Animation animation) { }
						@Override
						public void onAnimationStart(Animation animation) { }						
					});			                      		
					bWalkReset.startAnimation(refreshAnim);		              
					bank.setWalkReset();
				}
			});	

			// -------
			// Keyboard
			// -------
			keyboard = (ArpGridView)findViewById(R.id.Keyboard);
			// The keyboard receives this activity and the bank, and its note taps reach
			// OnNoteSelected.
			keyboard.setArpeggiator(this, bank);
			
			// -------
			// Duration
			// -------
			seekDuration = (SeekBar)findViewById(R.id.SeekDuration);
			seekDuration.setOnSeekBarChangeListener(this);

		}else{
			// Something wrong happened. Let's just restart the app and start from scratch
			Util.restartApp(this);
		}
		
		

	}
	
	@Override
	protected ModelBankArpeggiator bank() {
		return bank;
	}
	
	@Override
	protected CommonPropertiesDialog createPropertiesDialog() {
		// Builds the properties dialog for this bank.
		return new ArpPropertiesDialog(this, bank);
	}
	
	@Override
	protected void updateUI(){
		super.updateUI();
		
		// ** Enable / Disable **
		
		if (!isEnabled){
			
			// Disable Buttons
			bInstrument.setEnabled(false);
			spinnerVcfTypes.setEnabled(false);
			spinnerWaveforms.setEnabled(false);
			seekCycles.setEnabled(false);
			// Bends
			bendLfo.setEnabled(false);
			bendVcfCutoff.setEnabled(false);
			bendVcfRes.setEnabled(false);
			// Hide
			bQuick.setVisibility(View.GONE);
			bWalkReset.setEnabled(false);
			bWalk.setEnabled(false);
			// Keyboard
			keyboard.setEnabled(false);
			seekDuration.setEnabled(false);
		}

		spinnerVcfTypes.setSelection(bank.getVcfType());
		spinnerWaveforms.setSelection(bank.getLFoWaveform());
		seekCycles.setProgress(transformProgress(seekCycles, bank.getLfoCycles()));
		seekDuration.setProgress(transformProgress(seekDuration, bank.getNoteLength()));
		updateNoteLength();		
		updateRhythm();
		updateOctaves();
		updateWalk();
		
		// Selects the events view through the same click handler a user tap would run, which sets
		// viewMode and redraws.
		bViewEvents.performClick();
		bInstrument.setText(bank.getInstrument().getName());
	}
	
	/**
	 * After the bar count changes, an out-of-range bar is clamped to the last one; for example,
	 * with duration cut from 4 to 2 and bar index 3, currentCompas becomes 1.
	 */
	public void onDurationChanged(){
		
		updatePlayerDuration();		
		
		if (currentCompas >= bank.getDuration()){
			currentCompas = bank.getDuration() - 1;
		}
		
		updateCompas(FROM_RIGHT);		
	}
	
	protected void updateNoteLength(){
		// Update Note Duration
		TextView textDuration = (TextView)findViewById(R.id.TextDuration);	
		// Shows the note length as formatted by Conversions.getFaderNoteDuration.
		textDuration.setText(Conversions.getFaderNoteDuration(bank.getNoteLength()));
	}
	
	/**
	 * Chooses one of four images per step: off or on from the current bar's rhythm, each with a
	 * stronger variant when the step is currentTime.
	 */
	protected void updateRhythm(){
		
		// Update Image Rhythm
		for (int i = 0; i < bank.getTimesInBar(); i++){
			if (bank.getRhythm(currentCompas, i) == 0){
				if (currentTime == i){
					imageRhythm[i].setImageResource(R.drawable.loop_channel_off_strong);
				}else{
					imageRhythm[i].setImageResource(R.drawable.loop_channel_off);
				}
			}else{
				if (currentTime == i){
					imageRhythm[i].setImageResource(R.drawable.loop_channel_on_current);
				}else{
					imageRhythm[i].setImageResource(R.drawable.loop_channel_on);
				}
			}			
		}  		
	}
	
	protected void updateWalk(){
		Button bWalk = (Button)findViewById(R.id.ButtonWalk);	
		String[] walks = getResources().getStringArray(R.array.arp_walk);
		// The walk index selects the label from R.array.arp_walk.
		bWalk.setText(getString(R.string.arp_walk_short) + " " + walks[bank.getWalk()]);
		
		// The random walk uses a seed that can be reset
		if (bank.getWalk() == ModelBankArpeggiator.WALK_RANDOM){
			bWalkReset.setVisibility(View.VISIBLE);
		}else{
			bWalkReset.setVisibility(View.INVISIBLE);
		}		
	}
	
	
	/**
	 * Refreshes both octave labels and all four arrows from the bank; the range is shown as
	 * stored, the first octave plus one.
	 */
	protected void updateOctaves(){
		int range = bank.getOctaveRange();
		textOctRange.setText(new StringBuilder()
		.append(range)
		.toString());
		
		// Update next octave range icon
		if (range + 1 <= MAX_RANGE_OCTAVE){
			bOctRangeNext.setEnabled(true);
			bOctRangeNext.setImageResource(R.drawable.btn_next_on);
		}else{
			bOctRangeNext.setEnabled(false);
			bOctRangeNext.setImageResource(R.drawable.btn_next_off);
		}

		// Update Prev octave range icon
		if (range > 1){
			bOctRangePrev.setEnabled(true);
			bOctRangePrev.setImageResource(R.drawable.btn_prev_on);
		}else{
			bOctRangePrev.setEnabled(false);
			bOctRangePrev.setImageResource(R.drawable.btn_prev_off);
		}

		// Update First Octave and Next First Octave hidden
		int oct = bank.getOctave();
		textFirstOct.setText(new StringBuilder()
		.append(oct + 1)
		.toString());

		// Disable Button
		if (oct + 1 <= MAX_FIRST_OCTAVE && (oct + range < MAX_RANGE_OCTAVE + 1)){
			bFirstOctNext.setEnabled(true);
			bFirstOctNext.setImageResource(R.drawable.btn_next_on);
		}else{
			bFirstOctNext.setEnabled(false);
			bFirstOctNext.setImageResource(R.drawable.btn_next_off);
		}
		// Prev
		if (oct > 0){
			bFirstOctPrev.setEnabled(true);
			bFirstOctPrev.setImageResource(R.drawable.btn_prev_on);
		}else{
			bFirstOctPrev.setEnabled(false);
			bFirstOctPrev.setImageResource(R.drawable.btn_prev_off);
		}
		
	}
	
	/**
	 * Redraws only when the bar or the view differs from the last call; the Prev/Next arrows at
	 * the end are refreshed on every call. Child numbers 0..3 follow the ViewAnimator's children:
	 * keyboard, LFO bend, cutoff bend, resonance bend.
	 */
	protected void updateCompas(int from){
		if (lastCompas != currentCompas || viewMode!= lastViewMode){

			updateRhythm();
			
			textCompas.setText(Integer.toString(currentCompas+1));
	
			// Just update those we really need to update
			int child = 0;
			
			Animation anim1 = null;
			
			switch(from){
				case FROM_DOWN:
					anim1 = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
					break;
				case FROM_LEFT:
					anim1 = AnimationUtils.loadAnimation(this, R.anim.i_slide_in_left);
					break;
				case FROM_RIGHT:
					anim1 = AnimationUtils.loadAnimation(this, R.anim.i_slide_in_right);
					break;
			}
			
			if (viewMode == R.id.ButtonViewEvents){
				child = 0;			
	
				// The keyboard is animated and moved only when it shows a different bar, so a view
				// switch on the same bar does not replay the slide.
				if (currentCompas != keyboard.getCompas()){					
					if (anim1 != null){
						keyboard.startAnimation(anim1);
					}					
					keyboard.setCompas(currentCompas);
					keyboard.invalidate();
				}  
				
				bInstrument.setVisibility(View.VISIBLE);
				
				bWalk.setVisibility(View.VISIBLE);
				// Restores the walk reset icon's visibility, which a non-event view hides below.
				updateWalk();
				
			}else if (viewMode == R.id.ButtonViewLfo){
				child = 1;
				if (currentCompas != bendLfo.getCompas()){
					bendLfo.startAnimation(anim1);
					bendLfo.setCompas(currentCompas);				
				}  
				linearLfoParameters.setVisibility(View.VISIBLE);
			}else if (viewMode == R.id.ButtonViewVcfCutoff){
				child = 2;
				if (currentCompas != bendVcfCutoff.getCompas()){
					bendVcfCutoff.startAnimation(anim1);
					bendVcfCutoff.setCompas(currentCompas);	
				}  
				linearVcfParameters.setVisibility(View.VISIBLE);
			}else if (viewMode == R.id.ButtonViewVcfRes){
				child = 3;
				if (currentCompas != bendVcfRes.getCompas()){
					bendVcfRes.startAnimation(anim1);
					bendVcfRes.setCompas(currentCompas);	
				}  		
				linearVcfParameters.setVisibility(View.VISIBLE);
			}
			
			// Hides the controls that belong to the views not shown; both VCF views share one
			// parameter panel.
			if (child != 0){
				bInstrument.setVisibility(View.GONE);
				bWalk.setVisibility(View.GONE);
				bWalkReset.setVisibility(View.GONE);
			}
			
			if (child != 1){
				linearLfoParameters.setVisibility(View.GONE);
			}
			if (child != 2 && child != 3){
				linearVcfParameters.setVisibility(View.GONE);
			}
			
			if (child != viewFlipper.getDisplayedChild()){
				viewFlipper.setDisplayedChild(child);
			}			
			
			// Update Bend
			bendLfo.setPoints(bank.getPointsLfo(currentCompas));
			bendVcfCutoff.setPoints(bank.getPointsVcfCutoff(currentCompas));
			bendVcfRes.setPoints(bank.getPointsVcfRes(currentCompas));
		}
		// Remembering what was drawn lets the frequent playback calls skip the redraw until the
		// bar or view actually changes.
		lastCompas = currentCompas;
		lastViewMode = viewMode;
		
		if (currentCompas > 0){
			bPrev.setEnabled(true);
			bPrev.setImageResource(R.drawable.btn_prev_on);
		}else{
			bPrev.setEnabled(false);	
			bPrev.setImageResource(R.drawable.btn_prev_off);
		}
		
		if (currentCompas + 1 < bank.getDuration()){
			bNext.setEnabled(true);
			bNext.setImageResource(R.drawable.btn_next_on);
		}else{
			bNext.setEnabled(false);
			bNext.setImageResource(R.drawable.btn_next_off);
		}		
	}

	@Override
	protected boolean canSave(){
		// Refuses to save an empty bank and explains why with a toast; otherwise the base class
		// decides.
		if (bank.isEmpty()){
			Util.showToast(this, R.string.bank_empty);		
			return false;
		}
		return super.canSave();
	}

	public void playPreview(int sound) {
		// Plays only once the preview player reports it is loaded; the note number is multiplied
		// by 1000 before being passed.
		if (previewPlayer != null && previewPlayer.loaded()) {
			previewPlayer.play(sound * 1000, 400);
		}
	}

	public int getBaseNote() {
		// Read once and cached; with no app or current loop the base note is 0, and later loop
		// changes are not picked up.
		if (baseNote == -1){
			if (app() != null && app().modelContainer().getCurrentLoop() != null){
				baseNote = app().modelContainer().getCurrentLoop().getBaseNote();
			}else{
				baseNote = 0;
			}
		}
		return baseNote;
	}


	protected void saveBank() {

		// Tells the tutorial a change happened before saving with a null argument.
		if (helpTutorial != null){
			helpTutorial.makeChange();
		}
		
		super.saveBank(null);
	}
	
	@Override
	public void postSaveDefaultAction(){
		// Also advances the tutorial after the default post-save action.
		super.postSaveDefaultAction();
		if (helpTutorial != null){
			helpTutorial.makeChange();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Releases the keyboard and clears the field so later null checks skip it.
		super.onDestroy();
		
		// Keyboard KILL		
		if (keyboard != null){
			keyboard.onDestroy();
			keyboard = null;
		}
	}

	
	/**
	 * Only the horizontal quadrant is used, as the bar index; quadY is ignored.
	 */
	public void OnQuadChange(int quadX, int quadY) {
		currentCompas = quadX;
		updateCompas(FROM_DOWN);
		
	}

	/**
	 * Maps playback progress (0..1 over the parent loop) onto this bank's bars and steps. Example:
	 * parent duration 4, bank duration 2, so ratio is 2. Progress 0.7 becomes 1.4, then 0.4 after
	 * the modulo. With 16 times in a bar, currentTime is (int)(16 * (0.4 * 2 % 1)) = 12, the step
	 * within the bar. currCompasD is 2 * 0.4 = 0.8, so bar 0, and posReal is (0.4 - 0) * 2 = 0.8
	 * of the way through that bar.
	 */
	@Override
	public void onPlayerProgressChange(float progress){
		
		// Clamping keeps the end of playback on the last step, since 1 times any ratio, modulo 1,
		// would wrap to 0 and jump back to bar 0.
		if (progress >= 1){
			progress = 0.999f;
		}		
		
		// Integer division: a parent duration of 3 over a bank of 2 gives 1, so the remainder is
		// dropped.
		int ratio = bank.getParent().getDuration() / bank.getDuration(); // eg: 2 (2 times more notes)
		progress *= ratio;
		progress %= 1;
		
		// Exactly 0 after the modulo means the start of a cycle, where no step is highlighted.
		if (progress <= 0){
			currentTime = -1;
		}else{			
			float tt = (float)bank.getTimesInBar();
			tt *= progress * bank.getDuration() % 1;			
			currentTime = (int)tt;			
		}
		
		updateRhythm();
		
		float currCompasD = bank.getDuration();
		currCompasD *= progress;
		currentCompas = (int)Math.floor(currCompasD);		
		updateCompas(FROM_LEFT);
		
		// More precise progress
		float actualP = (float)currentCompas / bank.getDuration();
		float posReal = progress - actualP;
		posReal *= bank.getDuration();	
		
		if (viewMode == R.id.ButtonViewEvents){
			
		}else if (viewMode == R.id.ButtonViewLfo){			
			bendLfo.onPlayerProgressChange(posReal);
		}else if (viewMode == R.id.ButtonViewVcfCutoff){
			bendVcfCutoff.onPlayerProgressChange(posReal);
		}else if (viewMode == R.id.ButtonViewVcfRes){
			bendVcfRes.onPlayerProgressChange(posReal);
		}	
		
		// Special Case: end of compas
		if (posReal <= 0.0001){
			bendLfo.onPlayerProgressChange(posReal);
			bendVcfCutoff.onPlayerProgressChange(posReal);
			bendVcfRes.onPlayerProgressChange(posReal);			
		}		
	}

	@Override
	public void onPointsChanged(CommonBendView bend, ArrayList<PointF> points){	
		if (bend.getId() == R.id.BendLfo){
			bank.setPointsLfo(currentCompas, points);
		}else if (bend.getId() == R.id.BendVcfCutoff){
			bank.setPointsVcfCutoff(currentCompas, points);	
		}else if (bend.getId() == R.id.BendVcfRes){
			bank.setPointsVcfRes(currentCompas, points);
		}
	}

	/**
	 * A note counts as added when it is not pressed at the bar's first step, index currentCompas *
	 * getTimesInBar(). Additions past the bar's capacity are refused with a toast. A note added to
	 * an empty bar becomes its main note before toggling. Every accepted toggle reseeds the walk
	 * and rechecks the main note. Only additions are previewed, and the tutorial advances only
	 * when the bar's first note appears.
	 */
	public void OnNoteSelected(ModelBankSynthNote note) {

		boolean isAdd = !note.isPressed(currentCompas* bank.getTimesInBar());
		
		// Check If is Possible to add it
		
		if(isAdd && !bank.canAddNote(currentCompas)){
			Util.showToast(this, getString(R.string.arp_notes_max, "4"));	        	
		}else{
		
			if (bank.isCompasEmpty(currentCompas)){
				bank.setMainNote(note.number, currentCompas);
			}
			
			// Toggle Note
			note.toggle(currentCompas * bank.getTimesInBar());			
			bank.setWalkReset();
			
			bank.checkMainInCompas(currentCompas);
			
			keyboard.invalidate();
			
			// Play note if it was added
			if (isAdd){		
				playPreview(note.getNoteNumberAbsolute(getBaseNote()));
				// Notify Change
				if (helpTutorial != null){
					if (bank.getCountPressedNotes(currentCompas) == 1){
						helpTutorial.makeChange();
					}
				}
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.SpinnerWaveforms){
			if (bank.getLFoWaveform() != position){
				bank.setLFoWaveform(position);
			}			
		}else if (parent.getId() == R.id.SpinnerVcfType){
			if (bank.getVcfType() != position){
				bank.setVcfType(position);
			
				// Update View
				bendVcfCutoff.setPoints(bank.getPointsVcfCutoff(currentCompas));
				bendVcfRes.setPoints(bank.getPointsVcfRes(currentCompas));
			}			
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) { }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
		int transformProgress = transformProgress(seekBar); // Apply Modulator to progress
		
		if (seekBar.getId() == R.id.SeekDuration){
			bank.setNoteLength(transformProgress);
			updateNoteLength();
		}else if (seekBar.getId() == R.id.SeekCycles){
			TextView textCycles = (TextView)findViewById(R.id.TextCycles);
			textCycles.setText(new StringBuilder()
			.append(getString(R.string.cycles))
			.append(": ")
			.append(transformProgress)
			.toString());			
			bank.setLfoCycles(transformProgress);
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar arg0) { }

	@Override
	public void onStopTrackingTouch(SeekBar arg0) { }
	
	// Performs Modulator
	private int transformProgress(SeekBar seek){	
		float progress = seek.getProgress();
		return seek.getId() == R.id.SeekCycles ? (int)Math.pow(2, progress) : (int)progress; 
	}
	
	// Inverse of the modulator: value to seek bar progress
	private int transformProgress(SeekBar seek, int progress){
		return seek.getId() == R.id.SeekCycles ? Conversions.unPow(progress) : progress; 
	}

	// **********************************************************************************************************
	// "Options" (R.menu.arp_menu)
	// **********************************************************************************************************

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Shows no menu while editing is disabled; the debug item is removed unless
		// ModelSettings.debug is set.
		if (!isEnabled){
			return false;
		}
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.arp_menu, menu);
		
		if (!ModelSettings.debug){
			menu.removeItem(R.id.itemDebug);
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {	
		if (!isEnabled){
			return true;
		}	
		
		// If there is 1 compas, disable paste note
		if (bank.getDuration() == 1){
			menu.findItem(R.id.itemPasteNotes).setEnabled(false);
		}else{
			menu.findItem(R.id.itemPasteNotes).setEnabled(true);
		}
		
		// Update name to delete
		
		if (viewMode == R.id.ButtonViewEvents){			
			menu.findItem(R.id.itemReset).setTitle(getString(R.string.reset_notes));
		}else if (viewMode == R.id.ButtonViewLfo || viewMode == R.id.ButtonViewVcfCutoff || viewMode == R.id.ButtonViewVcfRes){			
			menu.findItem(R.id.itemReset).setTitle(getString(R.string.reset_points));
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Note reset clears only the current bar; the LFO and VCF reset calls take no bar
		// argument, after which the current bar's points are reloaded into the bend.
		if (item.getItemId() == R.id.itemReset) {

			if (viewMode == R.id.ButtonViewEvents){		
				bank.resetNotes(currentCompas);
				keyboard.invalidate();
			}else if (viewMode == R.id.ButtonViewLfo){	
				bank.resetLfo();
				bendLfo.setPoints(bank.getPointsLfo(currentCompas));
				updateCompas(FROM_DOWN);
			}else if (viewMode == R.id.ButtonViewVcfCutoff){	
				bank.resetVcfCutOff();
				bendVcfCutoff.setPoints(bank.getPointsVcfCutoff(currentCompas));
				updateCompas(FROM_DOWN);
			}else if (viewMode == R.id.ButtonViewVcfRes){	
				bank.resetVcfRes();
				bendVcfRes.setPoints(bank.getPointsVcfRes(currentCompas));
				updateCompas(FROM_DOWN);
			}
			

		} else if (item.getItemId() == R.id.itemPasteNotes){
			
			// Copy previous notes to this compas
			String[] compaces = new String[bank.getDuration() - 1];
			final int[] compassNum = new int[bank.getDuration() - 1];

			int j = 0;
			for (int i = 0; i < bank.getDuration(); i++){
				if (i != currentCompas){
					
					// Reached only if currentCompas lies outside 0..getDuration()-1, since then no
					// index is skipped and the arrays overflow.
					if (j >= compaces.length){ // Should not happen
						return false;
					}
					
					compaces[j] = new StringBuilder().append(getString(R.string.compass)).append(i + 1).toString();
					compassNum[j] = i + 1;
					j++;
				}
			}

			// Ask which compas to copy from
			DialogList list = new DialogList(this, new StringBuilder().append(getString(R.string.paste_compass)).append(" ").append(currentCompas + 1).append(" ").append(getString(R.string.from)).append(" :").toString(), compaces);
			list.setListener(new DialogList.DialogListListener(){
				@Override
				public void onOptionSelected(int item){
					 
					// Copies into currentCompas as it stands when the option is chosen.
					bank.copyNotes(compassNum[item] - 1, currentCompas);
					
					// Refresh Keyboard
					keyboard.invalidate();								
				}
			});
			list.show();
			
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public HelpTip[] getDemoSongTips(){
		// No tips are shown for the demo song.
		HelpTip[] tips = { } ;
		return tips;
	}
	
	@Override
	public HelpTip[] getTutorialTips(){
		// Four tips, one for each tutorial step as labeled: add a note, save, wait for the save
		// confirmation, go back.
		HelpTip[] tips = {
				new HelpTip(-1, R.string.tips_tuto_arp_note,	270, Gravity.BOTTOM, Gravity.CENTER, -100, 0), // Add Note
				new HelpTip(-1, R.string.tips_tuto_arp_save, 	180, Gravity.BOTTOM, Gravity.RIGHT, 85, 30),	// Save Loop geometry
				new HelpTip(-1, R.string.tips_tuto_arp_save_wait,180,Gravity.BOTTOM, Gravity.RIGHT, -100, -100), // Confirmation Save
				new HelpTip(-1, R.string.tips_tuto_arp_back,	180, Gravity.BOTTOM, Gravity.RIGHT, -100, -100), // Back
			};		
			return tips;
	}
	
}
