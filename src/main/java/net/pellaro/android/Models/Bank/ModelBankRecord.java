/*
 * Holds a recorded-audio bank: its duration, timing shift, metronome pre-count, import and
 * noise-reduction flags, a link to a stored sample by id, and an ordered list of effects.
 * createFromXml reads the "basics" and "effect" tags until the closing "bank" tag. toXml writes
 * the basics, then every live effect and every deleted one. Dirty state combines the bank's own
 * flag, each effect's flag and the pending deletions, and setClean clears all three. A deleted
 * effect moves to deletedEffects, so it is still written until the next setClean.
 */
package net.pellaro.android.Models.Bank;

import java.io.IOException;
import java.util.ArrayList;

import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.Utils.CacheFile;
import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.ExceptionLoopsErrorSync;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ModelBankRecord extends ModelBank implements ModelEffect.ModelEffectContainerInterface {
    /**
     * sampleRateIndex selects from this table; the default index 2 means 11025.
     */
    public static final int sampleRates[] = {44100, 22050, 11025, 8000};
    protected boolean isSampleLoaded = false;
    protected ArrayList<ModelEffect> effects;
    protected int countDown = 1;
    /**
     * Highest numeric effect id seen so far; addEffect hands out the next one.
     */
    private int lastEffectId = 0;
    protected boolean isCompressed = false;
    protected int sampleRateIndex = 2;
    protected ArrayList<ModelEffect> deletedEffects;
    protected boolean invertSample = false;
    protected int gain = 0;
    protected long sampleId;
    protected boolean noiseReduction = true;
    private boolean clickDuringRecord = true;
    private boolean vibrateDuringRecord = false;
    protected boolean isImport = false;

    private float shift;

    /**
     * The shift starts from the value in ModelSettings, and createFromXml then replaces it with
     * the saved one.
     */
    private ModelBankRecord(boolean isNew) {
        super(isNew);
        this.setType(ModelBank.BANK_TYPE_RECORD);
        this.shift = ModelSettings.instance().getRecordShift();
        this.effects = new ArrayList<>();
        this.deletedEffects = new ArrayList<>();
    }

    public static ModelBankRecord createNew() {
        ModelBankRecord bank = new ModelBankRecord(true);
        bank.setDuration(4);
        return bank;
    }

    /**
     * Starts from createNew, so the duration of 4 and the default flags hold until the attributes
     * overwrite them. If the document ends before the closing "bank" tag, it throws
     * ExceptionLoopsError.
     */
    protected static ModelBankRecord createFromXml(XmlPullParser parser, long id) throws XmlPullParserException, IOException, ExceptionLoops {
        ModelBankRecord bank = createNew();
        bank.startInit();
        bank.id = id;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    String c = parser.getName();
                    if (c.equals("basics")) {
                        bank.setName(parser.getAttributeValue(null, "name"));
                        bank.setDuration(Integer.parseInt(parser.getAttributeValue(null, "duration")));
                        bank.setShift(Float.parseFloat(parser.getAttributeValue(null, "shift")));
                        String isImport = parser.getAttributeValue(null, "is_import");
                        // is_import and noise_reduction are optional; when they are absent, the
                        // defaults false and true stay.
                        if (isImport != null && isImport.length() > 0) {
                            bank.isImport = isImport.equals("1");
                        }
                        String sampleId = parser.getAttributeValue(null, "audio_sample");
                        // An empty or absent audio_sample attribute means no sample is loaded, and
                        // sampleId keeps its default value.
                        bank.isSampleLoaded = (sampleId != null && sampleId.length() > 0);
                        if (bank.isSampleLoaded) {
                            bank.sampleId = Long.parseLong(sampleId);
                        }
                        bank.countDown = Integer.parseInt(parser.getAttributeValue(null, "metronome_precount"));
                        String noiseReduction = parser.getAttributeValue(null, "noise_reduction");
                        if (noiseReduction != null && noiseReduction.length() > 0) {
                            bank.noiseReduction = noiseReduction.equals("1");
                        }
                    } else if (c.equals("effect")) {
                        int effectId = Integer.parseInt(parser.getAttributeValue(null, "id"));
                        ModelEffect effect = ModelEffect.createFromXml(parser, bank, effectId);
                        // Tracks the maximum rather than the last id: effects with ids 3 then 1
                        // leave lastEffectId at 3, so the next added effect gets 4.
                        if (effectId > bank.lastEffectId) {
                            bank.lastEffectId = effectId;
                        }
                        bank.effects.add(effect);
                    }
                }
                break;

                case XmlPullParser.END_TAG: {
                    String c = parser.getName();
                    if (c.equals("bank")) {
                        bank.status = STATUS_CLEAN;
                        bank.stopInit();
                        return bank;
                    }
                }
                break;
            }
            eventType = parser.next();
        }
        throw new ExceptionLoopsError("Bad XML Format");
    }

    @Override
    public void toXml(XmlSerializer serializer, boolean export) throws IllegalArgumentException, IllegalStateException, IOException, ExceptionLoops {
        serializer.startTag(null, "bank");
        serializer.attribute(null, "device", this.getTypeName());
        serializer.attribute(null, "id", Long.toString(this.id));
        // A saved bank with unsaved effects is reported with status 2
        if (this.status == STATUS_CLEAN) {
            for (int i = 0, len = this.effects.size(); i < len; i++) {
                if (this.effects.get(i).status != STATUS_CLEAN) {
                    this.status = STATUS_UPDATE;
                    break;
                }
            }
        }
        serializer.attribute(null, "status", "" + this.status);
        serializer.startTag(null, "basics");
        serializer.attribute(null, "name", this.getName());
        serializer.attribute(null, "duration", Integer.toString(this.getDuration()));
        serializer.attribute(null, "bpm", Integer.toString(this.getSong().getBpm()));
        serializer.attribute(null, "audio_profile", Integer.toString(this.getSong().getAudioProfile()));
        serializer.attribute(null, "time_sign", Integer.toString(this.getSong().getTimeSignature()));
        serializer.attribute(null, "shift", Conversions.floatToString(this.shift, 3));
        serializer.attribute(null, "is_import", this.isImport ? "1" : "0");
        serializer.attribute(null, "noise_reduction", this.noiseReduction ? "1" : "0");
        serializer.attribute(null, "metronome_precount", this.countDown + "");
        // reset_sample is written only when no sample is loaded.
        if (!this.isSampleLoaded) {
            serializer.attribute(null, "reset_sample", "1");
        }
        serializer.endTag(null, "basics");

        serializer.startTag(null, "effects");
        for (int i = 0, len = this.effects.size(); i < len; i++) {
            // Each live effect is written with its current list position; deleted ones are all
            // written with 0.
            this.effects.get(i).toXml(serializer, i);
        }
        for (int i = 0, len = this.deletedEffects.size(); i < len; i++) {
            this.deletedEffects.get(i).toXml(serializer, 0);
        }
        serializer.endTag(null, "effects");
        serializer.endTag(null, "bank");
    }

    /**
     * A bank counts as dirty when its own flag is set, when any effect is dirty, or when any
     * deletion has not yet been saved.
     */
    @Override
    public boolean isDirty() {
        if (!super.isDirty()) {
            for (int i = 0, len = this.effects.size(); i < len; i++) {
                if (this.effects.get(i).isDirty()) {
                    return true;
                }
            }

            if (this.deletedEffects.size() > 0) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public void setClean() throws ExceptionLoopsErrorSync {
        super.setClean();
        for (int i = 0, len = this.effects.size(); i < len; i++) {
            this.effects.get(i).setClean();
        }
        // Dropping the deleted effects here stops toXml from writing them again.
        this.deletedEffects = new ArrayList<>();
    }

    public boolean isSampleLoaded() {
        return this.isSampleLoaded;
    }

    /**
     * Does not mark the bank dirty. Unloading clears the two cache entries named after the bank
     * id, for example "7.png" and "7_zoom.png" for id 7.
     */
    public void setSampleLoaded(boolean loaded) {
        this.isSampleLoaded = loaded;
        if (!loaded) {
            CacheFile cache = CacheFile.instance();
            if (cache != null) {
                cache.clear(this.id + ".png");
                cache.clear(this.id + "_zoom.png");
            }
        }
    }

    public void setCountDown(int count) {
        this.setDirty();
        this.countDown = count;
    }

    public int getCountDown() {
        return this.countDown;
    }

    public void setShift(float shift) {
        this.setDirty();
        this.shift = shift;
    }

    public void setIsImport(boolean isImport) {
        this.setDirty();
        this.isImport = isImport;
    }

    public float getShift() {
        return this.shift;
    }

    public boolean isCompressed() {
        return this.isCompressed;
    }

    public void setCompressed(boolean isCompressed) {
        this.isCompressed = isCompressed;
        this.setDirty();
    }

    public int getSampleRateIndex() {
        return this.sampleRateIndex;
    }

    public void setSampleRateIndex(int sampleRateIndex) {
        this.sampleRateIndex = sampleRateIndex;
        this.setDirty();
    }

    /**
     * Removing by index shifts the later effects down, so every remaining effect is marked dirty
     * because its written position may change. Deleting index 0 of [A, B, C] leaves B at 0 and C
     * at 1.
     */
    public void deleteEffect(int effectIndex) {
        ModelEffect effect = this.effects.remove(effectIndex);
        effect.delete();
        this.deletedEffects.add(effect);
        for (int i = 0, len = this.effects.size(); i < len; i++) {
            this.effects.get(i).setDirty();
        }
        this.setDirty();
    }

    /**
     * The target index is applied after the removal: moving 0 to 2 in [A, B, C] gives [B, C, A].
     * The bank flag is not set, but isDirty still reports true through the effects.
     */
    public void moveEffect(int from, int to) {
        this.effects.add(to, this.effects.remove(from));
        for (int i = 0, len = this.effects.size(); i < len; i++) {
            this.effects.get(i).setDirty();
        }
    }

    /**
     * Returns the live list, so changes made through it skip the dirty bookkeeping.
     */
    public ArrayList<ModelEffect> getEffects() {
        return this.effects;
    }

    /**
     * The string is passed to ModelEffect.createNew as the effect kind, while the numeric id comes
     * from lastEffectId.
     */
    public void addEffect(String id) {
        this.lastEffectId++;
        ModelEffect effect = ModelEffect.createNew(this, this.lastEffectId, id);
        this.effects.add(effect);
        this.setDirty();
    }

    @Override
    public long getBankId() {
        return this.id;
    }

    public ModelEffect getEffect(int index) {
        return this.effects.get(index);
    }

    /**
     * Counts the effects whose getId() equals the given string; it returns 0 for an empty list.
     */
    public int getCountEffects(String effectId) {
        int count = 0;
        for (int i = 0, len = this.effects.size(); i < len; i++) {
            if (this.effects.get(i).getId().equals(effectId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Passes the song's bpm, the pre-count and the beats per bar to Conversions.compassToSeconds.
     */
    public float getCountDownSeconds() {
        return Conversions.compassToSeconds(this.song.getBpm(), this.getCountDown(), this.getBeatsInBar());
    }

    /**
     * invertSample, gain, compression, sample rate index and the click and vibrate flags are not
     * written by toXml.
     */
    public void setInvertSample(boolean isChecked) {
        this.invertSample = isChecked;
        this.setDirty();
    }

    public boolean getInvertSample() {
        return this.invertSample;
    }

    public void setGain(int gain) {
        this.gain = gain;
        this.setDirty();
    }

    public int getGain() {
        return this.gain;
    }

    public void setNoiseReduction(boolean isChecked) {
        this.noiseReduction = isChecked;
        this.setDirty();
    }

    public boolean getNoiseReduction() {
        return this.noiseReduction;
    }

    public boolean getClickRecord() {
        return this.clickDuringRecord;
    }

    public void setClickDuringRecord(boolean isChecked) {
        this.clickDuringRecord = isChecked;
        this.setDirty();
    }

    public boolean getVibrateRecord() {
        return this.vibrateDuringRecord;
    }

    public void setVibrateDuringRecord(boolean isChecked) {
        this.vibrateDuringRecord = isChecked;
        this.setDirty();
    }

}
