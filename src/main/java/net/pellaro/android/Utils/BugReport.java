/*
 * Turns a throwable into a plain-text report that adds app settings, storage sizes, cache and
 * cookie state and a model dump. It also offers a report file left on disk to the user for
 * sending. getReportBody builds the text on demand from the stored throwable. handlePrevExceptions
 * works only from the file at getPath: it shows a confirm dialog for that file and removes the
 * file afterwards.
 */
package net.pellaro.android.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Views.Common.DialogAlert;

public class BugReport {
    private Throwable bugReportException;
    private App app;
    /**
     * Set through setUnhandled and printed as YES or no in the General section.
     */
    private boolean unhandled = false; // This error was passed to the top layer (crashed)

    public BugReport(Throwable e, App app) {
        this.bugReportException = e;
        this.app = app;
    }

    /**
     * Any failure of Util.getPath to produce the base directory surfaces here as
     * ExceptionLoopsInfo.
     */
    public static String getPath(Context context) throws ExceptionLoopsInfo {
        return Util.getPath(context)+"/bugreport.txt";
    }

    public void setUnhandled() {
        this.unhandled = true;
    }

    public String getReportBody() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        ModelSettings settings = ModelSettings.instance();
        Date date = new Date();

        String dump = "";

        dump += "Extra ";
        dump += "\n---------------";
        dump += "\nAdd any additional information here..";
        dump += "\n\nError info";
        dump += "\n---------------";

        dump += "\ndate_time: " + sdf.format(date);
        dump += "\nerror_message: " + bugReportException.getMessage();

        dump += "\n\nStack Trace: ";
        dump += "\n---------------\n";

        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        bugReportException.printStackTrace(printWriter);
        dump += result.toString();

        // printStackTrace above already prints causes as Caused by sections. This loop adds each
        // cause's full trace again, walking getCause until it returns null.
        dump += "\n\nCause trace";
        dump += "\n---------------\n";
        Throwable throwable = bugReportException.getCause();
        while (throwable != null) {
            Writer t = new StringWriter();
            PrintWriter p = new PrintWriter(t);
            throwable.printStackTrace(p);
            dump += t.toString();
            throwable = throwable.getCause();
        }

        printWriter.close();

        dump += "\n\nGeneral";
        dump += "\n---------------";
        dump += "\nunhandled: "+(this.unhandled ? "YES" : "no");
        dump += "\nversion: android_"+settings.getVersionId();
        dump += "\nbuild: android_"+settings.getBuild();
        dump += "\nregistered: "+(settings.isRegistered() ? "true" : "false");
        dump += "\nusername: "+settings.getUsername();
        dump += "\nlogged: "+(settings.isLogged() ? "true" : "false");
        dump += "\nserver: "+settings.getServerUrl();

        dump += "\ntotal_memory: " + getTotalInternalMemorySize();
        dump += "\navailable_memory: " + getAvailableInternalMemorySize();

        CacheFile cache = CacheFile.instance();
        if (cache != null)
            dump += "\ncache: "+cache.getSizeMB()+" MB";
        else
            dump += "\ncache: not present";

        if (Request.cookie != null)
            dump += "\ncookie: "+Request.cookie.toString();
        else
            dump += "\ncookie: not present";

        // Without an app, the last log id and the model dump are skipped, since both need the app
        // instance.
        if (this.app == null) {
            dump += "\nmodel: not present";
        } else {
            dump += "\nLast Log: "+app.getLastLogId();

            dump += "\n\nModel";
            dump += "\n---------------";
            dump += app.modelContainer().getDebug();
        }

        return dump;
    }


    public long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // The block size is widened to long before the multiply, so large volumes do not overflow
        // int. For example, 1,000,000 available blocks of 4096 bytes give 4,096,000,000.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    public long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        // This is the same long multiply as above, but over the total block count, free or used.
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    public static void handlePrevExceptions(final Activity act) {

        // check saved file
        File file;
        // If the report path cannot be resolved there is nothing to check, so the method returns
        // without showing anything.
        try {
            file = new File(BugReport.getPath(act));
        } catch (ExceptionLoopsInfo e2) {
            e2.printStackTrace();
            return;
        }
        if (file.exists()) {
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(BugReport.getPath(act)));
                String line;
                // Each line is re-joined with the system line separator, so the text always ends
                // with one even if the file did not.
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append(System.getProperty("line.separator"));
                }
                final String report = text.toString();

                final DialogAlert alert = new DialogAlert(act,
                        act.getString(R.string.bug_report),
                        act.getString(R.string.bug_report_send),
                        "confirm");

                // The report text is held in memory, so sending on dismissal still works after the
                // finally block below has deleted the file.
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (alert.confirmed) {
                            alert.sendBugReport(report);
                            // The toast is shown only when sendBugReport left a bug number on the
                            // dialog.
                            if (alert.bugNumber != null) {
                                Util.showLongToast(alert.getContext(), "Bug #"+alert.bugNumber+" "+alert.getContext().getString(R.string.bug_filled));
                            }
                        }
                    }
                });

                alert.show();

            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                try {
                    file.delete();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
