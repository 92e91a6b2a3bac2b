/*
 * Renders an equalizer curve editor on a black grid and lets the user drag its points by touch.
 * onDraw stores the canvas and calls refresh, which draws grid lines and axis labels, sums each
 * point's bell or shelf shape into one pixel height per column via calculateBendPoints, then draws
 * the curve, the point handles and a playback marker. Point values live in unit space (x 0..1 left
 * to right, y -1..1 bottom to top) and are mapped to pixels using the size captured in
 * onSizeChanged. Touches pick the horizontally nearest point, move it through movePoint's clamping
 * and spacing rules, and report selection and edits to the CommonEqDialog given in setPoints, so
 * setPoints must come first: refresh draws nothing while points is null, and touch handling calls
 * the dialog.
 */
package net.pellaro.android.Views.Editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.pellaro.android.Models.Bank.ModelEqPoint;
import net.pellaro.android.Utils.MusicPlayer;
import net.pellaro.android.Utils.Util;

/**
 * Draws the equalizer editor and handles dragging of its points.
 * 
 * The view consists of several layers
 * 
 * a) grid
 * 
 * b) modulated line
 * 
 * c) point handles
 * 
 * d) playback progress line
 */
public class CommonEqView extends View implements MusicPlayer.OnPlayerProgressListener {
	/**
	 * Minimum unit-space x gap that movePoint keeps between a point and its neighbours.
	 */
	private static final float POINT_TOLERANCE = 0.05f;

	/**
	 * With QMAX, bounds the half-width sigma = (QMIN + (1 - q)(QMAX - QMIN)) / 2 used in
	 * calculateBendPoints: q = 1 gives 0.025 of the width on each side, q = 0 gives 0.45.
	 */
	private static final float QMIN = 0.05f;

	private static final float QMAX = 0.9f;

	static final float PI = (float) Math.PI;

	/**
	 * Every second vertical line is redrawn strong with a label, so pointsXNames needs at least 8
	 * entries; half this value is also the handle radius.
	 */
	private static final int LINES_VER = 16;

	private static final int LINES_HOR = 8;

	private static final String LINES_COLOR = "#381400";

	/**
	 * movePoint snaps any y with magnitude below 0.1 to exactly 0, and a point released at 0 is
	 * deselected.
	 */
	private static final float threshold = 0.1f;

	private static final int POINT_SIZE = 12;

	/**
	 * Pixel height and width from onSizeChanged; both are 0 until the first layout.
	 */
	private int totalY;

	private int totalX;

	/**
	 * Curve height in pixels for each column 0..totalX, rebuilt on every refresh.
	 */
	private int[] bendPoints;

	/**
	 * Only valid during onDraw, which sets it just before calling refresh.
	 */
	private Canvas mCanvas;

	private ArrayList<ModelEqPoint> points;

	/**
	 * -1 means no point is selected.
	 */
	public int currentPoint = -1; // index of the selected point

	private float progress = 0;

	private int compas = 0;

	/**
	 * Cached in setPoints; list entries beyond this count are neither drawn nor hit-tested.
	 */
	private int pointsSize;

	private CommonEqDialog dialog;

	/**
	 * Scratch grid values, rewritten on each refresh.
	 */
	int deltaY;

	int deltaX;

	int lineY;

	int shiftY;

	int lineX;

	int shiftX;

	String[] pointsYNames;

	String[] pointsXNames;

	float position;

	final float scale = getContext().getResources().getDisplayMetrics().density;

	/**
	 * Paints
	 */
	private final Paint modulatedPaint;
	private final Paint bendPaint;
	private final Paint pointsPaint;
	private final Paint pointsCurrentPaint;
	private final Paint backPaint;
	private final Paint playbackLinePaint;
	private final Paint divisorLinePaint;
	private final Paint strongDivisorLinePaint;
	private final Paint strongDivisorLinePaintText;

	public CommonEqView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		modulatedPaint = new Paint();
		modulatedPaint.setAntiAlias(true);
		modulatedPaint.setARGB(255, 255, 255, 255);
		modulatedPaint.setColor(Color.parseColor("#FF5E00"));
		modulatedPaint.setStrokeWidth(3);
		modulatedPaint.setStyle(Paint.Style.STROKE);

