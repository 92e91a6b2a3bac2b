/*
 * Holds a modulator bank's settings: oscillator and noise levels, LFO values, and five bend
 * channels. Each channel has a breakpoint curve, a modulation waveform, depth, cycles, phase and a
 * sample-and-hold table. Banks come from createNew with fixed defaults or from createFromXml,
 * which reads the attributes of a "basics" tag until the closing "bank" tag. toXml writes the same
 * attribute names back, and the names in bendNames link each channel index on both sides. Every
 * setter marks the bank dirty, and both factories wrap their setup in startInit and stopInit
 * calls.
 */
package net.pellaro.android.Models.Bank;

import android.graphics.PointF;

import java.io.IOException;
import java.util.ArrayList;

import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ModelBankModulator extends ModelBank {
    /**
     * Y values that resetPoints gives the curve's endpoints at x = 0 and x = 1, so a reset curve
     * is a flat line at 0.5.
     */
    protected float firstPointY = .5f;
    protected float lastPointY = .5f;

    /**
     * Each per-bend array has BENDS slots, indexed in the same order as bendNames.
     */
    private int[] bendModWaveform;
    private int[] bendModPhase;
    private int[] bendModDepth;
    private int[] bendModCycles;
    /**
     * A list rather than an array so setTableSampleAndHolds can replace a whole table with
     * ArrayList.set.
     */
    private ArrayList<float[]> tableSampleAndHolds;
    private int[] bendModSamples;
    private int noiseVol;
    private int vcoVol;
    private int waveform;
    /**
     * Slots stay null after construction until createNew, setPoints or resetPoints fills them, so
     * getPoints can return null on a bank still being read.
     */
    private ArrayList<PointF>[] bendData;
    private int lfoCycles;
    private static int BENDS = 5;

    private ModelBankModulator(boolean isNew) {
        super(isNew);
        this.startInit();
        this.setType(ModelBank.BANK_TYPE_MODULATOR);
        this.bendData = new ArrayList[BENDS];
        this.bendModWaveform = new int[BENDS];
        this.bendModCycles = new int[BENDS];
        this.bendModPhase = new int[BENDS];
        this.bendModDepth = new int[BENDS];
        this.bendModSamples = new int[BENDS];
        // ArrayList.set only replaces existing indices, so the list is pre-filled with one empty
        // table per bend before any set call.
        this.tableSampleAndHolds = new ArrayList<>();
        for (int i = 0, len = BENDS; i < len; i++) {
            this.tableSampleAndHolds.add(new float[0]);
        }
        this.stopInit();
    }

    /**
     * Calling setCountSamples after setBendModSamples(bend, 16) overwrites that count: bend 0 ends
     * with 8 random samples and the other bends with 1.
     */
    protected static ModelBankModulator createNew() {
        ModelBankModulator bank = new ModelBankModulator(true);
        bank.startInit();
        int bend;
        bank.setDuration(1);
        bank.setNoiseVol(70);
        bank.setVcoVol(70);
        bank.setWaveform(1);
        //Vco frequency
        bend = 0;
        bank.setBendModWaveform(bend, 0);
        bank.setBendModDepth(bend, 30);
        bank.setBendModCycles(bend, 32);
        bank.setBendModPhase(bend, 0);
        bank.setBendModSamples(bend, 16);
        bank.setCountSamples(bend, 8);
        bank.bendData[bend] = new ArrayList<>();
        bank.bendData[bend].add(new PointF(0f, 0f));
        bank.bendData[bend].add(new PointF(1f, .7f));

        //LFO
        bend = 1;
        bank.setBendModWaveform(bend, 3);
        bank.setBendModDepth(bend, 0);
        bank.setBendModCycles(bend, 1);
        bank.setBendModPhase(bend, 0);
        bank.setBendModSamples(bend, 16);
        bank.setCountSamples(bend, 1);
        bank.bendData[bend] = new ArrayList<>();
        bank.bendData[bend].add(new PointF(0f, 0f));
        bank.bendData[bend].add(new PointF(1f, .0f));

        //Cutoff
        bend = 2;
        bank.setBendModWaveform(bend, 3);
        bank.setBendModDepth(bend, 55);
        bank.setBendModCycles(bend, 4);
        bank.setBendModPhase(bend, 0);
        bank.setBendModSamples(bend, 16);
        bank.setCountSamples(bend, 1);
        bank.bendData[bend] = new ArrayList<>();
        bank.bendData[bend].add(new PointF(0f, 0f));
        bank.bendData[bend].add(new PointF(1f, .5f));

        //Res
        bend = 3;
        bank.setBendModWaveform(bend, 2);
        bank.setBendModDepth(bend, 0);
        bank.setBendModCycles(bend, 4);
        bank.setBendModPhase(bend, 0);
        bank.setBendModSamples(bend, 16);
        bank.setCountSamples(bend, 1);
        bank.bendData[bend] = new ArrayList<>();
        bank.bendData[bend].add(new PointF(0f, 0f));
        bank.bendData[bend].add(new PointF(.25f, .5f));
        bank.bendData[bend].add(new PointF(.5f, .15f));
        bank.bendData[bend].add(new PointF(1f, .3f));

        //Vca
        bend = 4;
        bank.setBendModWaveform(bend, 1);
        bank.setBendModDepth(bend, 66);
        bank.setBendModCycles(bend, 8);
        bank.setBendModPhase(bend, 0);
        bank.setBendModSamples(bend, 16);
        bank.setCountSamples(bend, 1);
        bank.bendData[bend] = new ArrayList<>();
        bank.bendData[bend].add(new PointF(0f, .15f));
        bank.bendData[bend].add(new PointF(1f, .15f));

        bank.stopInit();
        return bank;
    }

    /**
     * Attribute prefixes for bends 0 to 4; the order must match the bend indices used everywhere
     * else in the class.
     */
    private final static String bendNames[] = {"vco_freq", "lfo_depth", "vcf_cutoff", "vcf_res", "vca"};

    /**
     * Reads events from the parser's current position, keeping only the "basics" tag, and returns
     * when it sees the closing "bank" tag. If the document ends first, it throws
     * ExceptionLoopsError. A missing numeric attribute makes Integer.parseInt fail with
     * NumberFormatException.
     */
    public static ModelBankModulator createFromXml(XmlPullParser parser, long id) throws XmlPullParserException, IOException, ExceptionLoops {
        ModelBankModulator bank = new ModelBankModulator(false);
        bank.startInit();
        bank.id = id;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.END_TAG: {
                    String c = parser.getName();
                    if (c.equals("bank")) {
                        bank.status = STATUS_CLEAN;
                        bank.stopInit();
                        return bank;
                    }
                }
                break;

                case XmlPullParser.START_TAG: {
                    String c = parser.getName();
                    if (c.equals("basics")) {
                        bank.setName(parser.getAttributeValue(null, "name"));
                        bank.setDuration(Integer.parseInt(parser.getAttributeValue(null, "duration")));
                        bank.setNoiseVol(Integer.parseInt(parser.getAttributeValue(null, "noise_vol")));
                        bank.setVcoVol(Integer.parseInt(parser.getAttributeValue(null, "vco_vol")));
                        bank.setWaveform(Integer.parseInt(parser.getAttributeValue(null, "vco_waveform")));
                        bank.setLfoWaveform(Integer.parseInt(parser.getAttributeValue(null, "lfo_waveform")));
                        bank.setLfoCycles(Integer.parseInt(parser.getAttributeValue(null, "lfo_cycles")));
                        for (int i = 0, len = bendNames.length; i < len; i++) {
                            String res = bendNames[i] + "_";
                            // For bend 2, for example, the keys read are "vcf_cutoff_bend_data",
                            // "vcf_cutoff_bend_waveform" and so on.
                            bank.setPoints(i, getPointsFromString(parser.getAttributeValue(null, res + "bend_data")));
                            bank.setBendModWaveform(i, Integer.parseInt(parser.getAttributeValue(null, res + "bend_waveform")));
                            bank.setBendModCycles(i, Integer.parseInt(parser.getAttributeValue(null, res + "bend_cycles")));
                            bank.setBendModDepth(i, Integer.parseInt(parser.getAttributeValue(null, res + "bend_depth")));
                            bank.setBendModPhase(i, Integer.parseInt(parser.getAttributeValue(null, res + "bend_phase")));
                            String data = parser.getAttributeValue(null, res + "bend_samples");
                            String[] dataParts;
                            // An absent or empty samples attribute gives a zero-length table and a
                            // sample count of 0, which is what toXml writes for any waveform other
                            // than 5.
                            if (data != null && data.length() > 0) {
                                dataParts = Util.fastSplit(data.trim(), '|');
                            } else {
                                dataParts = new String[0];
                            }
                            // The sample count comes from the number of stored values, not from a
                            // separate attribute; "0.5|-1" gives a count of 2.
                            bank.setBendModSamples(i, dataParts.length);
                            float[] samples = new float[dataParts.length];
                            for (int j = 0, len2 = dataParts.length; j < len2; j++) {
                                samples[j] = Float.parseFloat(dataParts[j]);
                            }
                            bank.setTableSampleAndHolds(i, samples);
                        }
                    }
                }
                break;
            }
            eventType = parser.next();
        }
        throw new ExceptionLoopsError("Bad XML Format");
    }

    @Override
    public void toXml(XmlSerializer serializer, boolean export) throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag(null, "bank");
        serializer.attribute(null, "device", this.getTypeName());
        serializer.attribute(null, "id", Long.toString(this.id));
        serializer.attribute(null, "status", "" + this.status);

        serializer.startTag(null, "basics");
        serializer.attribute(null, "name", this.getName());
        serializer.attribute(null, "bpm", Integer.toString(this.getSong().getBpm()));
        serializer.attribute(null, "audio_profile", Integer.toString(this.getSong().getAudioProfile()));

        serializer.attribute(null, "duration", Integer.toString(this.getDuration()));
        serializer.attribute(null, "noise_vol", Integer.toString(this.getNoiseVol()));
        serializer.attribute(null, "vco_vol", Integer.toString(this.getVcoVol()));
        serializer.attribute(null, "vco_waveform", Integer.toString(this.getWaveform()));
        serializer.attribute(null, "lfo_waveform", Integer.toString(this.getLfoWaveform()));
        serializer.attribute(null, "lfo_cycles", Integer.toString(this.getLfoCycles()));
        for (int i = 0, len = bendNames.length; i < len; i++) {
            String res = bendNames[i] + "_";
            serializer.attribute(null, res + "bend_data", this.getPointsAsString(this.getPoints(i)));
            serializer.attribute(null, res + "bend_waveform", Integer.toString(this.getBendModWaveform(i)));
            serializer.attribute(null, res + "bend_cycles", Integer.toString(this.getBendModCycles(i)));
            serializer.attribute(null, res + "bend_phase", Integer.toString(this.getBendModPhase(i)));
            serializer.attribute(null, res + "bend_depth", Integer.toString(this.getBendModDepth(i)));
            // This may be an empty string, and that is read back as a zero-length table.
            serializer.attribute(null, res + "bend_samples", this.getSamplesAsString(i));
        }
        serializer.endTag(null, "basics");

        serializer.endTag(null, "bank");
    }

    /**
     * Resets all five bend curves to the default two-point line.
     */
    public void resetPoints() {
        for (int i = 0, len = BENDS; i < len; i++) {
            this.resetPoints(i);
        }
    }

    /**
     * Replaces the curve with a new list rather than clearing it, so a list already handed out by
     * getPoints is left unchanged.
     */
    public void resetPoints(int bend) {
        this.setDirty();
        this.bendData[bend] = new ArrayList<>();
        this.bendData[bend].add(new PointF(0, this.firstPointY));
        this.bendData[bend].add(new PointF(1, this.lastPointY));
    }

    /**
     * Sets the sample count and fills a new table with that many random values. Each value is 1 -
     * 2 / Util.random(1, 10), so a draw of 4 gives 0.5 and a draw of 2 gives 0. A count of 0 gives
     * an empty table. The table is returned so the caller can use it directly.
     */
    public float[] setCountSamples(int bend, int count) {
        this.setDirty();
        this.setBendModSamples(bend, count);
        float sample[] = new float[count];
        for (int i = 0, len = count; i < len; i++) {
            sample[i] = 1f - (2f / Util.random(1, 10));
        }
        this.setTableSampleAndHolds(bend, sample);
        return sample;
    }

    /**
     * Joins the bend's table with '|', for example {0.5, -1} becomes the two formatted floats with
     * a bar between them. It gives "" unless the bend uses waveform 5.
     */
    private String getSamplesAsString(int bend) {
        String out = "";
        float[] samples = this.getTableSampleAndHolds(bend);
        // Only the sample-and-hold waveform stores its table
        if (this.getBendModWaveform(bend) == 5) {
            for (int i = 0, len = samples.length; i < len; i++) {
                out += Conversions.floatToString(samples[i]);
                if (i != samples.length - 1) {
                    out += "|";
                }
            }
            return out;
        }
        return out;
    }

    /**
     * Stores the given list itself, so later changes by the caller are seen by this bank.
     */
    public void setPoints(int bend, ArrayList<PointF> points) {
        this.setDirty();
        this.bendData[bend] = points;
    }

    public ArrayList<PointF> getPoints(int bend) {
        return this.bendData[bend];
    }

    public void setBendModWaveform(int bend, int bendModWaveform) {
        this.setDirty();
        this.bendModWaveform[bend] = bendModWaveform;
    }

    public int getBendModWaveform(int bend) {
        return this.bendModWaveform[bend];
    }


    public void setBendModDepth(int bend, int bendModDepth) {
        this.setDirty();
        this.bendModDepth[bend] = bendModDepth;
    }

    public int getBendModDepth(int bend) {
        return this.bendModDepth[bend];
    }


    public void setBendModCycles(int bend, int bendModCycles) {
        this.setDirty();
        this.bendModCycles[bend] = bendModCycles;
    }

    public int getBendModCycles(int bend) {
        return this.bendModCycles[bend];
    }


    public void setBendModPhase(int bend, int bendModPhase) {
        this.setDirty();
        this.bendModPhase[bend] = bendModPhase;
    }

    public int getBendModPhase(int bend) {
        return this.bendModPhase[bend];
    }


    public void setTableSampleAndHolds(int bend, float[] tableSampleAndHolds) {
        this.setDirty();
        this.tableSampleAndHolds.set(bend, tableSampleAndHolds);
    }

    public float[] getTableSampleAndHolds(int bend) {
        return this.tableSampleAndHolds.get(bend);
    }


    public void setBendModSamples(int bend, int bendModSamples) {
        this.setDirty();
        this.bendModSamples[bend] = bendModSamples;
    }

    public int getBendModSamples(int bend) {
        return this.bendModSamples[bend];
    }

    public void setWaveform(int waveform) {
        this.setDirty();
        this.waveform = waveform;
    }

    public int getWaveform() {
        return this.waveform;
    }

    public void setNoiseVol(int progress) {
        this.setDirty();
        this.noiseVol = progress;
    }

    public int getNoiseVol() {
        return this.noiseVol;
    }

    /**
     * lfoCycles and lfoWaveform are not set by createNew, so a new bank leaves them at 0.
     */
    public void setLfoCycles(int progress) {
        this.setDirty();
        this.lfoCycles = progress;
    }

    public int getLfoCycles() {
        return this.lfoCycles;
    }

    private int lfoWaveform;

    public void setLfoWaveform(int position) {
        this.setDirty();
        this.lfoWaveform = position;
    }

    public int getLfoWaveform() {
        return this.lfoWaveform;
    }

    public void setVcoVol(int progress) {
        this.setDirty();
        this.vcoVol = progress;
    }

    public int getVcoVol() {
        return this.vcoVol;
    }
}
