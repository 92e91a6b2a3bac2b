/*
 * Shows a full-screen, untitled dialog with one layout row per entry of ModelBank.BANK_DEVICES_ORD
 * and reports the tapped row's index to the listener given to setListener. Each row gets a touch
 * listener that swaps its background while pressed and a click listener that finds its index. The
 * click handler does not dismiss the dialog.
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

import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.R;

public class DialogDeviceList extends Dialog{

	DialogDeviceListener listener;
	LinearLayout[] linearDev;


	public DialogDeviceList(Context context) {
		super(context, R.style.PellaroThemeDialog);
		setCanceledOnTouchOutside(true);
	}


	public void setListener(DialogDeviceListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While the dialog has focus, the hardware volume keys adjust the media stream.
		getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dialog_device_list);

		// When the restrictions feature is present, the sampler lock icon is hidden.
		if (ModelFeatures.instance().hasFeature("restrictions")){
			findViewById(R.id.ImageSamplerLock).setVisibility(View.GONE);
		}

		linearDev = new LinearLayout[ModelBank.BANK_DEVICES_ORD.length];
		for (int iLoop = 0; iLoop < ModelBank.BANK_DEVICES_ORD.length; iLoop++){
			final int i = iLoop;
			// Rows are found by adding the index to the first row's id, so the layout's row ids
			// must be consecutive and at least as many as the device entries.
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
					// receives the tap.
					return false;
				}
			});

			linearDev[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Finds the clicked row's index by matching view ids; a listener must be set
					// before any row is tapped.
					for (int i = 0; i < linearDev.length; i++) {
						if (linearDev[i].getId() == v.getId()) {
							listener.onOptionSelected(i);
							break;
						}
					}
				}
			});
		}

	}
	
	public interface DialogDeviceListener {
		public void onOptionSelected(int option);
	}

}
