/*
 * Draws a row of page dots, one per page, with the selected page as a filled circle of full radius
 * and every other page as a stroked circle at five eighths of that radius. setPageSelected stores
 * the current page and the page count, then triggers a redraw. onMeasure derives the wrap-content
 * size from the same radius, gap and stroke that onDraw uses. A tap turns its horizontal position
 * into a page index and passes it to an optional listener.
 */
package net.pellaro.android.Views.Common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.pellaro.android.Utils.Util;

public class CircleFlowIndicator extends View {

	private final Paint				mPaintStroke	= new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint				mPaintFill		= new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint				mPaintText		= new Paint(Paint.ANTI_ALIAS_FLAG);

	private int						pageSelected	= 0;
	private int						pageTotal		= 1;

	private OnPageChangeListener	onPageChangeListener;
	/**
	 * Pixel sizes set once in initColors from dp values: the dot radius (8 dp on extra-large
	 * screens, else 6 dp), the extra gap between dots (2 dp) and the stroke width (1 dp).
	 */
	private int				radius, extraSpace, stroke;


	public CircleFlowIndicator(final Context context) {
		super(context);

		final int fillColor = Color.WHITE;
		final int strokeColor = Color.WHITE;

		initColors(fillColor, strokeColor);

	}

	public CircleFlowIndicator(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final int fillColor = Color.WHITE;
		final int strokeColor = Color.WHITE;

		initColors(fillColor, strokeColor);
	}

	private void initColors(final int fillColor, final int strokeColor){

		float density = getContext().getResources().getDisplayMetrics().density;

		// Adding 0.5 before the int cast rounds to the nearest pixel; at density 1.5 this gives
		// (int)2.0 = 2 px.
		stroke = (int)(1 * density + 0.5f);
		
		mPaintStroke.setStyle(Style.STROKE);
		mPaintStroke.setColor(strokeColor);
		mPaintStroke.setStrokeWidth(stroke);

		mPaintFill.setStyle(Style.FILL);
		mPaintFill.setColor(fillColor);

		mPaintText.setColor(Color.BLACK);
		mPaintText.setStyle(Style.FILL);
		int textSize = (Util.isScreenXlarge(getContext())?13:11);
		mPaintText.setTextSize(textSize * density + 0.5f);
		mPaintText.setTypeface(Util.fontNormal);
		mPaintText.setAntiAlias(true);
		radius = (Util.isScreenXlarge(getContext())?8:6);
		// Example: 6 dp at density 2.0 gives (int)(12.5) = 12 px.
		radius = (int)(radius * density + 0.5f);
		extraSpace = (int)(2 * density + 0.5f);
	}


	@Override
	protected void onDraw(final Canvas canvas){
		super.onDraw(canvas);

		// The first center sits one pixel plus one radius inside the left padding, so the whole
		// first circle lies inside the content area; the vertical center uses the same offset from
		// the top.
		int left = getPaddingLeft() + 1;
		left += radius;
		final int top = getPaddingTop() + radius + 1;
		for (int iLoop = 0; iLoop < pageTotal; iLoop++) {
			if (iLoop != pageSelected){
				canvas.drawCircle(left,top,radius * 5/8,mPaintStroke);
			} else {
				canvas.drawCircle(left, top, radius, mPaintFill);
			}
			// Centers step by three radii plus the gap; with radius 12 and gap 4 they are 40 px
			// apart, which leaves one radius plus the gap between neighbouring full-size dots.
			left += (2 * radius) + radius + extraSpace;	
		}

	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	/**
	 * Determines the width of this view
	 * 
	 * @param measureSpec
	 *            A measureSpec packed into an int
	 * @return The width of the view, honoring constraints from measureSpec
	 */
	private int measureWidth(final int measureSpec) {
		int result = 0;
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);

		// EXACTLY takes the parent's size as is; AT_MOST caps the computed size at the parent's,
		// and UNSPECIFIED uses the computed size whole.
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// Calculate the width according the views count
			result = getPaddingLeft() + getPaddingRight() + (pageTotal * 2 * radius) + ((pageTotal - 1) * radius) + stroke + (extraSpace * pageTotal);
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	/**
	 * Determines the height of this view
	 *
	 * @param measureSpec
	 *            A measureSpec packed into an int
	 * @return The height of the view, honoring constraints from measureSpec
	 */
	private int measureHeight(final int measureSpec) {
		int result = 0;
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// Tall enough for one full-size dot plus the stroke width.
			result = getPaddingTop() + getPaddingBottom() + (2 * radius) + stroke;
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	public void setFillColor(final int color) {
		mPaintFill.setColor(color);
		invalidate();
	}

	public void setStrokeColor(final int color) {
		mPaintStroke.setColor(color);
		invalidate();
	}


	/**
	 * number is zero-based; a totalPages of zero draws nothing, and a number outside 0 to
	 * totalPages - 1 leaves every dot as an unfilled outline.
	 */
	public void setPageSelected(final int number, final int totalPages) {
		pageSelected = number;
		pageTotal = totalPages;
		invalidate();
	}
	
	public int getPageSelected() {
		return pageSelected;
	}

	public void setOnPageChangeListener(final OnPageChangeListener listener) {
		onPageChangeListener = listener;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		int newPage;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Splits the width into equal slices, one per page: on a 300 px wide view with 3
			// pages, x = 150 gives (150 * 3) / 300 = 1. The listener is only told the page; the
			// selected dot changes only when setPageSelected is called.
			newPage = (int) ((event.getX() * this.pageTotal) / this.getWidth());
			if (onPageChangeListener != null) onPageChangeListener.onPageChange(newPage);
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		// Returning true for every action keeps this view receiving the rest of the gesture.
		return true;
	}

	public interface OnPageChangeListener {
		void onPageChange(int page);
	}
}
