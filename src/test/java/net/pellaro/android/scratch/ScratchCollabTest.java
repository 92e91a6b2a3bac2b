package net.pellaro.android.scratch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.R;
import net.pellaro.android.Views.Editor.*;
import net.pellaro.android.Views.Main.MainAct;
import net.pellaro.standin.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScratchCollabTest {
	static void waitTasks(Activity act) throws Exception {
		for (int i = 0; i < 300; i++) {
			ShadowLooper.idleMainLooper();
			if (net.pellaro.android.Utils.Task.getAll(act).isEmpty() && net.pellaro.android.Utils.Task.getAll(RuntimeEnvironment.getApplication()).isEmpty()) { Thread.sleep(30); ShadowLooper.idleMainLooper(); return; }
			Thread.sleep(20);
		}
		throw new AssertionError("tasks did not end");
	}
	static void dump(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) System.out.println(indent + v.getClass().getSimpleName() + " '" + ((TextView) v).getText() + "'");
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + " ");
	}
	@Test
	public void run() throws Exception {
		Host.start();
		Store.Account bob = Host.account("bobby");
		Store.Account ann = Host.login("annie");
		Store store = Host.server.store;
		Store.Song stored = store.createSong(ann, store.newId(), "Tune");
		stored.collabSession = store.newId();
		stored.members.add(ann);
		stored.members.add(bob);
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		waitTasks(main);
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		waitTasks(main);
		ListView songs = (ListView) main.findViewById(R.id.ListSongs);
		songs.measure(1000, 1000); songs.layout(0, 0, 1000, 1000);
		System.out.println("songs " + songs.getCount());
		songs.performItemClick(songs.getChildAt(0), 0, 0);
		Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
		System.out.println("started " + intent);
		CollabRoomAct room = Robolectric.buildActivity(CollabRoomAct.class, intent).setup().get();
		waitTasks(room);
		dump(room.getWindow().getDecorView(), "");
		room.sendMessage("Hello bob");
		waitTasks(room);
		room.findViewById(R.id.ButtonAction).performClick();
		waitTasks(room);
		dump(room.getWindow().getDecorView(), "");
		System.out.println("dialog " + ShadowDialog.getLatestDialog());
	}
}
