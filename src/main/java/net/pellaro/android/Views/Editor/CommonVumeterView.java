/*
 * Level meter: the off image is the base, and the left part of an "on" bitmap is drawn over it in
 * proportion to a percentage. A separate bitmap marks an invalid level. Both bitmaps are decoded
 * once at construction and recycled when the view is detached.
 */
package net.pellaro.android.Views.Editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.pellaro.android.R;

public class CommonVumeterView extends ImageView {

	/**
	 * Treated as a percentage of the width.
	 */
	private int progress = 0;
	private boolean progressIsValid = true;
	private Paint paintBackground;
	private Bitmap bitmapValid;
	private Bitmap bitmapInvalid;
	
	public CommonVumeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.vumeter_off);
		paintBackground = new Paint();
		bitmapValid = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.vumeter_on);
		bitmapInvalid = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.vumeter_on_invalid);
	}
	
	public void setProgress(int progress, boolean isValid) {
    	this.progress = progress;
    	progressIsValid = isValid;
    	invalidate();
	}
	
	@SuppressLint("DrawAllocation")
    protected void onDraw(android.graphics.Canvas canvas) {
    	try {
    		super.onDraw(canvas);
			// Multiplying before dividing keeps integer precision: width 200 at progress 40 gives
			// 80 px. The source and destination rectangles are the same, so the bitmap's left part
			// is drawn unscaled at the top left.
			Rect src = new Rect(0, 0, getWidth() * progress / 100, getHeight());
			canvas.drawBitmap(progressIsValid ? bitmapValid : bitmapInvalid, src, src, paintBackground);
    	}
     	// NOTE: drawing failures are ignored
         catch (RuntimeException e) {
       }    	
	}

	/**
	 * Frees both bitmaps and clears the fields, so later draws no longer reference them.
	 */
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (bitmapValid != null && !bitmapValid.isRecycled()) {
			bitmapValid.recycle();
			bitmapValid = null;
		}
		if (bitmapInvalid != null && !bitmapInvalid.isRecycled()) {
			bitmapInvalid.recycle();
			bitmapInvalid = null;
		}
	}
}
