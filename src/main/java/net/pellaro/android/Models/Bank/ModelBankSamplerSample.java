package net.pellaro.android.Models.Bank;

import java.io.IOException;
import java.util.HashMap;

import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.ExceptionLoopsErrorSync;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * ModelBankSamplerSample
 *
 * Definition of an audio sample  
 *
 */
public class ModelBankSamplerSample extends ModelElement {
	
	// Constants
	public static int MAX_SAMPLE_OCTAVE = 3;
	
	/**
	 * The sample name.
	 */
	protected String name;							// Nombre de sample
	/**
	 * The id assigned by the server.
	 */
	protected String id;							// Id provisto por el server
	protected boolean shouldPlayLoop = false; 		// {true} if: when displayed again, loop must be played.
	protected boolean loaded = false;				// {true} if: object has been loaded from Xml
	protected int userOct = 3;						// User octave setting
	protected int userNote = 3;						// User note setting
	protected int apitchOct = -1;					// Automatically detected octave
	protected int apitchNote = -1;			    	// Automatically detected note
	/**
	 * Fraction of the file length, 0 to 1. Loading from XML clamps it to be no lower than 0.
	 */
	protected float sampleIni = 0f;					// % position where to start recording (from audiosample file start) 
	/**
	 * Fraction of the file length, 0 to 1. Loading from XML clamps it to be no higher than 1.
	 */
	protected float sampleEnd = 1f;					// % position where to end recording (until audiosample file end) 
	protected int loopMode = 0;						// Looping mode
	protected boolean ownedByMe = true;					// {true}: Sample was me user's creation. {false}: Sample comes from a pack.
	
	/**
	 * Constructor
	 * @param id id 
	 * @param name Sample name
	 */
	public ModelBankSamplerSample(String id, String name) {
		// Built from known values and not marked as new, unlike song parts, which pass true.
		super(false);
		this.name = name;
		this.id = id;
	}
	
	/**
	 * Get the sample name
	 * @return String Sample name
	 */
	@Override
	public String getName() {
		return this.name;
	}
	
	/**
	 * Get the sample id
	 * @return String
	 */
	public String getId() {
		return this.id;
	}
	
	public void setOwnedByMe(boolean ownedByMe) {
		this.ownedByMe = ownedByMe;
	}
	
	public boolean isOwnedByMe() {
		return this.ownedByMe;
	}
	
	/**
	 * Fills a 'params' map with the sample config
	 * @param params Map
	 */
	public void toXml(HashMap<String, String> params) {
		// Holds the full config including name and loop mode. toXmlMinimal writes only octave,
		// note and range.
		params.put("sample", this.id);
		params.put("name", this.name);
		params.put("user_note", this.userNote + "");
		params.put("user_oct", this.userOct + "");
		// Written with 3 decimals, so 0.12345 is stored as about 0.123 and a save/load round trip
		// can shift the range a little.
		params.put("sample_ini", Conversions.floatToString(this.sampleIni, 3));
		params.put("sample_end", Conversions.floatToString(this.sampleEnd, 3));
		params.put("loop_mode", this.loopMode + "");
	}
	
	public void toXmlMinimal(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.attribute(null, "user_oct", this.userOct + "");
		serializer.attribute(null, "user_note", this.userNote + "");
		serializer.attribute(null, "sample_ini", Conversions.floatToString(this.sampleIni, 3));
		serializer.attribute(null, "sample_end", Conversions.floatToString(this.sampleEnd, 3));
	}
	
