/*
 * Tests crash and bug reports under Robolectric against a local host started in setUp. A crash on
 * another thread writes a report file, which the main screen offers at the next start. The report
 * button of an error dialog sends the error to the host's store, or falls back to a mail intent
 * when the server is stopped.
 */
package net.pellaro.android.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.R;
import net.pellaro.android.Views.Main.MainAct;
import net.pellaro.standin.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Crash and bug reports: written on a crash, offered at the next start, sent from error dialogs. */
@RunWith(RobolectricTestRunner.class)
public class BugReportTest {
	private App app;
	private Store store;

	@Before
	public void setUp() throws Exception {
		store = Host.start().store;
		app = (App) RuntimeEnvironment.getApplication();
		Host.account("crash");
	}

	@Test
	public void crashIsWrittenAndOfferedAtTheNextStart() throws Exception {
		Thread crashing = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("Boom in the engine");
			}
		});
		crashing.start();
		// join makes the file check run only after the thread has died of its exception.
		crashing.join();
		File report = new File(BugReport.getPath(app));
		assertTrue(report.exists());

		Activity act = Robolectric.buildActivity(MainAct.class).setup().get();
		Dialog offer = null;
		// The offer is picked among the shown dialogs by its alert title being the bug_report
		// string.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.findViewById(R.id.alertTitle) != null
					&& ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString().equals(app.getString(R.string.bug_report)))
				offer = dialog;
		// Once the offer is shown the file is already gone, before the user answers it.
		assertFalse(report.exists());
		offer.findViewById(R.id.ButtonOk).performClick();
		// Idling the main looper lets the send finish before the store is read.
		ShadowLooper.idleMainLooper();
		assertEquals(1, store.bugReports.size());
		assertTrue(store.bugReports.get(0).contains("Boom in the engine"));
		assertTrue(store.bugReports.get(0).contains("unhandled: YES"));
		// The first stored report is numbered 1 in the toast.
		assertEquals("Bug #1 " + app.getString(R.string.bug_filled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reportButtonSendsTheErrorOrFallsBackToMail() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		Util.showError(act, new NullPointerException("Null in the mixer"));
		Dialog error = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, error.findViewById(R.id.ButtonReport).getVisibility());
		error.findViewById(R.id.ButtonReport).performClick();
		// finishTasks runs the pending send to its end so the store and the toast can be checked.
		Host.finishTasks(error.getContext());
		assertTrue(store.bugReports.get(0).contains("Null in the mixer"));
		assertEquals("Bug #1 " + app.getString(R.string.bug_filled), ShadowToast.getTextOfLatestToast());

		// With no server the report goes by e-mail
		Host.server.stop();
		Util.showError(act, new NullPointerException("Null in the mixer"));
		error = ShadowDialog.getLatestDialog();
		error.findViewById(R.id.ButtonReport).performClick();
		Host.finishTasks(error.getContext());
		// With the server down, the started intent carries the mail as its EXTRA_INTENT, with the
		// error in the text.
		Intent mail = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Null in the mixer"));
	}
}
