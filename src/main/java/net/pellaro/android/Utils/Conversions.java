/*
 * Static helpers that turn raw numbers into display values: decibels into vumeter percentages,
 * fader positions into dB, note-length, compressor and reverb labels, milliseconds into mm:ss, and
 * byte counts into sizes. Most fader mappings clamp their input, pick a band and interpolate
 * linearly inside it, and each band meets the next at its boundary value. Decimal rounding goes
 * through floatToString; sizes use the shared DecimalFormat.
 */
package net.pellaro.android.Utils;

import java.text.DecimalFormat;

public class Conversions {
	
	/**
	 * Sizes use binary multiples, so 1 KB is 1024 bytes and 1 MB is 1,048,576.
	 */
	private final static long BASE = 1024;
    private final static long KB  = BASE;
    private final static long MB = KB * BASE;
    private final static long GB = MB * BASE;
    /**
     * Prints at most two decimals with no trailing zeros, using the default locale's decimal
     * separator.
     */
    final static DecimalFormat df = new DecimalFormat("#.##");
	
	/**
	 * Vumeter 0-100
	 */
	public static int vumeterDbToRange (float v) {
		// Clamps to -90..+3 dB and maps three bands: -90..-40 fills 0-7, -40..-30 fills 7-19 and
		// -30..+3 fills 19-100. Example: 0 dB gives 30/33 ≈ 0.909, then 0.19 + 0.81 × 0.909 ≈
		// 0.926, which truncates to 92.
		float start = 0, len = 0, value = 0;
		if (v > 3)
			v = 3;
		if (v < -90)
			v = -90;
		
		if (v <= -40) {
			start = 0f;
			len = 0.07f;
			value = 1 - (((-v) - 40) / 50);
		} else if (v > -40 && v <= -30) {
			start = 0.07f;
			len = 0.12f;
			value = 1 - (((-v) - 30) / 10);
		} else if (v > -30) {
			start = 0.19f;
			len = 0.81f;
			value = (v + 30) / 33;
		}
		value = start + len * value;
		return (int) (value * 100);
	}
	
	/**
	 * 0 of the fader corresponds to -90 db
	 * 0.05 corresponds to -40 db
	 * 0.45 corresponds to -6 db
	 * 0.7 corresponds to 0 db
	 * 1 corresponds to +6 db
	 */
	public static String getFaderValue (float fader, boolean includeDb) {
		// Interpolates inside the bands listed above; e.g. 0.575, halfway between 0.45 and 0.7,
		// gives phase 0.5 and -3 dB, shown as "-3.0 db". Positive results get a leading +.
		if (fader > 1) fader = 1;
		if (fader < 0) fader = 0;
		
		float db;
		if (fader > 0.7f) {
			db = (((fader - 0.7f) / 0.3f) * 6f);
		} else if (fader == 0.7f) {
			db = 0;
		} else if (fader > 0.45f) {
			float phase = 1 - ((fader - 0.45f) / 0.25f);
			db = 0f - 6f * phase;
		}
		else if (fader > 0.05f) {
			float phase = 1 - ((fader - 0.05f) / 0.4f);
			db = -6f - 34f * phase;
		}
		else {
			float phase = 1 - ((fader      ) / 0.05f);
			db = -40f - 50f * phase;
		}
		String str = "";
		if (db > 0)
			str += "+";
		str += Conversions.floatToString (db, 1);
		if (includeDb)
			str += " db";
		return str;
	}
	
	/**
	 * Fader given as 0-100.
	 * @see #getFaderValue(float, boolean)
	 */
	public static String getFaderValue (int fader, boolean includeDb) {
		// Example: 70 becomes 0.7f, which hits the exact 0 dB case and shows "0.0 db".
		return getFaderValue (fader / 100F, includeDb);
	}
	
	/**
	 * Compass to seconds
	 */
	public static float compassToSeconds (int bpm, int compass, int note) {
		// Example: 120 bpm, note 4 and compass 2 give 0.5 × 4 × 2 = 4 seconds. A compass of zero
		// returns 0 before any division.
		if (compass == 0)
			return 0F;
		return (60F / bpm) * note * compass;
	}
	
	/**
	 * Truncates to whole seconds and never wraps into hours; e.g. 3,725,000 ms gives "62:05".
	 */
	public static String msToMMSS (int ms) {
		int sec = ms / 1000;
		int min = sec / 60;
		sec %= 60;
		return String.format ("%02d", min) + ":" + String.format ("%02d", sec);
	}
	
	/**
	 * Returns the base-2 exponent for powers of two from 1 to 512, e.g. 64 gives 6; any other
	 * value, such as 3 or 1024, gives 0, the same as 1.
	 */
	public static int unPow (int n) {
		switch (n) {
		case 1: return 0;
		case 2: return 1;
		case 4: return 2;
		case 8: return 3;
		case 16: return 4;
		case 32: return 5;
		case 64: return 6;
		case 128: return 7;
		case 256: return 8;
		case 512: return 9;
		default: return 0;
		}
	}
	
	/**
	 * Rounds half up at the given precision and prints with Double.toString; e.g. 3.14159f at
	 * precision 2 gives "3.14", and 2f gives "2.0". Very large or very small values come out in
	 * exponent form.
	 */
	public static String floatToString (float f, int precision) {
		double p = Math.pow (10, precision);
		double d = Math.round (f * p) / p;
		return Double.toString (d);
	}
	
	public static String floatToString (float f) {
		return floatToString (f, 2);
	}
		
