/*
 * Overlays a playback cursor, an optional draggable range selection and a bar grid on top of the
 * normal image, and can scroll the content sideways. The range is held as two pixel positions,
 * first computed from fractional starting values times the view width and recomputed when the size
 * changes. While range mode is on, touches drag whichever edge is nearest the first touch. The new
 * range is reported back as fractions of the width when the touch ends. Callers push the playback
 * position and the scroll shift; each of these triggers a redraw.
 */
package net.pellaro.android.Views.Editor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CommonProgressView extends ImageView {

	/**
	 * Minimum pixel gap kept between the two range edges while dragging.
	 */
	private static int RANGE_TOLERANCE = 20;
	/**
	 * Stroke width of the dashed edge lines, also used to inset them inside the range.
	 */
	private static float RANGE_LIMIT_WIDTH = 3;
	/**
	 * Playback position as a fraction of the width, or of the selected range in range mode. Values
	 * at or below 0.0001 draw no cursor.
	 */
	private float progress = 0;
	private Paint paintPlayback;
	/**
	 * Fraction of the width by which the content is scrolled left on each draw.
	 */
	private float negativeShift = 0;
	private Paint paintRange;
	private Paint paintRangeLine;
	private boolean showLines = false;
	private Paint paintBar;
	private Paint paintSubBar;
	private int bars = 0;
	private RangeSelectionCallback rangeSelectionCallback = null;
	/**
	 * 0 means no edge selected, 1 the left edge (range1), 2 the right edge (range2). Set on
	 * ACTION_DOWN and reset when the touch ends.
	 */
	private int currentSelectedLine = 0;
	private float initialRangeProgress1;
	private float initialRangeProgress2;
	private int range1;
	private int range2;
	
	interface RangeSelectionCallback {
		void onRangeChange(float progress1, float progress2);
	}

	public CommonProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paintPlayback = new Paint();
		paintPlayback.setAntiAlias(false);
		paintPlayback.setColor(Color.WHITE);
		paintPlayback.setStyle(Paint.Style.STROKE);
		
		paintRange = new Paint();
		paintRange.setAntiAlias(false);
		paintRange.setColor(Color.parseColor("#FFFFFF"));
		paintRange.setStyle(Paint.Style.FILL_AND_STROKE);
		paintRange.setAlpha(40);
		
		paintRangeLine = new Paint();
		paintRangeLine.setAntiAlias(false);
		paintRangeLine.setStyle(Paint.Style.STROKE);
		paintRangeLine.setColor(Color.WHITE);
		DashPathEffect dashPathEffect = new DashPathEffect(new float[] {5, 5}, 0);
		paintRangeLine.setPathEffect(dashPathEffect);
		paintRangeLine.setStrokeWidth(RANGE_LIMIT_WIDTH);
		
		paintBar = new Paint(paintPlayback);
		paintSubBar = new Paint(paintPlayback);
		paintSubBar.setColor(Color.GRAY);
	}
	
	/**
	 * Enables range mode and converts the fractions to pixels immediately. If the view has no
	 * width yet, both edges become 0 until onSizeChanged recomputes them.
	 */
	public void setRangeSelectionEnable(RangeSelectionCallback rangeSelectionCallback, float initialRangeProgress1, float initialRangeProgress2) {
		this.rangeSelectionCallback = rangeSelectionCallback;
		this.initialRangeProgress1 = initialRangeProgress1;
		this.initialRangeProgress2 = initialRangeProgress2;
		updateRanges();
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		updateRanges();
	}
	
	/**
	 * Example: fractions 0.25 and 0.75 on a 400 px view give range1 100 and range2 300. It always
	 * recomputes from the starting fractions, so a dragged range is replaced by them on a size
	 * change.
	 */
	protected void updateRanges() {
		range1 = (int) (initialRangeProgress1 * getWidth());
		range2 = (int) (initialRangeProgress2 * getWidth());		
	}
	
	public void onPlayerProgressChange(float progress) {
    	this.progress = progress;
    	invalidate();
	}
    
    protected void onDraw(android.graphics.Canvas canvas) {
    	try {
    		// Exceptions from drawing the base image are printed, and the overlays are still
    		// drawn.
    		super.onDraw(canvas);
    	}
    	catch (RuntimeException e) {
    		 e.printStackTrace();
    	}
    	float x;
    	// DRAW MOVE SHIFT
    	int shift = (int) (negativeShift * getWidth());
    	// Example: a shift of 0.5 on a 400 px view scrolls the content 200 px.
    	scrollTo(shift, 0);
    	// DRAW PROGRESS LINE
    	if (progress > 0.0001) {
    		if (rangeSelectionCallback == null) {
    			x = progress * getWidth();
    		}
    		else {
    			// Maps progress into the selected range. With the range 100..300, progress 0.5
    			// gives x = 200.
    			x = progress * (range2 - range1) + range1;
    		}
        	canvas.drawLine(x, 0, x, getHeight(), paintPlayback); 
    	}
    	// DRAW RANGE SELECTION
    	if (rangeSelectionCallback != null) {
        	canvas.drawRect(range1, getHeight(), range2, 0, paintRange);
    		// Insets the dashed edges so the stroke stays inside the range. With width 3, the left
    		// line sits at range1 + 0.5 and the right line at range2 - 1.5.
    		canvas.drawLine(range1 + (RANGE_LIMIT_WIDTH / 2 - 1), 0, range1 + (RANGE_LIMIT_WIDTH / 2 - 1), getHeight(), paintRangeLine);
    		canvas.drawLine(range2 - (RANGE_LIMIT_WIDTH / 2), 0, range2 - (RANGE_LIMIT_WIDTH / 2), getHeight(), paintRangeLine);
    	}
		// DRAW BARS
		if (showLines) {
			int heightBar = getHeight();
			int widthBar = getWidth(); 
			// Integer division. Example: width 400 with 4 bars gives barWidth 100 and subBarWidth
			// 25, so each bar gets full-height lines plus short ticks at 25, 50 and 75 px, in the
			// top and bottom 10 % only.
			int barWidth = widthBar / bars;
			int subBarWidth = barWidth / 4;
			int subX;
			// The canvas is scrolled by shift, so starting at shift puts the first bar line at the
			// visible left edge.
			int posX = shift;	    	
			for (int i = 0; i < bars; i++) {
				canvas.drawLine(posX, 0, posX, heightBar, paintBar);
				subX = posX + subBarWidth;
				// Draw 3 lines for dividing this bar in 4 parts
				for (int j = 0; j < 3; j++) {
					canvas.drawLine(subX, 0, subX, heightBar * 0.1f, paintSubBar);
					canvas.drawLine(subX, heightBar * 0.9f, subX, heightBar, paintSubBar);
					subX += subBarWidth;
				}				
				posX += barWidth;
			}
		}
	}
	
	/**
	 * Without range mode the default handling decides. With range mode every event is consumed,
	 * moves an edge and triggers a redraw.
	 */
	public boolean onTouchEvent(android.view.MotionEvent event) {
    	boolean consumed;
    	if (rangeSelectionCallback == null) {
    		consumed = super.onTouchEvent(event);
    	}
    	else {
    		int x;
    		consumed = true;
    		// SELECT THE RANGE LINE NEAREST TO THE FIRST TOUCH
        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
        		// On the first touch, the earliest historical sample is preferred over the current
        		// position when one exists.
        		if (event.getHistorySize() > 0) {
            		x = (int) event.getHistoricalX(0);
        		}
        		else {
            		x = (int) event.getX();
        		}
        		// A touch outside the range picks the edge on that side. Inside the range it picks
        		// the nearer edge, with ties going left. Example: range 100..300, x = 190 gives
        		// distances 90 and 110, so the left edge is picked.
        		if (x <= range1)
        			currentSelectedLine = 1;
        		else if (x >= range2)
					currentSelectedLine = 2;
				else if (Math.abs(x - range1) <= Math.abs(x - range2))
					currentSelectedLine = 1;
				else
					currentSelectedLine = 2;
        	}
    		// DRAG RANGE LINES
    		x = (int) event.getX();
        	// AVOID RANGES BEING TOO CLOSE
    		if (currentSelectedLine == 2) {
    			// Example: with range1 = 100 and a tolerance of 20, dragging the right edge to x =
    			// 110 leaves range2 at 120.
    			if (x > range1 + RANGE_TOLERANCE)
    				range2 = x;
    			else
    				range2 = range1 + RANGE_TOLERANCE;
    		} 
    		else {
    			if (x < range2 - RANGE_TOLERANCE)
    				range1 = x;
    			else
    				range1 = range2 - RANGE_TOLERANCE;
    		}
    		// CORRECT RANGE OUT OF BOUNDARIES
    		if (range2 > getWidth())
    			range2 = getWidth();
    		// NOTIFY THE CALLBACK OF THE NEW RANGE WHEN THE TOUCH ENDS
        	if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
    			// Example: range1 = 100 on a 400 px view reports 0.25.
    			float progress1 = (float) range1 / getWidth();
    			if (progress1 < 0) progress1 = 0;
    			float progress2 = (float) range2 / getWidth();
    			if (progress2 > 1) progress2 = 1;
    			rangeSelectionCallback.onRangeChange(progress1, progress2);
        		currentSelectedLine = 0;
        	}
       		invalidate();
    	}
    	return consumed;
    }
    
	public void setNegativeShift(float negativeShift) {
		this.negativeShift = negativeShift;
		invalidate(); 
	}
	
	/**
	 * Turns on the bar grid with the given number of bars. It does not redraw, so the grid appears
	 * on the next redraw.
	 */
	public void setShowLines(int bars) {
		this.showLines = true;
		this.bars = bars;
	}	
}
