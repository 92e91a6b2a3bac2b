/*
 * A mixer channel inside a loop holds solo and mute, volume and pan with optional bend curves, two
 * fx values, four time-slot flags, an ordered effect chain and an EQ, and tracks a status so that
 * only changed state is persisted. Channels come from createNew or createFromXml; the parser reads
 * attributes, then child effect and eq tags, until the closing channel tag, and toXml writes the
 * same format back. Most setters route through setDirty, which outside init promotes a clean
 * status to update, clears the loop and bank draw caches and invalidates the vumeters. Time slots
 * are read against the bank's duration of 1, 2 or 4 by toggleTime, activeInTime, validateTimes and
 * resetEvents.
 */
package net.pellaro.android.Models.Bank;

import android.graphics.PointF;

import java.io.IOException;
import java.util.ArrayList;

import net.pellaro.android.Utils.CacheFile;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.ExceptionLoopsErrorSync;
import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ModelBankLoopChannel extends ModelElement implements ModelEffect.ModelEffectContainerInterface, ModelEq.ModelEqContainter {

	////////////////
	// Attributes //
	////////////////
	// ID
	private ModelBankLoop loop;
	private ModelBank bank;
	private int id;
	/**
	 * Highest effect id known to the channel: addEffect increments it before use, and
	 * createFromXml raises it to the largest parsed id, so after ids 3 and 7 are parsed the next
	 * added effect gets 8.
	 */
	private int lastEffectId = 0;

	// Properties
	private boolean mute;
	private boolean solo;
	private int fx1;
	private int fx2;
	private boolean volIsBend;
	private boolean panIsBend;
	private int vol;
	private int pan;

	// VU Meter
	public ModelVumeter vumeter;
	
	// References
	private boolean times[];
	/**
	 * Order matters: toXml writes each live effect with its list index as its position.
	 */
	protected ArrayList<ModelEffect> effects;
	/**
	 * Removed effects are kept until setClean so toXml can still write them and isDirty keeps
	 * reporting a pending change.
	 */
	protected ArrayList<ModelEffect> deletedEffects;
	public ModelEq eq;
	
	// Bend
	private ArrayList<PointF> panPoints;
	/**
	 * Bend curves as points with x from 0 to 1; the constructor seeds flat two-point lines at 0.5
	 * for pan and 0.7 for volume.
	 */
	private ArrayList<PointF> volPoints;
	
	////////////////////
	// Initialization //
	////////////////////

	
	// Create a new empty channel
	protected ModelBankLoopChannel() {
		super(true);
		startInit();
		vumeter = new ModelVumeter();
		times = new boolean[4];
		for (int i=0; i<4; i++) {
			times[i] = false;
		}
		panIsBend = false;
		volIsBend = false;
		this.effects = new ArrayList<ModelEffect>();
		this.deletedEffects = new ArrayList<ModelEffect>();
		this.panPoints = new ArrayList<PointF>();
		this.panPoints.add(new PointF(0,0.5f));
		this.panPoints.add(new PointF(1.0f,0.5f));
		
		this.volPoints = new ArrayList<PointF>();
		this.volPoints.add(new PointF(0,0.7f));
		this.volPoints.add(new PointF(1.0f,0.7f));
		
		eq = new ModelEq(this);
		stopInit();
	}
	
	
	
	
	/**
	 * loop is assigned before the setters run because setDirty calls loop.clearCache outside init
	 * and would fail on a null loop.
	 */
	protected static ModelBankLoopChannel createNew(ModelBankLoop loop, int channelId) {
		ModelBankLoopChannel channel = new ModelBankLoopChannel();
		channel.loop = loop;
		channel.setId(channelId);
		channel.setVol(70);
		channel.setPan(50);
		channel.setSolo(false);
		channel.setMute(false);
		return channel;
	}
	
	
	/**
	 * Expects the parser on the channel start tag; the numeric attributes are parsed with parseInt
	 * or parseLong, so a missing one throws NumberFormatException, while both bend-data attributes
	 * are optional.
	 */
	protected static ModelBankLoopChannel createFromXml (XmlPullParser parser, ModelBankLoop loop, int channelId) throws XmlPullParserException, IOException, ExceptionLoops {
		///////////////////////////
		// ATTRIBUTES FROM ASSET //
		///////////////////////////
		ModelBankLoopChannel channel = createNew(loop, channelId);
		// createNew's setters ran outside init, so init is re-entered here to keep the following
		// setters from touching status or caches.
		channel.startInit();
		
		// Attributes
	    long bankId = Long.parseLong(parser.getAttributeValue(null, "bank"));
	    channel.setSolo(Integer.parseInt(parser.getAttributeValue(null, "solo")) == 1 ? true : false);
	    channel.setMute(Integer.parseInt(parser.getAttributeValue(null, "mute")) == 1 ? true : false);
	    channel.setPan(Integer.parseInt(parser.getAttributeValue(null, "pan")));
	    channel.setVol(Integer.parseInt(parser.getAttributeValue(null, "vol")));
	    channel.setFx1(Integer.parseInt(parser.getAttributeValue(null, "fx_1")));
	    channel.setFx2(Integer.parseInt(parser.getAttributeValue(null, "fx_2")));
	    // Type 2 means bend and any other value means fixed, matching the 2 or 1 that toXml
	    // writes.
	    channel.setVolIsBend(Integer.parseInt(parser.getAttributeValue(null, "vol_type")) == 2 ? true: false);
	    channel.setPanIsBend(Integer.parseInt(parser.getAttributeValue(null, "pan_type")) == 2 ? true: false);
	 
	          
	    // Bend Point
	    String bendPointsStr = parser.getAttributeValue(null, "vol_bend_data");
		if (bendPointsStr != null && bendPointsStr.length() > 0) 
			channel.setVolPoints(getPointsFromString(bendPointsStr));
		 
		bendPointsStr = parser.getAttributeValue(null, "pan_bend_data");
		if (bendPointsStr != null && bendPointsStr.length() > 0) 
			channel.setPanPoints(getPointsFromString(bendPointsStr));
	          
		// Get the bank
	    ModelBank bank = loop.getSong().getBankById(bankId);
	    // The bank must already be loaded in the song; addToLoop registers this loop as a user,
	    // which delete later counts through getCountLoopsUsed.
	    if (bank == null) throw new ExceptionLoopsErrorSync("Sync error");
	    bank.addToLoop(loop);
		channel.setBank(bank);
	          
	    // Times
	    String times[] = Util.fastSplit(parser.getAttributeValue(null, "events"),'|' );    
	    // Events are '|' separated flags, so "1|0|1|0" enables slots 0 and 2; more than four
	    // entries overflow the four-slot array.
	    for (int i=0; i<times.length; i++) channel.setTime(i, times[i].equals("1") ? true : false);
		// Resets the status raised by the setters above and empties deletedEffects.
		channel.setClean();
		
		////////////////////////
		// PARSE XML CONTENTS //
		////////////////////////
		int eventType = parser.getEventType();
	    // Walks events from the current tag; the first channel end tag returns, and reaching the
	    // end of the document means the channel was never closed.
	    while (eventType != XmlPullParser.END_DOCUMENT) 
	    {
	    	switch (eventType)
	    	{
	    	case XmlPullParser.END_TAG:
	    		if (parser.getName().equals("channel")) { 
	    			// Forced clean because parsing effects and the eq can mark the channel dirty.
	    			channel.status = STATUS_CLEAN;
	    			channel.stopInit();
	    			return channel;
				}
	    		break;
	    	case XmlPullParser.START_TAG:
	    		if (parser.getName().equals("effect")) {
	    			int effectId = Integer.parseInt(parser.getAttributeValue(null, "id"));
	    			ModelEffect effect = ModelEffect.createFromXml(parser, channel, effectId );
	    			if (effectId > channel.lastEffectId) {
	    				channel.lastEffectId = effectId;
	    			}
	    			channel.effects.add(effect);
	    		}
	    		if (parser.getName().equals("eq")) {
	    			// Replaces the default EQ built in the constructor.
	    			channel.eq = ModelEq.createFromXml(parser, channel);
	    		}
	    		break;
	    	}
	    	eventType = parser.next();
		}
	    throw new ExceptionLoopsError("Bad XML Format");
	}
	
	/**
	 * Writes the attributes createFromXml reads, plus id and status; deleted effects are emitted
	 * after the live ones with position 0.
	 */
	public void toXml (XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		
		// If this element is clean, we set the status according to the status of the effects
		// A channel may be clean because it has its effects removed
		if (status == STATUS_CLEAN) {
			for (int i=0; i<effects.size(); i++) {
				if (effects.get(i).status != STATUS_CLEAN) {
					status = STATUS_UPDATE;
					break;
				}
			}
		}

		
		serializer.startTag(null, "channel");
		// Attributes
		serializer.attribute(null, "id", Integer.toString(id));
		serializer.attribute(null, "bank", Long.toString(getBank().id));
		serializer.attribute(null, "status", Integer.toString(status));
		serializer.attribute(null, "solo", isSolo() ? "1" : "0");
		serializer.attribute(null, "mute", isMute() ? "1" : "0");
		serializer.attribute(null, "pan", Integer.toString(getPan()));
		serializer.attribute(null, "vol", Integer.toString(getVol()));
		serializer.attribute(null, "fx_1", Integer.toString(getFx1()));
		serializer.attribute(null, "fx_2", Integer.toString(getFx2()));
		serializer.attribute(null, "vol_type", isVolBend() ? "2" : "1");
		serializer.attribute(null, "vol_bend_data", getPointsAsString(volPoints) );
		serializer.attribute(null, "pan_type", isPanBend() ? "2" : "1");
		serializer.attribute(null, "pan_bend_data", getPointsAsString(panPoints) );
		
		// Slots true, false, true, false become "1|0|1|0".
		String eventString ="";
		for (int i=0; i<times.length;i++) {
			eventString += (times[i] == true) ? "1"  : "0" ;
			if (i<times.length-1) eventString += "|";
		}
		serializer.attribute(null, "events", eventString );

		// Effect
		serializer.startTag(null, "effects");
		for (int i=0; i<effects.size(); i++) effects.get(i).toXml(serializer, i);
		for (int i=0; i<deletedEffects.size(); i++) deletedEffects.get(i).toXml(serializer, 0);
		serializer.endTag(null, "effects");
		
		// EQ
		eq.toXml(serializer);
		
		serializer.endTag(null, "channel");
	}
	
	
	////////////////
	// Properties //
	////////////////
	public void setId(int id) {
		this.id = id;
	}
	
	@Override
	public String getName() {
		return bank.getName();
	}
	
	
	//////////////
	// Elements //
	//////////////
	@Override
	public boolean isDirty() {
		// Dirty also when any effect is dirty or an effect was removed since the last setClean.
		if (!super.isDirty()) {
			// Check also the effects!
			for (int i=0; i < effects.size(); i++) 
				if (effects.get(i).isDirty()) return true;
			if (deletedEffects.size() > 0) return true;
			return false;
		}
		else
			return true;
	}
	
	/**
	 * A bank shared by several loops is only detached from this loop; when this is its last user
	 * the bank itself is deleted.
	 */
	public void delete() {
		status = STATUS_DELETE;
		
		// Kill the dependent childs
		if (getBank().getCountLoopsUsed() > 1) 
			getBank().deleteFromLoop(loop);
		else
			getBank().delete();
	}
	
	
	/**
	 * The slot is snapped to the start of its block: with duration 2, slot 3 becomes 2 and slot 1
	 * becomes 0; with duration 4 every slot becomes 0; duration 1 keeps it.
	 */
	public void toggleTime(int number) {
		setDirty();
		switch (bank.getDuration()) {
		case 2:
			if (number < 2) {
				number = 0;
			} else {
				number = 2;
			}
			break;
		case 4:
			number = 0;
		}
		times[number] = !times[number] ? true : false;
	}
	
	
	public boolean inTime(int number) {
		return times[number];
	}
	
	
	/**
	 * This is only conceptually different from inTime. 
	 * It takes in account all active time slots, for instance if duration it's 2
	 * only channels active on time [0] or time [2] should be activated
	 * If duration is 4 only channels active on time [0] should be active
	 * in other case use inTime function
	 * @param slot
	 * @return
	 */
	public boolean activeInTime (int slot) {
		// With duration 2 and only times[0] set, slots 0 and 1 return true and slots 2 and 3
		// false; an out-of-range slot falls back to isActive, and an unknown duration returns
		// false.
		switch (bank.getDuration()) {
		case 1:
			return inTime(slot);
		case 2:
			switch (slot) {
			case 0:
				return inTime(0);
			case 1:
				return inTime(0) || inTime(1);
			case 2:
				return inTime(1) || inTime(2);
			case 3:
				return inTime(2);
			default:
				return isActive();
			}
		case 4:
			return isActive();
		default:
			return false;
		}
	}
	
	public void setFx1(int fx1) {
		setDirty();
		this.fx1 = fx1;
	}


	public int getFx1() {
		return fx1;
	}

	
	public void setSolo(boolean solo) {
		setDirty();
		this.solo = solo;
	}
	
	
	@Override
	public void setClean() throws ExceptionLoopsErrorSync {
		super.setClean();
		for (int i=0; i<effects.size(); i++) effects.get(i).setClean();
		deletedEffects = new ArrayList<ModelEffect>();
	}
	
	
	@Override
	public void setDirty() {
		// During init the status and caches stay untouched, but the vumeters are invalidated in
		// every case.
		if (!init) {
			if (status == STATUS_CLEAN) 
				status = STATUS_UPDATE;
		}
		
		// Delete cached drawer
		if (!init) {
			loop.clearCache();
			CacheFile cache = CacheFile.instance();
			if (cache != null && bank != null) cache.clear(bank.id, 1);
		}
		
		// Invalidate VU Meters
		vumeter.invalidate();
		if (loop != null && loop.vumeter != null) loop.vumeter.invalidate();
	}
	
	
	
	/**
	 * Clears slots that are not block starts, keeping 0 and 2 for duration 2 and only 0 for
	 * duration 4; it marks the channel dirty only if a flag actually changed.
	 */
	public void validateTimes() {
		boolean mustDirty = false;
		if (bank.getDuration() == 2) {
			if (times[1]) {times[1] = false; mustDirty = true;}
			if (times[3]) {times[3] = false; mustDirty = true;}
		}
		if (bank.getDuration() == 4) {
			if (times[1]) {times[1] = false; mustDirty = true;}
			if (times[2]) {times[2] = false; mustDirty = true;}
			if (times[3]) {times[3] = false; mustDirty = true;}
		}
		if (mustDirty) setDirty();
	}
	
	/**
	 * Only sets the block-start slots and never clears the others; call validateTimes to remove
	 * stray flags.
	 */
	public void resetEvents() {
		setDirty();
		if (bank.getDuration() == 1) {
			times[0] = true;
			times[1] = true;
			times[2] = true;
			times[3] = true;
		}
		if (bank.getDuration() == 2) {
			times[0] = true;
			times[2] = true;
		}
		if (bank.getDuration() == 4) {
			times[0] = true;
		}
	}

	
	public boolean isSolo() {
		return solo;
	}


	public void setMute(boolean mute) {
		this.setDirty();
		this.mute = mute;
	}
	
	
	public boolean isMute() {
		return mute;
	}
	
	public void toggleMute() {
		this.setMute(!this.isMute());
	}


	public void setPan(int pan) {
		this.setDirty();
		this.pan = pan;
	}	
	

	public int getPan() {
		return pan;
	}
	
	
	public void setVol(int vol) {
		this.setDirty();
		this.vol = vol;
	}
	public int getVol() {
		return vol;
	}
	
	
	public void setVolIsBend(boolean isBend) {
		this.setDirty();
		volIsBend = isBend;
	}
	
	public void setPanIsBend(boolean isBend) {
		this.setDirty();
		panIsBend = isBend;
	}
	
	public boolean isVolBend() {
		return volIsBend;
	}
	
	public boolean isPanBend() {
		return panIsBend;
	}


	public void setPanPoints(ArrayList<PointF> points) {
		this.setDirty();
		panPoints = points;
	}

	public void setVolPoints(ArrayList<PointF> points) {
		this.setDirty();
		volPoints = points;
	}

	public ArrayList<PointF> getPanPoints() {
		return panPoints;
	}


	public ArrayList<PointF> getVolPoints() {
		return volPoints;
	}
	
	
	public void setFx2(int fx2) {
		this.setDirty();
		this.fx2 = fx2;
	}
	
	
	public int getFx2() {
		return fx2;
	}
	
	
	public void setBank(ModelBank bank) {
		this.setDirty();
		this.bank = bank;
	}
	
	
	public ModelBank getBank() {
		return bank;
	}
	
	
	/**
	 * number must be within 0 to 3, since no check is made before indexing the four-slot array.
	 */
	public void setTime(int number, boolean val) {
		times[number] = val;
		this.setDirty();
	}


	public boolean isActive() {
		for (int i=0; i<4; i++) {
			if (times[i] == true) return true;
		}
		return false;
	}


	/**
	 * Out-of-range indexes are ignored; the remaining effects are marked dirty because their saved
	 * positions shift.
	 */
	public void deleteEffect(int effect) {
		if (effect < 0 || effect >= effects.size()) return;
		
		// Remove effect element
		ModelEffect rmelement = effects.remove(effect);
		rmelement.delete();
		deletedEffects.add(rmelement);
		
		// Dirty the rest of the elements
		for (int i=0; i<effects.size(); i++) effects.get(i).setDirty();
				
		// Set this element dirty
		setDirty();
		
	}


	/**
	 * Indexes refer to the list after removal, so moving 0 to 2 in [A,B,C] gives [B,C,A]; every
	 * effect is marked dirty because positions are renumbered.
	 */
	public void moveEffect(int from, int to) {
		effects.add(to, effects.remove(from));
		for (int i=0; i<effects.size(); i++) effects.get(i).setDirty();
	}


	public ArrayList<ModelEffect> getEffects() {
		return effects;
	}


	/**
	 * Ids are unique within the channel because lastEffectId only grows, even after deletions.
	 */
	public ModelEffect addEffect(String effectAssetId) {
		lastEffectId++;
		ModelEffect effect = ModelEffect.createNew(this, lastEffectId, effectAssetId);
		effects.add(effect);
		setDirty();
		return effect;
	}


	@Override
	public long getBankId() {
		return loop.id;
	}


	public int getChannelId() {
		return id;
	}


	public ModelEffect getEffect(int i) {
		return effects.get(i);
	}
	
	/**
	 * Fields are assigned directly and skip their setters; the point lists are new lists holding
	 * the same PointF objects as orig, so editing a point changes both channels.
	 */
	public void pasteProperties(ModelBankLoopChannel orig) {
		solo = orig.solo;
		mute = orig.mute;
		panPoints = new ArrayList<PointF>();
		for (int i=0; i<orig.panPoints.size(); i++) panPoints.add(orig.panPoints.get(i));
		panIsBend = orig.panIsBend;
		pan = orig.pan;
		volPoints = new ArrayList<PointF>();
		for (int i=0; i<orig.volPoints.size(); i++) volPoints.add(orig.volPoints.get(i));
		volIsBend = orig.volIsBend;
		vol = orig.vol;
		times = new boolean[orig.times.length];
		for (int i=0; i<orig.times.length; i++) times[i] = orig.times[i];
		fx1 = orig.fx1;
		fx2 = orig.fx2;
		// The old effects are deleted and added to deletedEffects. The copies get new
		// ids from addEffect, which dirties the channel once per effect.
		for (int i=0; i<effects.size(); i++) {
			effects.get(i).delete();
			deletedEffects.add(effects.get(i));
		}
		effects = new ArrayList<ModelEffect>();
		for (int i=0; i<orig.effects.size(); i++) {
			ModelEffect effect = orig.effects.get(i);
			ModelEffect newEffect = addEffect(effect.getId());
			newEffect.pasteProperties(effect);
		}
		eq.pasteProperties(orig.eq);
		// Makes sure the channel ends up dirty and the caches are cleared even when orig has no
		// effects.
		setDirty();
	}

	@Override
	public void setEqDirty() {
		setDirty();
	}
	

}
