package net.pellaro.android.Views.Editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import net.pellaro.android.R;
import net.pellaro.android.SoundFormats.SoundFormat;
import net.pellaro.android.Utils.Util;

/**
 * Draws the frame gains of a sound file, one column a pixel, scrolled by an offset, with a
 * selection, a second grid with time codes and a playback line. Positions are pixels: one pixel
 * is one frame at the default zoom. Touches and flings go to the listener, which scrolls the view
 * through setParameters.
 */
public class CommonWaveformView extends View {

	public interface WaveformListener {
		public void waveformTouchStart(float x);
		public void waveformTouchMove(float x);
		public void waveformTouchEnd();
		public void waveformFling(float x);
		public void waveformDraw();
	}

	// Pixels a frame at each zoom level.
	private static final float[] ZOOM_FACTORS = {0.125f, 0.25f, 0.5f, 1f, 2f, 4f};
	// Seconds between grid lines, the first that leaves at least 60 dp between them.
	private static final int[] GRID_SECONDS = {1, 5, 15, 60, 300};

	private Paint paintGrid;
	private Paint paintSelected;
	private Paint paintUnselected;
	private Paint paintUnselectedBkgnd;
	private Paint paintBorder;
	private Paint paintPlayback;
	private Paint paintTimecode;
	private Paint paintTimecodeShadow;
	private SoundFormat soundFile;
	private float[] heights;
	private int zoomLevel = 3;
	private float density = 1;
	private int selectionStart;
	private int selectionEnd;
	private int offset;
	private int playbackPos = -1;
	private WaveformListener listener;
	private GestureDetector gestureDetector;

