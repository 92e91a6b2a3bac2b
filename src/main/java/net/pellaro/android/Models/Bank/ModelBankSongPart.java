package net.pellaro.android.Models.Bank;

import java.io.IOException;

import net.pellaro.android.Utils.ExceptionLoopsInfo;

import org.xmlpull.v1.XmlSerializer;

/**
 * 
 * ModelBankSongPart
 *
 * A song part references a bank loop and defines the number of times this loop must be repeated during the song
 *
 */
public class ModelBankSongPart extends ModelElement {
	
	/**
	 * Must be set through createNew. toggleTime goes to this song.
	 */
	private ModelBankSong song;
	private ModelBankLoop loop;
	/**
	 * Written as the "id" attribute of the part tag. createNew takes it from the caller.
	 */
	private int id;
	
	// Integer array for storing events
	private int[] events;
	
	/**
	 * Song part constructor (private. use 'create' methods)
	 */
	private ModelBankSongPart() {
		super(true);
		// The constructor resets events inside an init block, so every part starts with 48 zeroed
		// slots.
		this.startInit();
		this.reset();
		this.stopInit();
	}
	
	/**
	 * Create a new song part
	 * @param song ModelBankSong 
	 * @param id id 
	 * @return ModelBankSongPart instance
	 */
	protected static ModelBankSongPart createNew(ModelBankSong song, int id) {
		// The constructor has already sized events, so song and id are the only fields set here.
		ModelBankSongPart part = new ModelBankSongPart();
		part.startInit();
		part.song = song;
		part.id = id;
		part.stopInit();
		return part;
	}
	
	/**
	 * Persist this part into given serializer
	 * @param serializer
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public void toXml(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag("", "part");
        serializer.attribute("", "id", Integer.toString(id));
        // A loop must be assigned before serializing. Otherwise getLoop() is null and this throws.
        serializer.attribute("", "bank", Long.toString(this.getLoop().id));
        serializer.attribute("", "status", Integer.toString(this.status));
        // Events serialization
        String output = "";
        // Writes all 48 slots joined by "|", for example "1|0|2|…|0".
        for (int i = 0; i < events.length; i++) {
        	output += Integer.toString(events[i]);
        	if (i < events.length - 1) {
        		output += "|";
        	}
        }
        serializer.attribute("", "events", output);
        serializer.endTag("", "part");
	}
	
	/**
	 * Get loop name
	 * It is used by UI. Method is part of ModelElement interface
	 * @return String
	 */
	@Override
	public String getName() {
		return this.getLoop().getName();
	}

	/**
	 * Reset part position and repetitions
	 */
	public void reset() {
		this.setDirty();
		// 48 time slots, each holding the repetition count of the loop at that time.
		events = new int[ModelBankSong.UNIT_TIMES]; 
		for (int i = 0; i < ModelBankSong.UNIT_TIMES; i++) {
			events[i] = 0;
		}
	}
	
	/**
	 * Delete song part
	 */
	public void delete() {
		// Status 3 is stored as is. Events and loop are left unchanged.
		this.status = STATUS_DELETE;
	}	
		
	/**
	 * Toggle a given time.
	 * Function delegated to song.
	 * @param time
	 * @throws ExceptionLoopsInfo
	 */
	public void toggleTime(int time) throws ExceptionLoopsInfo {
		song.toggleTime(this, time);
	}
	
	/**
	 * Assign {bank} loop as part track
	 */
	public void setLoop(ModelBankLoop bank) {
		this.setDirty();
		this.loop = bank;
	}
	
	/**
	 * Get this part loop
	 */
	public ModelBankLoop getLoop() {
		return loop;
	}
	
	public void setTime(int i, int number) {
		// Indexes outside 0 to 47 are ignored on write and read back as 0.
		if (i >= 0 && i < events.length) {
			events[i] = number;
			this.setDirty();
		}
	}
	
	public int getTime(int i) {
		if (i >= 0 && i < events.length) {
			return events[i];
		} else {
			return 0;
		}
	}
	
	/**
	 * Insert a blank repetition at time.
	 * This causes the elements from that column to copy their values from the one at his left
	 * @param time
	 */
	public void insertColumn(int time) {
		this.setDirty();
		// Shifts right from the end, so the last slot's value is lost and slot time keeps its old
		// value, now duplicated at time+1. A negative time throws.
		for (int i = events.length - 1; i > time; i--) {
			events[i] = events[i - 1]; 
		}
	}
	
	/**
	 * Delete time: all events after time are shifted left. Last one is set to 0
	 * @param time
	 */
	public void deleteColumn(int time) {
		this.setDirty();
		// Slot time is overwritten and the last slot becomes 0. A time of 48 or more changes
		// nothing but still marks the part dirty.
		for (int i = time; i < events.length; i++) {
			if (i < events.length - 1) {
				events[i] = events[i + 1];
			} else {
				events[i] = 0;
			}
		}
	}
	
	/**
	 * Reset part, set zeroes all events from time (included)
	 * @param time
	 */
	public void resetFrom(int time) {
		this.setDirty();
		for (int i = time; i < events.length; i++) {
			events[i] = 0;
		}		
	}

	/**
	 * Get sum of repetitions of this part
	 */
	public int getTotalRepetitions() {
		int total = 0;
		for (int i = 0; i < events.length; i++) {
			// Sum over all slots, for example events {2,0,1,0…} gives 3.
			total += events[i];
		}
		return total;
	}
	
}
