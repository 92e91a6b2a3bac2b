/*
 * Runs a Callable on a new thread and delivers its result through a Handler on the main looper.
 * The static map, guarded by the Task.class lock, holds each started task from run until finish.
 * finish runs on the main looper: it unregisters the task, closes the dialog and, unless cancelAll
 * has flagged the task, stores the result or exception and calls the listener. getOrCreate and the
 * count methods read that same map.
 */
package net.pellaro.android.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs a Callable on a worker thread and hands the result to its listener on the UI thread.
 * Running tasks are kept per context and id: getOrCreate gives back the task that is already
 * running with that id instead of a second one. A negative id is never shared. A task leaves the
 * registry before its listener runs, so the listener may start a new task with the same id.
 * cancelAll drops the tasks of a context: their listeners do not fire and their progress dialogs
 * are dismissed.
 */
public class Task<T> {

	public interface TaskListener<T> {
		public void onTaskFinished(Task<T> task);
	}

	/**
	 * A task is in its context's list only between run and finish; finish removes a list once it
	 * is empty.
	 */
	private static final HashMap<Context, List<Task<?>>> tasks = new HashMap<Context, List<Task<?>>>();
	/**
	 * Created lazily on the main looper, so runnables posted from worker threads run on the UI
	 * thread.
	 */
	private static Handler handler;

	private final Context context;
	private final int id;
	private TaskListener<T> listener;
	private ProgressDialog progressDialog;
	private int progressDelay = 0;
	private boolean running = false;
	private boolean cancelled = false;
	private T result;
	private Exception error;

	private Task(Context context, TaskListener<T> listener, int id) {
		this.context = context;
		this.listener = listener;
		this.id = id;
	}

	private static synchronized Handler handler() {
		if (handler == null)
			handler = new Handler(Looper.getMainLooper());
		return handler;
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T> Task<T> getOrCreate(Context context, TaskListener<T> listener, int id) {
		List<Task<?>> list = tasks.get(context);
		if (list != null && id >= 0) {
			for (Task<?> task : list) {
				if (task.id == id) {
					Task<T> existing = (Task<T>) task;
					// The earlier listener is dropped, so the result goes only to the latest
					// caller.
					existing.listener = listener;
					return existing;
				}
			}
		}
		// A new task is not registered until run is called.
		return new Task<T>(context, listener, id);
	}

	/** The tasks of this context that have not finished. */
	public static synchronized List<Task<?>> getAll(Context context) {
		List<Task<?>> list = tasks.get(context);
		return list == null ? new ArrayList<Task<?>>() : new ArrayList<Task<?>>(list);
	}

	public static synchronized int getTaskCount(Context context) {
		return getAll(context).size();
	}

	public static synchronized int getTaskExecuting(Context context) {
		int count = 0;
		for (Task<?> task : getAll(context)) {
			if (task.running)
				count++;
		}
		return count;
	}

	public static void cancelAll(Context context) {
		List<Task<?>> list;
		synchronized (Task.class) {
			// The list is detached under the lock; the flags are set outside it.
			list = tasks.remove(context);
		}
		if (list == null)
			return;
		for (Task<?> task : list) {
			// The callable is not interrupted: its thread runs to the end, and finish then only
			// unregisters the task and closes its dialog.
			task.cancelled = true;
			task.dismissDialog();
		}
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		setProgressDialog(progressDialog, 0);
	}

	/** The dialog shows once the task has run for delay ms, and closes when it ends. */
	public void setProgressDialog(ProgressDialog progressDialog, int delay) {
		this.progressDialog = progressDialog;
		this.progressDelay = delay;
	}

	/** May be called from any thread: the dialog shows the percentage on the UI thread. */
	public void setProgress(final int percent) {
		// Posted even when no dialog is set; the check runs on the UI thread, where a cancelled
		// task ignores the update.
		handler().post(new Runnable() {
			public void run() {
				if (progressDialog != null && !cancelled) {
					progressDialog.setProgress(percent);
					progressDialog.setMessage(percent + "%");
				}
			}
		});
	}

	/** Starts the callable, unless this task is already running. */
	public void run(Context context, final Callable<T> callable) {
		synchronized (Task.class) {
			// A second run while the task is running is ignored, and its callable is dropped.
			if (running)
				return;
			running = true;
			// Cleared so that a task cancelled earlier can run again and reach its listener.
			cancelled = false;
			List<Task<?>> list = tasks.get(this.context);
			if (list == null) {
				list = new ArrayList<Task<?>>();
				tasks.put(this.context, list);
			}
			list.add(this);
		}
		if (progressDialog != null) {
			if (progressDelay <= 0)
				showDialog();
			else
				handler().postDelayed(new Runnable() {
					public void run() {
						showDialog();
					}
				}, progressDelay);
		}
		new Thread(new Runnable() {
			public void run() {
				T value = null;
				Exception exception = null;
				try {
					value = callable.call();
				} catch (Exception e) {
					exception = e;
				}
				final T finalValue = value;
				final Exception finalException = exception;
				handler().post(new Runnable() {
					public void run() {
						finish(finalValue, finalException);
					}
				});
			}
		}, "Task " + id).start();
	}

	private void finish(T value, Exception exception) {
		synchronized (Task.class) {
			// The task leaves the registry before the listener runs, so the listener sees the
			// counts without it.
			running = false;
			List<Task<?>> list = tasks.get(context);
			if (list != null) {
				list.remove(this);
				if (list.isEmpty())
					tasks.remove(context);
			}
		}
		dismissDialog();
		// A cancelled task discards its outcome, so getResult and getError keep their earlier
		// values.
		if (cancelled)
			return;
		result = value;
		error = exception;
		// failed() tests only error, so a callable that returns null without throwing counts as a
		// success.
		if (listener != null)
			listener.onTaskFinished(this);
	}

	private void showDialog() {
		if (running && !cancelled && progressDialog != null && !progressDialog.isShowing()) {
			try {
				progressDialog.show();
			} catch (RuntimeException e) {
				// The window of the activity is gone.
				e.printStackTrace();
			}
		}
	}

	private void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean failed() {
		return error != null;
	}

	public Exception getError() {
		return error;
	}

	public T getResult() {
		return result;
	}
}
