/*
 * These tests check Task's registry of running tasks, kept per activity and per id, and its
 * cancelAll. Each worker callable blocks on the shared release latch. While it waits, the test can
 * see the task as registered and running. finish() then lets the worker return and drains the main
 * looper, so the posted listener calls run before the final assertions. A fresh test instance, and
 * so fresh latches and events, is created for each test method.
 */
package net.pellaro.android.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Task's registry of running tasks per context and id, and cancelAll. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {
	final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * The worker waits on release; finish() opens it once to let every blocked callable return.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	/**
	 * The worker counts this down just before it returns, so finish() knows call() has finished.
	 */
	final CountDownLatch done = new CountDownLatch(1);
	/**
	 * Listener calls record their results here, so a test can check both what ran and in what
	 * order.
	 */
	final List<String> events = new ArrayList<String>();

	Callable<String> blocking(final String result) {
		return new Callable<String>() {
			public String call() throws Exception {
				// Blocking here keeps the task in the registry until finish() runs, so the test
				// can check getOrCreate and the counts while the task is running.
				release.await();
				done.countDown();
				return result;
			}
		};
	}

	/** Lets the worker finish and runs what it posted to the UI thread. */
	void finish() throws InterruptedException {
		release.countDown();
		done.await();
		// done fires before call() returns, so the worker may not yet have posted its result; the
		// pause gives it time to reach the main looper's queue.
		Thread.sleep(50);
		// The posted completion, including onTaskFinished, runs only when the main looper is
		// idled.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aRunningIdIsReusedAndLeavesTheRegistryBeforeItsListener() throws Exception {
		// A task with id 5 and no listener; the id is the key that getOrCreate reuses while the
		// task is running.
		Task<String> first = Task.getOrCreate(act, null, 5);
		first.run(act, blocking("one"));
		// The listener given here is the one that fires on completion, even though the task was
		// created with null: see the events checked below.
		final Task<String> again = Task.getOrCreate(act, new Task.TaskListener<String>() {
			public void onTaskFinished(Task<String> task) {
				events.add(task.getResult() + " count " + Task.getTaskCount(act));
				// By the time the listener runs, id 5 has left the registry, so a fresh
				// getOrCreate yields a new task; the count recorded in events is 0.
				assertNotSame(task, Task.getOrCreate(act, null, 5));
			}
		}, 5);
		// While id 5 is still running, getOrCreate hands back the same instance rather than
		// starting a second task.
		assertSame(first, again);
		assertEquals(1, Task.getTaskExecuting(act));
		finish();
		assertEquals("[one count 0]", events.toString());
		assertTrue(Task.getAll(act).isEmpty());
	}

	@Test
	public void cancelAllSilencesListenersAndDismissesDialogs() throws Exception {
		Task<String> task = Task.getOrCreate(act, new Task.TaskListener<String>() {
			public void onTaskFinished(Task<String> task) {
				events.add("finished");
			}
		}, 1);
		ProgressDialog dialog = new ProgressDialog(act);
		// The dialog is shown as soon as run starts, as the next check on isShowing confirms.
		task.setProgressDialog(dialog, 0);
		task.run(act, blocking("one"));
		assertTrue(dialog.isShowing());
		// cancelAll removes the task and dismisses its dialog at once, while the worker is still
		// blocked.
		Task.cancelAll(act);
		assertFalse(dialog.isShowing());
		assertEquals(0, Task.getTaskCount(act));
		finish();
		// The worker still returns after finish(), but the cancelled task's listener is never
		// called.
		assertTrue(events.isEmpty());
	}
}
