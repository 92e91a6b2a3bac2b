package net.pellaro.android.SoundFormats;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.pellaro.android.Utils.ExceptionRecordingFailed;

/**
 * A sound file seen as a run of frames of equal length, each with a gain that the waveform draws,
 * which can write a range of its frames into a new file of the same format. The format is chosen
 * from the file's extension: WAV (AudioRecorder's PCM) and AMR (MediaRecorder's 3GP, or a raw AMR
 * file); any other extension gives null.
 */
public abstract class SoundFormat {

	public interface ProgressListener {
		/**
		 * @return false to stop reading; the frames read so far are kept
		 */
		boolean reportProgress(double fractionComplete);
	}

	protected ProgressListener progressListener;
	protected int numFrames;
	/**
	 * Can be longer than numFrames when a WAV read was stopped early; use numFrames as the count.
	 */
	protected int[] frameGains;

	public static SoundFormat create(String path, ProgressListener listener) throws FileNotFoundException, IOException, ExceptionRecordingFailed {
		// The extension check ignores case, and an unknown format returns null before the file is
		// opened.
		String name = new File(path).getName().toLowerCase();
		SoundFormat format;
		if (name.endsWith(".wav")) {
			format = new SoundFormatWav();
		} else if (name.endsWith(".amr") || name.endsWith(".3gp")) {
			format = new SoundFormatAmr();
		} else {
			return null;
		}
		format.progressListener = listener;
		// The file is read here, so create returns a format that has been read, or it throws.
		format.readFile(new File(path));
		return format;
	}

	protected abstract void readFile(File file) throws FileNotFoundException, IOException, ExceptionRecordingFailed;

	/**
	 * Writes numFrames frames from startFrame on; the range is cut to the frames the file holds.
	 */
	public abstract void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException;

	public abstract int getSampleRate();

	public abstract int getSamplesPerFrame();

	public int getNumFrames() {
		return numFrames;
	}

	/**
	 * Peak level of each frame, 0 to 32767.
	 */
	public int[] getFrameGains() {
		return frameGains;
	}

	protected boolean reportProgress(double fractionComplete) {
		// Without a listener, reading always runs to the end.
		return progressListener == null || progressListener.reportProgress(fractionComplete);
	}
}
