/*
 * Keeps the last left and right meter levels with valid and clip flags; setValues marks it valid
 * and invalidate clears both.
 */
package net.pellaro.android.Models.Bank;

public class ModelVumeter {

	protected float vumeter1, vumeter2;

	protected boolean vumeterValid, vumeterClip;

	public ModelVumeter() {
		invalidate();
		vumeter1 = 0.0f;
		vumeter2 = 0.0f;
	}

	public float getLeft() {
		return vumeter1;
	}

	public float getRight() {
		return vumeter2;
	}

	public void setValues(float v1, float v2) {
		vumeter1 = v1;
		vumeter2 = v2;

		// Clips when either level reaches 0; (-3, 0) clips, (-3, -1) does not.
		if ((v1 >= 0.0f) || (v2 >= 0.0f)) {
			vumeterClip = true;
		} else {
			vumeterClip = false;
		}

		vumeterValid = true;
	}

	public boolean isValid() {
		return vumeterValid;
	}

	public boolean isClip() {
		return vumeterClip;
	}

	public void invalidate() {
		vumeterValid = false;
		vumeterClip = false;
	}

}
