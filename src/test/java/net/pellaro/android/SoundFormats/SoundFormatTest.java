/*
 * Plain JUnit tests of SoundFormat.create and WriteFile on files built byte by byte in a temporary
 * folder: a 16-bit mono WAV, AMR frames inside a 3GP container, an empty file and an unknown
 * extension. They check sample rate, frame counts, a gain per frame and the size and content of a
 * written frame range.
 */
package net.pellaro.android.SoundFormats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.pellaro.android.Utils.ExceptionRecordingFailed;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reading the formats the recorders write, and writing a range of frames. */
public class SoundFormatTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The folder rule deletes the file after each test.
	 */
	private File write(String name, byte[] content) throws IOException {
		File file = folder.newFile(name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		return file;
	}

	/** A mono 8000 Hz WAV: frames of 160 samples at the given levels, the last one cut short. */
	private byte[] wav(int... levels) throws IOException {
		// Samples alternate between +level and -level and are written low byte first, as 16-bit
		// little-endian PCM; wav(0, 1000, 20000, 300) gives 3*160+40 = 520 samples, 1040 bytes.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int i = 0; i < levels.length; i++) {
			for (int s = 0; s < (i == levels.length - 1 ? 40 : 160); s++) {
				int v = s % 2 == 0 ? levels[i] : -levels[i];
				data.write(v & 0xFF);
				data.write((v >> 8) & 0xFF);
			}
		}
		// The standard 44-byte header: RIFF size 36 + data, a 16-byte fmt chunk, PCM format 1, one
		// channel, 8000 Hz, 16000 bytes a second, 2-byte frames, 16 bits; reverseBytes turns
		// DataOutputStream's big-endian into little-endian.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + data.size()));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(16000));
		out.writeShort(Short.reverseBytes((short) 2));
		out.writeShort(Short.reverseBytes((short) 16));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(data.size()));
		out.write(data.toByteArray());
		return b.toByteArray();
	}

	@Test
	public void wavFramesGainsAndWrittenRange() throws Exception {
		SoundFormat wav = SoundFormat.create(write("record.wav", wav(0, 1000, 20000, 300)).getPath(), null);
		assertEquals(8000, wav.getSampleRate());
		assertEquals(160, wav.getSamplesPerFrame());
		// The short last frame of 40 samples still counts as a frame, and each frame's gain equals
		// its level.
		assertEquals(4, wav.getNumFrames());
		assertArrayEquals(new int[] {0, 1000, 20000, 300}, wav.getFrameGains());

		File out = folder.newFile("cut.wav");
		// From frame 1, asking 10 frames when only 3 remain: 44 + 2*(160+160+40) = 764 bytes.
		wav.WriteFile(out, 1, 10);
		assertEquals(44 + 2 * (160 + 160 + 40), out.length());
		SoundFormat cut = SoundFormat.create(out.getPath(), null);
		assertArrayEquals(new int[] {1000, 20000, 300}, cut.getFrameGains());
	}

	@Test
	public void amrFromA3gpContainerIsWrittenAsRawAmr() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// ftyp box of 16 bytes: size, type and brand, and a zero minor version.
		out.writeInt(16);
		out.writeBytes("ftyp3gp4");
		out.writeInt(0);
		// mdat: two 12.2 kbit/s speech frames (32 bytes each) around an empty frame.
		out.writeInt(8 + 32 + 1 + 32);
		out.writeBytes("mdat");
		out.write(0x3C);
		out.write(new byte[31]);
		out.write(0x7C);
		out.write(0x3C);
		out.write(new byte[31]);
		SoundFormat amr = SoundFormat.create(write("record.amr", b.toByteArray()).getPath(), null);
		assertEquals(3, amr.getNumFrames());
		assertArrayEquals(new int[] {32767, 0, 32767}, amr.getFrameGains());

		File cut = folder.newFile("cut.amr");
		// From frame 1 the empty frame and the last speech frame remain, written after a 6-byte
		// header: 6 + 1 + 32 = 39 bytes.
		amr.WriteFile(cut, 1, 5);
		assertEquals(6 + 1 + 32, cut.length());
		assertEquals(2, SoundFormat.create(cut.getPath(), null).getNumFrames());
	}

	@Test(expected = ExceptionRecordingFailed.class)
	public void emptyRecordingFails() throws Exception {
		// A zero-byte recording is expected to throw, not to give an empty format.
		SoundFormat.create(write("record.wav", new byte[0]).getPath(), null);
	}

	@Test
	public void otherExtensionsAreNotRead() throws Exception {
		// The format is chosen by extension: WAV content named .ogg gives null.
		assertNull(SoundFormat.create(write("song.ogg", wav(100)).getPath(), null));
	}
}
