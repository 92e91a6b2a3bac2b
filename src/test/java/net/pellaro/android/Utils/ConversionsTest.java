/*
 * Plain JUnit checks of the Conversions formats at their edges: time, byte sizes in binary units,
 * fader and vumeter scales.
 */
package net.pellaro.android.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The time, size and fader conversions that the editors and the account screens show. */
public class ConversionsTest {

	@Test
	public void timeConversions () {
		// 65999 ms shows as 01:05, so the seconds are cut, not rounded; 999 gives 00:00.
		assertEquals ("01:05", Conversions.msToMMSS (65999));
		assertEquals ("00:00", Conversions.msToMMSS (999));
		// 4 bars of 4 quarter notes at 120 bpm last 8 seconds.
		assertEquals (8F, Conversions.compassToSeconds (120, 4, 4), 0.0001F);
		// Zero tempo with zero bars is expected to give 0.
		assertEquals (0F, Conversions.compassToSeconds (0, 0, 4), 0F);
	}

	@Test
	public void sizeConversionsUseBinaryUnits () {
		// 1024 is where bytes turn into KB.
		assertEquals ("1023 bytes", Conversions.formatSizeBytes (1023));
		assertEquals ("1 KB", Conversions.formatSizeBytes (1024));
		// formatSizeKB takes kilobytes: 1024 KB is 1 MB.
		assertEquals ("1 MB", Conversions.formatSizeKB (1024));
		assertEquals ("1 GB", Conversions.formatSizeKB (1024 * 1024));
	}

	@Test
	public void faderAndVumeterScales () {
		// The boolean picks the scale: 0.7 on the first reads 0.0 db, while 100 and -1 on the
		// second are expected at +6.0 and -90.0.
		assertEquals ("0.0 db", Conversions.getFaderValue (0.7F, true));
		assertEquals ("+6.0", Conversions.getFaderValue (100, false));
		assertEquals ("-90.0", Conversions.getFaderValue (-1F, false));
		assertEquals (100, Conversions.vumeterDbToRange (10));
		assertEquals (0, Conversions.vumeterDbToRange (-200));
		assertEquals ("1 / 64", Conversions.getFaderNoteDuration (0));
	}
}
