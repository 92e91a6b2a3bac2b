/*
 * Manages a size-capped folder of cached files under the app path from Util.getPath, with one
 * shared instance held in a static field that create sets. Construction makes the folder, adds a
 * .nomedia marker and trims the folder once to its byte budget, deleting the least recently
 * modified files first. Callers reserve a fresh empty file before writing to it, then find it
 * later with get or exists; files keyed by id and playback type are named id-TYPE.ogg from
 * BankPlayerParams.PLAYBACK_TYPES. Single-item clears notify one registered listener only when a
 * matching file existed. Subclasses change only the folder name, through getSubfolder.
 */
package net.pellaro.android.Utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;

public class CacheFile {
	
	/**
	 * Callback run after clear(id) or clear(fileName) finds and deletes a file; clear() with no
	 * arguments never calls it.
	 */
	public static interface OnCacheClearedListener {
		public void onCacheCleared ();
	}
	
	/**
	 * Stays null until create runs, and each call to create replaces it.
	 */
	private static CacheFile instance = null;
	
	/**
	 * Only one listener is held, so registering another replaces the previous one.
	 */
	protected OnCacheClearedListener listener = null;
	
	protected File dir;
	protected String dirname;
	/**
	 * Byte budget used by checkSpace, and quoted in units of 1,000,000 bytes in checkDir's
	 * message.
	 */
	protected long size;
	protected Context context;

	/**
	 * Called from the base constructor, so an override runs before any subclass field is
	 * initialised and must not depend on one.
	 */
	protected String getSubfolder () {
		return ".cache";
	}
	
	/**
	 * Builds a new cache on every call rather than reusing the old one, so the folder is set up
	 * and trimmed again.
	 */
	public static CacheFile create (Context context, long sizeBytes) throws ExceptionLoops {
		instance = new CacheFile (context, sizeBytes);
		return instance;
	}
	
	public static CacheFile instance () {
		return instance;
	}
	
	protected CacheFile (Context context, long sizeBytes) throws ExceptionLoops {
		this.context = context;
		this.dirname = Util.getPath (context) + "/" + getSubfolder ();
		this.size = sizeBytes;
		this.dir = new File (dirname);
		
		// The mkdirs result is ignored here; a folder that could not be made is reported later by
		// checkDir.
		dir.mkdirs ();
		
		// The .nomedia marker tells Android media scanners to skip this folder; a failure to
		// create it is only logged.
		File nm = new File (dir, ".nomedia");
		if (!nm.exists ())
			try {
				nm.createNewFile ();
			} catch (IOException e) {
				e.printStackTrace ();
			}
		// Trimming happens only here, at construction; nothing else in this class calls
		// checkSpace.
		checkSpace ();
	}
	
	/**
	 * Throws a user-facing ExceptionLoopsInfo, with checks in this order: storage not mounted,
	 * folder missing (the message quotes size / 1,000,000, e.g. 50,000,000 gives 50), folder not
	 * writable.
	 */
	protected void checkDir () throws ExceptionLoops {
		if (!Environment.getExternalStorageState ().equals (Environment.MEDIA_MOUNTED))
			throw new ExceptionLoopsInfo (context.getString (R.string.sdcard_mounted));
		
		if (!dir.exists ())
			throw new ExceptionLoopsInfo (context.getString (R.string.sdcard_free) + " " + (size / 1000000L) + " " + context.getString (R.string.sdcard_free_mb));
		
		if (!dir.canWrite ())
			throw new ExceptionLoopsInfo (context.getString (R.string.sdcard_writable) + " " + dirname);
	}
	
	/**
	 * Sums the folder's entry sizes and, when they exceed the budget, deletes entries from the
	 * oldest modification time onward, skipping any whose name contains nomedia.
	 */
	protected void checkSpace () {
		File[] files = dir.listFiles ();
		if (files != null) {
			long[] lastModified = new long [files.length];
			long realSize = 0;
			for (int i = 0; i < files.length; i++) {
				lastModified [i] = files [i].lastModified ();
				realSize += files [i].length ();
			}
			
			if (realSize > size) {
				// Oldest files first, so they are the ones removed
				Arrays.sort (files,new Comparator<File>(){
					public int compare(File object1, File object2) {
						return new Long(object1.lastModified()).compareTo(new Long (object2.lastModified()));
					}
		        });
				// Stops once the running total drops below size. Example: size 100 and files of
				// 60, 30 and 40 bytes, oldest first, total 130; deleting the 60 leaves 70, so the
				// loop ends.
				for (int i = 0; i < files.length && realSize >= size; i++) {
					if (!files[i].getName ().contains ("nomedia")) {
						if (ModelSettings.debug)
							Log.v ("cache", "Deleting" + files [i].getName ());
						realSize -= files [i].length ();
						files [i].delete ();
					}
				}
			}
		}
	}
	
