/*
 * Edits one loop channel: reverb and delay send levels, an ordered list of up to three insert
 * effects, the channel EQ and its bypass, volume and pan as sliders or bend curves, and solo. It
 * also shows a two-side level meter with a clip light. onCreate wires each control so that a
 * change writes straight into the ModelBankLoopChannel and then refreshes the meter. updateUI
 * recomputes button states and calls the smaller update methods. The dialog registers itself with
 * the host activity in onCreate and unregisters in onStop, and it replaces the activity's
 * saveListener so the meter refreshes after a bank save.
 */
package net.pellaro.android.Views.Editor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.pellaro.android.App;
import net.pellaro.android.Models.Bank.ModelBankLoopChannel;
import net.pellaro.android.Models.Bank.ModelEffect;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.DialogList;
import net.pellaro.android.Views.Common.ListTouchInterceptor;

public class LoopChannelFxDialog extends Dialog {

    /**
     * Host activity, used for strings, menu inflation, dialog registration, feature checks and
     * opening child dialogs.
     */
    CommonAct act;

    ModelBankLoopChannel channel;
    TextView textFx1;
    TextView textFx2;
    SeekBar seekFx1;
    SeekBar seekFx2;
    ListTouchInterceptor listEffects;
    CommonEffectListAdapter listEffectAdapter;
    /**
     * Hard cap on insert effects. updateUI disables the add button once the list reaches this
     * size, independently of the "fxs" feature total that only changes the button's lock icon.
     */
    private static int MAX_EFFECTS_CHANNELS = 3;
    Button bAddEffect;
    TextView textVol;
    SeekBar seekVol;
    Button bVol;
    CommonBendView bendVol;
    LinearLayout linearVol;
    TextView textPan;
    SeekBar seekPan;
    Button bPan;
    CommonBendView bendPan;
    LinearLayout linearPan;    
    CommonVumeterView vumeter1;
    CommonVumeterView vumeter2;
    ImageView toggleSolo;
    ImageView imageClip;
    /**
     * Taken from imageClip's background in onCreate and started later in onWindowFocusChanged, not
     * at creation time.
     */
    AnimationDrawable animation;
    Button bEq;
    ImageView imageEqBypass;
    TextView textVumeter;
    
        
    /**
     * Only stores the references; no views exist until onCreate runs when the dialog is first
     * shown.
     */
    public LoopChannelFxDialog(CommonAct act, ModelBankLoopChannel channel) {

        super(act, R.style.PellaroThemeDialog);
        this.act = act;
        this.channel = channel;
        this.setCanceledOnTouchOutside(true);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // While this dialog has focus, the hardware volume keys adjust the music stream rather
        // than the ringer.
        getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Window features must be requested before setContentView, otherwise Android throws at
        // runtime, so these calls must stay ahead of the layout inflation.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_loop_channel_fx);
        act.registerDialog(this);

        // Overwrites whatever save listener the activity had, so after a save it runs the
        // activity's default post-save action and then redraws this channel's meter.
        act.saveListener = new CommonAct.OnBankSaved() {

            @Override
            public boolean onBankSaved() {

                act.postSaveDefaultAction();
                updateVumeter();
                return true;

            }
        };

        // Paired with channel.stopInit at the very end of onCreate, after updateUI has pushed the
        // channel's values into every view.
        channel.startInit();
        
        TextView textTitle = ((TextView) findViewById(R.id.title));
        textTitle.setText(channel.getName());
        // Only a LoopAct host can edit the unit, so only then is the title underlined and made
        // clickable.
        if (act instanceof LoopAct) {
            SpannableString content = new SpannableString(channel.getName());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            textTitle.setText(content);
            textTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ((LoopAct) act).editUnit(channel);

                }
            });
        }

        textFx1 = (TextView) findViewById(R.id.TextFx1);
        textFx2 = (TextView) findViewById(R.id.TextFx2);

        seekFx1 = (SeekBar) findViewById(R.id.SeekFx1);
        // The progress is set before the listener is attached, so the initial value is not written
        // back to the channel. The label is therefore filled in separately below.
        seekFx1.setProgress(channel.getFx1());
        seekFx1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Every change is written to the channel, not only user drags. Example: progress
                // 40 shows the reverb label followed by ": 40%".
                channel.setFx1(progress);
                textFx1.setText(new StringBuilder(act.getString(R.string.reverb)).append(": ").append(progress)
                        .append("%").toString());
                updateVumeter();
            }
        });
        textFx1.setText(new StringBuilder(act.getString(R.string.reverb)).append(": ").append(channel.getFx1())
                .append("%").toString());
        seekFx2 = (SeekBar) findViewById(R.id.SeekFx2);
        seekFx2.setProgress(channel.getFx2());
        seekFx2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                channel.setFx2(progress);
                textFx2.setText(new StringBuilder(act.getString(R.string.delay)).append(": ").append(progress)
                        .append("%").toString());
                updateVumeter();
            }
        });
        textFx2.setText(new StringBuilder(act.getString(R.string.delay)).append(": ").append(channel.getFx2())
                .append("%").toString());
        listEffects = (ListTouchInterceptor) findViewById(R.id.ListEffects);
        listEffects.setCacheColorHint(Color.TRANSPARENT);
        listEffects.setVerticalFadingEdgeEnabled(false);
        // The adapter is built on the list returned by channel.getEffects(). Every channel
        // mutation below is followed by notifyDataSetChanged so the rows re-read it.
        listEffectAdapter = new CommonEffectListAdapter(getContext(), channel.getEffects());
        listEffects.setAdapter(listEffectAdapter);
        // Swipe or drag removal: delete by index, refresh the rows, then run updateUI so the add
        // button is re-enabled and its icon recomputed for the smaller count.
        listEffects.setRemoveListener(new ListTouchInterceptor.RemoveListener() {

            public void remove(int which) {

                channel.deleteEffect(which);
                listEffectAdapter.notifyDataSetChanged();
                updateUI();
            }
        });
        listEffects.setDropListener(new ListTouchInterceptor.DropListener() {

            public void drop(int from, int to) {

                // A drop onto the same position is ignored, so the model and list are only touched
                // on a real move.
                if (from != to) {
                    channel.moveEffect(from, to);
                    listEffectAdapter.notifyDataSetChanged();
                }
            }
        });
        listEffects.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                editEffect(position);
            }
        });
        // Long-pressing a row builds the menu in onCreateContextMenu and routes the choice to
        // onContextItemSelected.
        registerForContextMenu(listEffects);
        bAddEffect = (Button) findViewById(R.id.ButtonAddEffect);
        bAddEffect.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Both gates must pass. Because of &&, the effect-count check against the "fxs"
                // total is only consulted after the "loop_effects" feature check succeeds.
                if (ModelFeatures.instance().controlFeature(act, "loop_effects")
                        && ModelFeatures.instance().controlTotal(act, "fxs", channel.getEffects().size())) {

                    DialogList list = new DialogList(getContext(), getContext().getString(R.string.effect_select),
                            App.effectsLoopNames);
                    // Locked loop effects are marked in the picker, with the "restrictions"
                    // feature state passed alongside.
                    list.setPaidItems(ModelEffect.getLoopLockedEffects(),
                            ModelFeatures.instance().hasFeature("restrictions"));
                    list.setListener(new DialogList.DialogListListener() {

                        @Override
                        public void onOptionSelected(int which) {

                            // Locked effects are only added once the restriction check passes
                            if (!Util.inArray(ModelEffect.getLoopLockedEffects(), which)
                                    || ModelFeatures.instance().controlFeature(act, "restrictions",
                                            App.effectsLoopNames[which])) {

                                // The picked index addresses both App.effectsLoopNames and
                                // ModelEffect.EFFECT_LOOPS, so the two arrays must stay in the
                                // same order and length.
                                channel.addEffect(ModelEffect.EFFECT_LOOPS[which]);
                                listEffectAdapter.notifyDataSetChanged();
                                updateUI();
                            }
                        }
                    });
                    list.show();
                }
            }
        });
        
        bEq = ((Button) findViewById(R.id.ButtonEq));
        bEq.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Opening the channel EQ is gated by the "restrictions" feature, with the EQ label
                // passed to the check.
                if (ModelFeatures.instance().controlFeature(act, "restrictions", act.getString(R.string.channel_eq))) {
                
                    // The EQ dialog edits channel.eq directly. On dismiss the button, the bypass
                    // toggle visibility and the meter are refreshed to reflect any change.
                    CommonEqDialog dialog = new CommonEqDialog(act, channel.eq);
                    dialog.setOnDismissListener(new OnDismissListener() {
                        
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            
                            updateEq();
                            updateVumeter();
                            
                        }
                        
                    });
                    dialog.show();
                
                }
                
            }
            
        });
        
        imageEqBypass = (ImageView) findViewById(R.id.ToggleBypass);
        imageEqBypass.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // The model is toggled first; the icon then reflects the new state read back from
                // channel.eq.isBypass().
                channel.eq.toggleBypass();
                updateVumeter();
                if (channel.eq.isBypass()) {
                
                    imageEqBypass.setImageResource(R.drawable.btn_bypass_on);
                
                } else {
                
                    imageEqBypass.setImageResource(R.drawable.btn_bypass_off);
                
                }
                
            }
            
        });
        
        textVol = (TextView) findViewById(R.id.TextVol);
        seekVol = (SeekBar) findViewById(R.id.SeekVol);
        seekVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags write volume to the channel. Programmatic setProgress calls from
                // updateVolPan only refresh the label, which is formatted by
                // Conversions.getFaderValue.
                if (fromUser) {
                    channel.setVol(progress);
                    updateVumeter();
                }
                textVol.setText(new StringBuilder(act.getString(R.string.volume)).append(": ")
                        .append(Conversions.getFaderValue(progress, true)).toString());
            }
        });                        
        
        // Shared by the volume button and the volume bend view. The true argument selects volume,
        // and panOnClick passes false for pan. On dismiss, updateVolPan re-reads the channel
        // because the child dialog may switch between flat and bend mode.
        View.OnClickListener volOnClick = new View.OnClickListener() {

            public void onClick(View v) {

                LoopChannelVolPanDialog dialog = new LoopChannelVolPanDialog(act, true, channel);
                dialog.setOnDismissListener(new OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        updateVolPan();
                    }
                });
                dialog.show();
                
            }
        };
        bVol = (Button) findViewById(R.id.ButtonVol);
        bVol.setOnClickListener(volOnClick);
        
        linearVol = (LinearLayout) findViewById(R.id.LinearVol);
        bendVol = (CommonBendView) findViewById(R.id.BendVol);                
        // The bend view only displays the curve, with grid lines hidden; clicking it opens the
        // same dialog as the button.
        bendVol.setEnabled(false);
        bendVol.setDisplayLines(false);
        bendVol.setOnClickListener(volOnClick);
                    
        textPan = (TextView) findViewById(R.id.TextPan);
        seekPan = (SeekBar) findViewById(R.id.SeekPan);
        seekPan.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // As with volume, only user input is written to the channel.
                if (fromUser) {
                    channel.setPan(progress);
                    updateVumeter();
                }
                // Pan is displayed centered around zero
                textPan.setText(new StringBuilder(act.getString(R.string.pan)).append(": ")
                        .append(Integer.toString(progress - 50)).toString());
            }
        });
        
        // Same flow as volOnClick, with false selecting pan in the child dialog.
        View.OnClickListener panOnClick = new View.OnClickListener() {

            public void onClick(View v) {

                LoopChannelVolPanDialog dialog = new LoopChannelVolPanDialog(act, false, channel);
                dialog.setOnDismissListener(new OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        updateVolPan();
                    }
                });
                dialog.show();
                
            }
        };
        
        bPan = (Button) findViewById(R.id.ButtonPan);
        bPan.setOnClickListener(panOnClick);
        linearPan = (LinearLayout) findViewById(R.id.LinearPan);
        bendPan = (CommonBendView) findViewById(R.id.BendPan);                
        bendPan.setEnabled(false);
        bendPan.setDisplayLines(false);
        bendPan.setOnClickListener(panOnClick);
                
        toggleSolo = (ImageView) findViewById(R.id.ToggleSolo);
        toggleSolo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Solo is toggled on the current loop rather than on the channel, and only while
                // the activity reports itself enabled. The icon and meter are then redrawn.
                if (act.isEnabled) {

                    act.app().modelContainer().getCurrentLoop()
                            .toggleChannelSolo(channel);
                    updateSolo();
                    updateVumeter();
                }
            }
        });

        vumeter1 = (CommonVumeterView) findViewById(R.id.Vumeter1);
        vumeter2 = (CommonVumeterView) findViewById(R.id.Vumeter2);
        textVumeter = (TextView) findViewById(R.id.TextVumeterDb);
        imageClip = (ImageView) findViewById(R.id.ImageClip);
        // The clip light's background comes from an animation resource and is cast to
        // AnimationDrawable so it can be started later.
        imageClip.setBackgroundResource(R.anim.clip_animation);
        animation = (AnimationDrawable) imageClip.getBackground();

        // First full refresh of button states, solo, EQ, meter and volume/pan before init ends.
        updateUI();
        channel.stopInit();
        // Applies the app's font to every view under the window's decor view, so it must run after
        // all views exist.
        Util.changeFont((ViewGroup) getWindow().getDecorView());
    }

    /**
     * The EQ button shows a locked icon unless the "restrictions" feature is present. The add
     * button is enabled while the channel has fewer than three effects. Once the count reaches the
     * "fxs" total, it gets a locked or unlocked icon; otherwise it has none. Example: with an
     * "fxs" total of 1, one effect and no "restrictions" feature, the button is enabled with the
     * locked icon. With three effects, it is disabled and its icon is left as last set.
     */
    private void updateUI() {

        if (!ModelFeatures.instance().hasFeature("restrictions")) {

            bEq.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.locked, 0);

        } else {

            bEq.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.unlocked, 0);

        }    
        
        if (channel.getEffects().size() < MAX_EFFECTS_CHANNELS) {

            bAddEffect.setEnabled(true);

            if (channel.getEffects().size() >= ModelFeatures.instance().getTotal("fxs")) {

                if (!ModelFeatures.instance().hasFeature("restrictions")) {

                    bAddEffect.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.locked, 0);                    

                } else {

                    bAddEffect.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.unlocked, 0);                    

                }
            } else {

                bAddEffect.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            }
        } else {

            bAddEffect.setEnabled(false);

        }

        // Order matters only in that updateVolPan's setProgress calls can fire the slider
        // listeners. Those see fromUser false and just rewrite the labels.
        updateSolo();
        updateEq();
        updateVumeter();                
        updateVolPan();        

    }

    /**
     * Each of volume and pan shows either its bend view, loaded with the channel's points, or its
     * slider row, never both. In slider mode the progress comes from the channel, and the listener
     * then updates the label without writing back.
     */
    private void updateVolPan() {
        
        if (channel.isVolBend()) {
            linearVol.setVisibility(View.GONE);
            bendVol.setVisibility(View.VISIBLE);
            bendVol.setPoints(channel.getVolPoints());            
        } else {
            seekVol.setProgress(channel.getVol());
            bendVol.setVisibility(View.GONE);
            linearVol.setVisibility(View.VISIBLE);
        }
        
        if (channel.isPanBend()) {
            linearPan.setVisibility(View.GONE);
            bendPan.setVisibility(View.VISIBLE);
            bendPan.setPoints(channel.getPanPoints());                                
        } else {
            seekPan.setProgress(channel.getPan());
            bendPan.setVisibility(View.GONE);
            linearPan.setVisibility(View.VISIBLE);
        }
    
    }    
    
    /**
     * Icon only; the solo state is read from the channel.
     */
    private void updateSolo() {

        if (channel.isSolo()) {

            toggleSolo.setImageResource(R.drawable.btn_s_on);

        } else {

            toggleSolo.setImageResource(R.drawable.btn_s_off);

        }
    }    
    
    /**
     * The bypass toggle is hidden while the EQ is disabled. INVISIBLE keeps its layout space so
     * the row does not shift. Its icon is still synced to the bypass state either way.
     */
    private void updateEq() {
        
        bEq.setText(act.getString(R.string.channel_eq));
        if (channel.eq.isEnabled()) {
            
            imageEqBypass.setVisibility(View.VISIBLE);
            
        } else {
            
            imageEqBypass.setVisibility(View.INVISIBLE);
            
        }
        if (channel.eq.isBypass()) {
            
            imageEqBypass.setImageResource(R.drawable.btn_bypass_on);
        
        } else {
        
            imageEqBypass.setImageResource(R.drawable.btn_bypass_off);
        
        }          
    }

    /**
     * Left and right levels are mapped through Conversions.vumeterDbToRange, and the valid flag is
     * passed to each bar. The numeric readout shows the louder side with one decimal and is hidden
     * when the reading is not valid. Example: left -6.0 and right -3.2 shows -3.2. The clip light
     * is visible only while the channel's meter reports clipping.
     */
    private void updateVumeter() {

        float vum1 = channel.vumeter.getLeft();
        float vum2 = channel.vumeter.getRight();
        boolean valid = channel.vumeter.isValid();
        vumeter1.setProgress(Conversions.vumeterDbToRange(vum1), valid);
        vumeter2.setProgress(Conversions.vumeterDbToRange(vum2), valid);

        if (valid) {
            textVumeter.setVisibility(View.VISIBLE);
            textVumeter.setText(Conversions.floatToString((vum1 > vum2) ? vum1 : vum2, 1));        
        } else {
            textVumeter.setVisibility(View.INVISIBLE);
        }
        
        if (channel.vumeter.isClip()) {
            
            imageClip.setVisibility(View.VISIBLE);
            
        } else {
            
            imageClip.setVisibility(View.INVISIBLE);
        
        }
        
    }

    /**
     * An AnimationDrawable cannot be reliably started before its window is attached, so the clip
     * animation is started here. It starts only when it is visible and not already running.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        if (!animation.isRunning() && animation.isVisible()) {
            animation.start();        
        }
        
    }

    /**
     * Opens the effect's editor on the model object at that list position. No refresh runs on
     * dismiss.
     */
    protected void editEffect(int position) {

        CommonEffectDialog dialog = new CommonEffectDialog(act,
                channel.getEffect(position));
        dialog.show();
    }

    /**
     * Menu items come from the activity's inflater, with the effect label as header.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.effect);
        act.getMenuInflater().inflate(R.menu.effect_contextual, menu);

    }

    // Menu selections are routed to the context menu handler
    public boolean onMenuItemSelected(int featureId, android.view.MenuItem item) {
        return onContextItemSelected(item);

    }

    /**
     * The row position comes from the AdapterContextMenuInfo attached to the item. Edit opens the
     * effect dialog. Delete removes it, refreshes and redraws the list, then runs updateUI so the
     * add button state follows the new count. Other ids fall through to the default handling.
     */
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() == R.id.ItemEdit) {
            editEffect(info.position);
        } else if (item.getItemId() == R.id.ItemDelete) {
            channel.deleteEffect(info.position);
            listEffectAdapter.notifyDataSetChanged();
            listEffects.invalidate();
            updateUI();
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;

    }

    /**
     * Undoes the registration made in onCreate.
     */
    @Override
    protected void onStop() {

        super.onStop();
        act.unregisterDialog(this);
    }
}
