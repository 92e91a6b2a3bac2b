/*
 * Drives the synth bank editor screen. init takes the current bank from the model container,
 * inflates the layout and wires every control, and it must run before anything else here, because
 * all view fields are assigned there. Two values select what is shown: currentCompas, the
 * zero-based bar index, and viewMode, the resource id of the chosen view button. Prev/next, zoom
 * quad taps, player progress and view-button clicks all change those values and then call
 * updateCompas, which swaps the ViewAnimator child and reloads the per-bar LFO and VCF curves from
 * the bank. Curve edits, spinners and the cycles seek bar write straight back into the bank.
 */
package net.pellaro.android.Views.Editor;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

import net.pellaro.android.App;
import net.pellaro.android.Models.Bank.ModelBankSynthNote;
import net.pellaro.android.Models.Bank.ModelBankSynthSamplerCommon;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.MusicPlayer;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.DialogList;
import net.pellaro.android.Views.Common.HelpTip;

/**
 * One instance receives seek bar, spinner, bend-curve and player-progress callbacks, and tells
 * them apart by the source view's id.
 */
public class SynthBaseAct extends CommonAct implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener, 
	CommonBendView.ViewBendListener, MusicPlayer.OnPlayerProgressListener {

	protected Button bInstrument;
	protected ModelBankSynthSamplerCommon bank;
	protected SynthGridScrollView scrollGrid;
	private SynthGridDialerView viewDialer;
	private SynthGridHorScrollView horScroll;
	public ImageView bPrev;
	public ImageView bNext;
	private ImageButton bZoom;
	private ImageButton bZoomIn;
	private ImageButton bQuickNotes;
	private ImageButton bScale;
	private ViewAnimator viewFlipper;
	protected SynthGridView viewGrid;
	private CommonBendView bendLfo;
	private CommonBendView bendVcfCutoff;
	private CommonBendView bendVcfRes;
	private Spinner spinnerVcfTypes;
	private Spinner spinnerWaveforms;
	private SeekBar seekCycles;
	private SynthZoomView viewZoom;
	/**
	 * Zero-based bar index. Prev/next keep it within 0..duration-1, and it is displayed as
	 * currentCompas+1.
	 */
	private int currentCompas = 0;
	
	/**
	 * Set by onSelectNote. While it is null the quick notes button stays hidden.
	 */
	private ModelBankSynthNote currentNote = null;
	private TextView textCompas;

	private ImageButton bView;
	private LinearLayout linearViewMode;
	private ImageButton bViewEvents;
	private ImageButton bViewLfo;
	private ImageButton bViewVcfCutoff;
	private ImageButton bViewVcfRes;
	/**
	 * Holds a view button's resource id, not an index. It is 0 until the first view click, so
	 * updateCompas matches no mode before then.
	 */
	private int viewMode;
	/**
	 * Together with lastViewMode, records what updateCompas last rendered so it can skip
	 * rebuilding. onDurationChanged sets it to -1 to force a rebuild.
	 */
	private int lastCompas = 0;
	/**
	 * -1 means no view has been shown yet, and the view click handler then uses FROM_NONE, so the
	 * first display has no slide animation.
	 */
	private int lastViewMode = -1;
	/**
	 * These select the slide-in animation in updateCompas. FROM_NONE leaves the animation null.
	 */
	private static final int FROM_DOWN = 0;
	private static final int FROM_LEFT = 1;
	private static final int FROM_RIGHT = 2;
	private static final int FROM_NONE = 3;
	private LinearLayout linearLfoParameters;
	private LinearLayout linearVcfParameters;
	/**
	 * The four view-mode buttons, walked when the mode popup opens to disable the one matching
	 * viewMode.
	 */
	private ImageButton[] viewButtons;
	
	@Override
	protected void onResume() { 
		// bank stays null when init restarted the app, so the reload is skipped then.
		super.onResume();
		// reload instrument parameters .. just in case 
		if (bank != null)
			loadInstrument(bank.getInstrument());
	}
	
	
	// Initialize View
	@Override
	protected void init() {
		// When the model container has no current bank, the app is restarted and none of the
		// wiring below runs, which leaves every view field null.
		this.bank = (ModelBankSynthSamplerCommon) this.app().modelContainer().getCurrentBank();
		if(bank == null) {  
			Util.restartApp(this);
		} else {  
			bank.startInit();  
			setContentView(R.layout.synth);
			super.init();
			
			// Instrument Button   
			bInstrument = (Button) findViewById(R.id.ButtonInstrument);
			bInstrument.setOnClickListener(new OnClickListener() {  
				@Override 
				public void onClick(View v) { 
					// On dismiss, the label and instrument are refreshed whether or not the user
					// picked a different instrument.
					CommonInstrumentDialog dialog = new CommonInstrumentDialog(SynthBaseAct.this, bank, 
							R.string.synth_instruments, R.drawable.ico_synth_sm);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { 
						@Override
						public void onDismiss(DialogInterface dialog2) {
							bInstrument.setText(bank.getInstrument().getName());
							loadInstrument(bank.getInstrument());
						}
					});
					dialog.show();
				} 
			});
			
			// Scroll 
			scrollGrid = (SynthGridScrollView)findViewById(R.id.ScrollGrid);
			
			// View Flipper
			viewFlipper = (ViewAnimator) findViewById(R.id.ViewFlipper);
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));
								
			// VIEW GRID 
			viewGrid = (SynthGridView)findViewById(R.id.ViewGrid);
			viewGrid.setController(this, scrollGrid);
					
			// DIALER AND HORIZONTAL SCROLL
		    horScroll = (SynthGridHorScrollView)findViewById(R.id.HorizontalScroll);
		    viewDialer = (SynthGridDialerView)findViewById(R.id.ScrollDialer);
		    // The dialer and the horizontal scroll both hold the grid, and the scroll also gets
		    // the dialer so it can keep both in step.
		    viewDialer.setGrid(viewGrid); 
		    horScroll.setGrid(viewGrid, viewDialer);
			
			// VIEW LFO 
			bendLfo = (CommonBendView)findViewById(R.id.BendLfo);
			bendLfo.setListener(this);
			// LFO PARAMETERS
			linearLfoParameters = (LinearLayout) findViewById(R.id.LinearLfoParameters);
			spinnerWaveforms = (Spinner)findViewById(R.id.SpinnerWaveforms);
			spinnerWaveforms.setOnItemSelectedListener(this);
			spinnerWaveforms.setAdapter(new CommonModulationsAdapter(this, false, false));
			seekCycles = (SeekBar)findViewById(R.id.SeekCycles); 
			seekCycles.setOnSeekBarChangeListener(this);
	
			// VIEW VCF
			// VCF PARAMETERS
			linearVcfParameters = (LinearLayout) findViewById(R.id.LinearVcfParameters);
			spinnerVcfTypes = (Spinner)findViewById(R.id.SpinnerVcfType);
			spinnerVcfTypes.setOnItemSelectedListener(this);
			// Y-axis labels for the cutoff curve, five steps from top to bottom.
			String[] names = {"15 kHz", "3.5 kHz", "900 Hz", "200 Hz", "50 Hz"};
			bendVcfCutoff = (CommonBendView)findViewById(R.id.BendVcfCutoff); 
			bendVcfCutoff.setPointsYNames(names);
			bendVcfCutoff.setListener(this);
			ArrayList<PointF> pointsVcfCutoff = new ArrayList<PointF>();
			// Flat placeholder curves at 0.5 across x from 0 to 1. updateCompas replaces them with
			// the bank's points for the current bar.
			pointsVcfCutoff.add(new PointF(0, 0.5f));
			pointsVcfCutoff.add(new PointF(1f, 0.5f));
			bendVcfCutoff.setPoints(pointsVcfCutoff); 
			bendVcfRes = (CommonBendView)findViewById(R.id.BendVcfRes);
			bendVcfRes.setListener(this); 
			ArrayList<PointF> pointsVcfRes = new ArrayList<PointF>();
			pointsVcfRes.add(new PointF(0, 0.5f));
			pointsVcfRes.add(new PointF(1f, 0.5f));
			bendVcfRes.setPoints(pointsVcfRes); 

			// DURATION
			textCompas = (TextView) findViewById(R.id.TextTime);
			bPrev = (ImageView) findViewById(R.id.ButtonPrev);
			bPrev.setOnClickListener(new OnClickListener() {  
				@Override 
				public void onClick(View v) { 
					// Only steps back above bar 0. Next only advances while the following index is
					// below the duration, so a duration of 4 allows bars 0..3.
					if (currentCompas > 0) {
						currentCompas--;
						updateCompas(FROM_NONE);
					}
				} 
			});
			bNext = (ImageView) findViewById(R.id.ButtonNext);
			bNext.setOnClickListener(new OnClickListener() {  
				@Override 
				public void onClick(View v) {  
					if ((currentCompas +1) < bank.getDuration()) {
						currentCompas++;
						updateCompas(FROM_NONE);
					}
				} 
			}); 
			
			// VIEW BUTTONS 
			linearViewMode = (LinearLayout) findViewById(R.id.LinearViewMode);
			OnClickListener viewOnClick = new OnClickListener() {  
				@Override 
				public void onClick(View v) { 
					ImageButton b = (ImageButton)v;
					// The clicked button's id becomes the mode. A slide animation is used only
					// once some view has already been shown.
					viewMode = v.getId();
					updateCompas(lastViewMode != -1 ? FROM_DOWN : FROM_NONE);
					bView.setImageDrawable(b.getDrawable());
					linearViewMode.setVisibility(LinearLayout.GONE);
				}  
			};
			
			bViewEvents = (ImageButton) findViewById(R.id.ButtonViewEvents);
			bViewEvents.setOnClickListener(viewOnClick);
			bViewLfo = (ImageButton) findViewById(R.id.ButtonViewLfo);
			bViewLfo.setOnClickListener(viewOnClick);
			bViewVcfCutoff = (ImageButton) findViewById(R.id.ButtonViewVcfCutoff);
			bViewVcfCutoff.setOnClickListener(viewOnClick); 
			bViewVcfRes = (ImageButton) findViewById(R.id.ButtonViewVcfRes);
			bViewVcfRes.setOnClickListener(viewOnClick);
			viewButtons = new ImageButton[4];
			viewButtons[0] = bViewEvents;
			viewButtons[1] = bViewLfo;
			viewButtons[2] = bViewVcfCutoff;
			viewButtons[3] = bViewVcfRes;
			bView = (ImageButton)findViewById(R.id.ButtonView);
			bView.setOnClickListener(new OnClickListener() { 
				@Override
				public void onClick(View v) { 
					// Toggles the mode popup, and before showing it disables the button for the
					// current mode so that mode can't be chosen again.
					if (linearViewMode.getVisibility() != LinearLayout.VISIBLE) {
						for (int i = 0; i < viewButtons.length; i++) { 
							if (viewMode == viewButtons[i].getId())
								viewButtons[i].setEnabled(false);
							else
								viewButtons[i].setEnabled(true);
						}
						// animation  
						Animation anim1 = AnimationUtils.loadAnimation(SynthBaseAct.this, R.anim.slide_in_top);
						linearViewMode.startAnimation(anim1); 
						linearViewMode.setVisibility(LinearLayout.VISIBLE);
					} else
						linearViewMode.setVisibility(LinearLayout.GONE);
				}
			});
			
			// SynthZoomView
			viewZoom = (SynthZoomView)findViewById(R.id.ZoomView);
			viewZoom.setController(this);
			// OnClickZoom
			OnClickListener zoomClickListener = new OnClickListener() { 
				@Override
				public void onClick(View v) {
					// Both zoom buttons share this toggle. Opening it positions the zoom view at
					// the current bar and the vertical quarter being viewed.
					if (viewZoom.getVisibility() == SynthZoomView.GONE) {
						bZoom.setImageResource(R.drawable.btn_ico_zoom_in);
						bZoomIn.setVisibility(ImageButton.VISIBLE);
						// Splits the grid height into four quarters. For example, a height of 1200
						// and scrollY 650 give 2600/1200 = quarter 2.
						int quadY = (scrollGrid.getScrollY() * 4) / viewGrid.getGridHeight(); 
						viewZoom.setQuad(bank.getDuration(), currentCompas, quadY);
						viewZoom.setVisibility(SynthZoomView.VISIBLE);
					} else {
						bZoomIn.setVisibility(ImageButton.GONE);
						bZoom.setImageResource(R.drawable.btn_ico_zoom_out);
						viewZoom.setVisibility(SynthZoomView.GONE);
					}
				} 
			};
			bZoom = (ImageButton)findViewById(R.id.ButtonZoom);
			bZoomIn = (ImageButton)findViewById(R.id.ButtonZoomIn);
			bZoom.setOnClickListener(zoomClickListener);  
			bZoomIn.setOnClickListener(zoomClickListener); 
			
			// QUICK NOTES
			bQuickNotes = (ImageButton)findViewById(R.id.ButtonQuickNotes);
			bQuickNotes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { 
					// Applies a quick note to the selected note at the current bar, then redraws
					// the grid.
					if (currentNote != null) {
						currentNote.quickNote(currentCompas);
						viewGrid.invalidate();
					}
				} 
			});
			
			// SCALE
			bScale = (ImageButton)findViewById(R.id.ButtonScale); 
			bScale.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogList list = new DialogList(SynthBaseAct.this, 
					
							getString(R.string.scales), App.getScaleNames(), bank.getScale());
					list.setListener(new DialogList.DialogListListener() { 
						@Override 
						public void onOptionSelected(int item) {
							// Stores the new scale and rebuilds the grid's note rows from the
							// bank's scaled notes.
							bank.setScale(item);
							updateViewGrid();
							
						}
					});
					
					list.show();
				} 
			}); 
			
			// HELP ON APPEARANCE
			SharedPreferences settings = getSharedPreferences("app", MODE_PRIVATE);
			if (song() != null) 
				if (!song().isDemoSong()) {
					if (!settings.getBoolean("newSynthEditNotice", false)) {
						Util.showLongToast(this, R.string.synth_new_edit_length);
						// mark as shown
						SharedPreferences.Editor editor = getSharedPreferences("app", MODE_PRIVATE).edit();
			            editor.putBoolean("newSynthEditNotice", true);
			            editor.commit();
					}
				}	
					
			
		}
	}
	
	/// interface to get current sampler 
	@Override
	protected ModelBankSynthSamplerCommon bank() {
		return this.bank;
	}
	
	@Override
	protected CommonPropertiesDialog createPropertiesDialog() {
		return new SynthPropertiesDialog(this, bank);
	}
	
	/**
	 * Pushes the scaled notes and octave to the grid, and requestLayout lets the grid measure
	 * again for the new rows.
	 */
	public void updateViewGrid() {
		viewGrid.setNotes(bank.getScaledNotes(), bank.getOctave());
		viewGrid.requestLayout();
	}
	
	// UPDATE UI IF NEEDED
	@Override
	protected void updateUI() {
		
		super.updateUI();
		
		// NOT  ENABLED GUI  
		if (!isEnabled) {
			bInstrument.setEnabled(false);
			bQuickNotes.setEnabled(false);
			bScale.setEnabled(false);
			spinnerVcfTypes.setEnabled(false);
			spinnerWaveforms.setEnabled(false);
			seekCycles.setEnabled(false);
			viewGrid.setEnabled(false);
			bendLfo.setEnabled(false);
			bendVcfCutoff.setEnabled(false);
			bendVcfRes.setEnabled(false);
		}
			
		// LET CHILD Grid recalculate it's size 
		viewGrid.requestLayout();
		viewDialer.requestLayout(); 
		
		// VCF 
		spinnerVcfTypes.setSelection(bank.getVcfType());
		// LFO
		spinnerWaveforms.setSelection(bank.getLFoWaveform());
		// The seek bar stores an exponent. Conversions.unPow maps the bank's cycle count back to
		// that exponent, and onProgressChanged raises 2 to it, so progress 3 means 8 cycles.
		// setProgress can fire onProgressChanged, which writes the value back to the bank.
		seekCycles.setProgress(transformProgress(seekCycles, bank.getLfoCycles())); 

		viewGrid.setNotes(bank.getScaledNotes(), bank.getOctave());
		
		// reset back to the events view
		bViewEvents.performClick();
		scrollPianoRoll();

		// update zoom
		viewZoom.setSynth(bank);
		// instrument name
		bInstrument.setText(bank.getInstrument().getName());
		
	}
	
	protected void scrollPianoRoll() {
		// Scrolls the piano roll to a third of the grid height.
		scrollGrid.smoothScrollTo(0, viewGrid.getGridHeight() / 3);
	}
	
	

	
	// Update Duration 
	public void onDurationChanged() { 
		
		// CHANGE PLAYER
		updatePlayerDuration();
		
		// UPDATE CURRENT OPENDED VIEW
		if (currentCompas >= bank().getDuration())
			currentCompas = bank().getDuration()-1;
		lastCompas = -1;
		updateCompas(FROM_RIGHT);

	} 
	
	// UPDATE CURRENT COMPAS
	protected void updateCompas(int from) { 
		
		// The views are rebuilt only when the bar or the mode changed. The zoom marker and
		// prev/next states below are refreshed on every call.
		if (lastCompas != currentCompas || viewMode != lastViewMode) { 
			
			// DISPLAY COMPAS 
			textCompas.setText(Integer.toString(currentCompas +1));
			// Stays null for FROM_NONE, so no animation is started.
			Animation anim1 = null;
			if (from == FROM_DOWN)
				anim1 = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
			else if (from == FROM_LEFT)
				anim1 = AnimationUtils.loadAnimation(this, R.anim.i_slide_in_left);
			else if (from == FROM_RIGHT)
					anim1 = AnimationUtils.loadAnimation(this, R.anim.i_slide_in_right);

			// Selects the ViewAnimator child for the mode: 0 for events, 1 for LFO, 2 for cutoff
			// and 3 for resonance.
			int child = 0;
			if (viewMode == R.id.ButtonViewEvents) {
				
				// The dialer is hidden when the bank has a single bar.
				if (bank.getDuration() == 1)
					findViewById(R.id.LinearDialer).setVisibility(View.GONE);
				else
					findViewById(R.id.LinearDialer).setVisibility(View.VISIBLE);
				
				// CHECK IF CHANGE COMPAS ( some times we just show different grid  ) 
				if (currentCompas != viewGrid.getCompas()) {
					// DO ANIMATION
					if (anim1 != null)
						scrollGrid.startAnimation(anim1);
					viewGrid.setCompas(currentCompas);
				}
				
			    // HORIZONTAL SCROLL
				horScroll.setVisibleOffset(viewGrid.getVisibleOffset());
				viewDialer.setCompases(bank.getDuration(), bank.getTimesInBar());

				bInstrument.setVisibility(View.VISIBLE);
				if (currentNote != null)
					bQuickNotes.setVisibility(View.VISIBLE);
				else
					bQuickNotes.setVisibility(View.GONE);
				
				bScale.setVisibility(View.VISIBLE);
				
				child = 0;
			} else if (viewMode == R.id.ButtonViewLfo) {
				// CHECK IF CHANGE COMPAS ( some times we just show different grid  ) 
				if (currentCompas != bendLfo.getCompas()) {
					// DO ANIMATION
					if (anim1 != null)
						bendLfo.startAnimation(anim1);
					bendLfo.setCompas(currentCompas);
				}
				
				linearLfoParameters.setVisibility(LinearLayout.VISIBLE);
				
				child = 1;
				
			} else if (viewMode == R.id.ButtonViewVcfCutoff) {
				// CHECK IF CHANGE COMPAS ( some times we just show different grid  ) 
				if (currentCompas != bendVcfCutoff.getCompas()) {
					// DO ANIMATION
					if (anim1 != null)
						bendVcfCutoff.startAnimation(anim1);
					bendVcfCutoff.setCompas(currentCompas);
				}
				linearVcfParameters.setVisibility(LinearLayout.VISIBLE);
				
				child = 2;
				
			} else if (viewMode == R.id.ButtonViewVcfRes) {
				// CHECK IF CHANGE COMPAS ( some times we just show different grid  ) 
				if (currentCompas != bendVcfRes.getCompas()) {
					// DO ANIMATION
					if (anim1 != null)
						bendVcfRes.startAnimation(anim1);
					bendVcfRes.setCompas(currentCompas);
				}
				
				linearVcfParameters.setVisibility(LinearLayout.VISIBLE);

				child = 3;
			}
				
			// The events-only buttons are hidden for curve views, and the parameter panels not
			// belonging to the chosen child are hidden below.
			if (child != 0) {
				bInstrument.setVisibility(View.GONE);
				bQuickNotes.setVisibility(View.GONE);
				bScale.setVisibility(View.GONE);
			}
			
			if (child != 1)
				linearLfoParameters.setVisibility(LinearLayout.GONE);
				
			if (child != 2 && child != 3)
				linearVcfParameters.setVisibility(LinearLayout.GONE);
			
			// CHANGE VIEW 
			if (child != viewFlipper.getDisplayedChild())
				viewFlipper.setDisplayedChild(child);
			
			// INIT POINTS
			bendLfo.setPoints(bank.getPointsLfo(currentCompas));
			bendVcfCutoff.setPoints(bank.getPointsVcfCutoff(currentCompas));
			bendVcfRes.setPoints(bank.getPointsVcfRes(currentCompas));
			
		} 
		     
		// ************  ZOOM  ************ //
		
		lastCompas = currentCompas;
		lastViewMode = viewMode;
		// Uses the same quarter formula as the zoom toggle, so the zoom marker follows the grid
		// scroll.
		int quadY = (scrollGrid.getScrollY() * 4) / viewGrid.getGridHeight(); 
		viewZoom.setQuad(bank.getDuration(), currentCompas, quadY);
		viewZoom.invalidate();
		
		// ************  PREVIUOS NEXT ************ //
		
		if (currentCompas > 0) {
			bPrev.setEnabled(true);
			bPrev.setImageResource(R.drawable.btn_prev_on);
		} else {
			bPrev.setEnabled(false);
			bPrev.setImageResource(R.drawable.btn_prev_off);
		}
		
		if ((currentCompas +1) < bank.getDuration()) {
			bNext.setEnabled(true);
			bNext.setImageResource(R.drawable.btn_next_on);
		} else {
			bNext.setEnabled(false);
			bNext.setImageResource(R.drawable.btn_next_off);
		}
		
	}
	
	/**
	 * Does nothing when the bar is unchanged, so callers can pass the current bar freely.
	 */
	public void setCompas(int compas) {
		if (compas != currentCompas) {
			currentCompas = compas;
			updateCompas(FROM_NONE);
		}
	}
	
	/// bank should not be empty
	@Override
	protected boolean canSave() {
		
		if ( bank.isEmpty() ) {
			Util.showToast(this, R.string.bank_empty);
			return false;
		} else { 
			return super.canSave();
		}
	}
	
	/**
	 * Plays only once the preview player exists and reports it has loaded. sound is multiplied by
	 * 1000 and passed with 400.
	 */
	public void playPreview(int sound) { 
		if ( previewPlayer != null)
			if (previewPlayer.loaded())
				previewPlayer.play(sound*1000, 400);
	} 
	
	/**
	 * Cached after the first call, with -1 meaning not yet computed. The value is taken from the
	 * current loop, or 0 when there is no app or loop, and it is never recomputed.
	 */
	int baseNote = -1;
	public int getBaseNote() {
		if (baseNote == -1) {
			if (this.app() != null && this.app().modelContainer().getCurrentLoop() != null)
				baseNote = this.app().modelContainer().getCurrentLoop().getBaseNote();
			else
				baseNote = 0;
		}
		return baseNote;
	}
	
	@Override
	protected void onDestroy() {
		// Lets the grid release its resources and drops the reference.
		super.onDestroy();
		if (viewGrid != null) {
			viewGrid.onDestroy() ;
			viewGrid = null;
		}
	}
	
	public void onQuickNotes(ModelBankSynthNote note) {
		note.quickNote(currentCompas);
	}

	/**
	 * A null selection hides the quick notes button. A non-null one also previews the note's
	 * absolute pitch.
	 */
	public void onSelectNote(ModelBankSynthNote note) {
		currentNote = note;
		if (currentNote != null) {
			playPreview(note.getNoteNumberAbsolute(getBaseNote()));
			bQuickNotes.setVisibility(View.VISIBLE);
		} else 
			bQuickNotes.setVisibility(View.GONE);
	}
	
	
	/**
	 * The quad comes from the zoom view. The bar is set to quadX, the zoom toggle is run, the
	 * views are updated, and then the grid scrolls to quarter quadY, so a height of 1200 with
	 * quadY 2 scrolls to 600.
	 */
	public void OnQuadChange(int quadX, int quadY) {  
		currentCompas = quadX;
		bZoom.performClick();
		updateCompas(FROM_DOWN);
		int quadHeight = viewGrid.getGridHeight() / 4;
		int y = quadHeight * quadY; 
		scrollGrid.smoothScrollTo(0, y);
	}

	@Override
	public void onPlayerProgressChange(float progress) {  
		// Clamping below 1 stops a finished playback from wrapping to 0 in the modulo, and stops
		// the bar index from reaching the duration when the ratio is 1.
		if (progress >= 1f)
			progress = 0.999f;
		// Progress spans the parent's duration, so it is scaled by the integer ratio and wrapped.
		// For example, a parent of 8 bars, a bank of 2 and progress 0.6 give ratio 4, then 2.4 % 1
		// = 0.4, bar floor(0.8) = 0, and relative (0.4-0)*2 = 0.8.
		int ratio = bank.getParent().getDuration() / bank.getDuration();
		progress = (float)(progress * (float)ratio ) % 1f; 
		viewZoom.onPlayerProgressChange(progress);
		currentCompas = (int)Math.floor(progress * bank.getDuration());
		updateCompas(FROM_LEFT);
		float relative = (progress - ((float)currentCompas / (float)bank.getDuration())) * bank.getDuration();
		
		if (viewMode == R.id.ButtonViewEvents) {
			viewGrid.onPlayerProgressChange(relative);
		} else if (viewMode == R.id.ButtonViewLfo) {
			bendLfo.onPlayerProgressChange(relative);
		} else if (viewMode == R.id.ButtonViewVcfCutoff) {
			bendVcfCutoff.onPlayerProgressChange(relative);
		} else if (viewMode == R.id.ButtonViewVcfRes) {
			bendVcfRes.onPlayerProgressChange(relative);
		}
		
		// At the start of a bar, all four views get the position, so hidden views also reset their
		// playhead.
		if (relative <= 0.0001) {
			viewGrid.onPlayerProgressChange(relative);
			bendLfo.onPlayerProgressChange(relative);
			bendVcfCutoff.onPlayerProgressChange(relative);
			bendVcfRes.onPlayerProgressChange(relative);
		}
	}

	@Override
	public void onPointsChanged(CommonBendView bend, ArrayList<PointF> points) {
		// Routes the edited curve to the bank setter for the current bar by the bend view's id.
		if (bend.getId() == R.id.BendLfo) {
			bank.setPointsLfo(currentCompas, points);
		} else if (bend.getId() == R.id.BendVcfCutoff) {
			bank.setPointsVcfCutoff(currentCompas, points);
		} else if (bend.getId() == R.id.BendVcfRes) {
			bank.setPointsVcfRes(currentCompas, points); 
		}
	}

	/**
	 * Previews only for a valid time (not -1), a non-null note, and a note pressed at that time.
	 */
	public void onChangeNote(ModelBankSynthNote note, int time) {
		if (time != -1)
			if (note != null) 
				if (note.isPressed(time)) {
					playPreview(note.getNoteNumberAbsolute(getBaseNote()));
				} 
	}
	
	@Override
	public void onItemSelected(AdapterView<?> spinner, View view,
			int position, long id) {
		
		// Writing only on a real change keeps the setSelection calls in updateUI from rewriting
		// unchanged bank values.
		if (spinner.getId() == R.id.SpinnerWaveforms) {
			if (bank.getLFoWaveform() != position)
				bank.setLFoWaveform(position);
		} else if (spinner.getId() == R.id.SpinnerVcfType) {
			if (bank.getVcfType() != position) {
				bank.setVcfType(position);
				// INFORM VIEW ABOUT CHANGE, VIEW IS INVISIBLE !!!!
				bendVcfCutoff.setPoints(bank.getPointsVcfCutoff(currentCompas));
				bendVcfRes.setPoints(bank.getPointsVcfRes(currentCompas));
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	// SeekBarChanged
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Converts the raw progress to a cycle count, shows it as "cycles: N" and stores it in the
		// bank.
		int transformedProgress = transformProgress(seekBar);
		TextView textView = (TextView)findViewById(R.id.TextCycles);
		textView.setText(getString(R.string.cycles) + ": " + transformedProgress);
		bank.setLfoCycles(transformedProgress);
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }
	
	
	// Helpers 
	private int transformProgress(SeekBar seek) { 
		float progress = seek.getProgress();
		// Only SeekCycles is exponential, as 2^progress. Other seek bars pass the value through
		// unchanged.
		return seek.getId() == R.id.SeekCycles ? (int)Math.pow(2, progress) : (int)progress;
	}
	
	private int transformProgress(SeekBar seek, int progress) { 
		return seek.getId() == R.id.SeekCycles ? Conversions.unPow(progress) : progress;
	}

	// OPTIONS MENU
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is shown while disabled. The debug item is removed unless ModelSettings.debug is
		// set.
		if(!isEnabled) 
			return false;  
		MenuInflater inflater = getMenuInflater();  
		inflater.inflate(R.menu.synth_menu, menu); 
		if (!ModelSettings.debug) 
			menu.removeItem(R.id.itemDebug);  
		return true; 
	}

	// ON PREPARE
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if(!isEnabled) 
			return false; 
		
		// IF DURATION == 1 THEN NOTHING TO PASTE
		if (bank.getDuration() == 1)
			menu.findItem(R.id.itemPasteNotes).setEnabled(false);
		else
			menu.findItem(R.id.itemPasteNotes).setEnabled(true);
		
		if (viewMode == R.id.ButtonViewEvents) {
			menu.findItem(R.id.itemReset).setTitle(getString(R.string.reset_notes)); 
		} else if (viewMode == R.id.ButtonViewLfo || 
				viewMode == R.id.ButtonViewVcfCutoff || 
				viewMode == R.id.ButtonViewVcfRes) {
			menu.findItem(R.id.itemReset).setTitle(getString(R.string.reset_points)); 
		}
		
		return true;  
	} 
	
	// OPTION ITEM SELECTED
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {   
		// RESET
		if (item.getItemId() == R.id.itemReset) {
			// Events reset only the current bar's notes, while the curve resets take no bar
			// argument. With the bar and mode unchanged, updateCompas skips its rebuild and only
			// refreshes the zoom and prev/next.
			if (viewMode == R.id.ButtonViewEvents) {
				bank.resetNotes(currentCompas); 
				scrollGrid.invalidate();
			} else if (viewMode == R.id.ButtonViewLfo) {
				bank.resetLfo(); 
				bendLfo.setPoints(bank.getPointsLfo(currentCompas));
				updateCompas(FROM_DOWN);
			} else if (viewMode == R.id.ButtonViewVcfCutoff) {
				bank.resetVcfCutOff(); 
				bendVcfCutoff.setPoints(bank.getPointsVcfCutoff(currentCompas));
				updateCompas(FROM_DOWN);
			} else if (viewMode == R.id.ButtonViewVcfRes) {
				bank.resetVcfRes(); 
				bendVcfRes.setPoints(bank.getPointsVcfRes(currentCompas)); 
				updateCompas(FROM_DOWN);
			}
		} else if (item.getItemId() == R.id.itemPasteNotes) {
			// PASTE NOTES DIALOGS 
			String[] compaces = new String[bank.getDuration()-1];
			final int[] compassNum = new int[bank.getDuration()-1];
			int j = 0;
			for (int i = 0; i < bank.getDuration(); i++) {
				if (i != currentCompas) {
					if (j < compaces.length) {
						compaces[j] = getString(R.string.compass) + (i+1);
						compassNum[j] = i+1;
						j++;
					} else 
						return false;
				}
			}
			
			DialogList list = new DialogList(this, getString(R.string.paste_compass) + " " + 
					(currentCompas+1) + " " + getString(R.string.from) + " :", compaces); 
			list.setListener(new DialogList.DialogListListener(){
				@Override
				public void onOptionSelected(int item) { 
					// compassNum holds 1-based numbers, so the source bar is compassNum-1 and the
					// target is the current bar.
					bank.copyNotes(compassNum[item]-1, currentCompas); 
					scrollGrid.invalidate();
				}
			});
			list.show();  
			
		} else {
			// Any other item goes to the base class, and its result is returned as is.
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	} 
	
	@Override
	public HelpTip[] getDemoSongTips() {
		// Seven tips, each pairing a title and body string resource with the placement values
		// passed to HelpTip.
		HelpTip[] helpIntro =  {
				new HelpTip(R.string.tips_synth_intro_title, R.string.tips_synth_intro, 135, Gravity.BOTTOM, Gravity.LEFT, 215, 90),
				new HelpTip(R.string.tips_synth_panel_title, R.string.tips_synth_panel, 180, Gravity.BOTTOM, Gravity.LEFT, 10, 20),
				new HelpTip(R.string.typs_synth_instrument_title, R.string.typs_synth_instrument, 270, Gravity.TOP, Gravity.BOTTOM | Gravity.RIGHT, 250, 10),
				new HelpTip(R.string.tips_synth_views_title, R.string.tips_synth_views, 270, Gravity.TOP, Gravity.BOTTOM | Gravity.RIGHT, 150, 10),
				new HelpTip(R.string.tips_synth_curves_title, R.string.tips_synth_curves, 270, Gravity.TOP, Gravity.BOTTOM | Gravity.RIGHT, 150, 10),
				new HelpTip(R.string.tips_synth_zoom_title, R.string.tips_synth_zoom, 90, Gravity.TOP, Gravity.BOTTOM, 50, 10),
				new HelpTip(R.string.tips_bank_final_title, R.string.tips_bank_final, 90, Gravity.TOP, Gravity.BOTTOM, -100, -100) };
		return helpIntro;
	}
	
	@Override
	public HelpTip[] getTutorialTips() {
		// Returns an empty array rather than null, so callers receive no tutorial tips.
		HelpTip[] helpCreate =  {} ;
		return helpCreate;
	}

}