	/**
	 * Reports the total in units of 1,000,000 bytes, rounded to two decimals by
	 * Conversions.floatToString; e.g. 2,345,678 bytes gives "2.35". An unreadable folder gives
	 * "0.0".
	 */
	public String getSizeMB () {
		float mb;
		long realSize = 0;
		File[] files = dir.listFiles ();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				realSize += files[i].length ();
			}
			mb = realSize / 1000000F;
			return Conversions.floatToString (mb);
		}
		return "0.0";
	}
	
	/**
	 * Builds one line per entry with its name and byte length, plus a total, and logs it only in
	 * debug mode.
	 */
	public void dumpDebug () {
		String ret = "";
		long realSize = 0;
		File[] files = dir.listFiles ();
		for (int i = 0; i < files.length; i++) {
			long fs = files[i].length ();
			ret += files[i].getName () + ": " + fs + "\n";
			realSize += fs;
		}
		ret += "Total: " + realSize;
		if (ModelSettings.debug)
			Log.v ("Cache", ret);
	}
	
	/**
	 * Example: id 12 with index 0 looks up "12-" + PLAYBACK_TYPES[0] + ".ogg"; the result is null
	 * when that file is absent.
	 */
	public File get (long id, int playType) throws ExceptionLoops {
		return get (id + "-" + BankPlayerParams.PLAYBACK_TYPES [playType] + ".ogg");
	}
	
	/**
	 * Makes no storage checks; it returns the file only if it exists now, otherwise null.
	 */
	public File get (String fileName) {
		File ret = new File (dir, fileName);
		return ret.exists () ? ret : null;
	}
	
	public boolean exists (long id, int playType) throws ExceptionLoops {
		return get (id, playType) != null;
	}
	
	public boolean exists (String fileName) {
		return get (fileName) != null;
	}
	
	/**
	 * Returns the one shared temp.ogg slot after checkDir; unlike reserve, it keeps any existing
	 * content and creates the file only when asked.
	 */
	public File reserveTemp (boolean create) throws ExceptionLoops, IOException {
		checkDir ();
		File ret = new File (dir,"temp.ogg");
		if (create && !ret.exists ())
			ret.createNewFile ();
		return ret;
	}
	
	public File reserve (long id, int playType) throws IOException, ExceptionLoops {
		return reserve (id + "-" + BankPlayerParams.PLAYBACK_TYPES [playType] + ".ogg");
	}
	
	/**
	 * Deletes any file of that name and creates an empty one, so the caller always starts with a
	 * fresh file.
	 */
	public File reserve (String fileName) throws IOException, ExceptionLoops {
		checkDir ();
		File ret = new File (dir,fileName);
		if (ret.exists ()) {
			if (ModelSettings.debug)
				Log.v ("Deleting reserved", ret.getAbsolutePath ());
			ret.delete ();
		}
		if (ModelSettings.debug)
			Log.v ("Creating", ret.getAbsolutePath ());
		try {
			ret.createNewFile ();
		} catch (IOException e) {
			// Rechecks storage, so a storage problem surfaces as ExceptionLoopsInfo; otherwise the
			// original IOException is rethrown.
			checkDir ();
			throw e;
		}
		return ret;
	}
	
	/**
	 * Deletes every playback-type variant of the id and notifies the listener once if at least one
	 * existed.
	 */
	public void clear (long id) {
		boolean wasInCache = false;
		for (int i = 0; i < BankPlayerParams.PLAYBACK_TYPES.length; i++) {
			String fileName = id + "-" + BankPlayerParams.PLAYBACK_TYPES [i] + ".ogg";
			File ret = new File (dir, fileName);
			if (ret.exists ()) {
				if (ModelSettings.debug)
					Log.v ("Deleting ID", ret.getAbsolutePath ());
				ret.delete ();
				wasInCache = true;
			}
		}
		if (wasInCache)
			notifyListener();
	}
	
	public void clear (long id, int playType) {
		clear (id + "-" + BankPlayerParams.PLAYBACK_TYPES [playType] + ".ogg");
	}
	
	public void clear (String fileName) {
		File ret = new File (dir, fileName);
		if (ret.exists ()) {			
			if (ModelSettings.debug)
				Log.v ("Deleting Name", ret.getAbsolutePath ());
			ret.delete ();
			notifyListener();
		}
	}
	
	/**
	 * Deletes every entry, the .nomedia marker included, without notifying; errors are only
	 * logged.
	 */
	public void clear () {
		try {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					files[i].delete ();
				}
			}
		} catch (Exception e) {
			e.printStackTrace ();
		}
	}
	
	private void notifyListener () {
		if (listener != null)
			listener.onCacheCleared (); 
	}
	
	public void registerListener(OnCacheClearedListener listener) {
		this.listener = listener;
	}
	
	public void unregisterListener() {
		this.listener = null;
	}
}
