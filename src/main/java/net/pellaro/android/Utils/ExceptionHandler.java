/*
 * Uncaught-exception hook that writes a BugReport for the crash to the path from
 * BugReport.getPath. It then passes the same thread and throwable on to the default handler
 * captured at construction. A failure while writing is only printed, so the chained handler still
 * runs.
 */
package net.pellaro.android.Utils;

import java.io.BufferedWriter;
import java.io.FileWriter;

import net.pellaro.android.App;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private Thread.UncaughtExceptionHandler defaultUEH;
	private App app;
	
	public ExceptionHandler (App app)
	{
		this.app = app;
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	@Override
	public void uncaughtException (Thread thread, Throwable e)
	{
		try {
			BugReport bugReport = new BugReport (e, app);
			bugReport.setUnhandled ();			
			BufferedWriter writer = new BufferedWriter (new FileWriter (BugReport.getPath (app)));
			writer.write (bugReport.getReportBody ());
			writer.flush ();
			writer.close ();
		} catch (Exception writeError) {
			writeError.printStackTrace ();
		}
		defaultUEH.uncaughtException (thread, e);
	}
}
