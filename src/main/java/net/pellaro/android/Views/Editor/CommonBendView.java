/*
 * Draws and edits a bend curve. A list of points with x and y from 0 to 1 is turned into pixel
 * coordinates and drawn as a polyline over a grid. A second curve is drawn on top, adding a
 * periodic modulation of set depth, repetitions and phase shift. Touches move, add or delete
 * points in pixel space. After each handled touch event the points are converted back to the 0 to
 * 1 range and passed to the ViewBendListener. Playback progress moves a vertical line. Both
 * setPoints and onSizeChanged rebuild coord, and nothing is drawn until coord exists.
 */
package net.pellaro.android.Views.Editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.pellaro.android.Utils.MusicPlayer;
import net.pellaro.android.Utils.Util;

public class CommonBendView extends View implements
		MusicPlayer.OnPlayerProgressListener {
	private static final String LINES_COLOR = "#381400";
	private static final int LINES_HOR = 8;
	private static final int LINES_VER = 16;
	private static final int POINT_SIZE = 12;
	/**
	 * Radius in dp for the first and last points while the view is enabled, making them larger
	 * than the inner points.
	 */
	private static final int POINT_SIZE_LIMITS = 15;

	/**
	 * Set by onDraw; refresh draws onto it, so refresh is only usable while onDraw is running.
	 */
	private Canvas mCanvas;
	private ArrayList<PointF> points;
	/**
	 * Pixel-space copy of points with y flipped so that 0 is the top. addPoint and movePoint keep
	 * it sorted by x, and getCurrentPoint relies on that order.
	 */
	private ArrayList<Point> coord;
	private float progress = 0.0f;
	private int compas = 0;

	protected boolean isEnabled = true;
	protected boolean displayLines = true;

	public static final int FUNCTION_SIN = 0;
	public static final int FUNCTION_SQUARE = 1;
	public static final int FUNCTION_SAW_UP = 2;
	public static final int FUNCTION_SAW_DOWN = 3;
	public static final int FUNCTION_TRIANGLE = 4;
	public static final int FUNCTION_SH = 5;

	private int modFunction;
	int modDepth;
	int modRepetitions;
	float modShift;

	float tableSampleAndHolds[];

	private int totalX, totalY;
	final float scale;

	private final Paint bendPaint;
	private final Paint modulatedPaint;
	private final Paint pointsPaint;
	private final Paint backPaint;
	private final Paint playbackLinePaint;
	private final Paint divisorLinePaint;
	private final Paint strongDivisorLinePaint;
	private final Paint strongDivisorLinePaintText;

	/**
	 * Scratch values reused by refresh for each frame.
	 */
	int deltaY, shiftX, shiftY, lineX, lineY, deltaX, pRadius;
	int size;
	Point pointTemp;
	boolean first;
	Point from, to;
	private int currentPoint;
	private ViewBendListener listener;
	Path originalPath, modulatedPath;
	static final float PI = 3.1415926535897931f;
	String pointsYNames[];
	
	/**
	 * Minimum horizontal gap in pixels that movePoint keeps between a dragged point and its
	 * neighbours.
	 */
	private static final int MOVE_TOLERANCE = 35;	

	public CommonBendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Modulated path's paint
		modulatedPaint = new Paint();
		modulatedPaint.setAntiAlias(true);
		modulatedPaint.setARGB(255, 255, 255, 255);
		modulatedPaint.setColor(Color.parseColor("#FF5E00"));
		modulatedPaint.setStrokeWidth(3);
		modulatedPaint.setStyle(Paint.Style.STROKE);
		// Bending path's paint
		bendPaint = new Paint();
		bendPaint.setAntiAlias(true);
		bendPaint.setARGB(255, 255, 255, 255);
		bendPaint.setColor(Color.WHITE);
		bendPaint.setStrokeWidth(2);
		bendPaint.setStyle(Paint.Style.STROKE);
		// Points' paint
		pointsPaint = new Paint();
		pointsPaint.setStyle(Paint.Style.FILL);
		pointsPaint.setColor(Color.WHITE);
		// Background's paint
		backPaint = new Paint();
		backPaint.setARGB(255, 0, 0, 0);
		backPaint.setAntiAlias(false);
		// Player line's paint
		playbackLinePaint = new Paint();
		playbackLinePaint.setAntiAlias(false);
		playbackLinePaint.setColor(Color.WHITE);
		playbackLinePaint.setStyle(Paint.Style.STROKE);

		// Horizontal/vertical divisor lines' paint
		divisorLinePaint = new Paint();
		divisorLinePaint.setColor(Color.parseColor(LINES_COLOR));
		divisorLinePaint.setStrokeWidth(1);
		divisorLinePaint.setStyle(Paint.Style.STROKE);

		// Strong lines paint
		strongDivisorLinePaint = new Paint();
		strongDivisorLinePaint.setColor(Color.parseColor("#802D00"));
		strongDivisorLinePaint.setStrokeWidth(1);
		strongDivisorLinePaint.setStyle(Paint.Style.STROKE);
		// Strong lines paint text
		strongDivisorLinePaintText = new Paint(strongDivisorLinePaint);
		strongDivisorLinePaintText.setColor(Color.parseColor("#FF5E00"));
		strongDivisorLinePaintText.setStyle(Paint.Style.FILL);
		strongDivisorLinePaintText.setTypeface(Util.fontNormal);
		strongDivisorLinePaintText.setAntiAlias(true);
		scale = getContext().getResources().getDisplayMetrics().density;
		// Gives 12 dp text; the extra 0.5 rounds the size instead of truncating it.
		strongDivisorLinePaintText.setTextSize(12 * scale + 0.5f);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		isEnabled = enabled;
	}

	public void setDisplayLines(boolean b) {
		displayLines = b;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		totalY = h;
		totalX = w;
		recalculateCoords();
	}

	public void setListener(ViewBendListener modulator) {
		listener = modulator;
	}

	public void setPoints(ArrayList<PointF> points) {
		this.points = points;
		recalculateCoords();
	}

	public void setCompas(int compas) {
		this.compas = compas;
	}

	public int getCompas() {
		return compas;
	}

	/**
	 * Scales each point by the view size and flips y. For example, with a 400x200 view, (0.5,
	 * 0.25) becomes (200, 150). Before layout, totalX and totalY are 0 and every point collapses
	 * to (0, 0).
	 */
	private void recalculateCoords() {
		if (points != null) {
			coord = new ArrayList<Point>();
			int size = points.size();

			for (int i = 0; i < size; i++) {
				Point point = new Point();
				point.x = (int) (points.get(i).x * totalX);
				point.y = (int) (totalY - points.get(i).y * totalY);
				coord.add(point);
			}
			invalidate();
		}
	}

	/**
	 * Reverses recalculateCoords. For example, pixel (200, 150) in a 400x200 view gives back (0.5,
	 * 0.25). Pixel rounding means the values may drift slightly from what was passed in.
	 */
	protected ArrayList<PointF> getPoints() {
		// Recalculate points coordinates
		ArrayList<PointF> out = new ArrayList<PointF>();

		int size = coord.size();
		for (int i = 0; i < size; i++) {
			PointF point = new PointF();
			point.x = (float) coord.get(i).x / totalX;
			point.y = (float) (totalY - coord.get(i).y) / (totalY);
			out.add(point);
		}

		return out;
	}

	public void setPointsYNames(String[] names) {
		pointsYNames = names;
	}

	public void setModFunction(int number) {
		modFunction = number;
	}

	public void setModDepth(int depth) {
		modDepth = depth;
	}

	public void setModRepetition(int repetition) {
		modRepetitions = repetition;
	}

	public void setModShift(float shift) {
		modShift = shift;
	}

	public void setModSamples(float[] table) {
		tableSampleAndHolds = table;
	}

	/**
	 * The number of minor vertical grid columns.
	 */
	public int getProgressPoints() {
		return LINES_VER;
	}

	public void onPlayerProgressChange(float newProgress) {
		progress = newProgress;
		invalidate();
	}

	private float bendPoints[];

	/**
	 * Fills one interpolated y per pixel column between consecutive points. For example, from
	 * (0,100) to (10,50) the slope is -5, so columns 0 to 10 get 100, 95, and so on down to 50.
	 * The array has totalX+1 entries so the last point at x=totalX fits. Columns that no segment
	 * covers stay 0.
	 */
	private void calculateBendPoints() {
		bendPoints = new float[totalX + 1];
		from = null;

		// Interpolate the bend value for every x between consecutive points
		for (int i = 0; i < coord.size(); i++) {
			to = coord.get(i);
			if (from != null) {
				float relation = ((float) to.y - from.y) / (to.x - from.x);
				float y = from.y;
				for (int x = from.x; x <= to.x; x++) {
					if (x >= 0 && x < bendPoints.length)
						bendPoints[x] = y;
					y += relation;
				}
			}
			from = to;
		}
	}

	/**
	 * Shifted half a cycle: phase 0 gives sin(pi) = 0, phase 0.25 gives sin(1.5 pi) = -1, and
	 * phase 0.75 gives +1.
	 */
	private float getFunctionSin(float phase) {
		float f = (float) (phase + 0.5);
		return FloatMath.sin((float) (2 * PI) * (f > 1 ? f - 1 : f));
	}

	private float getFunctionSquare(float phase) {
		return phase < 0.5 ? -1 : 1;
	}

	/**
	 * A quarter-cycle shift makes phase 0 give 0, phase 0.25 give -1, phase 0.5 give 0 and phase
	 * 0.75 give +1. For example, phase 0.8 becomes f = 0.05, which gives 0.8.
	 */
	private float getFunctionTriangle(float phase) {
		float f = (float) (phase + 0.25);
		if (f > 1)
			f -= 1;
		return (f < 0.5 ? (1 - (f * 4)) : ((f * 4) - 3));
	}

	/**
	 * Rises linearly from -1 at phase 0 towards 1 as the phase nears 1.
	 */
	private float getFunctionSawDown(float phase) {
		return phase * 2 - 1;
	}

	/**
	 * Falls linearly from 1 at phase 0 towards -1 as the phase nears 1.
	 */
	private float getFunctionSawUp(float phase) {
		return 2 - (phase * 2) - 1;
	}

	/**
	 * Maps the phase onto the table index. For example, with 5 entries, phase 0.5 gives
	 * floor(0.5*4) = 2. With an empty table the range check returns 0.
	 */
	private float getFunctionSampleAndHold(float phase) {
		int id = (int) FloatMath
				.floor(phase * (tableSampleAndHolds.length - 1));
		return (id >= 0 && id < tableSampleAndHolds.length) ? tableSampleAndHolds[id]
				: 0;
	}

	/**
	 * The cycle width in pixels is totalX/modRepetitions. For example, with a 400 px width and 4
	 * repetitions, x=150 gives phase 1.5; a modShift of 25 adds 0.25, giving 1.75, whose
	 * fractional part is 0.75. With 0 repetitions the cycle width is infinite, so the phase comes
	 * only from modShift. An unknown modFunction leaves the modulation at 0. Because screen y
	 * grows downward, a positive result moves the curve lower.
	 */
	private float getModulatedY(int x) {
		float bendY = bendPoints[x];
		float cicle = (float) totalX / modRepetitions;
		float phase = x / cicle;
		float mod = 0;

		phase += modShift / 100;
		phase -= FloatMath.floor(phase); // this will leave the decimal part of
											// the phase
		switch (modFunction) {
		case FUNCTION_SIN:
			mod = getFunctionSin(phase);
			break;
		case FUNCTION_SQUARE:
			mod = getFunctionSquare(phase);
			break;
		case FUNCTION_SAW_UP:
			mod = getFunctionSawUp(phase);
			break;
		case FUNCTION_SAW_DOWN:
			mod = getFunctionSawDown(phase);
			break;
		case FUNCTION_TRIANGLE:
			mod = getFunctionTriangle(phase);
			break;
		case FUNCTION_SH:
			mod = getFunctionSampleAndHold(phase);
			break;
		}
		mod *= (float) modDepth;
		return bendY + mod;
	}

	/**
	 * Integer division means any leftover pixels at the right and bottom edges are not covered by
	 * grid spacing.
	 */
	public void refresh() {
		if (coord != null) {
			mCanvas.drawPaint(backPaint);

			deltaY = totalY / LINES_HOR;
			deltaX = totalX / LINES_VER;
			shiftX = 0;
			shiftY = 0;
			lineY = shiftY + deltaY;
			lineX = shiftX + deltaX;
			// Draw grid
			if (displayLines) {
				for (int i = 0; i < LINES_HOR; i++) {
					mCanvas.drawLine(shiftX, lineY, totalX - shiftX, lineY,
							divisorLinePaint);
					lineY += deltaY;
				}
				for (int i = 0; i < LINES_VER; i++) {
					mCanvas.drawLine(lineX, shiftY, lineX, totalY - shiftY,
							divisorLinePaint);
					lineX += deltaX;
				}
				// Draw strong grid
				// Vertical lines
				deltaX = totalX / (LINES_VER / 2);
				lineX = 0;
				for (int i = 0; i < LINES_VER / 2; i++) {
					mCanvas.drawLine(lineX, 0, lineX, totalY, strongDivisorLinePaint);
					lineX += deltaX;

				}
				// Horizontal lines
				deltaY = totalY / 4;
				lineY = 0;

				if (pointsYNames != null)
					mCanvas.drawText(pointsYNames[0], 0, lineY + 15,
							strongDivisorLinePaintText);
				for (int i = 1; i < 4; i++) {
					lineY += deltaY;
					mCanvas.drawLine(0, lineY, totalX, lineY,
							strongDivisorLinePaint);
					if (pointsYNames != null)
						mCanvas.drawText(pointsYNames[i], 0, lineY + 5,
								strongDivisorLinePaintText);

				}
				lineY += deltaY;
				if (pointsYNames != null)
					mCanvas.drawText(pointsYNames[4], 0, lineY,
							strongDivisorLinePaintText);

			}
			// Draw original path
			originalPath = new Path();
			first = true;
			size = coord.size();
			for (int i = 0; i < size; i++) {
				pointTemp = coord.get(i);
				if (first) {
					originalPath.moveTo(pointTemp.x, pointTemp.y);
					first = false;
				} else {
					originalPath.lineTo(pointTemp.x, pointTemp.y);
				}
			}
			mCanvas.drawPath(originalPath, bendPaint);
			// Draw modulated path
			calculateBendPoints();
			modulatedPath = new Path();
			first = true;
			for (int x = 0; x <= totalX; x++) {
				float y = getModulatedY(x);
				if (first) {
					modulatedPath.moveTo(x, y);
					first = false;
				} else {
					modulatedPath.lineTo(x, y);
				}
			}

			mCanvas.drawPath(modulatedPath, modulatedPaint);

			// Draw points
			int pRadius = (int) (8 * scale);
			if (!isEnabled)
				pRadius /= 2;
			for (int i = 0; i < size; i++) {
				Point p = coord.get(i);
				int px = p.x;
				int py = p.y;
				int radius = pRadius;
				if (i == 0 && isEnabled)
					radius = (int) (POINT_SIZE_LIMITS * scale);
				if (i == size - 1 && isEnabled)
					radius = (int) (POINT_SIZE_LIMITS * scale);

				mCanvas.drawCircle(px, py, radius, pointsPaint);
			}

			// Draw the line representing progress
			if (progress > 0.0001) {
				float position = totalX * progress;
				mCanvas.drawLine(position, 0, position, totalY,
						playbackLinePaint);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Keep the canvas for refresh()
		mCanvas = canvas;
		refresh();
	}

	/**
	 * When disabled, touches go to the default View handling plus performClick on release. When
	 * enabled, this always returns true so the view keeps getting MOVE and UP events. It also
	 * reports points to the listener after every event, including DOWN, so setListener must have
	 * been called first.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;
		if (!isEnabled) {
			if (event.getAction() == MotionEvent.ACTION_UP)
				performClick();
			ret = super.onTouchEvent(event);
		} else {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				int x;
				// A point is chosen by x alone; the touch y does not matter for selection.
				if (event.getHistorySize() > 0) {
					x = (int) event.getHistoricalX(0);
				} else {
					x = (int) event.getX();
				}

				currentPoint = getCurrentPoint(x);
			}

			if (event.getAction() == MotionEvent.ACTION_MOVE
					&& currentPoint != -1) {
				// Move point
				Point newPoint = new Point((int) event.getX(), (int) event.getY());
				movePoint(currentPoint, newPoint);
			}

			// On release there are three cases: a point dragged and released inside gets a final
			// move; a point dragged outside is deleted, or snapped if it is an endpoint; a tap
			// inside with no point nearby adds a new point.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Point newPoint = new Point((int) event.getX(), (int) event.getY());
				boolean isOut = isPointOut(newPoint);
				// Move point
				if (currentPoint != -1 && !isOut) {
					movePoint(currentPoint, newPoint);
				} else if (currentPoint != -1 && isOut) {
					deletePoint(currentPoint);
				} else if (currentPoint == -1 && !isOut) {
					// Add point
					addPoint(newPoint);
				}

				currentPoint = -1;

			}

			// Recalculate points coordinates
			listener.onPointsChanged(this, getPoints());
			invalidate();
		}
		return ret;
	}
	
	private boolean isPointOut(Point point) {
		return (point.x < 0 || point.x > totalX || point.y < 0 || point.y > totalY);
	}

	/**
	 * Looks in a window of 47 px either side of x and picks the nearest point, returning -1 if
	 * none is found. For example, with points at 0, 100 and 200, a touch at 130 checks 83 to 177
	 * and picks index 1. The loop stops early once it passes the window, which depends on coord
	 * being sorted.
	 */
	private int getCurrentPoint(int x) {
		int rangeXMin = x - 47;
		int rangeXMax = x + 47;

		int nearestDistance = totalX;
		int nearestIndex = -1;

		for (int i = 0; i < coord.size(); i++) {
			Point p = coord.get(i);
			if (p.x < rangeXMax && p.x > rangeXMin) {
				if (Math.abs(p.x - x) < nearestDistance) {
					nearestDistance = Math.abs(p.x - x);
					nearestIndex = i;
				}
			}
			if (p.x > rangeXMax)
				break;
		}

		return nearestIndex;
	}

	/**
	 * Endpoints are never removed. If the endpoint's stored y lies below the view it is pinned to
	 * the bottom edge; otherwise it goes to the top edge.
	 */
	private void deletePoint(int currentPoint) {
		if (currentPoint == 0 || currentPoint == coord.size() - 1) {
			Point p = coord.get(currentPoint);
			if (p.y > totalY)
				p.y = totalY;
			else
				p.y = 0;
		} else {
			if (currentPoint >= 0 && currentPoint < coord.size())
				coord.remove(currentPoint);
		}
	}

	/**
	 * Inserts before the first point with a larger x, or appends, so coord stays sorted.
	 * MOVE_TOLERANCE is not applied to new points.
	 */
	private void addPoint(Point newPoint) {
		boolean inserted = false;
		for (int i = 0; i < coord.size(); i++) {
			Point p = coord.get(i);
			if (p.x > newPoint.x) {
				coord.add(i, newPoint);
				inserted = true;
				break;
			}
		}
		if (!inserted)
			coord.add(newPoint);

	}

	/**
	 * Changes newPoint in place. For example, with neighbours at x 100 and 200, dragging to 180 is
	 * clamped to 165 because 180+35 exceeds 200. The first and last points keep x fixed at 0 and
	 * totalX. y is not clamped, so it can go outside the view.
	 */
	private void movePoint(int currentPoint, Point newPoint) {
		// Select if move range
		if (currentPoint + 1 < coord.size()) {
			Point p = coord.get(currentPoint + 1);
			if (newPoint.x + MOVE_TOLERANCE > p.x)
				newPoint.x = p.x - MOVE_TOLERANCE;
		}
		if (currentPoint > 0 && currentPoint < coord.size()) {
			Point p = coord.get(currentPoint - 1);
			if (newPoint.x - MOVE_TOLERANCE < p.x)
				newPoint.x = p.x + MOVE_TOLERANCE;
		}
		// Don't allow points on predefined positions change their X
		if (currentPoint == 0)
			newPoint.x = 0;
		else if (currentPoint == coord.size() - 1)
			newPoint.x = totalX;
		// Update point
		if (currentPoint >= 0 && currentPoint < coord.size())
			coord.set(currentPoint, newPoint);
		else
			Log.e("PellaroViewBend", "Tring to move inexistent point "
					+ currentPoint);
	}

	/**
	 * Receives a new list of points in the 0 to 1 range after every handled touch event.
	 */
	public interface ViewBendListener {
		public abstract void onPointsChanged(CommonBendView bend,
				ArrayList<PointF> points);
	}
}
