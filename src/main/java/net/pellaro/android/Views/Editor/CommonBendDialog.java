/*
 * Hosts a CommonBendView in a titleless full-screen dialog. Once the layout is inflated, the view
 * receives the caller's point list and change listener. The close button only dismisses the
 * dialog. Point edits reach the caller through that listener rather than through this dialog.
 */
package net.pellaro.android.Views.Editor;

import android.app.Dialog;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

import java.util.ArrayList;

import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

public class CommonBendDialog extends Dialog {
	CommonBendView bend;
	Button bClose;
	ArrayList<PointF> points;
	CommonBendView.ViewBendListener listener;

	public CommonBendDialog(CommonAct context, ArrayList<PointF> points,
			CommonBendView.ViewBendListener listener) {
		super(context, R.style.PellaroThemeDialog);
		this.points = points;
		this.listener = listener;
		this.setCanceledOnTouchOutside(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.dialog_bend);

		bend = (CommonBendView) findViewById(R.id.Bend);
		// The view may not have a size yet at this point, so it recalculates the pixel coordinates
		// again in onSizeChanged.
		bend.setPoints(points);
		// The view calls this listener on every handled touch, so it must be set before the user
		// can touch the view.
		bend.setListener(listener);

		bClose = (Button) findViewById(R.id.ButtonClose);
		bClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		Util.changeFont((ViewGroup)this.getWindow().getDecorView());
	}
}
