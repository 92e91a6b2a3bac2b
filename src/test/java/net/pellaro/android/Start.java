/*
 * Runs as a test to show the app: starts Host's server, launches MainAct with the package's
 * launcher intent, drains its tasks and prints the texts on screen. If MainAct started another
 * activity, that one is built and printed too, and the last screen is drawn into target/start.png.
 * Native graphics and a 640x360 dp landscape qualifier give the views a real size and real pixels.
 */
package net.pellaro.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.pellaro.android.Views.Main.MainAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the stand-in server on a loopback port, the app pointed at it, the
 * launcher activity under Robolectric; prints the texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class Start {

	@Test
	public void start() throws Exception {
		Host.start();
		System.out.println("Stand-in server: " + Host.server.url());
		// Taken from the package manager so MainAct gets the same intent as from a launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = Robolectric.buildActivity(MainAct.class, launch).setup().get();
		Host.finishTasks(screen);
		System.out.println("== " + screen.getClass().getSimpleName());
		System.out.print(texts(screen.getWindow().getDecorView()));
		// A screen the launcher opened over itself (the intro when there is no account).
		Intent next = shadowOf(screen).getNextStartedActivity();
		// Only an explicit intent is followed, and only one level deep.
		if (next != null && next.getComponent() != null) {
			// asSubclass throws ClassCastException if the started class is not an Activity.
			Class<? extends Activity> type =
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(type, next).setup().get();
			Host.finishTasks(screen);
			System.out.println("== " + screen.getClass().getSimpleName());
			System.out.print(texts(screen.getWindow().getDecorView()));
		}
		View root = screen.getWindow().getDecorView();
		// At least 1x1, as createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory; FileOutputStream throws if target does not exist.
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/** The texts of the views on screen, one a line. */
	public static String texts(View view) {
		// A hidden view, or one with no part on screen, is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
			return "";
		StringBuilder out = new StringBuilder();
		// Depth-first, parent before children; buttons and other TextView subclasses count as
		// well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(texts(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}
}