		bendPaint = new Paint();
		bendPaint.setAntiAlias(true);
		bendPaint.setARGB(255, 255, 255, 255);
		bendPaint.setColor(Color.WHITE);
		bendPaint.setStrokeWidth(2);
		bendPaint.setStyle(Paint.Style.STROKE);

		pointsPaint = new Paint();
		pointsPaint.setStyle(Paint.Style.FILL);
		pointsPaint.setColor(Color.WHITE);

		pointsCurrentPaint = new Paint();
		pointsCurrentPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		pointsCurrentPaint.setColor(Color.parseColor("#FF5E00"));

		backPaint = new Paint();
		backPaint.setARGB(255, 0, 0, 0);
		backPaint.setAntiAlias(false);

		playbackLinePaint = new Paint();
		playbackLinePaint.setAntiAlias(false);
		playbackLinePaint.setColor(Color.WHITE);
		playbackLinePaint.setStyle(Paint.Style.STROKE);

		divisorLinePaint = new Paint();
		divisorLinePaint.setColor(Color.parseColor(LINES_COLOR));
		divisorLinePaint.setStrokeWidth(1);
		divisorLinePaint.setStyle(Paint.Style.STROKE);

		strongDivisorLinePaint = new Paint();
		strongDivisorLinePaint.setColor(Color.parseColor("#802D00"));
		strongDivisorLinePaint.setStrokeWidth(1);
		strongDivisorLinePaint.setStyle(Paint.Style.STROKE);

