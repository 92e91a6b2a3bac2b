/*
 * Base model for every bank, holding its id, type, name, duration in bars, two vumeters, the
 * owning song and the loops that use it. New banks take negative temporary ids from a shared
 * static counter, and setClean throws a sync exception while the id is still negative. Edits go
 * through setDirty, which moves a clean bank that is not initializing to update status, then
 * clears the song's loop caches for this bank and the file cache for its id. Bar timing comes from
 * the first loop holding the bank, or from defaults. Subclasses supply toXml, which dumpDebug
 * wraps in a debug element.
 */
package net.pellaro.android.Models.Bank;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.CacheFile;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsErrorSync;
import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlSerializer;

/**
 * Main model of banks. Could be a song, loop, synth, drums, modulation, recording, arpeggiator or sampler.
 * This base abstract class has commons properties of all of the bank types.
 * All of the common bank related properties could be placed here to avoid nested references.
 */
public abstract class ModelBank extends ModelElement {
	
	/**
	 * Shared by all banks and decremented on each new one: the first new bank gets -1, the next
	 * -2, and so on, which isIdTemp reports as temporary.
	 */
	static int nextTempId = -1; // Ids used for banks waiting for server id
	
	public long id; // bank id

	public static final int BANK_TYPE_SONG = 0;
	public static final int BANK_TYPE_LOOP = 1;
	public static final int BANK_TYPE_SYNTH = 2;
	public static final int BANK_TYPE_DRUMS = 3;
	public static final int BANK_TYPE_MODULATOR = 4;
	public static final int BANK_TYPE_RECORD = 5;
	public static final int BANK_TYPE_ARPEGGIATOR = 6;
	public static final int BANK_TYPE_SAMPLER = 7;
	// The same types under the names that ModelBankSong reads; a continuous controller has no
	// BANK_TYPES entry.
	public static final int BANK_SONG = BANK_TYPE_SONG;
	public static final int BANK_LOOP = BANK_TYPE_LOOP;
	public static final int BANK_SYNTH = BANK_TYPE_SYNTH;
	public static final int BANK_DRUMS = BANK_TYPE_DRUMS;
	public static final int BANK_MODULATOR = BANK_TYPE_MODULATOR;
	public static final int BANK_RECORD = BANK_TYPE_RECORD;
	public static final int BANK_ARPEGGIATOR = BANK_TYPE_ARPEGGIATOR;
	public static final int BANK_SAMPLER = BANK_TYPE_SAMPLER;
	public static final int BANK_CONTINUOUS_CONTROLLER = 8;
	
	/**
	 * Indexed by the BANK_TYPE_* values, so getTypeName and getUnitType rely on this order
	 * matching the constants.
	 */
	public static final String[] BANK_TYPES = { "song", "loop", "synth", "drums", "modulator", "record", "arp", "sampler" };
	public static final String[] BANK_TYPES_PLU = { "songs", "loops", "synths", "drums", "modulators", "recordings", "arps", "samplers" };
	public static final String[] BANK_DEVICES_ORD = { "arp", "drums", "synth", "modulator", "record", "sampler" };
	public static final int[] BANK_DEVICES_PAID_ORD = { BANK_TYPE_RECORD };

	public static int getUnitType(String name) {
		int type = -1;
		
		try {
			// Any exception from the lookup leaves the result at -1.
			type = Util.getStringIndex(BANK_TYPES, name);
		} catch (Exception e) {
		}
		
		return type;
	}
	
	// ---
	
	protected String name;
	private int type;
	private int duration; // type of loop (duration)
	
	public ModelVumeter vumeter = new ModelVumeter();
	public ModelVumeter vumeterMaster = new ModelVumeter();

	protected ModelBankSong song; // master song
	protected ArrayList<ModelBankLoop> loops = new ArrayList<ModelBankLoop>(); // loops where the bank is used
	
