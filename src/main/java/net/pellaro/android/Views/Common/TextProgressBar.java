package net.pellaro.android.Views.Common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar that draws a line of text centred over itself, e.g. the storage used
 * ("120 KB of 5 MB"). The text is drawn on the next invalidate().
 */
public class TextProgressBar extends ProgressBar {

	private String text = "";
	private Paint textPaint;

	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setShadowLayer(2, 1, 1, Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// 12 dp: scaled by screen density only, not by the user's font size.
		textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
	}

	public synchronized void setText(String text) {
		this.text = text;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Baseline that centres the text vertically. The ascent is negative: with height 40,
		// ascent -11 and descent 3, the baseline is (40 + 11 - 3) / 2 = 24.
		float y = (getHeight() - textPaint.ascent() - textPaint.descent()) / 2;
		canvas.drawText(text, getWidth() / 2, y, textPaint);
	}
}
