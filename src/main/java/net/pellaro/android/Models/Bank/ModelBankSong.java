/*
 * Models a song as the root bank that owns every other bank (instruments and loops), an ordered
 * list of parts that each bind one loop to a grid of UNIT_TIMES columns, the master effect chain,
 * and song-wide settings such as bpm, time signature, mastering, license and audio profile.
 * loadFromXml walks a stream of "bank" tags, builds each typed bank through its factory and hands
 * the song's own tag to doLoadFromXml, which resolves every part's loop among the banks already
 * read. toXml writes the opposite way: every part's loop first, then the song tag with basics,
 * effects and parts, deleted ones included. Setters mark the song dirty and pass that on to part
 * loops, but only when the relevant init flag is clear; factory and load code wrap their work in
 * startInit/stopInit. setClean and sincIds are the post-save steps: they drop pending deletions
 * and swap temporary ids for the ones in a supplied map.
 */
package net.pellaro.android.Models.Bank;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.pellaro.android.Models.Collab.ModelCollabSession;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.Models.ModelXmlService;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.ExceptionLoopsErrorSync;
import net.pellaro.android.Utils.ExceptionLoopsInfo;
import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ModelBankSong extends ModelBank implements ModelEffect.ModelEffectContainerInterface{
	/**
	 * Codes stored in timeSignature; getTimesInBar gives TIME_34 twelve unit times per bar and any
	 * other code sixteen.
	 */
	public static final int TIME_34=1;
	public static final int TIME_44=0;
	public static final int MASTERING_MODE_AUTO=0;
	public static final int MASTERING_MODE_MANUAL=1;
	public static final int MASTERING_MODE_NONE=2;
	/**
	 * Upper bound on parts, checked only by canAddLoops.
	 */
	public static final int MAX_LOOPS = 32;
	
	/**
	 * Number of grid columns per part; fillEvents, toggleTime and isEmptyTime treat valid columns
	 * as 0 to UNIT_TIMES-1.
	 */
	public static final int UNIT_TIMES = 48;
	/**
	 * Divisor from unit times per bar to beats per bar: 16/4 gives 4 beats in 4/4, 12/4 gives 3 in
	 * 3/4.
	 */
	public static final int TIME_MAX = 4;
	
	private int license;
	/**
	 * Id counter for parts; addLoop increments it before use, while loading sets it to each part
	 * id in document order, so it ends as the last part's id.
	 */
	private int lastPartId;
	/**
	 * Every bank the song owns, loops and instruments alike; getBankById searches this list, so
	 * part loading depends on it.
	 */
	private ArrayList<ModelBank> banks; 
	private ArrayList<ModelBankSongPart> parts;
	/**
	 * Parts removed by deletePart, kept so toXml can still write them until setCleanNonDepth
	 * discards them.
	 */
	private ArrayList<ModelBankSongPart> deletedParts;
	private int masterVolume;
	private int timeSignature;
	private int bpm;
	private boolean exploreOnly;
	private boolean isLocked;
	public boolean bpmWarningOk;
	
	private boolean isDemoSong;
	/**
	 * Loading keeps the largest effect id seen, so addEffect's next id starts above every loaded
	 * one.
	 */
	private int lastEffectId;
	protected ArrayList<ModelEffect> effects;
	/**
	 * Removed effects awaiting one more write; while this list is non-empty isDirty reports true.
	 */
	protected ArrayList<ModelEffect> deletedEffects;
	protected String lastModified;
	
	private boolean loaded;
	public int engineVersion;
	
    public ModelCollabSession collab;
    /**
     * The argument is not read; a session with id -1 is always created, which makes isCollab true.
     */
    public void setCollab(boolean b){
    	collab = new ModelCollabSession(this, -1L);
    }
    
	/**
	 * Holds one of the MASTERING_MODE_* codes; masteringAutoMode below is set from the same
	 * constants.
	 */
	private int masteringMode;
	private int masteringAutoMode;
	private boolean canChangeLicense;
	private int audioProfile;
	/**
	 * -1 means explore mode without a specific unit type.
	 */
	private int exploreOnlyType;
	/**
	 * Channel held for copy and paste; clipboardIsEmpty also counts it as empty once its bank is
	 * deleted.
	 */
	protected ModelBankLoopChannel clipboardBank;
	
	/**
	 * Sets fields back to defaults inside startInit/stopInit: empty banks, parts and effects, 4/4,
	 * engine version 2, license 1 and changeable, not loaded. bpm, master volume, mastering and
	 * audio profile are left alone; createNew sets those. The song is made its own song reference
	 * through setSong(this).
	 */
	public void reset(){
		this.startInit();
		
		exploreOnly=false;
		exploreOnlyType=-1;
		
		this.lastPartId = 0;
		this.isDemoSong = false;
		this.engineVersion = 2;
		this.lastEffectId = 0;
		this.lastPartId = 0;
		this.isLocked = false;
        this.bpmWarningOk = false;
        this.timeSignature = TIME_44;
		this.setSong(this);
		
		this.setType(ModelBank.BANK_SONG);
		this.banks = new ArrayList<ModelBank>();
		this.parts = new ArrayList<ModelBankSongPart>();
		this.deletedParts = new ArrayList<ModelBankSongPart>();
		this.setLoaded(false);
		this.effects = new ArrayList<ModelEffect>();
        this.deletedEffects = new ArrayList<ModelEffect>();
        this.license = 1;
        this.canChangeLicense = true;
		this.stopInit();
	}
	
	/**
	 * Private, so instances come only from createNew or createFromXml, both of which run reset
	 * through this constructor.
	 */
	private ModelBankSong(boolean createNew){
		super(createNew);
		this.reset();
	}
	
	/**
	 * Applies the new-song defaults: no mastering, auto config MASTERING_MODE_AUTO, volume 70, 120
	 * bpm and audio profile 0, which getSampleRate maps to 22050 Hz.
	 */
	public static ModelBankSong createNew(){
		ModelBankSong bs = new ModelBankSong(true);
		bs.startInit();
        bs.setMasteringMode(ModelBankSong.MASTERING_MODE_NONE);
        bs.setMasteringAutoMode(ModelBankSong.MASTERING_MODE_AUTO);
        bs.setMasterVol(70);
		bs.setBpm(120);
        bs.setAudioProfile(0);
		bs.stopInit();
		return bs;
	}
	
	/**
	 * Builds a summary song from the attributes of a single element: id, name, lock, tutorial
	 * flag, optional collab session and last-modified text. No banks or parts are read, so
	 * isLoaded stays false until loadFromXml meets the song's own bank tag. The id, locked and
	 * tutorial attributes are required; a missing one throws.
	 */
	public static ModelBankSong createFromXml(XmlPullParser xpp){
		ModelBankSong sn = createNew();
		sn.startInit();
		sn.id = Long.parseLong(xpp.getAttributeValue(null,"id"));
		sn.setName(xpp.getAttributeValue(null,"name"));
		sn.isLocked = Integer.parseInt(xpp.getAttributeValue(null,"locked"))==1;
		sn.isDemoSong = xpp.getAttributeValue(null,"tutorial").equalsIgnoreCase("1");
		
		// An absent or empty collab_session leaves collab null, so isCollab stays false.
		String attributeValue = xpp.getAttributeValue(null,"collab_session");
		if(attributeValue != null && attributeValue.length()>0){
            sn.collab = new ModelCollabSession(sn,Long.parseLong(attributeValue));
            sn.collab.loadResumeFromXml(xpp);
        }
		sn.lastModified = xpp.getAttributeValue(null, "last_modified");
		try {
			// Marks the freshly read values as saved so they do not count as edits; a sync error
			// here is only printed.
			sn.setClean();
		} catch (ExceptionLoopsErrorSync e) {
			e.printStackTrace();
		}
		sn.stopInit();
		return sn;
	}

	/**
	 * Runs the list parser and returns the first new bank whose type equals returnType. It throws
	 * when nothing was parsed or nothing matches. The song's own tag never lands in the list, so
	 * asking for BANK_SONG always ends in the second throw.
	 */
	public ModelBank loadFromXml(XmlPullParser xpp, int returnType) throws XmlPullParserException, IOException, ExceptionLoops {
		ArrayList<ModelBank> newBanks = this.loadFromXml(xpp);
		if(newBanks.size()==0)
			throw new ExceptionLoopsError("No new bank created");
		for (int i = 0; i < newBanks.size(); i++) 
			if(newBanks.get(i).getType()==returnType)
				return newBanks.get(i);
			
		throw new ExceptionLoopsError("Bank type "+ModelBank.BANK_TYPES[returnType]+" not founded in new banks");
		
	}

	/**
	 * Reads until END_DOCUMENT and reacts only to "bank" start tags, choosing a factory by
	 * comparing the device attribute case-insensitively with BANK_TYPES; for example, a device
	 * equal to BANK_TYPES[BANK_DRUMS] goes to ModelBankDrums.createFromXml. A song device goes to
	 * doLoadFromXml instead and is not added to the returned list. Any other device throws.
	 */
	public ArrayList<ModelBank> loadFromXml(XmlPullParser xpp) throws XmlPullParserException, IOException, ExceptionLoops {
		ArrayList<ModelBank> newBanks=new ArrayList<ModelBank>();
		int eventType = xpp.getEventType();
		while (eventType!= XmlPullParser.END_DOCUMENT) {
			
			switch (eventType) {
    			case XmlPullParser.START_TAG:
    				if(xpp.getName().equalsIgnoreCase("bank")){
    					boolean founded=false;
    					long id = Long.parseLong(xpp.getAttributeValue(null,"id"));

                        String device = xpp.getAttributeValue(null,"device");

                        ModelBank b = null;
                        if(device.equalsIgnoreCase(ModelBank.BANK_TYPES[ModelBank.BANK_MODULATOR])){
                        	b = ModelBankModulator.createFromXml(xpp, id);
                        	founded=true;
    					}
    					
                        if(device.equalsIgnoreCase(ModelBank.BANK_TYPES[ModelBank.BANK_DRUMS])){
                        	b = ModelBankDrums.createFromXml(xpp, id);
                        	founded=true;
    					}
                        
                        if(device.equalsIgnoreCase(ModelBank.BANK_TYPES[ModelBank.BANK_SYNTH])){
                        	b = ModelBankSynth.createFromXml(xpp, id);
                        	founded=true;
    					}
                        
                        if(device.equalsIgnoreCase(ModelBank.BANK_TYPES[ModelBank.BANK_RECORD])){
                        	b = ModelBankRecord.createFromXml(xpp, id);
                        	founded=true;
    					}
                        
                        if(device.equalsIgnoreCase(ModelBank.BANK_TYPES[ModelBank.BANK_ARPEGGIATOR])){
                        	b = ModelBankArpeggiator.createFromXml(xpp, id);
                        	founded=true;
    					}
                        
                        if(device.equalsIgnoreCase(ModelBank.BANK_TYPES[ModelBank.BANK_SAMPLER])){
                        	b = ModelBankSampler.createFromXml(xpp, id);
                        	founded=true;
    					}
                        
                        if(device.equalsIgnoreCase(ModelBank.BANK_TYPES[ModelBank.BANK_LOOP])){
                        	b = ModelBankLoop.createFromXml(this, xpp, id);
                        	founded=true;
    					}
                        
                        if(b!=null){
                        	// In a collab session each loaded bank also has its cache cleared.
                        	if(this.isCollab())
                        		b.clearCache();
                        	newBanks.add(b);
                        	this.banks.add(b);
                        	b.setSong(this);
                        	// Non-loop banks are migrated from 4/4 to the song's signature. The
                        	// check reads timeSignature as it stands when the bank tag is reached;
                        	// doLoadFromXml sets it only at the closing parts tag.
                        	if(this.getTimeSignature()!=ModelBankSong.TIME_44 && b.getType()!=ModelBank.BANK_LOOP)
                        		b.migrateTimeSignature(ModelBankSong.TIME_44, this.getTimeSignature());
                        }
    					
                        // Loops are created by the branch above, but their parts are bound here,
                        // and getBankById must find each loop already in banks, so loop tags have
                        // to come before the song tag.
                        if(device.equalsIgnoreCase(ModelBank.BANK_TYPES[ModelBank.BANK_SONG])){
    						this.doLoadFromXml(xpp);
    						founded=true;
    					}
                        
                        if(!founded)
    						throw new ExceptionLoopsError("Device not found: "+device);
    					
    				}
    				break;
	    		case XmlPullParser.END_TAG:
	    			break;
	    		case XmlPullParser.TEXT:
	    		break;
			}
			// The handlers above may move the parser, so the event type is read again rather than
			// reused, and next is called only while not already at the end.
			eventType = xpp.getEventType();
			if(eventType!=XmlPullParser.END_DOCUMENT)
				eventType = xpp.next();
		}
		return newBanks;
	}
	
	/**
	 * Consumes the song tag's contents up to the closing parts tag: basics attributes, each part
	 * and each effect. bpm, name and the other basics go straight into fields rather than through
	 * setters, so no dirty flag or loop propagation happens while reading.
	 */
	private void doLoadFromXml(XmlPullParser xpp) throws ExceptionLoops, XmlPullParserException, IOException {
		this.startInit();
        this.id = Long.parseLong(xpp.getAttributeValue(null,"id"));
		String timeSgn=null; // the time is assigned when the parts tag closes
		int eventType = xpp.getEventType();
		while (eventType!= XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
    			case XmlPullParser.START_TAG:
    				if(xpp.getName().equalsIgnoreCase("basics")){
						this.name=xpp.getAttributeValue(null,"name");
						this.bpm=Integer.parseInt(xpp.getAttributeValue(null,"bpm"));
						timeSgn=xpp.getAttributeValue(null,"time_sign");
						// master_vol, master_type, master_type_auto_config and engine_version are
						// optional and keep their earlier values when absent or empty; license,
						// can_change_license and audio_profile are parsed unconditionally.
						String v = xpp.getAttributeValue(null,"master_vol");
						if(v!=null && v.length()>0)
							this.masterVolume = Integer.parseInt(v);
						v = xpp.getAttributeValue(null,"master_type");
						if(v!=null && v.length()>0)
							this.masteringMode = Integer.parseInt(v);
						v = xpp.getAttributeValue(null,"master_type_auto_config");
						if(v!=null && v.length()>0)
							this.masteringAutoMode = Integer.parseInt(v);
							
						v = xpp.getAttributeValue(null,"engine_version");
						if(v!=null && v.length()>0)
							this.engineVersion = Integer.parseInt(v);
						
                        this.license = Integer.parseInt(xpp.getAttributeValue(null,"license"));
                        this.canChangeLicense = Integer.parseInt(xpp.getAttributeValue(null,"can_change_license"))==1;

                        this.audioProfile = Integer.parseInt(xpp.getAttributeValue(null,"audio_profile"));
    				}
    				else if(xpp.getName().equalsIgnoreCase("part")){
    					// The bank attribute must name a loop already in banks and not new; a
    					// missing one throws ExceptionLoopsError, and a non-loop bank with that id
    					// fails the cast.
    					int id = Integer.parseInt(xpp.getAttributeValue(null,"id"));
    					long bankId = Long.parseLong(xpp.getAttributeValue(null,"bank"));
    					ModelBankLoop b = (ModelBankLoop) this.getBankById(bankId);
						if(b==null)
							throw new ExceptionLoopsError("Error loading song " + this.getName() + ": Loop " + bankId +" does not exists");
    					ModelBankSongPart part=ModelBankSongPart.createNew(this, id);
    					part.startInit();
                        part.setLoop(b);
                        
                        this.lastPartId = id;
    					
    					String ev = xpp.getAttributeValue(null,"events");
    					// Events are pipe-separated values taken in order as grid columns; for
    					// example "1|2|0" sets columns 0, 1 and 2 to 1, 2 and 0.
    					String[] events = Util.fastSplit(ev,'|');
                        for (int i = 0; i < events.length; i++)
                        	part.setTime(i, Integer.parseInt(events[i]));
    					
                        // Marks the grid just read as saved before the part joins the list.
                        part.setClean();
    					part.stopInit();
    					this.parts.add(part);
    				}
    				
    				// Checked case-sensitively, unlike the other tag names; each effect's id
    				// raises lastEffectId only when larger.
    				if(xpp.getName().equals("effect")){
    					int id=Integer.parseInt(xpp.getAttributeValue(null,"id"));
    					ModelEffect e = ModelEffect.createFromXml(xpp, this,id);
    					if(id>lastEffectId){
                            lastEffectId = id;
                        }
    					effects.add(e);
    				}
    				
    				break;
	    		case XmlPullParser.END_TAG:
	    			// On the closing parts tag the method returns with the parser sitting on it;
	    			// loadFromXml then advances from there.
	    			if(xpp.getName().equalsIgnoreCase("parts")){
	    				// The time signature is applied once all the parts are loaded
	    				if(timeSgn!=null && timeSgn.length()>0){
	    					// The migration goes from the current value, TIME_44 after reset, to
	    					// the stored one, and covers every part loop just loaded.
	    					this.setTimeSignature(Integer.parseInt(timeSgn));
	    				}
	    				this.setClean();
	    				this.setLoaded(true);
	    				this.stopInit();
	    				return;
	    			}
						    				
	    			break;
	    		case XmlPullParser.TEXT:
	    			
	    		break;
			}
			eventType = xpp.next();
		}
	}

	/**
	 * A clean song is raised to STATUS_UPDATE if any effect is not clean. Each part's loop is
	 * written first, which puts loop tags ahead of the song tag, the order doLoadFromXml needs.
	 * The song tag itself is written only when isDirty reports true.
	 */
	@Override
    public void toXml(XmlSerializer serializer, boolean debug) throws IllegalArgumentException, IllegalStateException, IOException, ExceptionLoops {
		ModelBankLoop b = null;
		
		if(this.status==STATUS_CLEAN){
			for (int i = 0; i < effects.size(); i++) {
				ModelEffect e = effects.get(i);
				if(e.status!=STATUS_CLEAN){
					this.status=STATUS_UPDATE;
					break;
				}
			}
		}
		
		for (int i = 0; i < this.parts.size(); i++) {
			b = this.parts.get(i).getLoop();
			b.toXml(serializer, debug);
		}
		
		if(this.isDirty()){
    		// Common attributes
			serializer.startTag(null, "bank");
			serializer.attribute(null, "device", this.getTypeName());
			serializer.attribute(null, "id", Long.toString(this.id));
			// A clean song is likewise raised to update if any part changed, so the status
			// attribute reflects edits below the song.
			if(this.status==STATUS_CLEAN){
				for (int i = 0; i < parts.size(); i++)
					if(parts.get(i).status!=STATUS_CLEAN){
						this.status=STATUS_UPDATE;
						
						break;
					}
			}
			serializer.attribute(null, "status", Integer.toString(this.status));
			
    		// Basics
    		serializer.startTag(null, "basics");
    		serializer.attribute(null, "name", this.getName());
    		serializer.attribute(null, "bpm", Integer.toString(this.getBpm()));
    		serializer.attribute(null, "time_sign", Integer.toString(this.timeSignature));
    		serializer.attribute(null, "audio_profile", Integer.toString(this.getAudioProfile()));
    		serializer.attribute(null, "master_vol", Integer.toString(this.getMasterVolume()));
    		serializer.attribute(null, "master_type", Integer.toString(this.getMateringMode()));
    		serializer.attribute(null, "master_type_auto_config", Integer.toString(this.getMasteringAutoMode()));
            // The basics tag carries no engine_version or can_change_license attribute.
            serializer.attribute(null, "license",Integer.toString(this.getLicense()));
    		serializer.endTag(null, "basics");

            serializer.startTag(null, "effects");
    		for (int i = 0; i < effects.size(); i++) {
    			// Each live effect is written with its list index; deleted ones are written with
    			// 0.
    			effects.get(i).toXml(serializer,i);
            }
    		for (int i = 0; i < deletedEffects.size(); i++) {
    			deletedEffects.get(i).toXml(serializer,0);
            }
            serializer.endTag(null, "effects");
            
    		serializer.startTag(null, "parts");
    		for (int i = 0; i < parts.size(); i++) {
    			parts.get(i).toXml(serializer);
    		}
    		// Deleted parts are written alongside live ones so their deleted status is sent;
    		// setCleanNonDepth later discards them.
    		for (int i = 0; i < deletedParts.size(); i++) {
    			deletedParts.get(i).toXml(serializer);
    		}
    		serializer.endTag(null, "parts");
    		
    		// close the bank tag
			serializer.endTag(null, "bank");
		}
	}

    /**
     * Replaces temporary ids with the ids mapped from them: only banks whose isIdTemp is true and
     * which have an entry change, then the song itself the same way. For example, a temporary bank
     * id 5 with map entry 5 to 812 becomes 812, while a temporary id missing from the map is kept.
     * Part loops are updated only through being the same objects held in banks.
     */
    public void sincIds(Map<Long, Long> map) throws ExceptionLoopsErrorSync {
		for (int i = 0; i < banks.size(); i++) {
			ModelBank b = banks.get(i);
			if(b.isIdTemp()){
				Long oldId = b.id;
				if(map.containsKey(oldId)){
					Long newId = map.get(oldId);
					if(ModelSettings.debug)
						Log.v("Mapping",oldId+" to "+newId);
					b.id = newId;
				}
			}
		}
		if(this.isIdTemp()){
			Long oldId = this.getId();
			if(map.containsKey(oldId)){
				Long newId = map.get(oldId);
				if(ModelSettings.debug)
					Log.v("Mapping Song",oldId+" to "+newId);
				this.id = newId;
			}
		}
	}

	@Override
	public void dumpDebug() {
		XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag("", "debug");
			this.toXml(serializer,true);
			serializer.endTag("", "debug");
			serializer.endDocument();
			if(ModelSettings.debug)
				Log.v("Model","\n\n"+writer.toString());
                
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Same serialization as dumpDebug but returns the text, or "" when serialization fails.
	 */
	public String getDebug() {
		XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag("", "debug");
			this.toXml(serializer,true	);
			serializer.endTag("", "debug");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
		
	}

    /**
     * The song is the root of the bank tree, so it has no parent and no siblings.
     */
    @Override
    public ModelBank getParent() {
		return null;
	}

	@Override
	public ModelBank[] getSiblings() {
		return new ModelBank[0];	
	}
	
	/**
	 * Returns the loops of the parts in part order; instrument banks are not included.
	 */
	@Override
	protected ArrayList<ModelBank> getSons() {
		ArrayList<ModelBank> toSet = new ArrayList<ModelBank>();
		for (int i = 0; i < parts.size(); i++) {
			toSet.add(parts.get(i).getLoop());
    	}
		return toSet;
	}

    /**
     * Marks the song, its parts and effects as saved, removes each deleted part's loop from banks,
     * then drops both deletion lists. Once dropped, those deletions cannot be written again, so
     * this belongs after a successful save. Part loops keep their own state here; setClean covers
     * them.
     */
    public void setCleanNonDepth() throws ExceptionLoopsErrorSync {
    	super.setClean();
    	for (int i = 0; i < parts.size(); i++) {
			parts.get(i).setClean();
		}
    	for (int i = 0; i < deletedParts.size(); i++) {
    		this.removeBank(deletedParts.get(i).getLoop());
		}
    	deletedParts = new ArrayList<ModelBankSongPart>();
    	for (int i = 0; i < effects.size(); i++) {
			effects.get(i).setClean();
		}
    	deletedEffects = new ArrayList<ModelEffect>();
    }
	@Override
	public void setClean() throws ExceptionLoopsErrorSync{
		this.setCleanNonDepth();
		for (int i = 0; i < parts.size(); i++) {
			ModelBankLoop loop = parts.get(i).getLoop();
			loop.setClean();
		}
	}

    public void setLoaded(boolean b){
    	this.loaded=b;
    }
    public boolean isLoaded(){
    	return this.loaded;
    }

	@Override
	public long getId() {
		return id;
	}
	
	/**
	 * Audio profile 0 gives 22050 Hz; any other value gives 44100 Hz.
	 */
	public int getSampleRate() {
        int sampleRate = 44100;
        if (this.audioProfile == 0)
            sampleRate = 22050;
        return sampleRate;
    }

	@Override
	public float getLengthSeconds() {
		float total = 0;
		for (int i = 0; i < this.parts.size(); i++) {
			ModelBankSongPart p = this.parts.get(i);
			total += Conversions.compassToSeconds( 
								this.getBpm(), 
								p.getTotalRepetitions()*4, 
								p.getLoop().getBeatsInBar());
		}
		return total;
	}

    public int getBpm() {
		return bpm;
	}

	/**
	 * Through the overridden setDirty this also clears each loop's cache; each loop not in init is
	 * then marked dirty too. Nothing reaches the loops while the song's own init flag is set.
	 */
	public void setBpm(int newBpm) {
		bpm = newBpm;
		this.setDirty();
		if (!init)
        for (int i = 0; i < parts.size(); i++) {
            if (!parts.get(i).getLoop().init)
                parts.get(i).getLoop().setDirty();
        }
	}
	
    /**
     * Uses setDirtyDepth so every loop not in init is marked dirty as well.
     */
    public void setAudioProfile(int i) {
        this.audioProfile = i;
        this.setDirtyDepth();
    }

    @Override
    public void setDirty() {
        super.setDirty();
        if (!init)
        for (int i = 0; i < parts.size(); i++) {
            ModelBankLoop b = parts.get(i).getLoop();
            if(!b.init)
            	b.clearCache();
        }
    }

    @Override
    public void setDirtyDepth() {
		super.setDirty();
		if (!init)
		for (int i = 0; i < parts.size(); i++) {
			ModelBankLoop b = parts.get(i).getLoop();
			if(!b.init)
				b.setDirty();
		}
	}

    public int getAudioProfile() {
        return audioProfile;
    }

    /**
     * Refused when canChangeLicense is false, a flag read from can_change_license and otherwise
     * only set true by reset.
     */
    public void setLicense(int i) throws ExceptionLoopsError{
        if(!this.canChangeLicense)
            throw new ExceptionLoopsError("Can't change the license because it's based in a share-alike license");
        this.license = i;
        this.setDirty();
    }
    
    public int getLicense(){
        return this.license;
    }

    public boolean canChangeLicense() {
        return this.canChangeLicense;
    }

    @Override
    public int getTimeSignature() {
		return timeSignature;
	}

    @Override
    public int getBeatsInBar(){
		return this.getTimesInBar()/ModelBankSong.TIME_MAX;
	}
	
	@Override
	public int getTimesInBar(){
		return ModelBankSong.getTimesInBar(this.getTimeSignature());
	}
	
	/**
	 * Any code other than TIME_34 falls back to sixteen unit times, the same as 4/4.
	 */
	static int getTimesInBar(int ts){
		int unitTimesInBar;
		switch(ts){
			case ModelBankSong.TIME_34 :
				unitTimesInBar = 12;
				break;
		    default:
				unitTimesInBar = 16;
				break;
		}
		return unitTimesInBar;
	}
	
	/**
	 * Does nothing when the code is unchanged. Loops are migrated before the field changes,
	 * because migrateTimeSignature needs the old value as its source. Migration runs even in init;
	 * only the deep dirty pass afterwards is skipped then.
	 */
	public void setTimeSignature(int ts) {
		if (this.timeSignature != ts) {
			for (int i = 0; i < parts.size(); i++) {
				ModelBankLoop loop = parts.get(i).getLoop();
				loop.migrateTimeSignature(timeSignature, ts);
			}
			this.timeSignature = ts;
			this.setDirty();
			if (!init)
			for (int i = 0; i < parts.size(); i++) {
				if(!parts.get(i).getLoop().init)
					parts.get(i).getLoop().setDirtyDepth();
			}
		}
	}

	/**
	 * Increments lastPartId and binds a new part to the loop, but does not add the loop to banks
	 * (createNewLoop does both) and does not check MAX_LOOPS; callers use canAddLoops.
	 */
	public void addLoop(ModelBankLoop loop) {
        this.setDirty();
		this.lastPartId++;
        ModelBankSongPart p = ModelBankSongPart.createNew(this,lastPartId);
        p.setLoop(loop);
		parts.add(p);
	}

	public int getCountLoops() {
		return parts.size();
	}
	
	/**
	 * Loops that are still new are skipped, so an unsaved loop is not found by id.
	 */
	public ModelBankLoop getLoopById(long id){
		for (int i = 0; i < parts.size(); i++) {
			ModelBankLoop loop = parts.get(i).getLoop();
			if(loop.id == id && !loop.isNew())
				return loop;
		}
		return null;
	}
	

	public ModelBankLoop createNewLoop(String name) {
		ModelBankLoop loop = ModelBankLoop.createNew();
		loop.setSong(this);
		loop.setName(name);
		this.banks.add(loop);
		this.addLoop(loop);
		return loop;
	}

	/**
	 * A bank that is not present only logs a warning.
	 */
	public void removeBank(ModelBank b) {
		if(!banks.remove(b)){
			Log.w("Removing", "Not founded bank "+b.getId());
		}
	}

	public void addBank(ModelBank b) {
		this.banks.add(b);
	}
	
	public int getCountBanks() {
		return banks.size();
	}
	
	public ModelBank getBankByPosition(int pos) {
		return banks.get(pos);
	}
	
	/**
	 * Banks that are still new are skipped, matching getLoopById.
	 */
	public ModelBank getBankById(long id) {
		for (int i = 0; i < banks.size(); i++) {
			ModelBank b = banks.get(i);
			if(b.id==id && !b.isNew()){
				return banks.get(i);
			}
		}
		return null;
	}

	/**
	 * Loop and continuous-controller types are refused with a RuntimeException. The name comes
	 * from Util.nextNameNumber over existing banks of the same type, with the factory's default
	 * name plus a space as the base.
	 */
	public ModelBank createNewBank(int type) {
		ModelBank mb;
		switch (type) {
			case BANK_SYNTH:
                mb=ModelBankSynth.createNewSynth();
				break;
            case BANK_SAMPLER:
                mb=ModelBankSampler.createNewSampler();
                break;
			case BANK_ARPEGGIATOR:
                mb=ModelBankArpeggiator.createNewArpeggiator();
				break;
			case BANK_DRUMS:
                mb=ModelBankDrums.createNew();
				break;
			case BANK_MODULATOR:
                mb=ModelBankModulator.createNew();
				break;
			case BANK_RECORD:
                mb=ModelBankRecord.createNew();
				break;
			case BANK_CONTINUOUS_CONTROLLER:
			case BANK_LOOP:
			default:
                throw new RuntimeException("Wrong bank type: "+type);
		}
		mb.setSong(ModelBankSong.this);
        mb.setName(Util.nextNameNumber(this.getBanks(mb.getType()), mb.getName()+" "));
		this.addBank(mb);
		return mb;
	}

	private ArrayList<ModelBank> getBanks(int type) {
		ArrayList<ModelBank> toReturn = new ArrayList<ModelBank>();
		for (int i = 0; i < this.banks.size(); i++) {
			ModelBank b = this.banks.get(i);
			if(b.getType()==type)
				toReturn.add(b);
		}
		return toReturn;
	}


	/**
	 * Only loops whose hasBank reports the given bank are cleared; refreshLoopsWithBank and
	 * getLoopWithBank below select loops the same way.
	 */
	public void clearCacheLoopsWithBank(ModelBank b) {
		for (int i = 0; i < this.parts.size(); i++) {
			ModelBankLoop l = this.parts.get(i).getLoop();
			if(l.hasBank(b))
				l.clearCache();
		}
	}

	public void refreshLoopsWithBank(ModelBank b) {
		for (int i = 0; i < this.parts.size(); i++) {
			ModelBankLoop l = this.parts.get(i).getLoop();
			if(l.hasBank(b))
				l.refresh();
		}
	}

	public ModelBankLoop getLoopWithBank(ModelBank db) {
		for (int i = 0; i < this.parts.size(); i++) {
			ModelBankLoop l = this.parts.get(i).getLoop();
			if(l.hasBank(db))
				return l;
		}
		return null;
	}

	public boolean canAddLoops() {
		return this.parts.size()<MAX_LOOPS;
	}

	@Override
	public boolean isDirty() {
		if(!super.isDirty()){
			for (int i = 0; i < parts.size(); i++) {
				if(parts.get(i).isDirty())
					return true;
			}
			for (int i = 0; i < effects.size(); i++) {
				if(effects.get(i).isDirty())
					return true;
			}
			if(deletedEffects.size()>0)
				return true;
		}
		else return true;
		return false;
	}

	@Override
	public boolean isDirtyDepth() {
		if(!this.isDirty()){
			for (int i = 0; i < parts.size(); i++) {
				ModelBankLoop l = parts.get(i).getLoop();
				if(l.isDirtyDepth())
					return true;
			}
		}else return true;
		return false;
	}

	/**
	 * Out-of-range positions are ignored. The part is removed from the list before fillEvents
	 * runs, so its columns no longer count, then it moves to deletedParts for the next write.
	 */
	public void deletePart(int pos) {
		if(pos>=0 && pos<this.parts.size()){
			this.setDirty();
			ModelBankSongPart p = this.parts.remove(pos);
			this.fillEvents();
			// Only delete the bank after check the events
			p.getLoop().delete();
			p.delete();
			this.deletedParts.add(p);
		}
	}

	/**
	 * Scans columns from the last to the first; once a column with any part value of at least 1 is
	 * found, each later-scanned empty column is a hole, so empty trailing columns are kept. With
	 * only columns 0 and 3 used, columns 47 to 4 are passed over, holes become [2, 1], and these
	 * are deleted highest first.
	 */
	private void fillEvents() {
		ArrayList<Integer> holes = new ArrayList<Integer>();
		boolean afterEvent = false;
		
		for (int i = UNIT_TIMES-1; i >=0 ; i--) {
			int hasNote = -1;
			for (int j = 0; j < this.parts.size(); j++) {
				ModelBankSongPart p = this.parts.get(j);
				if(p.getTime(i)>=1){
					hasNote = i;
					afterEvent = true;
					break;
				}
			}
			if(afterEvent && hasNote==-1){
				holes.add(i);
			}
		}
		for (int i = 0; i < holes.size(); i++) {
			this.deleteColumn(holes.get(i));
		}
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<ModelBankSongPart> getParts(){
		return this.parts;
	}

	/**
	 * A column holds a value for at most one part, so every other part's value there is cleared;
	 * this happens before the previous-column check and stands even when that check throws. Column
	 * 0 always passes that check. The current value cycles 1 to 4, then wraps to 0, or to 1 if the
	 * next column is used, so a column cannot be emptied while a later one is in use: 4 becomes 1
	 * with column time+1 used and 0 without.
	 */
	public void toggleTime(ModelBankSongPart currentPart, int time) throws ExceptionLoopsInfo {
		int size = parts.size();
		boolean hasNextTimeNote = false;
		boolean hasPrevNextTimeNote = false;
		for (int i = 0; i < size; i++) {
			ModelBankSongPart p = parts.get(i);
			int number = p.getTime(time);
			
			if(time-1<0 || p.getTime(time-1)>0) 
				hasPrevNextTimeNote=true;
			if(time+1< ModelBankSong.UNIT_TIMES && p.getTime(time+1)>0) 
				hasNextTimeNote=true;
			if(p != currentPart && number>0)
				p.setTime(time, 0);
		}
		if(!hasPrevNextTimeNote)
			throw new ExceptionLoopsInfo("Please, fill previous times before");
		
		int newValue = currentPart.getTime(time)+1;
		if( newValue > 4){
			newValue = 0;
			if(hasNextTimeNote)
				newValue = 1;
		}
		
		currentPart.setTime(time, newValue);
	}

	public void resetGrid() {
		for (int j=0; j<this.parts.size(); j++) {
			this.parts.get(j).reset();
		}
	}
	
	/**
	 * Times at or beyond UNIT_TIMES always count as empty.
	 */
	public boolean isEmptyTime(int time) {
		if(time< ModelBankSong.UNIT_TIMES){
			for (int j=0; j<this.parts.size(); j++) {
				if(this.parts.get(j).getTime(time)>0){
					return false;
                }
            }
			return true;
		}
		return true;
	}

    public ModelBankLoop getActiveLoopAt(int time) throws ExceptionLoops {
        return this.getActivePartAt(time).getLoop();
    }

    /**
     * Returns the first part, in list order, with a positive value at that column, and throws
     * ExceptionLoopsInfo when none has one.
     */
    public ModelBankSongPart getActivePartAt(int time) throws ExceptionLoops {
        for (int i = 0; i < parts.size(); i++) {
            if(parts.get(i).getTime(time)>0){
				return parts.get(i);
			}
        }
        throw new ExceptionLoopsInfo("No looop at " + time);
    }

	public boolean isEmpty() {
		return this.parts.isEmpty();
	}

	public ArrayList<ModelBank> getBanks() {
		return banks;
	}

	/**
	 * True only for a record bank that is not deleted and has its sample loaded.
	 */
	public boolean hasSample() {
		for (int i = 0; i < banks.size(); i++) {
			ModelBank b = banks.get(i);
			if(b.getStatus()!=STATUS_DELETE && b.getType()==ModelBank.BANK_RECORD){
				ModelBankRecord r = (ModelBankRecord) b;
				if(r.isSampleLoaded)
					return true;
			}
		}
		return false;
	}

	/**
	 * Matches by object identity and returns -1 when the loop belongs to no part.
	 */
	public int getLoopPos(ModelBankLoop loop) {
		for (int i = 0; i < parts.size(); i++) {
			if(parts.get(i).getLoop() == loop)
				return i;
		}
		return -1;
	}
	
	/**
	 * Column edits go to every part so all rows stay aligned; resetFromColumn and deleteColumn
	 * below do the same.
	 */
	public void insertColumn(int time) {
		for (int i = 0; i < parts.size(); i++) {
			parts.get(i).insertColumn(time);
		}
	}
	
	public void resetFromColumn(int time) {
		for (int i = 0; i < parts.size(); i++) {
			parts.get(i).resetFrom(time);
		}
	}

	public void deleteColumn(int time) {
		for (int i = 0; i < parts.size(); i++) {
			parts.get(i).deleteColumn(time);
		}
	}

	public void clipboardCopy(ModelBankLoopChannel mbslChannel) {
		this.clipboardBank = mbslChannel;
	}

	public ModelBankLoopChannel clipboardGet() {
		return this.clipboardBank;
	}

	public boolean clipboardIsEmpty() {
		return this.clipboardBank == null || this.clipboardBank.getBank().isDeleted();
	}

	public boolean isDemoSong() {
		return this.isDemoSong;
	}

	/**
	 * Explore mode with no unit type; nothing but reset turns explore mode off again.
	 */
	public void setExploreOnlyMode() {
        this.exploreOnly=true;
		this.exploreOnlyType=-1;
    }

    public void setExploreOnlyMode(int unitType) {
        this.exploreOnly=true;
		this.exploreOnlyType=unitType;
    }
	
    public boolean isExploreOnlyMode() {
        return this.exploreOnly;
    }

	public int getExploreType() {
		return this.exploreOnlyType;
	}

	public void setMasterVol(int progress) {
		this.masterVolume = progress;
		this.setDirty();
	}

	public int getMasterVolume() {
		return this.masterVolume;
	}
	
	public void setMasteringMode(int mode) {
		this.masteringMode = mode;
		this.setDirty();
	}
	
	public int getMateringMode() {
		return this.masteringMode;
	}
	
	public void setMasteringAutoMode(int mode) {
		this.masteringAutoMode = mode;
		this.setDirty();
	}
	
	public int getMasteringAutoMode() {
		return this.masteringAutoMode;
	}
	
	/**
	 * The effect moves to deletedEffects so its deletion is written. Every remaining effect is
	 * marked dirty because toXml writes each one with its list index, and those indices shift.
	 */
	public void deleteEffect(int pos) {
		ModelEffect e = this.effects.remove(pos);
		e.delete();
		this.deletedEffects.add(e);
		
		for (int i = 0; i < this.effects.size(); i++)
			this.effects.get(i).setDirty();
		this.setDirty();
	}
	
	/**
	 * to is an index into the list after removal; for example, moving 0 to 2 in [A, B, C] gives
	 * [B, C, A]. Every effect is then marked dirty because its written index may change.
	 */
	public void moveEffect(int from, int to) {
		this.effects.add(to,this.effects.remove(from));
		this.setDirty();
		for (int i = 0; i < this.effects.size(); i++)
			this.effects.get(i).setDirty();
	}

	public ArrayList<ModelEffect> getEffects() {
		return this.effects;
	}

	/**
	 * New effects take lastEffectId + 1, so ids never repeat within the song.
	 */
	public void addEffect(String type) {
		this.lastEffectId++;
		ModelEffect e = ModelEffect.createNew(this,this.lastEffectId, type);
		this.effects.add(e);
		this.setDirty();
	}
	
	@Override
	public long getBankId() {
		return this.id;
	}

	public ModelEffect getEffect(int pos) {
		return effects.get(pos);
	}

	/**
	 * Counts effects whose getId equals the given string.
	 */
	public int getCountEffects(String string) {
		int i = 0;
		for (int j = 0; j < effects.size(); j++) {
			if((effects.get(j).getId().equals(string)))
				i++;
		}
		return i;
	}
	
	public boolean isCollab(){
		return collab!=null;
	}

	public void setLockedForPublish(boolean locked) {
		this.isLocked = locked;
		this.setDirty();
	}

	public boolean isLockedForPublish() {
		return this.isLocked;
	}

	/**
	 * Returns "" when no last_modified value was read.
	 */
	public String getLastModified() {
		return (lastModified!=null)?lastModified:"";
	}

	/**
	 * Writes a "collab" service request holding a single "new_session" action whose song parameter
	 * is this song's id; close finishes the request.
	 */
	public void prepareActionActiveCollab(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		ModelXmlService s = new ModelXmlService(serializer,"collab");
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("song",this.id+"");
		s.addAction("new_session",parameters);
		s.close();
	}

}
