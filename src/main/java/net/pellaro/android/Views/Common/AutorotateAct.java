package net.pellaro.android.Views.Common;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Activity that follows the device rotation. The account screens use it: the landscape lock that
 * Util.setNoTitle and Util.setFullscreen request for the rest of the app is replaced here by the
 * orientation of the sensor.
 */
public class AutorotateAct extends Activity {

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		// Whatever orientation the caller asks for, the sensor's is used instead, so the landscape
		// lock never takes hold here.
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
}