	public static String formatSizeKB (long sizeKb) {
		return formatSizeBytes (sizeKb * KB);
	}
	
	/**
	 * Picks the largest binary unit the size reaches; e.g. 1536 gives "1.5 KB" and 1023 gives
	 * "1023 bytes".
	 */
	public static String formatSizeBytes (long size) {
		String suffix = null;
		double value = size;

	    if (size >= GB) {
	        suffix = " GB";
	        value = (double) size / GB;
	    } else if (size >= MB) {
	        suffix = " MB";
	        value = (double) size / MB;
	    } else if (size >= KB) {
	        suffix = " KB";
	        value = (double) size / KB;
	    } else {
	    	suffix = " bytes";
	    }

	    StringBuilder resultBuffer = new StringBuilder(df.format(value));
	    if (suffix != null) resultBuffer.append(suffix);
	    return resultBuffer.toString();
	}
	
	/**
	 * Returns a divisor of 16 in three bands: 0-50 maps to 0.25-1.5, 50-75 to 1.5-2.5 and 75-100
	 * to 2.5-4.
	 */
	private static float getFaderNoteDurationInt (int fader) {
		if (fader > 100)
			fader = 100;
		if (fader < 0)
			fader = 0;
		if (fader >= 75) {
			float fraction = (float) (fader - 75) / 25;
			return 2.5F + 1.5F * fraction;
		} else if (fader > 50) {
			float fraction = (float) (fader - 50) / 25;
			return 1.5F + 1 * fraction;
		} else {
			float fraction = (float) (fader) / 50;
			return 0.25F + 1.25F * fraction;
		}
	}
	
	public static String getFaderNoteDuration (int fader) {
		// Truncates 16 divided by the divisor: 100 gives "1 / 4", 0 gives "1 / 64", and 50 gives
		// 16 / 1.5 ≈ 10.7, so "1 / 10".
		return "1 / " + (int) (16 / getFaderNoteDurationInt (fader));
	}
	
	/**
	 * Four bands reach 2.5 at 25, 15 at 50, 30 at 75 and 200 at 100; e.g. 60 gives 15 + 15 × 0.4 =
	 * "21.0".
	 */
	public static String getFaderCompressAttack (int fader) {
		if (fader > 100)
			fader = 100;
		if (fader < 0)
			fader = 0;
		float result;
		if (fader >= 75) {
			float fraction = (float) (fader - 75) / 25;
			result = 30 + 170 * fraction;
		} else if (fader >= 50) {
			float fraction = (float) (fader - 50) / 25;
			result = 15 + 15 * fraction;
		} else if (fader >= 25) {
			float fraction = (float) (fader - 25) / 25;
			result = 2.5F + 12.5F * fraction;
		} else
			result = (float) (fader) / 25 * 2.5F ;
		return floatToString (result, 1);
	}
	
	/**
	 * Five bands end at 5000 for 100; e.g. 80 falls in the 75-90 band, and 500 + 500 × 5/15 ≈
	 * 666.7 truncates to 666.
	 */
	public static int getFaderCompressRelease (int fader) {
		if (fader > 100)
			fader = 100;
		if (fader < 0)
			fader = 0;
		float result;
		if (fader >= 90) {
			float fraction = (float) (fader - 90) / 10;
			result = 1000 + 4000 * fraction;
		} else if (fader >= 75) {
			float fraction = (float) (fader - 75) / 15;
			result = 500 + 500 * fraction;
		} else if (fader >= 50) {
			float fraction = (float) (fader - 50) / 25;
			result = 160 + 340 * fraction;
		} else if (fader >= 25) {
			float fraction = (float) (fader - 25) / 25;
			result = 25 + 135 * fraction;
		} else
			result = 5 + (float) (fader) / 25 * 20 ;
		return (int) result;
	}
	
	/**
	 * Goes from 1:1 at 0 to 7:1 at 50, 14:1 at 75 and 100:1 at 100; e.g. 25 gives 1 + 6 × 0.5,
	 * "4.0:1".
	 */
	public static String getFaderCompressRatio (int fader) {
		if (fader > 100)
			fader = 100;
		if (fader < 0)
			fader = 0;
		float result;
		if (fader >= 75) {
			float fraction = (float) (fader - 75) / 25;
			result = 14 + 86 * fraction;
		} else if (fader > 50) {
			float fraction = (float) (fader - 50) / 25;
			result = 7 + 7 * fraction;
		} else
			result = 1 + 6 * ((float) (fader) / 50);
		return floatToString (result, 1) + ":1";
	}
	
	public static String getFaderCompressThreshold (int fader) {
		if (fader > 100)
			fader = 100;
		if (fader < 0)
			fader = 0;
		// Linear from -40 at 0 to 0 at 100; e.g. 25 gives -40 × 0.75 = "-30.0".
		float result = -40 * (1-((float) fader / 100));
		return floatToString (result, 1);
	}
	
	public static String getFaderCompressMakeupGain (int fader) {
		if (fader > 100)
			fader = 100;
		if (fader < 0)
			fader = 0;
		// Linear from 0 at 0 to 20 at 100; e.g. 50 gives "10.0".
		float result = 20 * ((float) fader / 100);
		return floatToString (result, 1);
	}
	
	public static String getReverbTime (int value) {
		// Not clamped: 0 gives 0.01, shown as "0.0 s", and 100 gives 5.01, shown as "5.0 s".
		return Conversions.floatToString (0.01f + 5*((float) value/100F), 1) + " s";
	}
	
}
