/*
 * Models a loop bank: an ordered list of channels, each pointing at another bank, plus two effect
 * sends, a base note and a main volume. A loop is built fresh by createNew or rebuilt by
 * createFromXml, which reads "basics" and "channel" tags until the closing "bank" tag. toXml
 * writes dirty child banks first, then this loop's own element, with both live and deleted
 * channels. Dirty state spreads through the channels: setClean cleans channels and their banks,
 * asks the song to remove deleted-channel banks whose loop-use count is zero, and then empties the
 * deleted list.
 */
package net.pellaro.android.Models.Bank;

import android.app.Activity;

import java.io.IOException;
import java.util.ArrayList;

import net.pellaro.android.R;
import net.pellaro.android.Utils.CacheFile;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.ExceptionLoopsErrorSync;
import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Model for a loop
 */
public class ModelBankLoop extends ModelBank {


	/**
	 * Base note of the loop.
	 */
	private int baseNote;

	// variable used to hand out new channelIds
	private int lastChannelId=0;

	/**
	 * Channels in the loop. A channel points to a bank.
	 */
	public ArrayList<ModelBankLoopChannel> channels;

	/**
	 * Deleted Channels 
	 */
	private ArrayList<ModelBankLoopChannel> deletedChannels;

	/**
	 * Invalidated by each fx1 setter after the value changes.
	 */
	public ModelVumeter fx1Vumeter;

	public ModelVumeter fx2Vumeter;

	/**
	 * Effect 1 send settings, defaulting to 50 each and stored as the fx_1_* attributes.
	 */
	private int fx1Vol, fx1ParamA, fx1ParamB;

	/**
	 * Effect 2 send settings, defaulting to 50, 2 and 50 and stored as the fx_2_* attributes.
	 */
	private int fx2Vol, fx2ParamA, fx2ParamB;

	/**
	 * Only canAddChannels checks this limit; addBank does not, so callers should check first.
	 */
	private static final int MAX_CHANNELS=16;

	/**
	 * Highest vocoder count across the loop's record banks that controlAddEffect allows.
	 */
	private static final int MAX_VOCODERS=2;

	/*
	 * Main volume of the loop
	 */
	private int vol;
	
	/**
	 * Defaults are set between startInit and stopInit; while init is set, setDirtyDepth and
	 * clearCache skip their walks over the channels.
	 */
	private ModelBankLoop(boolean isReal) {

		super(isReal);
		startInit();

		setType(ModelBank.BANK_TYPE_LOOP);
		
		channels = new ArrayList<ModelBankLoopChannel>();
		deletedChannels = new ArrayList<ModelBankLoopChannel>();
		
		setDuration(4);
		
		fx1Vumeter = new ModelVumeter();
		fx2Vumeter = new ModelVumeter();
		fx1Vol = 50;
		fx1ParamA = 50;
		fx1ParamB = 50;
		fx2Vol = 50;
		fx2ParamA = 2;
		fx2ParamB = 50;
		
		setVol(70);
		
		stopInit();
	}

	/**
	 * Creates a new model
	 */
	protected static ModelBankLoop createNew() {
		// The base note is set through the setter, which also walks the channels; a new loop has
		// none yet.
		ModelBankLoop mb = new ModelBankLoop(true);
		mb.startInit();
		mb.setBaseNote(0);
		mb.stopInit();

		return mb;
	}

	public static ModelBankLoop createFromXml(ModelBankSong mbs, XmlPullParser parser, long id) 
			throws XmlPullParserException, IOException, ExceptionLoops {

		// Built with false and given its id directly, since it is being restored, not created.
		ModelBankLoop mb=new ModelBankLoop(false);
		mb.startInit();
		mb.id = id;
		mb.setSong(mbs);
		
		// Events are consumed until the closing "bank" tag returns the loop; reaching the end of
		// the document first throws.
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT){

			switch(eventType) {
			case XmlPullParser.START_TAG:

				if (parser.getName().equals("basics")) {

					mb.setName(parser.getAttributeValue(null, "name"));
					// base_note is optional: if it is absent or empty, the value stays 0. The fx
					// and vol attributes are required, since Integer.parseInt throws
					// NumberFormatException on null.
					String baseNote=parser.getAttributeValue(null, "base_note");
					if (baseNote != null && baseNote.length()>0)
						mb.baseNote=Integer.parseInt(baseNote); 
			
					mb.fx1Vol=Integer.parseInt(parser.getAttributeValue(null, "fx_1_vol"));
					mb.fx1ParamA=Integer.parseInt(parser.getAttributeValue(null, "fx_1_param_a"));
					mb.fx1ParamB=Integer.parseInt(parser.getAttributeValue(null, "fx_1_param_b"));
					
					mb.fx2Vol=Integer.parseInt(parser.getAttributeValue(null, "fx_2_vol"));
					mb.fx2ParamA=Integer.parseInt(parser.getAttributeValue(null, "fx_2_param_a"));
					mb.fx2ParamB=Integer.parseInt(parser.getAttributeValue(null, "fx_2_param_b"));
					
					mb.setVol(Integer.parseInt(parser.getAttributeValue(null, "vol")));

				} else if (parser.getName().equals("channel")) {
					int channelId = Integer.parseInt(parser.getAttributeValue(null, "id"));
					ModelBankLoopChannel mblc=ModelBankLoopChannel.createFromXml(parser, mb, channelId);
					// Keeps the highest id seen, so later addBank ids never clash; for example,
					// loaded ids 1, 5 and 3 leave 5, and the next added channel gets 6.
					if (channelId > mb.lastChannelId) {
						mb.lastChannelId=channelId;
					}
					mb.channels.add(mblc);
				}

				break;

			case XmlPullParser.END_TAG:

				if (parser.getName().equals("bank")) {
					// A freshly loaded loop matches its XML, so it and its channels start clean.
					mb.setClean();
					mb.stopInit();
					return mb;
				}

				break;
			}

			eventType = parser.next();
		}

