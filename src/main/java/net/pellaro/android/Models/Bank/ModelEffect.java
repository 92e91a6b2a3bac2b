/*
 * Models one audio effect attached to a loop channel, a recorder or the song master. The
 * constructor picks the display name from the App table that matches the container type, and sets
 * default mix and params for the effect id. Its values round-trip through the XML "effect" tag as
 * string params. Every setter except delete goes through setDirty, which also marks the container
 * and clears its bank's cache. For the song "eq" effect, a ModelEq mirrors the params: it loads
 * from them with loadFromEffect and writes back through setEqDirty.
 */
package net.pellaro.android.Models.Bank;

import java.io.IOException;

import net.pellaro.android.App;
import net.pellaro.android.Utils.CacheFile;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ModelEffect extends ModelElement implements ModelEq.ModelEqContainter {

	/**
	 * In the code here this is only copied by pasteProperties.
	 */
	protected int effectPosition;
	/**
	 * Set only through createNew and written as the "id" attribute.
	 */
	private int id;
	private ModelEffectContainerInterface container;
	protected String effectId;
	protected String name;

	private boolean mute;
	private boolean solo;
	private int mix;
	/**
	 * Values are kept as strings because some are decimals ("0.8") or packed lists (the song eq).
	 * getParamInt therefore only works on integer params.
	 */
	private String[] params;
	public static final int EFFECT_COUNT_PARAMS = 6;
	private ModelEq eq;

	public static final String EFFECT_LOOP_COMPRESSOR = "compressor";
	public static final String EFFECT_LOOP_DELAY = "delay";
	public static final String EFFECT_LOOP_FLANGER = "flanger";
	public static final String EFFECT_LOOP_CHORUS = "chorus";
	public static final String EFFECT_LOOP_TUBEDISTORTION = "tube_distortion";
	public static final String EFFECT_LOOP_TREMOLO = "tremolo";
	public static final String EFFECT_LOOP_AUTOWAH = "auto_wah";
	public static final String EFFECT_LOOP_REVERB = "reverb";
	public static final String EFFECT_LOOP_PHASER = "phaser";
	public static final String EFFECT_LOOP_PARAMETRIC_EQ = "parametric_eq";

	public static final String EFFECT_RECORDER_VOCODER = "vocoder";
	public static final String EFFECT_RECORDER_ALIEN = "alien";

	public static final String EFFECT_SONG_PARAMETRIC_EQ = "eq";

	public static final String[] EFFECT_LOOPS = { EFFECT_LOOP_COMPRESSOR,
			EFFECT_LOOP_DELAY, EFFECT_LOOP_FLANGER, EFFECT_LOOP_CHORUS,
			EFFECT_LOOP_TUBEDISTORTION, EFFECT_LOOP_TREMOLO,
			EFFECT_LOOP_AUTOWAH, EFFECT_LOOP_REVERB, EFFECT_LOOP_PHASER,
			EFFECT_LOOP_PARAMETRIC_EQ };

	public static final String[] EFFECT_RECORDER = { EFFECT_RECORDER_VOCODER,
			EFFECT_RECORDER_ALIEN };

	public static final String[] EFFECT_SONGMASTER = {
			EFFECT_LOOP_COMPRESSOR, EFFECT_SONG_PARAMETRIC_EQ };

	/**
	 * A new array is returned on each call, so callers get their own copy.
	 */
	public static int[] getLoopLockedEffects() {
		return new int[] { 0 };
	}

	public static int[] getSongLockedEffects() {
		return new int[] { 1 };
	}

	public ModelEffect(boolean isNew, ModelEffectContainerInterface container,
			String effectId) {
		super(isNew);
		this.container = container;
		this.effectId = effectId;
		mix = 100;
		params = new String[EFFECT_COUNT_PARAMS];
		for (int index = 0; index < EFFECT_COUNT_PARAMS; index++) {
			params[index] = "0";
		}
		// Each name comes from looking up the effect id's position in the matching id list. Any
		// failure, such as an id missing from that list, gives the name "Error!" instead of
		// stopping construction. A container of none of these types leaves name null.
		try {
			if (container instanceof ModelBankLoopChannel)
				name = App.effectsLoopNames[Util.getStringIndex(
						EFFECT_LOOPS, effectId)];
			if (container instanceof ModelBankRecord)
				name = App.effectsRecoderNames[Util.getStringIndex(
						EFFECT_RECORDER, effectId)];
			if (container instanceof ModelBankSong)
				name = App.effectsSongMasterNames[Util.getStringIndex(
						EFFECT_SONGMASTER, effectId)];
		} catch (Exception e) {
			name = "Error!";
			e.printStackTrace();
		}
		// Defaults are stored in the same string form as the XML param attributes; unlisted params
		// stay "0" and mix stays 100.
		if (effectId.equals(EFFECT_LOOP_FLANGER)) {
			params[0] = "15";
			params[1] = "60";
			params[2] = "60";
		}
		if (effectId.equals(EFFECT_LOOP_TREMOLO)) {
			params[0] = "16";
			params[1] = "50";
			params[2] = "0";
		}
		if (effectId.equals(EFFECT_LOOP_AUTOWAH)) {
			params[0] = "16";
			params[1] = "75";
			params[2] = "100";
			params[3] = "0";
		}
		if (effectId.equals(EFFECT_LOOP_CHORUS)) {
			params[0] = "20";
			params[1] = "80";
		}
		if (effectId.equals(EFFECT_LOOP_TUBEDISTORTION)) {
			mix = 65;
			params[0] = "50";
			params[1] = "50";
			params[2] = "50";
			params[3] = "50";
		}
		if (effectId.equals(EFFECT_LOOP_PHASER)) {
			params[0] = "20";
			params[1] = "80";
		}
		if (effectId.equals(EFFECT_LOOP_REVERB)) {
			params[0] = "10";
			params[1] = "25";
			mix = 30;
		}
		if (effectId.equals(EFFECT_LOOP_DELAY)) {
			params[0] = "2";
			params[1] = "50";
		}
		if (effectId.equals(EFFECT_LOOP_PARAMETRIC_EQ)) {
			params[0] = "4000";
			params[1] = "50";
			params[2] = "10";
			params[3] = "0";
		}
		if (effectId.equals(EFFECT_LOOP_COMPRESSOR)) {
			params[0] = "70";
			params[1] = "17";
			params[2] = "19";
			params[3] = "50";
			params[4] = "0";
			params[5] = "100";
		}
		if (effectId.equals(EFFECT_RECORDER_VOCODER)) {
			params[0] = "200";
			params[1] = "4500";
			params[2] = "0.8";
			params[3] = "0";
		}
		if (effectId.equals(EFFECT_RECORDER_ALIEN)) {
			params[0] = "16";
			params[1] = "0";
			params[2] = "50";
			params[3] = "10";
		}

		// eq is created only for this id, so getEq returns null for every other effect, and
		// setEqDirty depends on it being present.
		if (effectId.equals(EFFECT_SONG_PARAMETRIC_EQ)) {
			params[0] = "hs:0:ls:0";
			params[1] = "amp:0;freq:25;q:50";
			params[2] = "amp:0;freq:50;q:50";
			params[3] = "amp:0;freq:75;q:50";
			eq = new ModelEq(this);
		}
	}

	public static ModelEffect createNew(
			ModelEffectContainerInterface container, int id, String effectId) {
		// Effects made here always start with INSERT status.
		ModelEffect effect = new ModelEffect(true, container, effectId);
		effect.id = id;
		return effect;
	}

	protected static ModelEffect createFromXml(XmlPullParser xpp,
			ModelEffectContainerInterface container, int id)
			throws XmlPullParserException, IOException, ExceptionLoops {
		
		String effectId = xpp.getAttributeValue(null, "effect");
		// Loading goes through createNew, so the per-id defaults are built first and then
		// overwritten by the attributes. The parser must be positioned on the effect start tag.
		ModelEffect effect = createNew(container, id, effectId);
		
		int eventType = xpp.getEventType();
		effect.solo = Integer.parseInt(xpp.getAttributeValue(null, "solo")) == 1;
		effect.mute = Integer.parseInt(xpp.getAttributeValue(null, "mute")) == 1;
		effect.mix = Integer.parseInt(xpp.getAttributeValue(null, "mix"));
		for (int index = 0; index < EFFECT_COUNT_PARAMS; index++) {
			// A missing param attribute leaves null in that slot, because getAttributeValue
			// returns null when no attribute matches.
			effect.params[index] = xpp.getAttributeValue(null, "param_"
					+ (index + 1));
		}
		if (effect.eq != null) {
			// The eq is rebuilt from the params just loaded, so it matches the file rather than
			// the defaults.
			effect.eq.loadFromEffect(effect);
		}
		// The parser moves forward to the first end tag named "effect". Only then does the element
		// become CLEAN; reaching the document end first is an error.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				break;
			case XmlPullParser.END_TAG:
				if (xpp.getName().equalsIgnoreCase("effect")) {
					effect.status = ModelElement.STATUS_CLEAN;
					return effect;
				}
				break;
			default:
				break;
			}
			eventType = xpp.next();
		}
		throw new ExceptionLoopsError(
				"Bad XML Format");
	}

	public void toXml(XmlSerializer serializer, int order)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(null, "effect");
		serializer.attribute(null, "order", Integer.toString(order));
		serializer.attribute(null, "id", Integer.toString(id));
		// Status is written so a pending insert, update or delete survives a save and reload.
		serializer.attribute(null, "status", Integer.toString(status));
		serializer.attribute(null, "effect", effectId);
		serializer.attribute(null, "solo", (isSolo() ? "1" : "0"));
		serializer.attribute(null, "mute", (isMute() ? "1" : "0"));
		serializer.attribute(null, "mix", Integer.toString(mix));
		for (int index = 0; index < EFFECT_COUNT_PARAMS; index++) {
			serializer.attribute(null, "param_" + (index + 1),
					params[index]);
		}
		serializer.endTag(null, "effect");

	}
	
	public void setEqDirty() {
		// Copies the eq's state into params before the change is flagged, so a later toXml writes
		// the current eq settings.
		eq.toEffect(this);
		this.setDirty();
	}

	/**
	 * This applies the same CLEAN-to-UPDATE rule as ModelElement and also notifies the container
	 * and drops the cached file for its bank. During init none of this happens.
	 */
	public void setDirty() {
		if (!init && status == ModelElement.STATUS_CLEAN) {
			status = ModelElement.STATUS_UPDATE;
		}
		if (!init) {
			container.setDirty();
			CacheFile cache = CacheFile.instance();
			if (cache != null) {
				cache.clear(container.getBankId());
			}
		}
	}


	public String getId() {
		return this.effectId;
	}

	public String getName() {
		return name;
	}

	/**
	 * This only changes status; the container is not notified and the cache is not cleared.
	 */
	public void delete() {
		status = ModelElement.STATUS_DELETE;
	}

	public void setSolo(boolean solo) {
		setDirty();
		this.solo = solo;
	}

	public boolean isSolo() {
		return solo;
	}

	public void setMute(boolean mute) {
		setDirty();
		this.mute = mute;
	}

	public boolean isMute() {
		return mute;
	}

	public int getMix() {
		return mix;
	}

	public void setMix(int depth) {
		mix = depth;
		setDirty();
	}

	/**
	 * The index must be 0 to 5; the value is stored as-is, with no format check.
	 */
	public void setParam(int i, String progress) {
		params[i] = progress;
		setDirty();
	}

	public String getParam(int index) {
		return params[index];
	}

	public int getParamInt(int index) {
		return Integer.parseInt(getParam(index));
	}

	/**
	 * Copies position, name, flags, mix and params, but not id, effectId, container or status, and
	 * does not mark anything dirty. The eq is then reloaded from the copied params.
	 */
	public void pasteProperties(ModelEffect original) {
		effectPosition = original.effectPosition;
		name = original.name;
		solo = original.solo;
		mute = original.mute;
		mix = original.mix;
		for (int i = 0; i < original.params.length; i++) {
			params[i] = original.params[i];
		}
		if (eq != null) {
			eq.loadFromEffect(this);
		}
	}

	public ModelEq getEq() {
		return this.eq;
	}

	/**
	 * The callbacks an effect needs from its owner: the bank id used to clear the cache, and dirty
	 * propagation.
	 */
	public static interface ModelEffectContainerInterface {
		public long getBankId();

		public void setDirty();
	}



}