	/**
	 * Load attributes from a XmlPullParser
	 * @param parser XmlPullParser
	 */
	public void loadFromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
		int event;
		event = parser.getEventType();
        // Reads until the end of the document and takes values from every "sample" tag it meets,
        // so the last one wins.
        while (event != XmlPullParser.END_DOCUMENT) {
        	switch (event) {
	        	case XmlPullParser.START_TAG:
	            	if (parser.getName().equalsIgnoreCase("sample")) {
	            		this.name = parser.getAttributeValue(null, "name");
	            		loadMinimalFromXml(parser);  				        		
	            	}  
	            	break;
        	}
        	// The event type is read again because loadMinimalFromXml may have moved the parser.
        	event = parser.getEventType();
        	if (event != XmlPullParser.END_DOCUMENT) {
            	event = parser.next();
        	}
		}
	}
	
	public void loadMinimalFromXml(XmlPullParser parser) {
		// user_note and user_oct must be present and numeric. Otherwise parseInt throws.
		this.userNote = Integer.parseInt(parser.getAttributeValue(null, "user_note"));
		this.userOct = Integer.parseInt(parser.getAttributeValue(null, "user_oct"));
		// An empty apitch value means no pitch was detected, stored as -1. The attribute itself
		// must still be present.
		String aNote = parser.getAttributeValue(null, "apitch_note");
		if (aNote.length() > 0) {
			this.apitchNote = Integer.parseInt(aNote);
		} else {
			this.apitchNote = -1;
		}
		String aOctave = parser.getAttributeValue(null, "apitch_oct");
		if (aOctave.length() > 0) {
			this.apitchOct = Integer.parseInt(aOctave);
		} else {
			this.apitchOct = -1;
		}
		String ini;
		String end;
		ini = parser.getAttributeValue(null, "sample_ini");
		end = parser.getAttributeValue(null, "sample_end");
		// An empty value keeps the current setting. Only the lower bound of ini and the upper
		// bound of end are clamped, so ini can still end up above end.
		if (ini.length() > 0) {
			this.sampleIni = Float.parseFloat(ini); 
		}
		if (this.sampleIni < 0) {
			this.sampleIni = 0;
		}
		if (end.length() > 0) {
			this.sampleEnd = Float.parseFloat(end);
		}
		if (this.sampleEnd > 1) {
			this.sampleEnd = 1;	
		}
		String loopModeStr = parser.getAttributeValue(null, "loop_mode");
		if (loopModeStr.length() > 0) {
			// Reads the attribute again rather than reusing loopModeStr. The result is the same.
			this.loopMode = Integer.parseInt(parser.getAttributeValue(null, "loop_mode"));
		}
		// Marks the sample as loaded even when some fields kept their old values.
		this.loaded = true;		
	}
	
	/**
	 * Change the sample name {newName} to put in edition mode
	 * @param newName
	 */
	public void setName(String newName) {
		// Marks dirty only on a real change. newName must not be null.
		if (!newName.equals(this.name)) {
			this.name = newName;
			this.setDirty();
		}		
	}
	
	/**
	 * Turns this model into a clean state, no dirty anymore.
	 * @exception ExceptionLoopsErrorSync
	 */
	@Override
	public void setClean() throws ExceptionLoopsErrorSync {
		super.setClean();
		// A clean model is not due for preview playback until it is edited again.
		this.shouldPlayLoop = false;
	}
	
	/**
	 * Get audiosample auto-detected octave
	 * @return octave
	 */
	public int getApitchOctave() {
		return this.apitchOct;
	}
	
	/**
	 * Get audiosample auto-detected note 
	 * @return note
	 */
	public int getApitchNote() {
		return this.apitchNote;
	}
	
	/**
	 * Get the user set note
	 * @return user note
	 */
	public int getNote() {
		return userNote;
	}
	
	/**
	 * Set user note. Marks the loop as 'shouldPlayLoop'
	 * @param note
	 */
	public void setNote(int note) {
		// Each setter flags shouldPlayLoop only on a real change, so setting the same value again
		// neither replays the preview nor dirties the model.
		if (this.userNote != note) {
			this.userNote = note;
			this.shouldPlayLoop = true;
			this.setDirty();
		}
	}
	
	/**
	 * Has this model been loaded ?
	 * @return loaded
	 */
	public boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * Get user octave
	 * @return user octave
	 */
	public int getOctave() {
		return userOct;
	}
	
	/**
	 * Set user octave {oct}. Marks the loop as 'shouldPlayLoop'
	 * @param oct
	 */
	public void setOctave(int oct) {
		if (oct != this.userOct) {
			this.userOct = oct;
			this.shouldPlayLoop = true;
			this.setDirty();
		}
	}
	
	/**
	 * Return the 'sample ini' position, where the sample recording begins
	 * @return sampleIni
	 */
	public float getSampleIni() {
		return this.sampleIni;
	}
	
	/**
	 * Return the 'sample end' position, where the sample recording ends
	 * @return sampleEnd
	 */
	public float getSampleEnd() {
		return this.sampleEnd;
	}
	
	/**
	 * Set the 'sample ini' position (0..1)
	 * @param ini sampleIni
	 */
	public void setSampleIni(float ini) {
		// The value is not clamped here. Callers must keep it in 0 to 1.
		if (ini != this.sampleIni) {
			this.shouldPlayLoop = true;
			this.sampleIni = ini;
			this.setDirty();
		}
	}
	
	/**
	 * Set the 'sample end' position (0..1)
	 * @param end sampleEnd
	 */
	public void setSampleEnd(float end) {
		if (end != this.sampleEnd) {
			this.shouldPlayLoop = true;
			this.sampleEnd = end;
			this.setDirty();
		}
	}
		
	/**
	 * Get the looping mode
	 * @return int
	 */
	public int getLoopMode() {
		return this.loopMode;
	}
	
	/**
	 * Set looping mode {position}
	 * @param position
	 */
	public void setLoopMode(int position) {
		if (position != this.loopMode) {
			this.shouldPlayLoop = true;
			this.loopMode = position;
			this.setDirty();
		} 
	}

	/**
	 * Marked as 'shouldPlayLoop'
	 * @return {true} element is marked 'Play Loop'
	 */
	public boolean getShouldPlayLoop() {
		return this.shouldPlayLoop;
	}
}