		strongDivisorLinePaintText = new Paint(strongDivisorLinePaint);
		strongDivisorLinePaintText.setColor(Color.parseColor("#FF5E00"));
		strongDivisorLinePaintText.setStyle(Paint.Style.FILL);
		strongDivisorLinePaintText.setTypeface(Util.fontNormal);
		strongDivisorLinePaintText.setAntiAlias(true);
		// Text size is 12 dp in pixels, e.g. 24.5 px at density 2.
		strongDivisorLinePaintText.setTextSize(POINT_SIZE * scale + 0.5f);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		totalY = h;
		totalX = w;
	}

	/**
	 * Sets the edited points and the owning dialog
	 */
	public void setPoints(CommonEqDialog dialog, ArrayList<ModelEqPoint> points) {
		this.dialog = dialog;
		this.points = points;
		pointsSize = points.size();
	}

	public void setCompas(int compas) {
		this.compas = compas;
	}

	public int getCompas() {
		return compas;
	}

	/**
	 * Applies q to the selected point, redraws, and returns the point's q as the String getQ
	 * gives; returns "" when nothing is selected.
	 */
	public String setCurrentQ(float q) {
		if (currentPoint > -1) {
			ModelEqPoint current = points.get(currentPoint);
			current.setQ(q);
			this.invalidate();
			return current.getQ();
		}
		return "";
	}

	public void setPointsYNames(String[] pointNames) {
		this.pointsYNames = pointNames;
	}

	public void setPointsXNames(String[] pointNames) {
		this.pointsXNames = pointNames;
	}

	@Override
	public int getProgressPoints() {
		return 16;
	}

	/**
	 * Callback - called when player progress changes
	 */
	@Override
	public void onPlayerProgressChange(float currentProgress) {
		// Stored as a fraction of the width; refresh draws the playback line at totalX * progress.
		progress = currentProgress;
		invalidate();
	}

	/**
	 * Convert y to screen coordinates
	 */
	private int normalizeY(double y2) {
		// With totalY = 400: y = 1 maps to 0, y = 0 to 200, y = -1 to 400; values outside -1..1
		// land off-screen.
		return (int) (totalY * (0.5 - y2 / 2));
	}

	/**
	 * Convert y to floating coordinates
	 */
	private float unnormalizeY(int y2) {
		// Divides by 1 + totalY / 2 rather than totalY / 2, so with totalY = 400 pixel 0 gives
		// 200/201 ≈ 0.995, pixel 200 gives 0 and pixel 400 gives about -0.995.
		return (totalY * 0.5f - y2) / (1 + totalY * 0.5f);
	}

	/**
	 * Convert 'x' to screen coordinates
	 */
	private int normalizeX(float x2) {
		return (int) (totalX * x2);
	}

	/**
	 * Convert 'x' to floating coordinates
	 */
	private float unnormalizeX(int x2) {
		// No clamping here; movePoint clamps afterwards.
		return (float) x2 / (float) totalX;
	}

	/**
	 * Starts every column at the centre line and adds each point's offset, so overlapping points
	 * sum; types other than 0, 1 and 2 add nothing.
	 */
	private void calculateBendPoints() {
		bendPoints = new int[totalX + 1];
		int pixelY;
		int r = totalY / 2;
		for (int i = 0; i < totalX + 1; i++) {
			bendPoints[i] = r;
		}
		for (int i = 0; i < pointsSize; i++) {
			ModelEqPoint p = points.get(i);
			if (p.type == 0) {
				// Type 0 is a full bell spanning p.x - sigma to p.x + sigma.
				float sigma = (QMIN + (1 - p.q) * (QMAX - QMIN)) / 2f;
				final int s = normalizeX(p.x - sigma);
				final int e = normalizeX(p.x + sigma);
				double u = 0;
				double a = 0;
				double c = 0;
				for (int j = s; j <= e; j++) {
					// u runs 0..1 across the window and c runs -π..π, so exp(-c²/2) is 1 at p.x
					// and about 0.007 at the window edges.
					u = (double) (j - s) / (Math.abs(e - s));
					a = u - 0.5;
					c = a / (1 / (2 * Math.PI));
					// Together with the next two lines pixelY works out to -totalY * p.y * bell /
					// 2; e.g. p.y = 1 at the centre gives normalizeY(2) = -totalY/2, lifting the
					// baseline totalY/2 to the top edge.
					double unitY = -1 * p.y * Math.exp((-0.5 * (Math.pow(c, 2))));
					unitY = 1 - unitY;
					pixelY = normalizeY(unitY);
					// The window can extend past either edge; those columns are skipped.
					if (j < 0)
						continue;
					if (j > totalX)
						continue;
					bendPoints[j] = bendPoints[j] + pixelY;
				}
			} else if (p.type == 1) {
				float sigma = (QMIN + (1 - p.q) * (QMAX - QMIN)) / 2f;
				final int m = normalizeX(p.x);
				final int e = normalizeX(p.x + sigma);
				double u = 0;
				double a = 0;
				double c = 0;
				// g makes hc = -13/14 * p.y, so columns left of p.x sit on a plateau at 13/14 of
				// the gain.
				double g = p.y / 14.0;
				// On top of the plateau a bump of p.y/6 * bell is added; u runs 0.5..0.7, so the
				// bell falls from 1 at column 0 to about 0.45 next to p.x.
				for (int j = 0; j < m; j++) {
					u = 0.5 + (double) (j) / (Math.abs(m)) * (0.2);
					a = u - 0.5;
					c = a / (1 / (2 * Math.PI));
					double unitY = -1 * p.y / 6.0 * Math.exp((-0.5 * (Math.pow(c, 2))));
					unitY = 1 - unitY;
					double hc = -1 * (p.y - g);
					pixelY = normalizeY(unitY - hc);
					if (j < 0)
						continue;
					if (j > totalX)
						continue;
					bendPoints[j] = bendPoints[j] + pixelY;
				}
				// u runs 0.5..1, the falling half of the bell, from p.x out to p.x + sigma.
				for (int j = m; j <= e; j++) {
					u = ((double) (j - m) / (Math.abs(e - m))) / (double) 2 + 0.5;
					a = u - 0.5;
					c = a / (1 / (2 * Math.PI));
					double unitY = -1 * p.y * Math.exp((-0.5 * (Math.pow(c, 2))));
					unitY = 1 - unitY;
					pixelY = normalizeY(unitY);
					if (j < 0)
						continue;
					if (j > totalX)
						continue;
					bendPoints[j] = bendPoints[j] + pixelY;
				}

			} else if (p.type == 2) {
				// Type 2 mirrors type 1: a rising half bell from p.x - sigma up to p.x, then the
				// plateau to the right edge.
				float sigma = (QMIN + (1 - p.q) * (QMAX - QMIN)) / 2f;
				final int s = normalizeX(p.x - sigma);
				final int m = normalizeX(p.x);
				final int e = totalX;
				double u = 0;
				double a = 0;
				double c = 0;
				double g = p.y / 14f;
				for (int j = s; j < m; j++) {
					u = (double) (j - s) / (Math.abs(m - s)) / 2;
					a = u - 0.5;
					c = a / (1 / (2 * Math.PI));
					double unitY = -1 * p.y * Math.exp((-0.5 * (Math.pow(c, 2))));
					unitY = 1 - unitY;
					pixelY = normalizeY(unitY);
					if (j < 0)
						continue;
					if (j > totalX)
						continue;
					bendPoints[j] = bendPoints[j] + pixelY;
				}
				for (int j = m; j <= e; j++) {
					// u runs 0.3..0.5, so the p.y/6 bump grows from about 0.45 at p.x to 1 at the
					// right edge.
					u = 0.3 + ((double) (j - m) / (Math.abs(e - m))) * (0.2);
					a = u - 0.5;
					c = a / (1 / (2 * Math.PI));
					double unitY = -1 * p.y / 6.0 * Math.exp((-0.5 * (Math.pow(c, 2))));
					unitY = 1 - unitY;
					double hc = -1 * (p.y - g);
					pixelY = normalizeY(unitY - hc);
					if (j < 0)
						continue;
					if (j > totalX)
						continue;
					bendPoints[j] = bendPoints[j] + pixelY;
				}
			}
		}

	}

	/**
	 * Executed on refresh
	 */
	public void refresh() {
		// Nothing is drawn until setPoints has supplied a list.
		if (points == null) {
			return;
		}

		// Background
		mCanvas.drawPaint(backPaint);

		// Thin grid: 8 horizontal and 16 vertical lines, starting one cell in from the top and
		// left.
		deltaY = totalY / LINES_HOR;
		deltaX = totalX / LINES_VER;
		shiftX = 0;
		shiftY = 0;
		lineY = deltaY;
		lineX = deltaX;

		for (int i = 0; i < LINES_HOR; i++) {
			mCanvas.drawLine(shiftX, lineY, totalX - shiftX, lineY, divisorLinePaint);
			lineY = lineY + deltaY;
		}
		for (int i = 0; i < LINES_VER; i++) {
			mCanvas.drawLine(lineX, shiftY, lineX, totalY - shiftY, divisorLinePaint);
			lineX = lineX + deltaX;
		}

		// Strong lines
		lineX = 2 * deltaX;
		// Strong lines fall on every second vertical; labels sit half a cell left of their line,
		// the last a full cell so its text stays inside the view.
		for (int i = 0; i < LINES_HOR; i++) {

			mCanvas.drawLine(lineX, 0, lineX, totalY, strongDivisorLinePaint);
			if (i < LINES_HOR - 1) {
				mCanvas.drawText(pointsXNames[i], lineX - (0.5f * deltaX), totalY, strongDivisorLinePaintText);
			} else {
				mCanvas.drawText(pointsXNames[i], lineX - deltaX, totalY, strongDivisorLinePaintText);
			}
			lineX = lineX + 2 * deltaX;
		}
		// Five y labels at the top, each quarter and the bottom, so pointsYNames needs 5 entries;
		// the 12 and 5 px offsets lower the text baselines.
		deltaY = totalY / 4;
		lineY = 0;
		if (pointsYNames != null) {
			mCanvas.drawText(pointsYNames[0], 0, lineY + 12, strongDivisorLinePaintText);
		}
		for (int i = 1; i < 4; i++) {
			lineY = lineY + deltaY;
			if (pointsYNames != null) {
				mCanvas.drawText(pointsYNames[i], 0, lineY + 5, strongDivisorLinePaintText);
			}
		}
		// Zero-gain axis at y = 0.
		mCanvas.drawLine(0, totalY / 2, totalX, totalY / 2, strongDivisorLinePaint);
		lineY = lineY + deltaY;
		if (pointsYNames != null) {
			mCanvas.drawText(pointsYNames[4], 0, lineY, strongDivisorLinePaintText);
		}

		// Compose modulated wave points
		this.calculateBendPoints();
		// Draw modulated line first
		Path modulatedPath = new Path();
		boolean first = true;
		// One path vertex per pixel column.
		for (int x = 0; x <= totalX; x++) {
			if (first) {
				modulatedPath.moveTo(x, bendPoints[x]);
				first = false;
			} else {
				modulatedPath.lineTo(x, bendPoints[x]);
			}
		}
		mCanvas.drawPath(modulatedPath, modulatedPaint);

		// Draw points
		int pRadius = LINES_VER / 2;
		for (int i = 0; i < pointsSize; i++) {
			ModelEqPoint p = points.get(i);
			if (i == currentPoint) {
				mCanvas.drawCircle(normalizeX(p.x), normalizeY(p.y), pRadius, pointsCurrentPaint);
			} else {
				mCanvas.drawCircle(normalizeX(p.x), normalizeY(p.y), pRadius, pointsPaint);
			}
		}

		// Playback line
		if (progress > 0.0001) {
			position = totalX * progress;
			mCanvas.drawLine(position, 0, position, totalY, playbackLinePaint);
		}

	}

	/**
	 * Called by the framework whenever the view needs repainting
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// Must be stored before refresh, which draws into this field.
		mCanvas = canvas;
		refresh();
	}

	/**
	 * Called whenever user touches the view
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		int currentPointX;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Uses the earliest batched sample when the down event carries history.
			if (event.getHistorySize() > 0) {
				currentPointX = (int) event.getHistoricalX(0);
			} else {
				currentPointX = (int) event.getX();
			}

			currentPoint = this.getCurrentPoint(currentPointX);

			// Keeps currentPoint within the cached point count.
			if (currentPoint >= pointsSize) {
				currentPoint = -1;
			}

			if (currentPoint != -1) {
				dialog.setPointSelected(points.get(currentPoint));
			} else {
				dialog.setPointSelected(null);
			}
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {

			if (currentPoint != -1) {
				Point newPoint = new Point((int) event.getX(), (int) event.getY());
				this.movePoint(currentPoint, newPoint); // moves point
				dialog.updatePoint(points.get(currentPoint));
			}
		}

		// Release applies the final move and marks the point dirty; a point snapped to zero gain
		// is deselected.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Point newPoint = new Point((int) event.getX(), (int) event.getY());

			if (currentPoint != -1) {
				this.movePoint(currentPoint, newPoint);
				final ModelEqPoint point = points.get(currentPoint);
				point.setDirty();
				dialog.updatePoint(point);
				if (point.y == 0) {
					currentPoint = -1;
					dialog.setPointSelected(null);
				}
			}
		}
		// Returning true consumes the gesture, so MOVE and UP events keep arriving after DOWN.
		invalidate();
		return true;
	}

	/**
	 * Nearest point by horizontal pixel distance only; strict < keeps the lower index on ties, and
	 * -1 is returned when there are no points or none is closer than totalX.
	 */
	private int getCurrentPoint(int currentPointX) {
		int d = totalX;
		int r = -1;
		int i;
		for (i = 0; i < pointsSize; i++) {
			int dx = Math.abs(normalizeX(points.get(i).x) - currentPointX);
			if (dx < d) {
				r = i;
				d = Math.abs(normalizeX(points.get(i).x) - currentPointX);
			}
		}

		return r;
	}

	/**
	 * Moves a point to the given screen coordinates, converted to unit distance
	 */
	private void movePoint(int pos, Point point) {
		// Also ignores -1 (no selection).
		if (pos < 0 || pos >= pointsSize) {
			return;
		}

		ModelEqPoint p = points.get(pos);

		// Order: convert, snap y to zero, clamp both axes, then enforce neighbour spacing.
		p.x = unnormalizeX(point.x);

		p.y = unnormalizeY(point.y);

		// snap to zero
		if (p.y < threshold && p.y > -threshold) {
			p.y = 0;
		}
		// normalize y position
		if (p.y > 1) {
			p.y = 1;
		}

		if (p.y < -1) {
			p.y = -1;
		}

		if (p.x > 1) {
			p.x = 1;
		}

		if (p.x <= 0) {
			p.x = 0;
		}

		// point constraint
		if (pos > 0) {
			if (p.x - POINT_TOLERANCE <= points.get(pos - 1).x) {
				p.x = points.get(pos - 1).x + POINT_TOLERANCE;
			}
		}

		// point constraint
		if (pos < (pointsSize - 1)) {
			if (p.x + POINT_TOLERANCE >= points.get(pos + 1).x) {
				p.x = points.get(pos + 1).x - POINT_TOLERANCE;
			}
		}

	}

}
