/*
 * Holds one equalizer point's position, gain and width plus its filter type, turns them into
 * display values, and passes change notices on to the owning ModelEq.
 */
package net.pellaro.android.Models.Bank;

import net.pellaro.android.Utils.Conversions;

/**
 * Data object for a single EQ point
 *
 */

public class ModelEqPoint {
	ModelEq eq;

	public int type; // TYPE_PEAK, TYPE_LOW or TYPE_HIGH
	public float x;
	public float y;
	public float q;

	public ModelEqPoint(ModelEq eq, float x, float y, float q, int type) {
		this.eq = eq;
		this.x = x;
		this.y = y;
		this.q = q;
		this.type = type;
	}

	public static final int TYPE_PEAK = 0;
	public static final int TYPE_LOW = 1;
	public static final int TYPE_HIGH = 2;

	/**
	 * Grows exponentially as x rises from 0 to 1, and the cast drops the fraction.
	 */
	public int getFrequency() {
		return (int) Math.pow(1.956005578, 8.0 * x + 6.0);
	}

	public String getGain() {
		return Conversions.floatToString(y * 12.f, 1);
	}

	public String getQ() {
		return Conversions.floatToString(1.f + q * 14, 1);
	}

	/**
	 * Only this setter notifies the owner; direct writes to the public fields do not.
	 */
	public void setQ(float q) {
		this.q = q;
		setDirty();
	}

	public void setDirty() {
		eq.setDirty();
	}
}
