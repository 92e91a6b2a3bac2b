package net.pellaro.android.SoundFormats;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.pellaro.android.Utils.ExceptionRecordingFailed;

/**
 * AMR-NB, read from the 3GP file that MediaRecorder writes or from a raw AMR file ("#!AMR\n" and
 * the frames), and written as a raw AMR file. A frame is 20 ms at 8000 Hz. The speech is not
 * decoded: a speech frame draws at full level, a silence (comfort noise or empty) frame at zero.
 */
public class SoundFormatAmr extends SoundFormat {

	private static final String MAGIC = "#!AMR\n";
	// Bytes of each frame type, its header byte included; 0 for the types that are not used.
	private static final int[] FRAME_BYTES = {13, 14, 16, 18, 20, 21, 27, 32, 6, 0, 0, 0, 0, 0, 0, 1};
	/**
	 * Types 0 to 7 are speech modes; 8 and above are comfort noise or no data.
	 */
	private static final int FRAME_SID = 8;

	private byte[] data;
	private int[] frameOffsets;

	@Override
	protected void readFile(File file) throws FileNotFoundException, IOException, ExceptionRecordingFailed {
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		// The whole file is held in memory; data keeps it for WriteFile.
		byte[] content = new byte[(int) file.length()];
		try {
			in.readFully(content);
		} finally {
			in.close();
		}
		int start;
		int end = content.length;
		if (content.length >= MAGIC.length() && new String(content, 0, MAGIC.length(), "US-ASCII").equals(MAGIC)) {
			start = MAGIC.length();
		} else {
			// 3GP: the frames are the payload of the top-level "mdat" box.
			start = -1;
			int box = 0;
			while (box + 8 <= content.length) {
				// Box sizes are big-endian and unsigned; 1 means a 64-bit size follows, 0 means
				// the box runs to the end of the file.
				long size = readInt(content, box) & 0xFFFFFFFFL;
				String type = new String(content, box + 4, 4, "US-ASCII");
				int header = 8;
				if (size == 1 && box + 16 <= content.length) {
					size = ((long) readInt(content, box + 8) << 32) | (readInt(content, box + 12) & 0xFFFFFFFFL);
					header = 16;
				} else if (size == 0) {
					size = content.length - box;
				}
				// A size smaller than its header would not move the scan forward, so scanning
				// stops.
				if (size < header) break;
				if (type.equals("mdat")) {
					start = box + header;
					// The payload is cut to the bytes the file actually holds.
					end = (int) Math.min(content.length, box + size);
					break;
				}
				box += size;
			}
			if (start < 0) throw new ExceptionRecordingFailed("No AMR sound in " + file.getName());
		}
		// Every frame takes at least one byte, so this fits the most frames there can be, plus one
		// slot for the end of the last frame.
		int[] offsets = new int[end - start + 1];
		int count = 0;
		int pos = start;
		while (pos < end) {
			// The frame type is in bits 3 to 6 of the header byte, for example 0x3C gives type 7,
			// which is 32 bytes.
			int bytes = FRAME_BYTES[(content[pos] >> 3) & 0x0F];
			// An unused type or a truncated last frame ends the frames.
			if (bytes == 0 || pos + bytes > end) break;
			offsets[count++] = pos;
			pos += bytes;
			// Progress is reported every 500 frames (10 s of sound); a stop keeps the frames
			// counted so far.
			if (count % 500 == 0 && !reportProgress((double) (pos - start) / (end - start))) break;
		}
		if (count == 0) throw new ExceptionRecordingFailed("No AMR sound in " + file.getName());
		// End offset of the last frame, which WriteFile uses as the end of the range.
		offsets[count] = pos;
		data = content;
		numFrames = count;
		frameOffsets = offsets;
		frameGains = new int[count];
		for (int i = 0; i < count; i++) {
			int type = (content[offsets[i]] >> 3) & 0x0F;
			frameGains[i] = type < FRAME_SID ? 32767 : 0;
		}
	}

	private static int readInt(byte[] b, int pos) {
		return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
	}

	@Override
	public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
		// Both ends are clamped to 0..numFrames so that the offsets stay in range; an empty range
		// writes only the magic.
		int first = Math.min(Math.max(startFrame, 0), this.numFrames);
		int last = Math.min(first + Math.max(numFrames, 0), this.numFrames);
		FileOutputStream out = new FileOutputStream(outputFile);
		try {
			out.write(MAGIC.getBytes("US-ASCII"));
			out.write(data, frameOffsets[first], frameOffsets[last] - frameOffsets[first]);
		} finally {
			out.close();
		}
	}

	@Override
	public int getSampleRate() {
		return 8000;
	}

	@Override
	public int getSamplesPerFrame() {
		// 20 ms at 8000 Hz is 160 samples.
		return 160;
	}
}
