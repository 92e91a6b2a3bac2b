// Stand-in server (test code): the sounds and pictures the stand-in makes in place of the real
// server's renderer and files: 16-bit mono WAVs (tones, clicks) and single-colour PNGs.
package net.pellaro.standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

public class Media {
	public static final int RATE = 8000;

	/** A WAV of the samples (mono, 16 bit, RATE Hz). */
	public static byte[] wav(short[] samples) {
		ByteBuffer out = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		out.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVE".getBytes());
		out.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE)
				.putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
		out.put("data".getBytes()).putInt(samples.length * 2);
		for (short sample : samples)
			out.putShort(sample);
		return out.array();
	}

	public static short[] silence(double seconds) {
		return new short[(int) Math.round(seconds * RATE)];
	}

	/** Adds a sine tone of frequency hz and amplitude (0..1) from start, for length seconds. */
	public static void tone(short[] samples, double start, double length, double hz, double amplitude) {
		int from = (int) (start * RATE);
		int to = Math.min(samples.length, (int) ((start + length) * RATE));
		for (int i = Math.max(0, from); i < to; i++) {
			int value = samples[i] + (int) (amplitude * 32767 * Math.sin(2 * Math.PI * hz * (i - from) / RATE));
			samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
		}
	}

	/** One note a second, rising by a fifth each time. */
	public static byte[] notes(int count) {
		short[] samples = silence(count);
		for (int i = 0; i < count; i++)
			tone(samples, i, 0.8, 220 * Math.pow(1.5, i % 4), 0.5);
		return wav(samples);
	}

	/** A click a beat (higher on the first beat of a bar) over the given bars. */
	public static void clicks(short[] samples, double start, int bars, int beats, double beatSeconds, double amplitude) {
		for (int beat = 0; beat < bars * beats; beat++)
			tone(samples, start + beat * beatSeconds, 0.03, beat % beats == 0 ? 1500 : 1000, amplitude);
	}

	/** A single-colour PNG. */
	public static byte[] png(int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
