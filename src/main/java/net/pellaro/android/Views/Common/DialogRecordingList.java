/*
 * Shows a full-screen, untitled dialog of three recording choices and reports the tapped row's
 * index, 0 to 2, to the listener. Rows get the same pressed-background and index-lookup handlers
 * as the device list. The third row is hidden when Util.getClipboardAudio returns null. The
 * sampler lock icons are hidden when the restrictions feature is present.
 */
package net.pellaro.android.Views.Common;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

public class DialogRecordingList extends Dialog{

	DialogRecordingListener listener;
	LinearLayout[] linearDev;


	public DialogRecordingList(Context context) {
		super(context, R.style.PellaroThemeDialog);
		setCanceledOnTouchOutside(true);
	}


	public void setListener(DialogRecordingListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dialog_recording_list);

		if (ModelFeatures.instance().hasFeature("restrictions")){
			findViewById(R.id.ImageSamplerLock1).setVisibility(View.GONE);
			findViewById(R.id.ImageSamplerLock2).setVisibility(View.GONE);
		}
		
		// Three rows, found as LinearDev0 plus the index, so the layout needs three consecutive
		// row ids.
		linearDev = new LinearLayout[3];
		for (int iLoop = 0; iLoop < linearDev.length; iLoop++){
			final int i = iLoop;
			linearDev[iLoop] = (LinearLayout)findViewById(R.id.LinearDev0 + i);

			linearDev[i].setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						v.setBackgroundResource(R.drawable.device_item_border_click);
					}
					if(event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL){
						v.setBackgroundResource(R.drawable.device_item_border);
					}
					// Returning false leaves the event unconsumed, so the click listener still
					// fires.
					return false;
				}
			});

			linearDev[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// This i shadows the captured one, and the index comes from matching view ids.
					// A listener must be set before any tap.
					for (int i = 0; i < linearDev.length; i++) {
						if (linearDev[i].getId() == v.getId()) {
							listener.onOptionSelected(i);
							break;
						}
					}
				}
			});
		}
		// Runs after the loop so the third row already exists; with no clipboard audio it is
		// hidden, and index 2 cannot be chosen.
		if (Util.getClipboardAudio(getContext()) == null) {
			linearDev[2].setVisibility(View.GONE);
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	public interface DialogRecordingListener {
		public void onOptionSelected(int option);
	}

}
