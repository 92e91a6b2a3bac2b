/*
 * Specialises the file cache to a separate image folder and adds a download-through lookup.
 * loadImageFromUrl answers at once from an existing file; otherwise it runs a Task that reserves
 * an empty file, downloads the URL into it with FileRequest and passes the result to the listener.
 * Its own static instance is separate from CacheFile's, so CacheImage.create and instance return
 * the image cache, while CacheFile.instance does not see it.
 */
package net.pellaro.android.Utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.concurrent.Callable;

import net.pellaro.android.Models.ModelSettings;

/**
 * Image cache kept in its own folder. Callers go through createImageCache/imageCacheInstance to
 * get the CacheImage type.
 */
public class CacheImage extends CacheFile {
	
	/**
	 * Receives the cached or freshly downloaded file; it is not called when the download fails or
	 * yields null.
	 */
	public interface OnCacheLoadedListener {
		public void onCacheLoaded (File file);
	}
	private static CacheImage instance = null;
	
	/**
	 * Hides CacheFile.create and routes through createImageCache, so the new cache lands in this
	 * class's own field.
	 */
	public static CacheFile create (Context context, long sizeBytes) throws ExceptionLoops {
		return createImageCache (context, sizeBytes);
	}
	
	public static CacheFile instance () {
		return imageCacheInstance ();
	}
	
	private CacheImage (Context context, long sizeBytes) throws ExceptionLoops {
		super (context, sizeBytes);
	}
	
	public static CacheImage createImageCache (Context context, long sizeBytes) throws ExceptionLoops {
		instance = new CacheImage (context, sizeBytes);
		return imageCacheInstance ();
	}
	
	public static CacheImage imageCacheInstance () {
		return instance;
	}
	
	@Override protected String getSubfolder() {
		return ".img_cache";
	}
	
	/**
	 * The listener runs synchronously on a cache hit, and from the task callback after a download.
	 */
	public void loadImageFromUrl (final String filename, final String url, final OnCacheLoadedListener listener) {
		if (!exists (filename)) {
			Task.TaskListener<File> downloadListener = new Task.TaskListener<File>() {
				@Override public void onTaskFinished (Task<File> task) {
					if (!task.failed () && task.getResult () != null) {
						if (ModelSettings.debug)
							Log.v ("CacheImage", "File " + filename + " downloaded from " + url);
						listener.onCacheLoaded (task.getResult ());
					}
				}
			};
			Task<File> downloadTask = Task.getOrCreate (context, downloadListener, -1);
			downloadTask.run (context, new Callable<File> () {
	    		@Override public File call () throws Exception {
	    			// Reserving first creates an empty file in the cache; it is removed again if
	    			// the download fails, so later calls retry the download.
	    			File ret = CacheImage.this.reserve (filename);
	    			try {
	    				FileRequest request = new FileRequest (CacheImage.this.context, url);
	    				request.run ();
	    				return request.getContentAsFile (ret);
	    			} catch (Exception e) {
	    				ret.delete ();
	    				throw e;
	    			}
	    		}
	    	});
		} else {
			if (ModelSettings.debug)
				Log.v ("CacheImage", "File " + filename + " already exists");
			listener.onCacheLoaded (get (filename));
		}
	}
}