	/**
	 * A bank built with isNew false keeps id 0 until a caller assigns one.
	 */
	public ModelBank(boolean isNew) {
		super(isNew);
		
		if (isNew) {
			this.id = nextTempId;
			nextTempId--;
		}
	}
	
	public boolean isDevice() {
		// True for every value other than song or loop, including out-of-range types.
		return (type != BANK_TYPE_SONG && type != BANK_TYPE_LOOP);
	}

	public ModelBank getParent() {
		// The first loop is the parent; addToLoop throws once a second loop is added.
		return ((loops.size() > 0) ? loops.get(0) : null);
	}
	
	public int getTimesInBar() {
		// With no parent loop the defaults are 16 times per bar, 4 beats per bar and signature 0.
		return ((getParent() != null) ? getParent().getTimesInBar() : 16);
	}

	public int getBeatsInBar() {
		return ((getParent() != null) ?  getParent().getBeatsInBar() : 4);
	}

	public int getTimeSignature() {
		return ((getParent() != null) ?  getParent().getTimeSignature() : 0);
	}
	
	public ModelBank[] getSiblings() {
		ModelBank[] banks;

		// Requires the bank to be in a loop, since getParent returns null otherwise.
		ArrayList<ModelBank> sons = getParent().getSons();
		if (sons.size()<=1) {
			banks = new ModelBank[0];
		} else {
			banks = new ModelBank[sons.size()-1];
			int k = 0;
			
			for (int i=0; i<sons.size(); i++) {
				if (sons.get(i).getId() != getId()) {
					// Guards the case where this bank's id is not among the sons: with 3 sons none
					// matching, the array holds 2 and the third is dropped.
					if (k < banks.length)
						banks[k] = sons.get(i);
					k++;
				}
			}
		}

		return banks;
	}

	protected ArrayList<ModelBank> getSons() {
		// Base banks have no children; a new empty list is returned on each call.
		return new ArrayList<ModelBank>();
	}
	
	/**
	 * Devices get large icons while song and loop get small ones; unknown types give -1.
	 */
	public static int getIcon(int type) {
		switch (type) {
		case BANK_TYPE_SONG: return R.drawable.ico_song_sm;
		case BANK_TYPE_LOOP: return R.drawable.ico_loop_sm;
		case BANK_TYPE_SYNTH: return R.drawable.ico_synth_l;
		case BANK_TYPE_DRUMS: return R.drawable.ico_drums_l;
		case BANK_TYPE_MODULATOR: return R.drawable.ico_modulator_l;
		case BANK_TYPE_RECORD: return R.drawable.ico_record_l;
		case BANK_TYPE_ARPEGGIATOR: return R.drawable.ico_arp_l;
		case BANK_TYPE_SAMPLER: return R.drawable.ico_sampler_l;
		}
		return -1;
	}
	
	public static int getIconSmall(int type) {
		switch (type) {
		case BANK_TYPE_SONG: return R.drawable.ico_song_sm;
		case BANK_TYPE_LOOP: return R.drawable.ico_loop_sm;
		case BANK_TYPE_SYNTH: return R.drawable.ico_synth_sm;
		case BANK_TYPE_DRUMS: return R.drawable.ico_drums_sm;
		case BANK_TYPE_MODULATOR: return R.drawable.ico_modulator_sm;
		case BANK_TYPE_RECORD: return R.drawable.ico_record_sm;
		case BANK_TYPE_ARPEGGIATOR: return R.drawable.ico_arp_sm;
		case BANK_TYPE_SAMPLER: return R.drawable.ico_sampler_sm;
		}
		return -1;
	}

	public void setSong(ModelBankSong song) {
		this.song = song;
	}

	public ModelBankSong getSong() {
		return song;
	}

	public abstract void toXml(XmlSerializer serializer, boolean complete) throws IllegalArgumentException, IllegalStateException, IOException, ExceptionLoops;

