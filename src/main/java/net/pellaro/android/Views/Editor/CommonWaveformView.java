package net.pellaro.android.Views.Editor;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.pellaro.android.SoundFormats.SoundFormat;

public class CommonWaveformView extends View {
	public interface WaveformListener {
		public void waveformTouchStart(float x);
		public void waveformTouchMove(float x);
		public void waveformTouchEnd();
		public void waveformFling(float x);
		public void waveformDraw();
	}
	public CommonWaveformView(Context context, AttributeSet attrs) { super(context, attrs); }
	public void setSoundFile(SoundFormat soundFile) {}
	public void setListener(WaveformListener listener) {}
	public int secondsToFrames(double seconds) { return 0; }
	public int secondsToPixels(double seconds) { return 0; }
	public double pixelsToSeconds(int pixels) { return 0; }
	public int millisecsToPixels(int msecs) { return 0; }
	public int maxPos() { return 0; }
	public void recomputeHeights(float density) {}
	public void setParameters(int start, int end, int offset) {}
	public void setPlayback(int pos) {}
}
