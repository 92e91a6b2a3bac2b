package net.pellaro.android.Utils;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.pellaro.android.App;
import net.pellaro.android.Models.Bank.ModelElement;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Views.Common.DialogAlert;
import net.pellaro.android.Views.Main.BrowserAct;

import org.apache.http.cookie.Cookie;

/**
 * Utility class with static functions.
 * 
 */
public class Util {

	/**
	 * Shows an error dialog for the given error number.
	 * @param act parent context
	 * @param errorNumber Error number
	 */
	public static void showError(final Context act, int errorNumber) {
		final DialogAlert dialog = new DialogAlert(act, act.getResources().getString(R.string.error), errorNumber, true);
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Show error in a toast if the exception is related with network problems.
	 * Otherwise show an error dialog.
	 * @param act
	 * @param e
	 */
	public static void showError(final Activity act, final Exception e, final boolean finishOnDismiss) {
        if (act != null) {
            // Timeouts, socket failures and unreachable-server errors are treated as transient, so
            // they get a long toast instead of a modal dialog and never offer a bug report.
            if (e instanceof ExceptionLoopsUnrechable || e instanceof SocketTimeoutException || e instanceof SocketException) {
                showLongToast(act, act.getString(R.string.error_server_unreacheable));
            } else {
                String title;
                String message;
                // Every exception counts as a bug unless a branch below clears the flag; only a
                // bug shows the report option on the dialog.
                boolean isBug = true;
                title = act.getString(R.string.error);
                message = e.getMessage();
                if(e instanceof ExceptionLoops) {
                    // A server-side error keeps the bug flag but changes the title; any other
                    // ExceptionLoops is a user-level condition and drops the bug report.
                    if(((ExceptionLoops) e).serverError) {
                        title = act.getString(R.string.internal_error);
                    }
                    else {
                        isBug = false;
                    }

                    // Quota errors leave the storage handling to ModelFeatures and return early,
                    // so no dialog is shown and finishOnDismiss has no effect.
                    if(e instanceof ExceptionLoopsQuota) {
                        ModelFeatures.instance().controlStorage(act, message);
                        return;
                    }

                    if(e instanceof ExceptionLoopsInfo) {
                        isBug = false;
                        title = act.getString(R.string.notification);
                    }
                    if (e instanceof ExceptionLoopsVersion) {
                        isBug = false;
                        title = act.getString(R.string.new_version);
                    }
                    if (e instanceof ExceptionLoopsErrorSync) {
                        isBug = false;
                        message = act.getString(R.string.sync_error);
                    }
                    if (e instanceof ExceptionLoopsErrorSyncCollab) {
                        isBug = false;
                    }
                }

                final DialogAlert dialog = new DialogAlert(act, title, message);
                if (e instanceof ExceptionLoopsVersion) {
                    dialog.setDownloadMarket();
                }
                if (isBug) {
                    dialog.setBugReport(e, (App) act.getApplication());
                }
                // Showing the dialog can throw, for example when the activity window is already
                // gone, so the failure is only printed and never propagated.
                try {
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            // Sync failures always reset the model container and finish the
                            // activity, whatever finishOnDismiss says. If finishOnDismiss is also
                            // true, finish is called a second time.
                            if(e instanceof ExceptionLoopsErrorSync || e instanceof ExceptionLoopsErrorSyncCollab) {
                                App app = ((App) act.getApplication());
                                if(app!=null) app.modelContainer().reset();
                                act.finish();
                            }
                            if (finishOnDismiss) {
                                act.finish();
                            }
                        }
                    });
                    dialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
	}

	public static void showError(final Activity act, final Exception e) {
		showError(act, e, false);
	}
	
	public static void showError(final Activity act, final String error, final boolean fatal) {
		final DialogAlert dialog = new DialogAlert(act, act.getResources().getString(R.string.error), error);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			public void onDismiss(DialogInterface dialog) {
				if (fatal) {
					act.finish();
				}
			}
		});
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void showMessage(final Activity act, final String message) {
		final DialogAlert dialog = new DialogAlert(act, "", message);
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void showMessage(final Activity act, final Message message) {
		DialogAlert dialog;
		// Message types 211 and 212 get their own titles, and 211 also offers the market download;
		// any other type falls back to a generic notification.
		switch (message.type) {
			// New version available
			case Message.MSG_VERSION:
				dialog = new DialogAlert(act, act.getString(R.string.new_version), message.body);
				dialog.setDownloadMarket();
				break;
			// Plain message
			case Message.MSG_IM:
				dialog = new DialogAlert(act, act.getString(R.string.message), message.body);
				break;
			default:
				dialog = new DialogAlert(act, act.getString(R.string.notification), message.body);
				break;
		}

		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void showToast(Context a,int msg) {	showToast(a, a.getResources().getString(msg)); }
	public static void showLongToast(Context a,int msg) {	showLongToast(a, a.getResources().getString(msg)); }
	public static void showToast(Context a,String msg) {
		if (a != null) {
			Toast toast=Toast.makeText(a, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0,-20);
			toast.show();
			
		}		
	}
	public static void showLongToast(Context a,String msg) {
		if (a != null) {
			Toast toast=Toast.makeText(a, msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM, 0,-20);
			toast.show();
		}
	}

	public static void copy(File src, File dst) throws IOException {
		// Any existing destination is removed first so the copy starts from an empty file and no
		// old bytes are left behind.
		if (dst.exists()) {
			dst.delete();
		}
		if(ModelSettings.debug) Log.v("copying","From "+src.getAbsolutePath()+" to: "+dst.getAbsolutePath());
		dst.createNewFile();
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		// The loop ends only on end of stream (-1). A zero-length read writes nothing and reads
		// again.
		while ((len = in.read(buf)) >= 0) {
			if (len > 0) {
				out.write(buf, 0, len);
			}
		}
		// The streams are closed only on success; if a read or write throws, both stay open.
		in.close();
		out.flush();
		out.close();
	}

    public static boolean isFileBinaryEqual(File file1, File file2) throws IOException {
        boolean retval  = false;
        // A missing path or a directory never compares equal, even when both paths name the same
        // directory.
        if (!file1.exists() || !file2.exists() || !file1.isFile() || !file2.isFile())
            return retval;

        // Two paths that resolve to the same file are equal without reading any content.
        if (file1.getCanonicalPath().equals(file2.getCanonicalPath()))
            return true;

        BufferedInputStream bufInputStream1 = null;
        BufferedInputStream bufInputStream2 = null;

        try {
            FileInputStream inputStream1 = new FileInputStream(file1);
            FileInputStream inputStream2 = new FileInputStream(file2);

            bufInputStream1 = new BufferedInputStream(inputStream1, 64 * 1024);
            bufInputStream2 = new BufferedInputStream(inputStream2, 64 * 1024);

            int ch1 = 0;
            int ch2 = 0;

            // The loop compares one byte at a time and stops at the first difference. When both
            // streams return -1 together, the files match.
            while ((ch1 = bufInputStream1.read()) == (ch2 = bufInputStream2.read())) {
                if ((ch1 < 0) && (ch2 < 0)) {
                    retval = true;
                    break;
                }
            }

            // After the loop ch1 and ch2 agree only if both ended together; a shorter file gives
            // -1 against a data byte and returns false.
            retval = (ch1 == ch2);
        } finally {
            try {
                if (bufInputStream1 != null) bufInputStream1.close();
            } finally {
                if (bufInputStream2 != null) bufInputStream2.close();
            }
        }
        return retval;
    }
	
	/**
	 * Types of audio file that could be exported
	 */
	public static final int EXPORT_TYPE_MUSIC = 0;
	public static final int EXPORT_TYPE_RINGTONE = 1;
	public static final int EXPORT_TYPE_ALARM = 2;
	public static final int EXPORT_TYPE_NOTIFICATION = 3;

	/**
	 * Adds the sound file into the Media database
	 * @param act Activity using the method
	 * @param file File to add
	 * @param title Audio title
	 * @param artist Artist name
	 * @param duration Audio duration.
	 * @param type type of audio to be exported. One of {@link Util}.EXPORT_TYPE_*
	 * @return The pointer to the inserted row.
	 */
	public static Uri addToMedia(Context act, File file, String title, String artist, int duration, int type) {
		long fileSize = file.length();

		String mimeType = "audio/ogg";
		
		// Fill media insert with predefined properties of the song
		ContentValues values = new ContentValues();
		// From API 29 the media store takes no path: the row gets its name and then the file's
		// bytes.
		if (Build.VERSION.SDK_INT < 29) values.put(MediaStore.MediaColumns.DATA,file.getAbsolutePath());
		else values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.SIZE,fileSize);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		// A duration of 0 is taken as unknown, and the column is left out instead of being stored
		// as zero.
		if (duration != 0) values.put(MediaStore.Audio.Media.DURATION, duration);
		// Exactly one of the four flags is true for a valid EXPORT_TYPE_* value. Any other value
		// leaves all four false.
		values.put("is_ringtone", type == EXPORT_TYPE_RINGTONE );
		values.put("is_notification", type == EXPORT_TYPE_NOTIFICATION );
		values.put("is_alarm", type == EXPORT_TYPE_ALARM );
		values.put("is_music", type == EXPORT_TYPE_MUSIC );
	
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		Uri row = act.getContentResolver().insert(uri, values);
		if (Build.VERSION.SDK_INT >= 29 && row != null) {
			try {
				OutputStream out = act.getContentResolver().openOutputStream(row);
				out.write(java.nio.file.Files.readAllBytes(file.toPath()));
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return row;
	}
	
	/**
	 * Written as 8+1 so the constant reads as the API level after 8, which is 9.
	 */
	public static final int ANDROID_BUILD_GINGERBREAD = 8+1;
	public static final int ANDROID_BUILD_JELLY_BEAN_MR2 = 18;

	// Landscape orientation values of newer API levels
	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
	public static final int SCREEN_ORIENTATION_USER_LANDSCAPE = 11;
	
	/**
	 * The two checks run in order, so on API 18 and later the user-landscape request replaces the
	 * sensor-landscape one. Below API 9 the orientation is left unchanged.
	 */
	public static void setOrientation(Activity act) {
		if (Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD) {
			act.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		if (Build.VERSION.SDK_INT >= ANDROID_BUILD_JELLY_BEAN_MR2) {
			act.setRequestedOrientation(SCREEN_ORIENTATION_USER_LANDSCAPE);
		}
	}
	
	/**
	 * Sets the full application mode
	 * @param act Actual activity
	 */
	public static void setFullscreen(Activity act) {
		// Forces the application to use orientation mode
		setOrientation(act);

		// Renames the main thread to match the activity class
		registerThreadName(act);

		// Check if it is needed to exit the application
		if(!ModelSettings.instance().isLoaded()) {
			// This only starts the launch activity with CLEAR_TOP and returns; setup of the
			// current activity carries on afterwards.
			Util.restartApp(act);
		}
		
		// requestWindowFeature must be called before the activity sets its content view, so this
		// method belongs early in onCreate.
		act.requestWindowFeature(Window.FEATURE_NO_TITLE);
		act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);;
		act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		act.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Rename the main thread to match the activity class
	 * @param act Actual activity
	 */
	public static void registerThreadName(Activity act) {
		act.getMainLooper().getThread().setName( act.getClass().getName() );
	}
	
	public static void setNoTitle(Activity act) {
		setOrientation(act);

		// Renames the main thread to match the activity class
		registerThreadName(act);
		
		// Check if it is needed to exit the application
		if(!ModelSettings.instance().isLoaded()) {
			Util.restartApp(act);
		}

		act.requestWindowFeature(Window.FEATURE_NO_TITLE);
		act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		act.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	public static void restartApp(Activity act) {
		if(ModelSettings.debug) Util.showTrace("Requesting a restart");
		Intent i = act.getBaseContext().getPackageManager().
		getLaunchIntentForPackage( act.getBaseContext().getPackageName());
		// CLEAR_TOP brings back the existing launch activity and closes the activities above it,
		// instead of stacking a new one.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		act.startActivity(i);
	}
	
    public static float random(int max, int min) {
    	// The result lies in [min, max) as a float. The arguments are ordered max first; swapping
    	// them flips the range.
    	return  (float)(Math.random() * (max - min)) + min;
    }

	/**
	 * Returns the name followed by one more than the highest numeric suffix among the elements.
	 * For example, with "Loop1" and "Loop3" present, "Loop" gives "Loop4". A name with no numeric
	 * match gives name + "1", and suffixes that do not parse are ignored.
	 */
	public static String nextNameNumber(ArrayList elem, String name) {
		int nameNumber = 1;
		for (int i = 0;i < elem.size(); i++) {
			String loopName = ((ModelElement)elem.get(i)).getName();
			if (loopName.startsWith(name)) {				
				String extra = loopName.substring(name.length());
				try {
					int number = Integer.parseInt(extra);
					if (number >= nameNumber) {
						nameNumber = number + 1;
					}
				} catch (NumberFormatException e) {
				}
			}
		}
		return name + nameNumber;					
	}

    public static Typeface fontNormal;
    public static Typeface fontBold;

    public static void setFonts(Typeface normal, Typeface bold) {
        fontNormal = normal;
        fontBold = bold;
    }


	/**
	 * Change tab color in order to include the custom tab_indicator
	 */
	public static void changeTabs(TabActivity context) {
		TabWidget tw = context.getTabWidget();
		for (int i = 0; i < tw.getChildCount(); i++) {

			View v = tw.getChildAt(i);
			v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tab_indicator));
		}

		// The strip drawables live in private TabWidget fields, so reflection is used. The field
		// names differ between platform versions, hence the second attempt.
		try {
			Field mBottomLeftStrip = tw.getClass().getDeclaredField("mBottomLeftStrip");
			Field mBottomRightStrip = tw.getClass().getDeclaredField("mBottomRightStrip");

			if (!mBottomLeftStrip.isAccessible()) {
				mBottomLeftStrip.setAccessible(true);
			}
			if (!mBottomRightStrip.isAccessible()) {
				mBottomRightStrip.setAccessible(true);
			} 

			mBottomLeftStrip.set(tw, context.getResources().getDrawable(R.drawable.tab_bottom_left));
			mBottomRightStrip.set(tw, context.getResources().getDrawable(R.drawable.tab_bottom_right));
		} catch (Exception e) {
			try {
				// Fallback to the alternative strip field names
				Field mBottomLeftStrip = tw.getClass().getDeclaredField("mLeftStrip");
				Field mBottomRightStrip = tw.getClass().getDeclaredField("mRightStrip");

				if (!mBottomLeftStrip.isAccessible()) {
					mBottomLeftStrip.setAccessible(true);
				}
				if (!mBottomRightStrip.isAccessible()) {
					mBottomRightStrip.setAccessible(true);
				} 

				mBottomLeftStrip.set(tw, context.getResources().getDrawable(R.drawable.tab_bottom_left));
				mBottomRightStrip.set(tw, context.getResources().getDrawable(R.drawable.tab_bottom_right));
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}
	
	/**
	 * Changes font of every element inside the ViewGroup using settings specified in the application
	 * @param root View group containing elements to be reformatted.
	 */
	public static void changeFont(ViewGroup root){
		for(int i=0; i<root.getChildCount(); i++){
			Class<TextView> c = TextView.class;
			View child = root.getChildAt(i);
			// A view can pass both checks, so TextViews and nested groups are each handled on
			// their own.
			if ( c.isInstance(child)) {
				TextView text = (TextView) child;
				changeFont(text);
			}
			if ( ViewGroup.class.isInstance(child)) {
				changeFont((ViewGroup) child);
			}
		}
	}

	/**
	 * Modify a UI element (e.g. buttons, text, etc.) using settings specified in the application
	 */
	public static void changeFont(TextView name) {
		// The two password fields keep their own typeface, so the app font is not applied to them.
		if(name.getId() != R.id.EditPassword && name.getId() != R.id.EditRegPassword) {
			name.setTypeface(fontNormal);
		}
	}

	/**
	 * Gets a string escaping reserved characters in order to use it as a filename 
	 * @param s string to be encoded
	 * @return encoded string to be use as a filename
	 */
	public static String encodeFilename(String s) {		
		char[] reservedChars = "|\\?*<\":>+[]/'".toCharArray();
		char escape = '%';
		int len = s.length();
		StringBuilder sb = new StringBuilder(len);
		
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			boolean shouldEscape = false;
			
			// Control characters, a leading dot and the escape character itself are escaped.
			// Escaping '%' keeps the encoding reversible.
			if (ch < 32 || (ch == '.' && (i == 0)) || (ch == escape)) {
				shouldEscape = true;
			} else {
				for (int j = 0; j < reservedChars.length; j++) {
					if (ch == reservedChars[j]) {
						shouldEscape = true;
						break;
					}
				}
			}
			
			if (shouldEscape) {
				sb.append(escape);
				
				// Codes below 16 are padded to two hex digits. For example, a tab (9) becomes
				// "%09" and ':' becomes "%3a".
				if (ch < 16) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Encode a string to be used as param in a URL.
	 * @param s String string to encode.
	 * @return encoded string to be use as a parameter in an URL.
	 */
	public static String encodeUrlParam(String s) {
		// A null input gives an empty string instead of throwing.
		if (s == null) {
			s = "";
		} else {
			try { 
				s = URLEncoder.encode(s,"UTF-8"); 
			} catch (UnsupportedEncodingException e) {}
		}		
		return s;
	}
	
	/**
	 * Get the local path used to store personal sounds and projects. If needed it creates
	 * the folder in the SDCARD.
	 * @return Path to the folder 
	 * @throws ExceptionLoopsInfo
	 */
	public static String getPath(Context context) throws ExceptionLoopsInfo {
        File sdcard = Environment.getExternalStorageDirectory();

		// Storage must exist, be a directory and be mounted; otherwise the user gets a message
		// instead of a failed write later.
		if(sdcard==null || !sdcard.isDirectory() || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new ExceptionLoopsInfo(context.getString(R.string.sdcard_mounted));
		}

        // Checks if the old folders exist, otherwise create a new one
        String dirname = sdcard.getAbsolutePath() + "/pellaro";
        File dir = new File(dirname);
        // An existing "pellaro" folder is used first, then "pocketband". Only when neither exists
        // is "Pocketband" created, so data already stored in older folders stays where it is.
        if(!dir.exists()) {
            dirname = sdcard.getAbsolutePath() + "/pocketband";
            dir = new File(dirname);
            if(!dir.exists()) {
                dirname = sdcard.getAbsolutePath() + "/Pocketband";
                dir = new File(dirname);
                dir.mkdirs();
            }
        }

		// mkdirs can fail without throwing, so the folder is checked again. A missing folder here
		// is reported as lack of free space.
		if (!dir.exists()) {
			throw new ExceptionLoopsInfo(context.getString(R.string.sdcard_free));

		}

		if (!dir.canWrite()) {
			throw new ExceptionLoopsInfo(context.getString(R.string.sdcard_writable) + " " + dirname );
		}
		return dirname;
	}
	
	/**
	 * System exit. Should be used as last option. Minimize application is the preferred method.
	 */
	public static void exit() {
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}
	
	/**
	 * Returns the extension substring of the filename with out the dot separator
	 * @param filename Filename to parse and return extension
	 * @return extension of the filename without ".". 
	 */
	public static String getExtensionFromFilename(String filename) {
		// With no dot, lastIndexOf gives -1 and the whole filename is returned. For example,
		// "a.b.ogg" gives "ogg".
		return filename.substring(filename.lastIndexOf('.') + 1, filename.length());
	}
	
	/**
	 * Zips the input file
	 * @param input File to compress
	 * @param output Resulting zip file
	 * @throws IOException
	 */
	public static void zip(String input, String output) throws IOException {
		int BUFFER = 2048;
		BufferedInputStream origin = null;
		FileOutputStream dest = new FileOutputStream(output);
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
		byte data[] = new byte[BUFFER];

		FileInputStream fi = new FileInputStream(input);
		origin = new BufferedInputStream(fi, BUFFER);

		// The entry is stored under the bare file name, not the full input path.
		ZipEntry entry = new ZipEntry(new File(input).getName());
		out.putNextEntry(entry);

		int count = -1;
		while ((count = origin.read(data, 0, BUFFER)) != -1) {
			out.write(data, 0, count);
		}
		origin.close();
		out.close();

		if(ModelSettings.debug) Log.v("zip","from "+input+" to: "+output);
	}
	
	/**
	 * Return the integer position on the array with a given string.
	 * @param list String array to be used to retrieve the position.
	 * @param string String to search.
	 * @return Integer position in the array.
	 * @throws Exception
	 */
	public static int getStringIndex(String[] list,String string) throws Exception {
		for (int i = 0; i < list.length; i++) {
			if (list[i].equalsIgnoreCase(string))
				return i;
		}
		// No match throws instead of returning a sentinel, so callers must handle the exception.
		throw new Exception("Index '" + string + "' does not exists");
	}
	
	/**
	 * Creates a time representation of seconds
	 * @param integerSecs
	 * @return
	 */
	public static String formatSeconds(int integerSecs) {
		String timecodeMinutes = "" + integerSecs / 60;
		String timecodeSeconds = "" + integerSecs % 60;
		// Only the seconds are padded. For example, 125 gives "2:05" and 3600 gives "60:00".
		if ((integerSecs % 60) < 10)
			timecodeSeconds = "0" + timecodeSeconds;
		String timecodeStr = "";
		timecodeStr += timecodeMinutes + ":";
		timecodeStr += timecodeSeconds;
		return timecodeStr;
	}
	
	public static Intent getOpenUrlIntent(Context context, String url) {
		Toast toast = Toast.makeText(context, context.getString(R.string.opening_browser), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0,-20);
		toast.show();
		Intent intent = new Intent(context, BrowserAct.class);
		intent.putExtra("url", url);
		return intent;
	}
	
	/**
	 * Check for the existence of an element inside an array
	 */
	public static boolean inArray(int[] array, int value) {
		for (int i = 0;i < array.length; i++)
			if (array[i] == value)
				return true;
		return false;
	}
	public static boolean inArray(String[] array,
			String value) {
		for (int i = 0;i < array.length; i++)
			if (array[i].equals(value))
				return true;
		return false;
	}
	
	/**
	 * Retrieve the array position of an element
	 */
	public static int arrayPos(String[] array,
			String value) {
		for (int i = 0;i < array.length; i++)
			if (array[i].equals(value))
				return i;
		// When nothing matches, 0 is returned, which cannot be told apart from a match at the
		// first position.
		return 0;
	}
	public static int arrayPos(long[] array,
			long value) {
		for (int i = 0;i < array.length; i++)
			if (array[i] == value)
				return i;
		return 0;
	}

	/**
	 * Converts an array of string into a comma-separated parameter string
	 */
	public static String arrayToString(ArrayList<String> array) {
		String list = "";
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				if(i > 0) list += ",";
				list += array.get(i);
			}
		}
		return list;
	}
	
	/**
	 * Converts an array of string into a comma-separated parameter string
	 */
	public static String arrayToString(String[] array) {
		String list = "";
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if(i > 0) list += ",";
				list += array[i];
			}
		}
		return list;
	}
	
	
	/**
	 * Splits a string array separated by the separator character and returns a string array result
	 * @param string String
	 * @return Resulting string array
	 */
	public static ArrayList<String> parseArray(String string) {
		String resultArray[] = fastSplit(string,',');
		ArrayList<String> values = new ArrayList<String>();
		for (int i = 0;i < resultArray.length; i++) {
			values.add(resultArray[i]);
		}
		return values;
	}

    /**
     * Applies the name lookup for each element present in the enum and returns the string
     * result in an array
     * @param en Enum values
     * @param <T> Enum representation
     * @return Each enum value name in an string array
     */
    public static <T extends Enum<T>> String[] enumNameToStringArray(T[] en) {
        String[] output = new String[en.length];

        int i = 0;
        for(T value : en) {
            output[i++] = value.name();
        }

        return output;
    }
	
	/**
	 * Fast split of a string using static position separator
	 */
	public static String[] fastSplit(String str, char separator) {
		ArrayList<String> result = new ArrayList<String>();

		if((str != null) && (str.length() > 0)) {
			int start = 0;
			// Every separator ends a field, so empty fields between separators are kept. A
			// trailing separator adds no empty last field: for example, "a,,b," gives
			// ["a","","b"]. A null or empty string gives an empty array.
			for (int separatorAt = str.indexOf(separator); separatorAt >= 0; separatorAt = str.indexOf(separator,start)) {
				String child = str.substring(start,separatorAt);
				result.add(child);
				start = separatorAt+1;	
			} 
			if(start < str.length()) {
				String child = str.substring(start);
				result.add(child);
			} //else nothing to add no last element or structure

		}
		
		return result.toArray(new String[0]);
	}
	
	/**
	 * Reads a file into a string
	 * @param pFile File to read and load in a string
	 * @return File content in string format
	 * @throws IOException
	 */
	public static String readFileAsString(File pFile) throws IOException{
		BufferedInputStream f = null;
		// The buffer is sized from the file length, and a single read fills it, so bytes not
		// returned by that one read stay as zeros. The platform default charset decodes the text.
		byte [] buffer = new byte[(int) pFile.length()];
			try {
				f = new BufferedInputStream(new FileInputStream(pFile));
				f.read(buffer);
			} finally {
				if (f != null) try { f.close(); } catch (IOException ignored) { }
		}
		return new String(buffer);
	}
	
	/**
	 * Show the trace of the actual thread as an exception. This allows to the user of get a traceback of the
	 * thread out of the main looper.
	 */
	public static void showTrace() {
		showTrace("Showing Trace");
	}
	public static void showTrace(String message) {
		if(ModelSettings.debug) {
			Log.v("heap_max",Conversions.formatSizeBytes(Runtime.getRuntime().maxMemory()));
			Log.v("heap_size",Conversions.formatSizeBytes(Debug.getNativeHeapSize()));
			Log.v("heap_allocated",Conversions.formatSizeBytes(Debug.getNativeHeapAllocatedSize()));
			Log.v("heap_free",Conversions.formatSizeBytes(Debug.getNativeHeapFreeSize()));
		}
		try {
			// The exception is thrown and caught only to print the current stack trace to the log.
			throw new Exception(message);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocks during the ms specified by parameter
	 */    
	public static void delay(int ms) {
		if (ms > 0)
			try {Thread.sleep(ms);} catch (InterruptedException e) {}
	}

	/**
	 * Generate a random string of up to 6 characters
	 */
	public static String generateRandomPassword() {
		// The value is below 2^31 written in base 36, which makes at most 6 characters, because
		// 36^6 is greater than 2^31.
		return Integer.toString(new SecureRandom().nextInt(Integer.MAX_VALUE), Character.MAX_RADIX);
	}
	
	private static Field screenLayoutField;
	private static void initCompatibility() {
		try {
			// The field is looked up through reflection once, in the static initializer. If it is
			// absent, both screen-size checks return false.
			screenLayoutField = Configuration.class.getField("screenLayout");
		} catch (SecurityException e) {
		} catch (NoSuchFieldException e) {
		}
	}
	static {
		initCompatibility();
	};
	public static boolean isScreenXlarge(Context act) {
		boolean answer = false;
		if(screenLayoutField != null) {
			int	sl;
			try {
				sl = screenLayoutField.getInt(act.getResources().getConfiguration());
				if(((sl & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
					answer = true;
				}
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		}
		return answer;
	}
	
	public static boolean isScreenSmall(Context act) {
		boolean answer = false;
		if(screenLayoutField != null) {
			int	sl;
			try {
				sl = screenLayoutField.getInt(act.getResources().getConfiguration());
				if(((sl & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)) {
					answer = true;
				}
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		}
		return answer;
	}
	
	/**
	 * Share session cookie with browser
	 * @param activity Create the cookie manager
	 */
	public static void shareCookie(Activity activity) {
		CookieSyncManager.createInstance(activity);
		CookieManager cookieManager = CookieManager.getInstance();

		Cookie sessionCookie = Request.cookie;
		if (sessionCookie != null) {
			// Only name, value and domain are passed to the browser cookie store; path and expiry
			// are not copied.
			String cookieString = sessionCookie.getName() + "=" + sessionCookie.getValue() + "; domain=" + sessionCookie.getDomain();
			cookieManager.setCookie(ModelSettings.instance().getSiteUrl(), cookieString);
			if (ModelSettings.debug) Log.v("cookie", "url: " + ModelSettings.instance().getSiteUrl() + " cookie: " + sessionCookie.getName());
			CookieSyncManager.getInstance().sync();
		}
	}
	
	public static String dumpPreference(Context context, String preferenceId) {
		SharedPreferences prefs = context.getSharedPreferences(preferenceId, 0);

		String output = "Dumping shared preference " + preferenceId + ": ";

		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			Object val = entry.getValue();
			if (val == null) {
				output += String.format("%s = <null>%n", entry.getKey());
			} else {
				output += String.format("%s = %s (%s)%n",
						entry.getKey(), String.valueOf(val),
						val.getClass().getSimpleName());
			}
		}

		return output;
	}
	
	protected static BitmapDrawable getRotatedImage(Activity act, int rotate, int res) {
		Bitmap bitmapOrg = BitmapFactory.decodeResource(act.getResources(), res);

		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();

		Matrix matrix = new Matrix();		
		matrix.postRotate(rotate);

		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
		return new BitmapDrawable(rotatedBitmap);
	}
	
	public static AnimationDrawable getAnimatedArrow(Activity act, int rotation) {
		AnimationDrawable anim = new AnimationDrawable();
		anim.addFrame(getRotatedImage(act, rotation, R.drawable.arrow_on), 800);
		anim.addFrame(getRotatedImage(act, rotation, R.drawable.arrow), 800);
		anim.setOneShot(false);
		return anim;
	}

	
	public static void startImport(Activity act, int device) {
		Intent intent = new Intent(act, BrowserAct.class);
		intent.putExtra("unitType", device);
		intent.putExtra("url", ModelSettings.instance().getSiteUrl() + "browse/pub_song/all/all?my_songs=1");
		act.startActivityForResult(intent, App.ACT_IMPORT);
	}

	public static void showMarket(Context context, String appName, String medium) {

		String urlBase;
		if(ModelSettings.instance().isAmazonVersion()) {
			urlBase = "amzn://apps/android?p=";
		}
		else {
			urlBase = "market://details?id=";
		}

		String extra = "&referrer=utm_source%3Dpocketband%26utm_medium%3D"+medium+"%26utm_campaign%3Doscilab";
		
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, 
				Uri.parse(urlBase + appName + extra)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=" + appName + extra)));
		}
	}

    /**
     * Returns a file if it is present in the clipboard
     */
    public static File getClipboardAudio(Context context) {
        String pasteData = null;
        // Before Honeycomb only the text clipboard API exists; later versions read the first item
        // of the primary clip.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasText()) {
                CharSequence text = clipboard.getText();
                if (text != null) {
                    pasteData = text.toString();
                }
            }
        }
        else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                ClipData.Item item = clip.getItemAt(0);
                if (item != null && item.getText() != null) {
                    pasteData = item.getText().toString();
                }
            }
        }

        if(pasteData != null) {
            Uri uri = Uri.parse(pasteData);
            if(uri != null) {
                try {
                    File file = new File(uri.getPath());
                    if (file.exists() && FileUtils.isMimeTypeCompatible(FileUtils.getMimeType(context, file), "audio/*")) {
                        Log.v("pellaro","Clipboard found file "+file.getAbsolutePath());
                        return file;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
