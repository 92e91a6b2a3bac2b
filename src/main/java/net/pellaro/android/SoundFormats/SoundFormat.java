package net.pellaro.android.SoundFormats;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SoundFormat {
	public interface ProgressListener {
		boolean reportProgress(double fractionComplete);
	}
	public static SoundFormat create(String path, ProgressListener listener) throws FileNotFoundException, IOException { return null; }
	public int getNumFrames() { return 0; }
	public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {}
}
