/*
 * Parses a RIFF WAV file's chunks to find its format and sample data, then measures the peak of
 * each 20 ms frame for the waveform. WriteFile copies a frame range straight from the source file
 * into a new file with a fresh 44-byte header, so the source must still exist. readFile must run
 * before WriteFile, since the fields it sets are all WriteFile uses.
 */
package net.pellaro.android.SoundFormats;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import net.pellaro.android.Utils.ExceptionRecordingFailed;

/**
 * 16-bit PCM WAV, as AudioRecorder writes it. A frame is a fiftieth of a second.
 */
public class SoundFormatWav extends SoundFormat {

	private File inputFile;
	private int sampleRate;
	private int channels;
	private int samplesPerFrame;
	/**
	 * Zero means no data chunk found yet, which is what ends the chunk loop.
	 */
	private long dataOffset;
	private long dataSize;

	@Override
	protected void readFile(File file) throws FileNotFoundException, IOException, ExceptionRecordingFailed {
		inputFile = file;
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			byte[] id = new byte[4];
			// Twelve bytes is the RIFF id, its size and the WAVE id read next.
			if (in.length() < 12) throw new ExceptionRecordingFailed("The WAV file is empty: " + file.getName());
			in.readFully(id);
			String riff = new String(id, "US-ASCII");
			// The RIFF size is ignored; chunk sizes and the real file length drive parsing.
			in.skipBytes(4);
			in.readFully(id);
			if (!riff.equals("RIFF") || !new String(id, "US-ASCII").equals("WAVE")) {
				throw new ExceptionRecordingFailed("Not a WAV file: " + file.getName());
			}
			// Chunks: fmt gives the format, data the samples; others are skipped.
			while (dataOffset == 0 && in.getFilePointer() + 8 <= in.length()) {
				in.readFully(id);
				String chunk = new String(id, "US-ASCII");
				// Chunk sizes are little-endian unsigned; readInt is big-endian, hence the byte
				// reversal and mask.
				long size = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
				// Chunks are padded to even length: a 17-byte chunk is followed by the next one 18
				// bytes on.
				long next = in.getFilePointer() + size + (size & 1);
				if (chunk.equals("fmt ")) {
					int audioFormat = Short.reverseBytes(in.readShort());
					channels = Short.reverseBytes(in.readShort());
					sampleRate = Integer.reverseBytes(in.readInt());
					// Skips the byte rate (4 bytes) and block align (2 bytes).
					in.skipBytes(6);
					int bits = Short.reverseBytes(in.readShort());
					if (audioFormat != 1 || bits != 16 || channels < 1 || sampleRate <= 0) {
						throw new ExceptionRecordingFailed("Only 16-bit PCM WAV files can be read: " + file.getName());
					}
				} else if (chunk.equals("data")) {
					dataOffset = in.getFilePointer();
					// Clipped to the bytes actually present, so a file cut short still reads.
					dataSize = Math.min(size, in.length() - dataOffset);
				}
				in.seek(next);
			}
			if (sampleRate == 0 || dataOffset == 0) {
				throw new ExceptionRecordingFailed("The WAV file has no sound: " + file.getName());
			}
			// 44100 Hz gives 882 samples; in stereo a frame is 882 * 2 * 2 = 3528 bytes.
			samplesPerFrame = sampleRate / 50;
			int frameBytes = samplesPerFrame * channels * 2;
			// Rounds up: 10000 bytes at 3528 per frame gives 3 frames, the last holding 2944
			// bytes.
			numFrames = (int) ((dataSize + frameBytes - 1) / frameBytes);
			frameGains = new int[numFrames];
			byte[] buffer = new byte[frameBytes];
			in.seek(dataOffset);
			for (int i = 0; i < numFrames; i++) {
				int len = (int) Math.min(frameBytes, dataSize - (long) i * frameBytes);
				in.readFully(buffer, 0, len);
				int peak = 0;
				for (int j = 0; j + 1 < len; j += 2) {
					// Little-endian 16-bit samples; channels are interleaved, so the peak covers
					// all of them. abs of -32768 is 32768, clamped to 32767 below.
					int sample = Math.abs((short) ((buffer[j] & 0xFF) | (buffer[j + 1] << 8)));
					if (sample > peak) peak = sample;
				}
				frameGains[i] = Math.min(peak, 32767);
				// Checked every 100 frames; when stopped, frame i is already measured, so
				// numFrames keeps it while frameGains keeps its full length.
				if (i % 100 == 0 && !reportProgress((double) i / numFrames)) {
					numFrames = i + 1;
					break;
				}
			}
		} finally {
			in.close();
		}
	}

	@Override
	public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
		int frameBytes = samplesPerFrame * channels * 2;
		// E.g. startFrame 2 at 3528 bytes per frame starts 7056 bytes into the data, never past
		// its end.
		long start = Math.min((long) Math.max(startFrame, 0) * frameBytes, dataSize);
		long length = Math.max(0, Math.min((long) numFrames * frameBytes, dataSize - start));
		RandomAccessFile in = new RandomAccessFile(inputFile, "r");
		RandomAccessFile out = new RandomAccessFile(outputFile, "rw");
		try {
			// Clears any older content so a shorter result leaves no trailing bytes.
			out.setLength(0);
			// The same 44-byte header as AudioRecorder's, sizes filled in.
			out.writeBytes("RIFF");
			// The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the
			// samples.
			out.writeInt(Integer.reverseBytes((int) (36 + length)));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) channels));
			out.writeInt(Integer.reverseBytes(sampleRate));
			out.writeInt(Integer.reverseBytes(sampleRate * channels * 2));
			out.writeShort(Short.reverseBytes((short) (channels * 2)));
			out.writeShort(Short.reverseBytes((short) 16));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes((int) length));
			in.seek(dataOffset + start);
			byte[] buffer = new byte[16384];
			while (length > 0) {
				int read = in.read(buffer, 0, (int) Math.min(buffer.length, length));
				if (read < 0) break;
				out.write(buffer, 0, read);
				length -= read;
			}
		} finally {
			in.close();
			out.close();
		}
	}

	@Override
	public int getSampleRate() {
		return sampleRate;
	}

	@Override
	public int getSamplesPerFrame() {
		return samplesPerFrame;
	}
}