		throw new ExceptionLoopsError("Bad XML Format");
	}

	public void toXml(XmlSerializer serializer, boolean usePrefix) throws IllegalArgumentException, IllegalStateException, IOException, ExceptionLoops {
		
		// save banks
		for (int i=0;i<channels.size();i++) {
			
			// Child banks are written before the loop, and only if they are dirty.
			ModelBank sonMB=channels.get(i).getBank();
			
			// save son		
			if (sonMB.isDirty())
				sonMB.toXml(serializer, usePrefix);
		}
		
		
		// A clean loop writes nothing of its own.
		if (isDirty()) {
			serializer.startTag(null, "bank");
			
			serializer.attribute(null, "device", getTypeName());		
			serializer.attribute(null, "id", Long.toString(this.id));
			
			// A loop that is itself clean, but has a channel that is not, is saved with
			// STATUS_UPDATE; this also changes the status field.
			if (status==STATUS_CLEAN)
				for (int i=0;i<channels.size();i++) {
					if (channels.get(i).status!=STATUS_CLEAN) {
						status=STATUS_UPDATE;
						break;
					}
				}
			serializer.attribute(null, "status", Integer.toString(status));
			
			serializer.startTag(null, "basics");
			
			serializer.attribute(null, "name", getName());
			serializer.attribute(null, "duration", Integer.toString(getDuration()));
			// Tempo and audio profile come from the owning song, not from the loop.
			serializer.attribute(null, "bpm", Integer.toString(getSong().getBpm()));
			serializer.attribute(null, "audio_profile", Integer.toString(getSong().getAudioProfile()));
			
			serializer.attribute(null, "base_note", Integer.toString(getBaseNote()));
			
			serializer.attribute(null, "fx_1_vol", Integer.toString(this.fx1Vol));
			serializer.attribute(null, "fx_1_param_a", Integer.toString(this.fx1ParamA));
			serializer.attribute(null, "fx_1_param_b", Integer.toString(this.fx1ParamB));
			
			serializer.attribute(null, "fx_2_vol", Integer.toString(this.fx2Vol));
			serializer.attribute(null, "fx_2_param_a", Integer.toString(this.fx2ParamA));
			serializer.attribute(null, "fx_2_param_b", Integer.toString(this.fx2ParamB));
			
			serializer.attribute(null, "vol", Integer.toString(getVol()));

			serializer.endTag(null, "basics");
			
			serializer.startTag(null, "channels");
			for (int i=0;i<channels.size();i++) {
				channels.get(i).toXml(serializer);
			}

			// Deleted channels are written after the live ones, until setClean empties the list.
			for (int i=0;i<this.deletedChannels.size();i++) {
				deletedChannels.get(i).toXml(serializer);
			}
			
			serializer.endTag(null, "channels");		

			serializer.endTag(null, "bank");
		}
	}
	
	/**
	 * Dirty if the bank itself or any channel record is dirty; the channels' banks are not checked
	 * here.
	 */
	public boolean isDirty() {
				
		if (super.isDirty())
			return true;
		
		for (int i=0;i<channels.size();i++)
			if (channels.get(i).isDirty()) {
				return true;
			}
		
		return false;
	}
	
	/**
	 * Goes one level further than isDirty: each channel's bank is asked isDirty, not isDirtyDepth.
	 */
	public boolean isDirtyDepth() {
		
		if (isDirty())
			return true;
		
		for (int i=0;i<channels.size();i++) {
			ModelBank mb=channels.get(i).getBank();
			
			if (mb.isDirty()) {
				return true;
			}
		}
		
		return false;
	}

	public ModelBank getParent() {
		return this.song;
	}
	
	/**
	 * Returns a new list with one entry per channel, so a bank used by two channels appears twice.
	 */
	protected ArrayList<ModelBank> getSons() {
		ArrayList<ModelBank> children=new ArrayList<ModelBank>();
		
		for (int i=0;i<channels.size();i++) {
			children.add(channels.get(i).getBank());
		}
		
		return children;
	}
	
	/**
	 * Cleans every channel and its bank, then drops the deleted-channel banks whose loop-use count
	 * is zero.
	 */
	public void setClean() throws ExceptionLoopsErrorSync {
		super.setClean();
		
		for (int i=0;i<channels.size();i++) {
			channels.get(i).setClean();
			channels.get(i).getBank().setClean();
		}
		
		for (int i=0;i<deletedChannels.size();i++) {
			ModelBank mb=deletedChannels.get(i).getBank();
			
			if (mb.getCountLoopsUsed()==0) {
				getSong().removeBank(mb);
			}
		}
		
		// A new list replaces the old one rather than clearing it.
		deletedChannels=new ArrayList<ModelBankLoopChannel>();
	}
	
	public void setDirtyDepth() {
		
		this.setDirty();
		
		// During init, only this bank is marked; the channel banks are left alone.
		if (!init) {
			for (int i=0;i<channels.size();i++) {
				channels.get(i).getBank().setDirtyDepth();
			}
		}
	}
	
	/**
	 * Erases all children cache
	 */
	public void clearCache() {
		super.clearCache();
		
		if (!init) {
			// The cache may not exist yet; each channel bank's cache is cleared by its id.
			CacheFile cf=CacheFile.instance();
			if (cf!=null && channels!=null)
				for (int i=0;i<channels.size();i++) {
					if (channels.get(i).getBank()!=null)
						cf.clear(channels.get(i).getBank().getId(), 2);
				}
		}
	}

	public ModelBankLoopChannel addBank(ModelBank mb) throws ExceptionLoopsErrorSync {
		
		// The id is incremented before use, so the first channel of a new loop gets id 1.
		this.lastChannelId++;
		
		ModelBankLoopChannel mblc = ModelBankLoopChannel.createNew(this, lastChannelId);
		mblc.setBank(mb);
		mblc.resetEvents();

		channels.add(mblc);

		// Registers this loop on the bank, which getCountLoopsUsed later relies on during
		// setClean.
		mb.addToLoop(this);

		return mblc;
	}

	public int getCountChannels() {
		return channels.size();
	}

	public ModelBankLoopChannel getChannelById(int channelId) {
		for (int i=0;i<channels.size();i++)
			if (channels.get(i).getChannelId()==channelId) {
				return channels.get(i);
			}
		
		return null;
	}

	/**
	 * Positions outside the list are ignored. A removed channel is kept in deletedChannels so
	 * toXml can still write it.
	 */
	public void deleteChannel(int channelPos) {

		if (channelPos<channels.size() && channelPos>=0) {

			ModelBankLoopChannel mblc =  channels.remove(channelPos);

			mblc.delete();

			this.deletedChannels.add(mblc);

			setDirty();
		}
	}

	public void toggleChannelSolo(ModelBankLoopChannel mblc) {

		for (int i=0;i<channels.size();i++) {

			if (mblc==channels.get(i)) {
				toggleChannelSolo(i);
				break;
			}
		}
	}

	/**
	 * At most one channel stays soloed: the chosen one toggles, and soloing it also unmutes it.
	 * Every other soloed channel is turned off, even when the chosen one is being unsoloed.
	 */
	public void toggleChannelSolo(int channelPos) {

		for (int i=0;i<channels.size();i++) {

			ModelBankLoopChannel mblc=channels.get(i);

			if (i==channelPos) {

				mblc.setSolo(!mblc.isSolo());
				if (mblc.isSolo())
					mblc.setMute(false);
			} else {
				// clear all others
				if (mblc.isSolo()) {
					mblc.setSolo(false);	
				}
			}
		}
	}

	/**
	 * Compares by identity; a null argument clears solo on every channel.
	 */
	public void turnOffSoloOtherChannels(ModelBankLoopChannel ignoreChannel) {
		for (int i=0;i<channels.size();i++) {
			if (ignoreChannel != channels.get(i) && channels.get(i).isSolo())
				channels.get(i).setSolo(false);
		}
	}

	/**
	 * Base note of the loop
	 */
	public int getBaseNote() {
		return this.baseNote;
	}

	/**
	 * Base note of the loop
	 * @param baseNote
	 */
	public void setBaseNote(int baseNote) {
		// Synth channel banks are marked dirty as well, so they are saved again with the new base
		// note.
		this.baseNote=baseNote;
		setDirty();

		// mark the synth banks of the channels dirty
		for (int i=0;i<channels.size();i++) {
			ModelBank mb=channels.get(i).getBank();
			if (mb.getType()==ModelBank.BANK_TYPE_SYNTH)
				mb.setDirty();
		}
	}

	public int getFx1Vol() {
		return fx1Vol;
	}

	public int getFx1ParamA() {
		return fx1ParamA;
	}

	public int getFx1ParamB() {
		return fx1ParamB;
	}

	public int getFx2Vol() {
		return fx2Vol;
	}

	public int getFx2ParamA() {
		return fx2ParamA;
	}

	public int getFx2ParamB() {
		return fx2ParamB;
	}

	/**
	 * Each fx setter marks the loop dirty and invalidates the matching vumeter.
	 */
	public void setFx1Vol(int fx1Vol) {
		this.setDirty();
		this.fx1Vol = fx1Vol;
		fx1Vumeter.invalidate();
	}

	public void setFx1ParamA(int fx1ParamA) {
		this.setDirty();
		this.fx1ParamA = fx1ParamA;
		fx1Vumeter.invalidate();
	}

	public void setFx1ParamB(int fx1ParamB) {
		this.setDirty();
		this.fx1ParamB = fx1ParamB;
		fx1Vumeter.invalidate();
	}

	public void setFx2Vol(int fx2Vol) {
		this.setDirty();
		this.fx2Vol = fx2Vol;
		fx2Vumeter.invalidate();
	}

	public void setFx2ParamA(int fx2ParamA) {
		this.setDirty();
		this.fx2ParamA = fx2ParamA;
		fx2Vumeter.invalidate();
	}

	public void setFx2ParamB(int fx2ParamB) {
		this.setDirty();
		this.fx2ParamB = fx2ParamB;
		fx2Vumeter.invalidate();
	}

	/**
	 * True as soon as any channel sends a positive amount to effect 1.
	 */
	public boolean hasFx1Sends() {
		for (int i=0;i<channels.size();i++) {
			if (channels.get(i).getFx1()>0)
				return true;
		}

		return false;
	}

	public boolean hasFx2Sends() {
		for (int i=0;i<channels.size();i++) {
			if (channels.get(i).getFx2()>0)
				return true;
		}

		return false;
	}

	/**
	 * Main volume of the loop
	 * @param vol
	 */
	public void setVol(int vol) {
		this.setDirty();
		this.vol = vol;
	}

	public int getVol() {
		return vol;
	}

	/**
	 * Refreshes the loop and validates the times of its channels
	 */
	public void refresh() {
		// After the base refresh, each channel checks its own times.
		super.refresh();

		for (int i=0;i<channels.size();i++) {
			channels.get(i).validateTimes();
		}
	}

	public boolean hasActiveChannels() {
		for (int i=0;i<channels.size();i++) {

			if (channels.get(i).isActive())
				return true;
		}

		return false;
	}

	/**
	 * True if the loop already has this bank
	 * @param mb
	 * @return
	 */
	public boolean hasBank(ModelBank mb) {

		for (int i=0;i<channels.size();i++) {

			if (channels.get(i).getBank()==mb) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True while there are fewer than 16 channels.
	 */
	public boolean canAddChannels() {
		if (channels.size()<MAX_CHANNELS)
			return true;
		else
			return false;
	}

	/**
	 * Only "vocoder" is limited; any other name returns true. Vocoders are counted in non-deleted
	 * record banks; with 2 already there, an error is shown and false is returned.
	 */
	public boolean controlAddEffect(Activity act, String effectName) {
		// Only 2 vocoders on loop
		if (effectName.equals("vocoder")) {
			int vocoders=0;

			for (int i=0;i<channels.size();i++) {
				ModelBank mb=channels.get(i).getBank();

				if (mb!=null && mb.status!=STATUS_DELETE && mb instanceof ModelBankRecord) {
					vocoders+= ((ModelBankRecord)mb).getCountEffects("vocoder");
				}
			}

			if (vocoders>=MAX_VOCODERS) {
				Util.showError(act, R.string.loop_vocoder_limit);
				return false;
			}
		}

		return true;
	}

	public ModelBankLoopChannel getChannelWithBank(ModelBank mb) {

		for (int i=0;i<channels.size();i++) {
			if (channels.get(i).getBank()==mb) {
				return channels.get(i);
			}
		}

		return null;
	}

	/**
	 * Each channel bank is migrated, so a bank used by two channels is migrated twice; the loop is
	 * then marked dirty.
	 */
	public void migrateTimeSignature(int numerator, int denominator) {

		for (int i=0;i<channels.size();i++) {
			ModelBank mb=channels.get(i).getBank();
			mb.migrateTimeSignature(numerator, denominator);	
		}
		
		setDirty();
	}

}
