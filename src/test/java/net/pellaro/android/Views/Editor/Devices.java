/*
 * Helpers for the device editor tests: open makes a new current song with one loop, lets
 * SynthActTest.openDevice open the editor and lays it out at a fixed landscape size. Touch
 * coordinates given to tap only mean something once layout has run.
 */
package net.pellaro.android.Views.Editor;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import net.pellaro.android.App;
import net.pellaro.android.Models.Bank.ModelBankSong;

import org.robolectric.RuntimeEnvironment;

/** A device editor as the loop editor opens it, for the device editors' tests. */
class Devices {

	/**
	 * Loads the song list (for the instruments), opens a new song's loop from the song editor and
	 * adds a device with the loop editor's new-device dialog; device is its LinearDev id.
	 */
	static <T extends CommonAct> T open(Class<T> editor, int device) throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		ModelBankSong song = ModelBankSong.createNew();
		song.setName("Song");
		app.modelContainer().setCurrentSong(song);
		// The loop is created on the current song before the editor opens.
		song.createNewLoop("Loop 1");
		T act = SynthActTest.openDevice(app, editor, device);
		layout(act);
		return act;
	}

	/** Lays the editor out on a landscape screen. */
	static void layout(Activity act) {
		layout(act.getWindow().getDecorView());
	}

	/** Lays a window out on a landscape screen. */
	static void layout(View root) {
		// EXACTLY forces 1280×800 whatever the content asks for, so the coordinates tests tap stay
		// the same on every run.
		root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1280, 800);
	}

	static void tap(View view, float x, float y) {
		long time = SystemClock.uptimeMillis();
		// Down and up share the down time and the up comes 10 ms later, making one short tap at a
		// point given in the view's own coordinates with no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
	}
}
