/*
 * Specialises the file cache to an instrument folder in which each file is named by
 * ModelInstrument.getPath. It counts and lists the instruments in the static ModelBankSynth and
 * ModelBankDrums lists, treating a null list as empty, and checks each against the folder to
 * report how many are downloaded and which are still missing. reserve follows the base sequence:
 * storage check, delete any old file, create an empty one. Like the image cache, it keeps its own
 * static instance, separate from CacheFile's.
 */
package net.pellaro.android.Utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.pellaro.android.Models.Bank.ModelBankDrums;
import net.pellaro.android.Models.Bank.ModelBankSynth;
import net.pellaro.android.Models.Bank.ModelInstrument;
import net.pellaro.android.Models.ModelSettings;

public class CacheInstrument extends CacheFile {
	
	private static CacheInstrument instance = null;
	
	public static CacheFile create (Context context, long sizeBytes) throws ExceptionLoops {
		return createInstrumentCache (context, sizeBytes);
	}
	
	public static CacheFile instance () {
		return instrumentCacheInstance ();
	}
	
	private CacheInstrument (Context context, long sizeBytes) throws ExceptionLoops {
		super (context, sizeBytes);
	}
	
	public static CacheInstrument createInstrumentCache (Context context, long sizeBytes) throws ExceptionLoops {
		instance = new CacheInstrument (context, sizeBytes);
		return instrumentCacheInstance ();
	}
	
	public static CacheInstrument instrumentCacheInstance () {
		return instance;
	}
	
	@Override protected String getSubfolder() {
		return ".inst_cache";
	}
	
	/**
	 * Totals both bank lists; e.g. 20 synth and 8 drum instruments give 28. getCountDownloaded
	 * walks the same lists, so the two counts can be compared.
	 */
	public int getCountInstruments () {
		int total = 0;
		if (ModelBankSynth.instruments != null)
			total += ModelBankSynth.instruments.size ();
		if (ModelBankDrums.instruments != null)
			total += ModelBankDrums.instruments.size ();
		return total;
	}
	
	/**
	 * Counts the files that exist now; a file being downloaded counts as soon as reserve has
	 * created it empty.
	 */
	public int getCountDownloaded () {
		int total = 0;
		if (ModelBankSynth.instruments != null) {
			for (int i = 0; i < ModelBankSynth.instruments.size (); i++)
				if (exists (ModelBankSynth.instruments.get (i)))
					total++;
		}
		if (ModelBankDrums.instruments != null) {
			for (int i = 0; i < ModelBankDrums.instruments.size (); i++)
				if (exists (ModelBankDrums.instruments.get (i)))
					total++;
		}
		return total;
	}
	
	/**
	 * Resolves inst.getPath() relative to the cache folder and returns null when the file is
	 * absent.
	 */
	public File get (ModelInstrument inst) {
		File ret = new File (dir, inst.getPath ());
		return ret.exists () ? ret : null;
	}
	
	public boolean exists (ModelInstrument inst) {
		return get (inst) != null;
	}
	
	/**
	 * Same steps as CacheFile.reserve(String): check storage, delete any old file so the content
	 * starts empty, create it, and on failure recheck storage before rethrowing.
	 */
	public File reserve (ModelInstrument inst) throws IOException, ExceptionLoops {
		checkDir ();
		File ret = new File (dir, inst.getPath ());
		if (ret.exists ())
		{
			if (ModelSettings.debug) 
				Log.v ("Deleting", ret.getAbsolutePath ());
			ret.delete ();
		}
		if (ModelSettings.debug)
			Log.v ("Creating", ret.getAbsolutePath ());
		try {
			ret.createNewFile ();
		} catch (IOException e) {
			checkDir ();
			throw e;
		}
		return ret;
	}
	
	/**
	 * The returned list holds the missing synth instruments first, then the missing drum
	 * instruments, each in list order.
	 */
	public ArrayList<ModelInstrument> getInstrumentsLeft () {
		ArrayList<ModelInstrument> ret = new ArrayList<ModelInstrument> ();
		if (ModelBankSynth.instruments != null) {
			for (int i = 0; i < ModelBankSynth.instruments.size (); i++) {
				ModelInstrument tmp = ModelBankSynth.instruments.get (i);
				if (!exists (tmp))
					ret.add (tmp);
			}
		}
		if (ModelBankDrums.instruments != null) {
			for (int i = 0; i < ModelBankDrums.instruments.size (); i++) {
				ModelInstrument tmp = ModelBankDrums.instruments.get (i);
				if (!exists (tmp))
					ret.add (tmp);
			}
		}
		return ret;
	}	
}