	public void dumpDebug() {
    	XmlSerializer serializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();

    	try {
    		serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			
			serializer.startTag("", "debug");
			toXml(serializer, true);
			serializer.endTag("", "debug");

			serializer.endDocument();

			// The XML is built on every call, but it is logged only in debug mode; any failure is
			// just printed.
			if (ModelSettings.debug) {
				Log.v("Bank", "\n\n" + writer.toString() + "\n\n");
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	public boolean isDeleted() {
		return (status == STATUS_DELETE);
	}

	public void setDirty() {
		// Only a clean bank moves to update status, so new or deleted banks keep their status; the
		// init flag suppresses both this and the cache clearing.
		if (!init && status == STATUS_CLEAN) {
			status = STATUS_UPDATE;
			// Loops in the song that use this bank must drop their cached data once its content
			// changes.
			clearLoopCache();
		}
		
		clearCache();
	}

	public void setDirtyDepth() {
		setDirty();
	}

	public void clearLoopCache() {
		if (song != null)
			song.clearCacheLoopsWithBank(this);
	}

	public void clearCache() {
		if (!init) {
			CacheFile cache = CacheFile.instance();
			// The file cache is keyed by bank id.
			if (cache != null) cache.clear(id);
			
			vumeter.invalidate();
			vumeterMaster.invalidate();
		}
	}

	public long getId() {
		return id;
	}

	public boolean isIdTemp() {
		return (id < 0);
	}

	public void delete() {
		status = STATUS_DELETE;
	}
	
	public void setName(String name) {
		setDirty();
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public void setType(int type) {
		setDirty();
		this.type = type;
		
		// Overwrites the name, so a custom name must be set after the type.
		name = App.bankNamesMin[type];
	}
	
	public int getType() {
		return type;
	}
	
	public String getTypeName() {
		// Valid only for types 0 to 7; BANK_CONTINUOUS_CONTROLLER (8) has no entry.
		return BANK_TYPES[type];
	}
	
	/**
	 * Needs to be called once the loop time signature changes
	 */
	public void migrateTimeSignature(int time, int newTime) {
	}
	
	public float getLengthSeconds() {
		// Converts the duration in bars to seconds at the song's bpm; requires a song.
		return Conversions.compassToSeconds(song.getBpm(), getDuration(), getBeatsInBar());
	}


	
	public void setDuration(int duration) {
		setDirty();
		
		int lastDuration = this.duration;
		this.duration = duration;
		
		// Events in the channel holding this bank are reset only when the duration really changed,
		// but the song refreshes its loops after any call outside init.
		if (!init && song != null && lastDuration != this.duration) {

			ModelBankLoop loop = song.getLoopWithBank(this);
			if (loop != null) {
				ModelBankLoopChannel channel = loop.getChannelWithBank(this);
				if (channel != null)
					channel.resetEvents();
			}
		}
		
		if (!init && song != null)
			song.refreshLoopsWithBank(this);
	}
	
	public int getDuration() {
		return duration;
	}

	public void refresh() {
	}

	@Override
	public void setClean() throws ExceptionLoopsErrorSync {
		// A negative id means the server never assigned one, so marking the bank clean would lose
		// it; the sync exception makes the song reload.
		if (this.id < 0) {
			Log.e("PellaroModelBank", "Possible bank sync error, id:" + this.id + " type: " + this.type + ", name:" + this.name);
			
			String errorString = "There was a sync error. We will reload the song from the last well known point. Sorry for the inconveniences";
			throw new ExceptionLoopsErrorSync(errorString);
		} else 
			super.setClean();
	}
	
	public boolean isDirtyDepth() {
		return isDirty();
	}

	public void addToLoop(ModelBankLoop loop) throws ExceptionLoopsErrorSync {
		// The loop is appended before the check, so when the exception is thrown the list already
		// holds both loops.
		loops.add(loop);

		if (loops.size() > 1)
			throw new ExceptionLoopsErrorSync("Sync error");
	}

	public void deleteFromLoop(ModelBankLoop loop) {
		// Does nothing if the loop is not in the list.
		loops.remove(loop);
	}
	
	public int getCountLoopsUsed() {
		return loops.size(); 
	}

}
