/*
 * Runs the drum-bank editor screen: a grid of drum elements for one compas at a time, two curve
 * editors for the filter cutoff and resonance of that compas, and a mixer for the selected
 * element. init loads the current bank and wires the views; updateUI pushes the bank's state into
 * them and clicks the events button, which sends control into updateCompas. updateCompas is the
 * one redraw path for both the compas and the view mode. Prev/next buttons, duration changes and
 * player progress all move currentCompas and then call it. Edits flow back into the bank through
 * onPointsChanged, onProgressChanged and onItemSelected, each keyed by currentCompas.
 */
package net.pellaro.android.Views.Editor;

import android.content.DialogInterface;
import android.graphics.PointF;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;

import net.pellaro.android.Models.Bank.ModelBankDrums;
import net.pellaro.android.Models.Bank.ModelBankDrumsElem;
import net.pellaro.android.Models.Bank.ModelBankDrumsPresets;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.MusicPlayer;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.DialogList;
import net.pellaro.android.Views.Common.HelpTip;

public class DrumsAct extends CommonAct
    implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener,
    MusicPlayer.OnPlayerProgressListener, CommonBendView.ViewBendListener{
  /** Music bank object model */
  protected ModelBankDrums bank;
  /**
   * Zero-based index of the shown compas, kept within 0..bank.getDuration()-1 by the prev/next
   * guards, onChangedDuration and onPlayerProgressChange; textCompas shows it one-based.
   */
  private int currentCompas = 0;
  /**
   * Starts at -1 so that no real index matches it, and the first updateCompas call always rebuilds
   * the views.
   */
  private int lastCompas = -1;

  /**
   * Holds the view id of the chosen mode button (ButtonViewEvents, ButtonViewVcfCutoff or
   * ButtonViewVcfRes), not an index, so every check compares it with R.id values.
   */
  private int viewMode;
  /**
   * -1 means no mode has been shown yet; viewOnClick uses this to pick FROM_NONE, so the first
   * display has no animation.
   */
  private int lastViewMode = -1;

  /**
   * Direction codes for updateCompas; FROM_NONE matches no switch case, so no animation is loaded
   * for it.
   */
  private static final int FROM_DOWN = 0;
  private static final int FROM_LEFT = 1;
  private static final int FROM_RIGHT = 2;
  private static final int FROM_NONE = 3;

  private DrumsGridView viewGrid;
  private ViewAnimator viewFlipper;
  private RelativeLayout groupInstMixer;
  private LinearLayout groupActionBar;
  private TextView textInstVol;
  private TextView textInstFx;
  private TextView textInstPan;
  private SeekBar seekInstVol;
  private SeekBar seekInstFx;
  private SeekBar seekInstPan;

  private ImageButton bQuickNotes;
  private ImageButton bPitch;
  private Button bInstrument;
  private TextView textCompas;
  private ImageView bPrev;
  private ImageView bNext;
  private ModelBankDrumsElem currentElement;

  //VCF properties (main menu)
  private LinearLayout linearVcfParameters;
  private CommonBendView bendVcfCutoff;
  private CommonBendView bendVcfRes;
  private Spinner spinnerVcfTypes;

  //VCF view (view menu)
  private ImageButton bViewEvents;
  private ImageButton bViewVcfCutoff;
  private ImageButton bViewVcfRes;
  /**
   * Lets the bView handler disable the button of the current mode and enable the rest.
   */
  private ImageButton[] viewButtons;

  private LinearLayout linearViewMode;     //View selector
  private ImageButton bView;              

  @Override
  protected void onResume() {
    super.onResume();
    // bank stays null when init returned early to restart the app, so the instrument is only
    // reloaded once a bank exists.
    if (bank != null) {
      loadInstrument(bank.getInstrument());
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (viewGrid != null) {
      // The field is cleared after destroying the grid, so onPlayerProgressChange, which checks
      // viewGrid for null, stops driving it.
      viewGrid.onDestroy();
      viewGrid = null;
    }
  }

  @Override
  protected void init() {
    bank = (ModelBankDrums)app().modelContainer().getCurrentBank();
    // Without a current drums bank nothing on this screen can be built, so the app is restarted
    // and setup stops here.
    if (bank == null) {
      Util.restartApp(this);
      return;
    }

    bank.startInit();

    // Layout Loading
    setContentView(R.layout.drums);
    viewGrid = (DrumsGridView)findViewById(R.id.ViewGrid);
    viewGrid.setController(this);

    super.init();

    viewFlipper = (ViewAnimator)findViewById(R.id.ViewFlipper);
    viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));

    groupInstMixer = (RelativeLayout)findViewById(R.id.InstMixer);
    // Stays hidden until onElementSelected receives a selected element.
    groupInstMixer.setVisibility(View.GONE);
    groupActionBar = (LinearLayout)findViewById(R.id.LinearActionBar);
    textInstVol = (TextView)findViewById(R.id.TextInstVol);
    textInstFx = (TextView)findViewById(R.id.TextInstFx);
    textInstPan = (TextView)findViewById(R.id.TextInstPan);
    seekInstVol = (SeekBar)findViewById(R.id.SeekInstVol);
    seekInstVol.setOnSeekBarChangeListener(this);
    seekInstFx = (SeekBar)findViewById(R.id.SeekInstFx);
    seekInstFx.setOnSeekBarChangeListener(this);
    seekInstPan = (SeekBar)findViewById(R.id.SeekInstPan);
    seekInstPan.setOnSeekBarChangeListener(this);

    bQuickNotes = (ImageButton)findViewById(R.id.ButtonQuickNotes);
    bQuickNotes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Acts only on the selected element and only within the current compas; the grid is then
        // invalidated to redraw the change.
        if (currentElement != null) {
          currentElement.quickNote(currentCompas);
          viewGrid.invalidate();
        }
      }
    });

    bPitch = (ImageButton)findViewById(R.id.ButtonPitch);
    bPitch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (currentElement != null) {
          DrumsPitchDialog dialog = new DrumsPitchDialog(DrumsAct.this, currentElement, bank);
          dialog.show();
        }
      }
    });

    // The pitch dialog is offered only for songs with engine version 2 or higher.
    if (song().engineVersion < 2) {
      bPitch.setVisibility(View.GONE);
    }

    bInstrument = (Button)findViewById(R.id.ButtonInstrument);
    bInstrument.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CommonInstrumentDialog dialog
        = new CommonInstrumentDialog(DrumsAct.this, bank, R.string.drums_drumset, R.drawable.ico_drums_sm);
        // Changing the kit can change the element list, so on dismiss the name, instrument and
        // grid rows are refreshed, and requestLayout makes the grid measure itself again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            bInstrument.setText(bank.getInstrument().getName());
            loadInstrument(bank.getInstrument());
            viewGrid.setInstruments(bank.getElements(), bank.getTimesInBar());
            viewGrid.requestLayout();
          }
        });
        dialog.show();
      }
    });
    
    textCompas = (TextView)findViewById(R.id.TextTime);
    
    bPrev = (ImageView)findViewById(R.id.ButtonPrev);
    bPrev.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Stops at index 0; the new compas slides in with the right-side animation.
        if (currentCompas > 0) {
          currentCompas--;
          updateCompas(FROM_RIGHT);
        }           
      }
    });
    bNext = (ImageView)findViewById(R.id.ButtonNext);
    bNext.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The last valid index is getDuration()-1. With a duration of 4, a press at index 3 does
        // nothing.
        if (currentCompas + 1 < bank.getDuration()) {
          currentCompas++;
          updateCompas(FROM_LEFT);
        }           
      }
    });

    linearVcfParameters = (LinearLayout)findViewById(R.id.LinearVcfParameters);
    spinnerVcfTypes = (Spinner)findViewById(R.id.SpinnerVcfType);
    spinnerVcfTypes.setOnItemSelectedListener(this);

    // Five labels for the y axis of the cutoff curve; the resonance curve gets none.
    String[] pointNames = {"15 kHz", "3.5 kHz", "900 Hz", "200 Hz", "50 Hz"};
    bendVcfCutoff = (CommonBendView)findViewById(R.id.BendVcfCutoff);
    bendVcfCutoff.setPointsYNames(pointNames);
    bendVcfCutoff.setListener(this);
    // A flat starting curve at y 0.5 from x 0 to x 1; updateCompas replaces it with the bank's
    // points for the current compas.
    ArrayList<PointF> pointsVcfCutoff = new ArrayList<PointF>();
    pointsVcfCutoff.add(new PointF(0, 0.5f));
    pointsVcfCutoff.add(new PointF(1.0f, .5f));
    bendVcfCutoff.setPoints(pointsVcfCutoff);

    bendVcfRes = (CommonBendView)findViewById(R.id.BendVcfRes);
    bendVcfRes.setListener(this);
    ArrayList<PointF> pointsVcfRes = new ArrayList<PointF>();
    pointsVcfRes.add(new PointF(0, 0.5f));
    pointsVcfRes.add(new PointF(1.0f, .5f));
    bendVcfRes.setPoints(pointsVcfRes);

    linearViewMode = (LinearLayout)findViewById(R.id.LinearViewMode);

    View.OnClickListener viewOnClick = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ImageButton button = (ImageButton)v;
        viewMode = v.getId();
        //If the track is locked the parameters can't be changed.
        if (viewMode == R.id.ButtonViewEvents || ModelFeatures.instance().controlFeature(DrumsAct.this, "restrictions")) {
          updateCompas(lastViewMode != -1 ? FROM_DOWN : FROM_NONE);
          bView.setImageDrawable(button.getDrawable());
          linearViewMode.setVisibility(View.GONE);
        }
      }
    };

    bViewEvents = (ImageButton)findViewById(R.id.ButtonViewEvents);
    bViewEvents.setOnClickListener(viewOnClick);

    bViewVcfCutoff = (ImageButton)findViewById(R.id.ButtonViewVcfCutoff);
    bViewVcfCutoff.setOnClickListener(viewOnClick);

    bViewVcfRes = (ImageButton)findViewById(R.id.ButtonViewVcfRes);
    bViewVcfRes.setOnClickListener(viewOnClick);

    viewButtons = new ImageButton[3];
    viewButtons[0] = bViewEvents;
    viewButtons[1] = bViewVcfCutoff;
    viewButtons[2] = bViewVcfRes;
    
    bView = (ImageButton)findViewById(R.id.ButtonView);
    bView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Toggles the mode selector. On opening, the button for the current mode is disabled so it
        // can't be picked again.
        if (linearViewMode.getVisibility() != View.VISIBLE) {
          for (int i = 0; i < viewButtons.length; i++) {
            if (viewMode == viewButtons[i].getId()) {
              viewButtons[i].setEnabled(false);
            } else {
              viewButtons[i].setEnabled(true);
            }
          }
          Animation animation = AnimationUtils.loadAnimation(DrumsAct.this, R.anim.slide_in_top);
          linearViewMode.startAnimation(animation);
          linearViewMode.setVisibility(View.VISIBLE);
        } else {
          linearViewMode.setVisibility(View.GONE);
        }
      }
    });
    
    // The filter mode buttons show unlock icons when the "restrictions" feature is present and
    // lock icons otherwise.
    if (ModelFeatures.instance().hasFeature("restrictions")) {
      bViewVcfRes.setImageResource(R.drawable.btn_ico_vcf_res_unlock);
      bViewVcfCutoff.setImageResource(R.drawable.btn_ico_vcf_cutoff_unlock);
    } else {
      bViewVcfRes.setImageResource(R.drawable.btn_ico_vcf_res_lock);
      bViewVcfCutoff.setImageResource(R.drawable.btn_ico_vcf_cutoff_lock);
    }
  }

  @Override
  protected ModelBankDrums bank() {
    return bank;
  }

  @Override
  protected CommonPropertiesDialog createPropertiesDialog() {
    return new DrumsPropertiesDialog(this, bank);
  }

  @Override
  protected void updateUI() {
    super.updateUI();

    // These controls are only ever disabled here; nothing in this method turns them back on.
    if (!isEnabled) {
      bInstrument.setEnabled(false);
      bQuickNotes.setEnabled(false);
      spinnerVcfTypes.setEnabled(false);
      viewGrid.setEnabled(false);
      bendVcfCutoff.setEnabled(false);
      bendVcfRes.setEnabled(false);
    }
    spinnerVcfTypes.setSelection(bank.getVcfType());
    bInstrument.setText(bank.getInstrument().getName());
    viewGrid.setInstruments(bank.getElements(), bank.getTimesInBar());
    updateSeekbars();
    // Clicking the events button puts the screen back into events mode on every updateUI, and this
    // runs through viewOnClick and updateCompas.
    bViewEvents.performClick();
  }

  public void onChangedDuration() {
    // Clamps the index when the duration shrinks. At index 5 with a new duration of 4, the index
    // becomes 3. updateCompas then rebuilds only if the index changed, but it always refreshes the
    // prev/next buttons.
    if (currentCompas >= bank.getDuration()) {
      currentCompas = bank.getDuration() - 1;
    }
    updateCompas(FROM_RIGHT);
    updatePlayerDuration();
  }


  protected void updateSeekbars() {
    if (currentElement != null){
      //Update Status Text like "(Vol) 90"
      textInstVol.setText(getString(R.string.volume_min) + " " + (Conversions.getFaderValue(currentElement.getVol(), true)));
      textInstFx.setText(getString(R.string.fx) + " " + (currentElement.getFx()) + " %");
      textInstPan.setText(getString(R.string.pan) + " " + (currentElement.getPan() - 50));
    }
  }

  protected void updateCompas(int from) {

    //Bars has changed we need re-assign them to the buttons
    if (lastCompas != currentCompas || viewMode != lastViewMode) {

      textCompas.setText(Integer.toString(currentCompas + 1));

      Animation animation = null;
      // FROM_NONE, or any other value, leaves animation null, so the views change without sliding.
      switch (from) {
        case FROM_DOWN:
          animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
          break;
        case FROM_LEFT:
          animation = AnimationUtils.loadAnimation(this, R.anim.i_slide_in_left);
          break;
        case FROM_RIGHT:
          animation = AnimationUtils.loadAnimation(this, R.anim.i_slide_in_right);
          break;
      }
      int viewSelect = 0;      
      // The grid is always moved to the current compas. Each curve view is animated and moved only
      // when its own compas differs from currentCompas.
      if (viewMode == R.id.ButtonViewEvents) {
        if (viewGrid != null) {
          if (animation != null) {
            viewGrid.startAnimation(animation);
          }
          viewGrid.setCompas(currentCompas);
        }
        viewSelect = 0;
        bQuickNotes.setVisibility(View.VISIBLE);
        bInstrument.setVisibility(View.VISIBLE);
      } else if (viewMode == R.id.ButtonViewVcfCutoff) {
        if (currentCompas != bendVcfCutoff.getCompas()) {
          if (animation != null) {
            bendVcfCutoff.startAnimation(animation);
          }
          bendVcfCutoff.setCompas(currentCompas);
        }
        linearVcfParameters.setVisibility(View.VISIBLE);
        viewSelect = 1;
      } else if (viewMode == R.id.ButtonViewVcfRes) {
        if (currentCompas != bendVcfRes.getCompas()) {
          if (animation != null) {
            bendVcfRes.startAnimation(animation);
          }
          bendVcfRes.setCompas(currentCompas);
        }
        linearVcfParameters.setVisibility(View.VISIBLE);
        viewSelect = 2;
      }

      // viewSelect is 0 for events, 1 for cutoff and 2 for resonance, and it is also the flipper
      // child index, so the children must be laid out in that order.
      if (viewSelect != 0) {
        bInstrument.setVisibility(View.GONE);
        bQuickNotes.setVisibility(View.GONE);
      }
      if (viewSelect != 1 && viewSelect != 2) {
        linearVcfParameters.setVisibility(View.GONE);
      }
      // The flipper is switched only when a different child is needed.
      if (viewSelect != viewFlipper.getDisplayedChild()) {
        viewFlipper.setDisplayedChild(viewSelect);
      }

      //Refresh Points
      bendVcfCutoff.setPoints(bank.getPointsVcfCutoff(currentCompas));
      bendVcfRes.setPoints(bank.getPointsVcfRes(currentCompas));
    }

    // Saved for the change test at the top of the next call.
    lastCompas = currentCompas;
    lastViewMode = viewMode;

    //Backward button
    if (currentCompas > 0) {
      bPrev.setEnabled(true);
      bPrev.setImageResource(R.drawable.btn_prev_on);
    } else {
      bPrev.setEnabled(false);
      bPrev.setImageResource(R.drawable.btn_prev_off);
    }     

    //Forward button
    if (currentCompas + 1 < bank.getDuration()) {
      bNext.setEnabled(true);
      bNext.setImageResource(R.drawable.btn_next_on);
    } else {
      bNext.setEnabled(false);
      bNext.setImageResource(R.drawable.btn_next_off);
    }
  }

  @Override
  protected boolean canSave(){
    // An empty bank is refused; otherwise the base class decides.
    if (!bank.hasNotes()) {
      Util.showToast(this, R.string.bank_empty);
      return false;
    }
    return super.canSave();
  }


  public void playPreview(int sound) {
    if (previewPlayer != null && previewPlayer.loaded()) {
      // Each element's sound is addressed as its number times 1000, played for 400. For example,
      // element 3 starts at 3000.
      previewPlayer.play(sound * 1000, 400);
    }
  }

  @Override
  public void postSaveDefaultAction()
  {
    super.postSaveDefaultAction();
    if (helpTutorial != null) {
      helpTutorial.makeChange();
    }
  }

  @Override
  public void onPlayerProgressChange(float progress) {
    // Capped below 1 so that the floor further down never yields an index equal to getDuration().
    if (progress >= 1) {
      progress = 0.999f;
    }
    if (viewGrid != null) {
      // Maps song progress onto this bank's loop. With a parent duration of 8 and a bank duration
      // of 2, the integer ratio is 4. Progress 0.6 becomes 2.4 % 1 = 0.4, the compas is
      // floor(0.4*2) = 0, and relative = (0.4-0)*2 = 0.8.
      int ratio = bank.getParent().getDuration() / bank.getDuration();
      progress = (progress * ratio) % 1;
      currentCompas = (int)Math.floor(progress * bank.getDuration());
      updateCompas(FROM_LEFT);
      // Position inside the current compas, from 0 to just under 1, handed to the view of the
      // active mode.
      float relative = (progress - (float)currentCompas / (float)bank.getDuration()) * bank.getDuration();
      if (viewMode == R.id.ButtonViewEvents) {
        viewGrid.onPlayerProgressChange(relative);
      } else if (viewMode == R.id.ButtonViewVcfCutoff) {
        bendVcfCutoff.onPlayerProgressChange(relative);
      } else if (viewMode == R.id.ButtonViewVcfRes) {
        bendVcfRes.onPlayerProgressChange(relative);
      }
      // At the start of a compas, all three views get the position, so the hidden ones reset their
      // marker too.
      if (relative <= 0.0001) {
        viewGrid.onPlayerProgressChange(relative);
        bendVcfCutoff.onPlayerProgressChange(relative);
        bendVcfRes.onPlayerProgressChange(relative);
      }
    }
  }

  @Override
  public void onPointsChanged(CommonBendView bend, ArrayList<PointF> points) {
    // Curve edits are saved into the current compas, and the view id decides whether they are
    // cutoff or resonance points.
    if (bend.getId() == R.id.BendVcfCutoff) {
      bank.setPointsVcfCutoff(currentCompas, points);
    } else if (bend.getId() == R.id.BendVcfRes) {
      bank.setPointsVcfRes(currentCompas, points);
    }
  }

  // Listener Interfaces
  public void onElementSelected(ModelBankDrumsElem element, int time,
      ModelBankDrumsElem selectedInst) {
    // All mixer and selection changes happen between startInit and stopInit on the bank.
    bank().startInit();
    currentElement = selectedInst;

    // Displays the group instument mixer
    if (currentElement != null){
      groupActionBar.setVisibility(View.GONE);
      groupInstMixer.setVisibility(View.VISIBLE);
      seekInstVol.setProgress(currentElement.getVol());
      seekInstPan.setProgress(currentElement.getPan());
      seekInstFx.setProgress(currentElement.getFx());

      updateSeekbars();
      Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
      groupInstMixer.startAnimation(animation);
    } else {
      groupInstMixer.setVisibility(View.GONE);
      groupActionBar.setVisibility(View.VISIBLE);
    }

    // A preview plays when a grid cell was pressed and that element is now set at that time, or
    // when time is -1 and an element is still selected.
    if (element != null && ((time != -1 && element.isTimePressed(time)) //we press a drum
        || (time == -1 && currentElement != null))) { // we select a drum but we change the drum kit
      playPreview(element.getElement());
    }

    bank().stopInit();
  }

  @Override
  public void onItemSelected(AdapterView<?> spinner, View arg1, int position, long id) {
    // The bank is written only when the position actually differs, so an echo from updateUI's
    // setSelection changes nothing. Both curves are reloaded after a type change.
    if (spinner.getId() == R.id.SpinnerVcfType && bank.getVcfType() != position) {
      bank.setVcfType(position);
      bendVcfCutoff.setPoints(bank.getPointsVcfCutoff(currentCompas));
      bendVcfRes.setPoints(bank.getPointsVcfRes(currentCompas));
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> arg0) {
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Each slider is matched by id. The element sliders do nothing when no element is selected,
    // while the fx sliders write bank-wide settings.
    if (seekBar.getId() == R.id.SeekInstVol) {
      if (currentElement != null) {
        currentElement.setVol(progress);
        updateSeekbars();
      }
    } else if (seekBar.getId() == R.id.SeekInstFx) {
      if (currentElement != null) {
        currentElement.setFx(progress);
        updateSeekbars();
      }
    } else if (seekBar.getId() == R.id.SeekInstPan) {
      if (currentElement != null) {
        currentElement.setPan(progress);
        updateSeekbars();
      }
      
    } else if (seekBar.getId() == R.id.SeekFxVol) {
      bank.setFxVol(progress);
      updateSeekbars();
    } else if (seekBar.getId() == R.id.SeekFxTime) {
      bank.setFxTime(progress);
      updateSeekbars();
    } else if (seekBar.getId() == R.id.SeekFxDecay) {
      bank.setFxDecay(progress);
      updateSeekbars();
    }
  }
  
  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {}

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {}

  // Android UI system functions

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Pressing back during the tutorial switches tutorial mode off before the default back
    // handling runs.
    if (keyCode == KeyEvent.KEYCODE_BACK && helpTutorial != null) {
      app().setTutorialMode(false);
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // A disabled screen shows no options menu.
    if (!isEnabled) {
      return false;
    }

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.drums_menu, menu);
    // The debug and save-preset items exist only when debug settings are on.
    if (!ModelSettings.debug) {
      menu.removeItem(R.id.itemDebug);
      menu.removeItem(R.id.itemSavePreset);
    }
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (isEnabled) {
      // Pasting needs another compas to copy from, so it is disabled when the duration is 1.
      if (bank.getDuration() == 1) {
        menu.findItem(R.id.itemPasteNotes).setEnabled(false);
      } else {
        menu.findItem(R.id.itemPasteNotes).setEnabled(true);
      }
      if (viewMode == R.id.ButtonViewEvents) {//drums events
        menu.findItem(R.id.itemReset).setTitle(getString(R.string.reset_notes));
      } else if (viewMode == R.id.ButtonViewLfo || viewMode == R.id.ButtonViewVcfCutoff || viewMode == R.id.ButtonViewVcfRes) {
        menu.findItem(R.id.itemReset).setTitle(getString(R.string.reset_points));
      }
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Resetting events clears only the current compas. The curve resets take no compas argument,
    // and updateCompas then redraws with the top animation.
    if (item.getItemId() == R.id.itemReset) {
      if (viewMode == R.id.ButtonViewEvents) {
        bank.resetEvents(currentCompas);
        viewGrid.invalidate();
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
      // Lists every compas except the current one, with one-based labels, while compassNum maps
      // each list position to its one-based number. With a duration of 4 and current index 1, the
      // labels are 1, 3 and 4; choosing the second copies index 2 into index 1.
      String[] compaces = new String[bank.getDuration() - 1];
      final int[] compassNum =  new int[bank.getDuration() - 1];
      int j =0;
      for (int i = 0; i < bank.getDuration(); i++) {
        if (i != currentCompas) {
          compaces[j] = new String(getResources().getString(R.string.compass) + " " + (i + 1));
          compassNum[j] = i + 1;
          j++;
        }
      }
      DialogList listPaste = new DialogList(this,
          getResources().getString(R.string.paste_compass) + " " + (currentCompas + 1) + " "
          + getResources().getString(R.string.from) + ":", compaces);
      listPaste.setListener(new DialogList.DialogListListener() {
        @Override
        public void onOptionSelected(int item) {
          bank.copyNotes(compassNum[item] - 1, currentCompas);
          viewGrid.invalidate();
        }
      });
      listPaste.show();
      return true;
    } else if (item.getItemId() == R.id.itemLoadPreset) {
      if (helpTutorial != null) {
        helpTutorial.makeChange();
      }
      // After a preset is loaded, the selection is cleared with nulls, which hides the mixer and
      // shows the action bar again.
      DialogList list = new DialogList(this, getResources().getString(R.string.drums_presets), ModelBankDrumsPresets.presetsNames);
      list.setListener(new DialogList.DialogListListener() {
        @Override
        public void onOptionSelected(int item) {
          // Loads the selected preset
          bank.loadPreset(item);
          // Selects the current element
          onElementSelected(null, -1, null);
          viewGrid.invalidate();
        }
      });
      list.show();
    } else if (item.getItemId() == R.id.itemSavePreset) {
      // Saving a preset here only writes the bank's events string to the log, and only in debug
      // mode.
      String events = bank.getEventsAsString();
      if (ModelSettings.debug) {
        //Logs the preset events
        Log.v("Events", events);
      }
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public HelpTip[] getDemoSongTips() {
    // Fixed tips for the demo song: each pairs a title and a text resource with the placement
    // values that HelpTip takes.
    HelpTip[] tips = {
        new HelpTip(R.string.tips_drums_intro_title, R.string.tips_drums_intro, 180, Gravity.BOTTOM, Gravity.LEFT, 10, 20),
        new HelpTip(R.string.tips_drums_kits_title, R.string.tips_drums_kits, 270, Gravity.TOP, Gravity.BOTTOM | Gravity.RIGHT, 200, 10),
        new HelpTip(R.string.tips_drums_elements_title, R.string.tips_drums_elements, 90, Gravity.TOP, Gravity.LEFT, 40, 130),
        new HelpTip(R.string.tips_drums_sequence_title, R.string.tips_drums_sequence, 135, Gravity.BOTTOM, Gravity.LEFT, 215, 90), };
    return tips;
  }
  
  @Override
  public HelpTip[] getTutorialTips() {
    // Tutorial tips pass -1 as the title resource, so they carry only a text.
    HelpTip[] tips = {
        new HelpTip(-1, R.string.tips_tuto_drums_preset, 270, Gravity.TOP, Gravity.TOP, -100, -100),
        new HelpTip(-1, R.string.tips_tuto_drums_save, 180, Gravity.BOTTOM, Gravity.RIGHT, 85, 30),
        new HelpTip(-1, R.string.tips_tuto_drums_back, 180, Gravity.BOTTOM, Gravity.RIGHT, -100, -100)
    };
    return tips;
  }
}