	public CommonWaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paintGrid = paint(R.drawable.grid_line);
		paintSelected = paint(R.drawable.waveform_selected);
		paintUnselected = paint(R.drawable.waveform_unselected);
		paintUnselectedBkgnd = paint(R.drawable.waveform_unselected_bkgnd_overlay);
		paintBorder = paint(R.drawable.selection_border);
		paintBorder.setStrokeWidth(2);
		paintPlayback = paint(R.drawable.playback_indicator);
		paintPlayback.setStrokeWidth(2);
		paintTimecode = paint(R.drawable.timecode);
		paintTimecode.setAntiAlias(true);
		paintTimecodeShadow = paint(R.drawable.timecode_shadow);
		paintTimecodeShadow.setAntiAlias(true);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (listener != null) listener.waveformFling(vx);
				return true;
			}
		});
	}

	private Paint paint(int color) {
		Paint paint = new Paint();
		paint.setColor(getResources().getColor(color));
		return paint;
	}

	public void setListener(WaveformListener listener) {
		this.listener = listener;
	}

	public void setSoundFile(SoundFormat soundFile) {
		this.soundFile = soundFile;
		recomputeHeights(density);
	}

	/**
	 * Scales the gains so that the loudest frame fills the height, and sizes the time codes for
	 * the screen density.
	 */
	public void recomputeHeights(float density) {
		this.density = density;
		paintTimecode.setTextSize(12 * density);
		paintTimecodeShadow.setTextSize(12 * density);
		if (soundFile == null) return;
		int[] gains = soundFile.getFrameGains();
		int frames = soundFile.getNumFrames();
		int max = 1;
		for (int i = 0; i < frames; i++) {
			max = Math.max(max, gains[i]);
		}
		heights = new float[frames];
		for (int i = 0; i < frames; i++) {
			heights[i] = (float) gains[i] / max;
		}
	}

	public boolean canZoomIn() {
		return zoomLevel < ZOOM_FACTORS.length - 1;
	}

	public boolean canZoomOut() {
		return zoomLevel > 0;
	}

	public void zoomIn() {
		if (canZoomIn()) zoomLevel++;
	}

	public void zoomOut() {
		if (canZoomOut()) zoomLevel--;
	}

	private double framesPerSecond() {
		return (double) soundFile.getSampleRate() / soundFile.getSamplesPerFrame();
	}

	public int secondsToFrames(double seconds) {
		return (int) (seconds * framesPerSecond() + 0.5);
	}

	public int secondsToPixels(double seconds) {
		return (int) (seconds * framesPerSecond() * ZOOM_FACTORS[zoomLevel] + 0.5);
	}

	public double pixelsToSeconds(int pixels) {
		return pixels / (framesPerSecond() * ZOOM_FACTORS[zoomLevel]);
	}

	public int millisecsToPixels(int msecs) {
		return secondsToPixels(msecs / 1000.0);
	}

	/**
	 * Width in pixels of the whole sound at the current zoom.
	 */
	public int maxPos() {
		return soundFile == null ? 0 : (int) (soundFile.getNumFrames() * ZOOM_FACTORS[zoomLevel]);
	}

	/**
	 * @param start first selected pixel
	 * @param end pixel after the selection; not above start, the selection runs to the end
	 * @param offset pixel shown at the left edge
	 */
	public void setParameters(int start, int end, int offset) {
		selectionStart = start;
		selectionEnd = end;
		this.offset = offset;
	}

	/**
	 * @param pos pixel of the playback line, -1 for none
	 */
	public void setPlayback(int pos) {
		playbackPos = pos;
	}

	/**
	 * Height of a column, 0 to 1: the loudest of the frames that the pixel covers.
	 */
	private float heightAt(int pixel) {
		float zoom = ZOOM_FACTORS[zoomLevel];
		int first = (int) (pixel / zoom);
		int last = Math.min(Math.max(first, (int) ((pixel + 1) / zoom) - 1), heights.length - 1);
		float h = 0;
		for (int i = first; i <= last; i++) {
			h = Math.max(h, heights[i]);
		}
		return h;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (heights != null) {
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			int center = height / 2;
			int columns = Math.min(maxPos() - offset, width);
			for (int x = Math.max(0, -offset); x < columns; x++) {
				int pos = offset + x;
				boolean selected = pos >= selectionStart && (selectionEnd <= selectionStart || pos < selectionEnd);
				if (!selected) canvas.drawLine(x, 0, x, height, paintUnselectedBkgnd);
				float h = heightAt(pos) * (center - 1);
				canvas.drawLine(x, center - h, x, center + 1 + h, selected ? paintSelected : paintUnselected);
			}
			// Grid lines and time codes.
			int step = GRID_SECONDS[GRID_SECONDS.length - 1];
			for (int i = GRID_SECONDS.length - 1; i >= 0; i--) {
				if (secondsToPixels(GRID_SECONDS[i]) >= 60 * density) step = GRID_SECONDS[i];
			}
			for (int s = 0; secondsToPixels(s) - offset < width && secondsToPixels(s) <= maxPos(); s += step) {
				int x = secondsToPixels(s) - offset;
				if (x < 0) continue;
				canvas.drawLine(x, 0, x, height, paintGrid);
				String code = Util.formatSeconds(s);
				canvas.drawText(code, x + 3 + density, 12 * density + density, paintTimecodeShadow);
				canvas.drawText(code, x + 3, 12 * density, paintTimecode);
			}
			if (selectionEnd > selectionStart) {
				canvas.drawLine(selectionStart - offset, 0, selectionStart - offset, height, paintBorder);
				canvas.drawLine(selectionEnd - offset, 0, selectionEnd - offset, height, paintBorder);
			}
			if (playbackPos >= 0) {
				canvas.drawLine(playbackPos - offset, 0, playbackPos - offset, height, paintPlayback);
			}
		}
		if (listener != null) listener.waveformDraw();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		if (listener == null) return super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			listener.waveformTouchStart(event.getX());
			break;
		case MotionEvent.ACTION_MOVE:
			listener.waveformTouchMove(event.getX());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			listener.waveformTouchEnd();
			break;
		}
		return true;
	}
}
