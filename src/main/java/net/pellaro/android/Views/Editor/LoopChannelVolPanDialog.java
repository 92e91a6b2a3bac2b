/*
 * Opens a dialog that edits one channel's volume or pan, chosen by isVol. The value can be set as
 * a single number on a seek bar or as a curve of points in a bend view. A radio group switches
 * between the two modes, showing one control, hiding the other and writing the mode flag to the
 * channel. Seek bar moves, curve edits and mode changes are written to the channel as they happen,
 * and the setup in onCreate runs between the channel's startInit and stopInit calls. The dialog
 * registers itself with the owning activity on create and unregisters on stop.
 */
package net.pellaro.android.Views.Editor;

import android.app.Dialog;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.pellaro.android.Models.Bank.ModelBankLoopChannel;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.Util;

public class LoopChannelVolPanDialog extends Dialog 
		implements SeekBar.OnSeekBarChangeListener, CommonBendView.ViewBendListener, RadioGroup.OnCheckedChangeListener {
	ModelBankLoopChannel channel;
	TextView textParam;
	CommonAct actLoop;
	SeekBar seekParam;
	Button bCenter;
	/**
	 * True edits volume and false edits pan; each branch below picks the channel getter or setter
	 * by this flag.
	 */
	boolean isVol;
	RadioGroup radios;
	CommonBendView bend;
	LinearLayout linearSeekParam;

	public LoopChannelVolPanDialog(CommonAct context, boolean isVol, 
			final ModelBankLoopChannel channel) {
		super(context, R.style.PellaroThemeDialog);
		this.isVol = isVol;
		this.actLoop = context;
		this.channel = channel;
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dialog_loop_channel_vol_pan);
		actLoop.registerDialog(this);
		channel.startInit();

		String title = channel.getBank().getName() + " - "
				+ getContext().getString(isVol ? R.string.volume : R.string.pan);
		((TextView)findViewById(R.id.title)).setText(title);

		linearSeekParam = (LinearLayout)findViewById(R.id.LinearSeekParam);
		textParam = (TextView)findViewById(R.id.TextParam);

		seekParam = (SeekBar)findViewById(R.id.SeekParam);
		seekParam.setOnSeekBarChangeListener(this);

		if (isVol) {
			// The bar runs at half the channel's scale: progress is value / 2 and
			// onProgressChanged stores progress * 2, so an odd value such as 71 shows as progress
			// 35 and is written back as 70.
			seekParam.setProgress(channel.getVol() / 2);
		} else {
			seekParam.setProgress(channel.getPan() / 2);
		}
		// Called directly so the label is filled before the user touches the bar; it also writes
		// the halved-then-doubled value back to the channel.
		onProgressChanged(seekParam, seekParam.getProgress(), false);

		bend = (CommonBendView)findViewById(R.id.BendParam);
		if (isVol) {
			bend.setPoints(channel.getVolPoints());
			
			// Axis labels run from top to bottom for fader values 100, 75, 50, 25 and 0.
			String[] yNames = new String[5];
			yNames[0] = Conversions.getFaderValue(100, true);
			yNames[1] = Conversions.getFaderValue(75, true);
			yNames[2] = Conversions.getFaderValue(50, true);
			yNames[3] = Conversions.getFaderValue(25, true);
			yNames[4] = Conversions.getFaderValue(0, true);
			
			bend.setPointsYNames(yNames);
		} else {
			// Pan labels put right at the top, centre in the middle and left at the bottom.
			bend.setPointsYNames(new String[] {"R", "", "C", "", "L"});
			bend.setPoints(channel.getPanPoints());
		}

		bend.setListener(this);
		
		radios = (RadioGroup)findViewById(R.id.RadioParamType);
		radios.setOnCheckedChangeListener(this);
		boolean isBend;
		if (isVol) {
			isBend = channel.isVolBend();
		} else {
			isBend = channel.isPanBend();
		}

		// Checking a button fires onCheckedChanged when the selection changes, which picks the
		// visible control and writes the same bend flag back to the channel.
		if (isBend) {
			radios.check(R.id.RadioParamBend);
		} else {
			radios.check(R.id.RadioParamValue);
		}
		
		bCenter = (Button) findViewById(R.id.ButtonCenter);
		bCenter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isVol) {
					// Progress 35 stores 70, the value this button labels "0 db"; for pan,
					// progress 25 stores 50, which shows as 0 on the -50 to 50 scale.
					seekParam.setProgress(35);
				} else {
					seekParam.setProgress(25);
				}
			}
		});
		
		if (isVol) {
			bCenter.setText("0 db");
		} else {
			bCenter.setText("center");
		}
		
		channel.stopInit();
		Util.changeFont((ViewGroup)getWindow().getDecorView());
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.RadioParamValue) {
			linearSeekParam.setVisibility(View.VISIBLE);
			bend.setVisibility(View.GONE);
			if (isVol) {
				channel.setVolIsBend(false);
			} else {
				channel.setPanIsBend(false);
			}
		} else {
			linearSeekParam.setVisibility(View.GONE);
			bend.setVisibility(View.VISIBLE);
			if (isVol) {
				channel.setVolIsBend(true);
			} else {
				channel.setPanIsBend(true);
			}
		}
	}
	
	@Override
	public void onPointsChanged(CommonBendView v, ArrayList<PointF> points) {
		if (isVol) {
			channel.setVolPoints(points);
		} else {
			channel.setPanPoints(points);
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (isVol) {
			channel.setVol(progress * 2);
			textParam.setText(Conversions.getFaderValue(progress * 2, true));
		} else {
			// Example: progress 10 stores pan 20 and shows -30; progress 50 stores 100 and shows
			// 50.
			channel.setPan(progress * 2);
			// from -50 to 50
			textParam.setText(Integer.toString(progress * 2 - 50));
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registerDialog call in onCreate.
		actLoop.unregisterDialog(this);
	}
}
