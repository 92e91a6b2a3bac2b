/*
 * Keeps the settings shared by synth-style banks: octave, portamento, LFO waveform and cycles, the
 * selected instrument, a VCF type, per-bar bend curves for LFO depth, VCF cutoff and VCF resonance
 * over four bars, and the note rows that hold the steps. createFromXml and toXml read and write
 * these as attributes of one basics tag inside a bank tag, and pass subclass-specific attributes
 * to createBasicsFromXml and toXmlBasics. The reset methods give each bar a flat curve from x 0 to
 * x 1, and the point setters copy edge values into neighbouring bars so a curve stays joined
 * across bar lines. The instrument list and categories are static, so every bank shares them.
 */
package net.pellaro.android.Models.Bank;

import android.graphics.PointF;

import java.io.IOException;
import java.util.ArrayList;

import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.ExceptionLoopsInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class ModelBankSynthArpCommon extends ModelBank implements ModelInstrument.ModelBankWithInstruments {
	protected int octave;
	protected boolean portamento;
	protected int portamentoTime;
	protected int lfoWaveform,lfoCycles;
	protected ModelInstrument instrument;
	/**
	 * One list per bar, indexed 0 to SYNTH_COMPASES-1; the reset methods replace the whole array,
	 * so a list taken earlier from a getter is no longer the bank's after a reset.
	 */
	protected ArrayList<PointF>[] pointsLfo,pointsVcfCutoff,pointsVcfRes;
	protected ModelBankSynthNote[] notes;
	protected int countNotes,octaves;
	
	/**
	 * Semitone offsets within an octave, starting at C; they index NOTES_WHITE and NOTES_NAMES.
	 */
	public static final int NOTE_C=  0;
	public static final int NOTE_CS= 1;
	public static final int NOTE_D=  2;
	public static final int NOTE_EB= 3;
	public static final int NOTE_E=  4;
	public static final int NOTE_F=  5;
	public static final int NOTE_FS= 6;
	public static final int NOTE_G=  7;
	public static final int NOTE_GS= 8;
	public static final int NOTE_A=  9;
	public static final int NOTE_BB= 10;
	public static final int NOTE_B=  11;

	/**
	 * Indexed by semitone offset from C; true marks the natural notes, so index 1 is false.
	 */
	public static final boolean[] NOTES_WHITE={true,false,true,false,true,true,false,true,false,true,false,true};
	public static final String[] NOTES_NAMES={"C","C#","D","D#","E","F","F#","G","G#","A","A#","B"};
	/**
	 * Step length given to a note when a step is toggled on; ModelBankSynthNote.press stores each
	 * positive duration here.
	 */
	protected int noteDuration;
	public static final int SYNTH_COMPASES=4;
	protected int vcfType=0;
	
	/**
	 * Shared by all banks; the constructor adds a placeholder entry while the list is empty so
	 * instrument always gets a value.
	 */
	public static ArrayList<ModelInstrumentCategory> instrumentCategories=new ArrayList<ModelInstrumentCategory>();
	public static ArrayList<ModelInstrument> instruments=new ArrayList<ModelInstrument>();

	static ModelBankSynthArpCommon createNew() {
		return null;
	}
	/**
	 * Picks the instrument whose id equals the default number as text, for example "43"; if no id
	 * matches, the first entry is used, which is the placeholder when nothing else was loaded.
	 */
	public ModelBankSynthArpCommon(boolean isNew) {
		super(isNew);
		if (instruments.size()==0) {
			ModelInstrumentCategory cat=new ModelInstrumentCategory("Please_Reload","Please_Reload");
			instruments.add(new ModelInstrument("Please_Reload","Please_Reload", cat));
		}
		int index=0;
		for (int i=0;i<instruments.size();i++) {
			if (instruments.get(i).getId().equals(getDefaultInstrument()+"")) {
				index=i;
				break;
			}
		}
		instrument=instruments.get(index);
	}
	protected int getDefaultInstrument() {
		return 43;
	}
	/**
	 * Walks pull-parser events until the closing bank tag, which marks the bank clean and returns
	 * it; reaching the end of the document first throws. All settings come from the basics start
	 * tag. A missing numeric attribute yields null, and Integer.parseInt then throws
	 * NumberFormatException.
	 */
	protected static ModelBankSynthArpCommon createFromXml(XmlPullParser xpp, long id, ModelBankSynthArpCommon bank)throws XmlPullParserException, IOException, ExceptionLoops {
		bank.startInit();
		bank.id=id;
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (xpp.getName().equalsIgnoreCase("basics")) {
						bank.setName(xpp.getAttributeValue(null, "name"));
						bank.setDuration(Integer.parseInt(xpp.getAttributeValue(null, "duration")));
						bank.createInstrumentFromXml(xpp);
						bank.createBasicsFromXml(xpp);
						bank.setOctave(Integer.parseInt(xpp.getAttributeValue(null, "octave")));
						bank.setPortamento(Integer.parseInt(xpp.getAttributeValue(null, "portamento"))==1);
						bank.setPortamentoTime(Integer.parseInt(xpp.getAttributeValue(null, "portamento_time")));
						// An empty lfo_waveform means no waveform and is stored as -1, matching
						// how toXml writes -1.
						String waveform=xpp.getAttributeValue(null, "lfo_waveform");
						if (waveform.length()>0) {
							bank.setLFoWaveform(Integer.parseInt(waveform));
						} else {
							bank.setLFoWaveform(-1);
						}
						bank.setLfoCycles(Integer.parseInt(xpp.getAttributeValue(null, "lfo_cycles")));
						// vcf_type may be absent from the XML, in which case the current vcfType
						// is kept. When present, the cutoff curves are reset to its level before
						// the saved ones are read, so bars saved empty get that type's default.
						String vcfTypeStr=xpp.getAttributeValue(null, "vcf_type");
						if (vcfTypeStr!=null) {
							bank.vcfType=Integer.parseInt(vcfTypeStr);
							bank.resetVcfCutOff();
						}
						// Attributes are numbered from 1, so bar 0 reads lfo_depth_bend_data_1. An
						// empty value leaves the bar's current curve in place.
						for (int compas = 0; compas < SYNTH_COMPASES; compas++) {
							String lfoBendData = xpp.getAttributeValue(null, "lfo_depth_bend_data_"+(compas+1));
							if (lfoBendData.length()>0)
								bank.pointsLfo[compas]=getPointsFromString(lfoBendData);
							String vcfCutoffBendData = xpp.getAttributeValue(null, "vcf_cutoff_bend_data_"+(compas+1));
							if (vcfCutoffBendData.length()>0)
								bank.pointsVcfCutoff[compas]=getPointsFromString(vcfCutoffBendData);
							String vcfResBendData = xpp.getAttributeValue(null, "vcf_res_bend_data_"+(compas+1));
							if (vcfResBendData.length()>0)
								bank.pointsVcfRes[compas]=getPointsFromString(vcfResBendData);
						}
					}
					break;
				// An end tag other than bank falls through to the TEXT case and parsing moves on.
				case XmlPullParser.END_TAG:
					if (xpp.getName().equalsIgnoreCase("bank")) {
						bank.status=STATUS_CLEAN;
						bank.stopInit();
						return bank;
					}
				case XmlPullParser.TEXT:
					break;
			}
			eventType = xpp.next();
		}
		throw new ExceptionLoopsError("Bad XML Format");
	}

	protected abstract void createBasicsFromXml(XmlPullParser xpp)	throws ExceptionLoopsError;
	/**
	 * The current instrument stays unchanged when no shared instrument has the saved id.
	 */
	protected void createInstrumentFromXml(XmlPullParser xpp) throws ExceptionLoopsError {
		String inst=xpp.getAttributeValue(null, "bank_synth_instrument");
		for (int i=0;i<instruments.size();i++) {
			if (instruments.get(i).getId().equals(inst)) {
				setInstrument(instruments.get(i));
				break;
			}
		}
	}
	public abstract boolean isEmpty();
	@Override
	public void toXml(XmlSerializer serializer, boolean debug) throws IllegalArgumentException, IllegalStateException, IOException, ExceptionLoops {
		serializer.startTag(null, "bank");
		serializer.attribute(null, "device", getTypeName());
		serializer.attribute(null, "id", Long.toString(id));
		serializer.attribute(null, "status", Integer.toString(status));
		serializer.startTag(null, "basics");
		serializer.attribute(null, "name", this.getName());
		serializer.attribute(null, "duration", Integer.toString(this.getDuration()));
		serializer.attribute(null, "bpm", Integer.toString(getSong().getBpm()));
		serializer.attribute(null, "audio_profile", Integer.toString(getSong().getAudioProfile()));
		serializer.attribute(null, "base_note", Integer.toString(this.getBaseNote()));
		toXmlInstrument(serializer);
		serializer.attribute(null, "octave", Integer.toString(octave));
		serializer.attribute(null, "portamento", portamento?"1":"0");
		serializer.attribute(null, "portamento_time", Integer.toString(portamentoTime));
		// -1 is written as an empty string, which createFromXml maps back to -1.
		if (lfoWaveform>-1) {
			serializer.attribute(null, "lfo_waveform", Integer.toString(lfoWaveform));
		} else {
			serializer.attribute(null, "lfo_waveform", "");
		}
		serializer.attribute(null, "lfo_cycles", Integer.toString(lfoCycles));
		serializer.attribute(null, "vcf_type", Integer.toString(vcfType));
		this.toXmlBasics(serializer);
		for (int compas = 0; compas < SYNTH_COMPASES; compas++) {
			String lfoBendData="";
			String vcfCutoffBendData="";
			String vcfResBendData="";
			// Only bars within the bank's duration carry curve data; with duration 2, bars 2 and 3
			// are written empty and keep their current curves on load.
			if (this.getDuration()>compas) {
				lfoBendData=ModelBankSynthArpCommon.getPointsAsString(pointsLfo[compas]);
				vcfCutoffBendData=ModelBankSynthArpCommon.getPointsAsString(pointsVcfCutoff[compas]);
				vcfResBendData=ModelBankSynthArpCommon.getPointsAsString(pointsVcfRes[compas]);
			}
			serializer.attribute(null, "lfo_depth_bend_data_"+(compas+1), lfoBendData);
			serializer.attribute(null, "vcf_cutoff_bend_data_"+(compas+1), vcfCutoffBendData);
			serializer.attribute(null, "vcf_res_bend_data_"+(compas+1), vcfResBendData);
		}
		serializer.endTag(null, "basics");
		serializer.endTag(null, "bank");
	}
	protected abstract void toXmlBasics(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException, ExceptionLoopsInfo;
	protected void toXmlInstrument(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException, ExceptionLoopsInfo {
		serializer.attribute(null, "bank_synth_instrument", instrument.getId());
	}
	/**
	 * Flat level of a reset cutoff curve: 1 for type 0, and 0 for type 1 or any other type.
	 */
	public float getVcfPointY() {
		float y=0;
		switch (vcfType) {
			case 0:
				y=1;
				break;
			case 1:
				y=0;
				break;
		}
		return y;
	}
	public void resetBendsPoints() {
		resetLfo();
		resetVcfRes();
		resetVcfCutOff();
	}
	public void resetLfo() {
		pointsLfo=new ArrayList[SYNTH_COMPASES];
		for (int i=0;i<SYNTH_COMPASES;i++) {
			pointsLfo[i]=new ArrayList<PointF>();
			pointsLfo[i].add(new PointF(0,0));
			pointsLfo[i].add(new PointF(1,0));
		}
		setDirty();
	}
	/**
	 * Takes its level from the current vcfType, so that field must be assigned first, as
	 * createFromXml and setVcfType do.
	 */
	public void resetVcfCutOff() {
		float y=getVcfPointY();
		pointsVcfCutoff=new ArrayList[SYNTH_COMPASES];
		for (int i=0;i<SYNTH_COMPASES;i++) {
			pointsVcfCutoff[i]=new ArrayList<PointF>();
			pointsVcfCutoff[i].add(new PointF(0,y));
			pointsVcfCutoff[i].add(new PointF(1,y));
		}
		setDirty();
	}
	public void resetVcfRes() {
		pointsVcfRes=new ArrayList[SYNTH_COMPASES];
		for (int i=0;i<SYNTH_COMPASES;i++) {
			pointsVcfRes[i]=new ArrayList<PointF>();
			pointsVcfRes[i].add(new PointF(0,0));
			pointsVcfRes[i].add(new PointF(1,0));
		}
		setDirty();
	}
	/**
	 * The cutoff curves are reset to the new type's level only when every bar still holds the
	 * untouched flat line of the old type, or no curves exist yet; one edited bar keeps all
	 * curves. For example, going from type 0 to 1 with every bar at (0,1)-(1,1) resets them all to
	 * y 0.
	 */
	public void setVcfType(int type) {
		boolean reset=true;
		// Level of the old type, because vcfType changes only after the check.
		float y=getVcfPointY();
		if (pointsVcfCutoff!=null) {
			for (int i=0;i<SYNTH_COMPASES;i++) {
				if (pointsVcfCutoff[i].size()!=2) {
					reset=false;
					break;
				}
				if (pointsVcfCutoff[i].get(0).x!=0 || pointsVcfCutoff[i].get(0).y!=y || pointsVcfCutoff[i].get(1).x!=1 || pointsVcfCutoff[i].get(1).y!=y) {
					reset=false;
					break;
				}
			}
		}
		vcfType=type;
		if (reset) resetVcfCutOff();
		setDirty();
	}
	public int getVcfType() {
		return vcfType;
	}
	public void setLfoCycles(int cycles) {
		setDirty();
		lfoCycles=cycles;
	}
	public int getLfoCycles() {
		return lfoCycles;
	}
	public void setLFoWaveform(int waveform) {
		setDirty();
		lfoWaveform=waveform;
	}
	public int getLFoWaveform() {
		return lfoWaveform;
	}
	public ArrayList<PointF> getPointsLfo(int currentCompas) {
		return pointsLfo[currentCompas];
	}
	public ArrayList<PointF> getPointsVcfCutoff(int currentCompas) {
		return pointsVcfCutoff[currentCompas];
	}
	public ArrayList<PointF> getPointsVcfRes(int currentCompas) {
		return pointsVcfRes[currentCompas];
	}
	/**
	 * The given list is stored as is, then normalizeBend adjusts the bars on either side.
	 */
	public void setPointsLfo(int compas, ArrayList<PointF> points) {
		setDirty();
		pointsLfo[compas]=points;
		normalizeBend(compas, points, this.pointsLfo);
	}
	public void setPointsVcfCutoff(int compas, ArrayList<PointF> points) {
		setDirty();
		pointsVcfCutoff[compas]=points;
		normalizeBend(compas, points, this.pointsVcfCutoff);
	}
	public void setPointsVcfRes(int compas, ArrayList<PointF> points) {
		setDirty();
		pointsVcfRes[compas]=points;
		normalizeBend(compas, points, this.pointsVcfRes);
	}
	// Keeps neighbouring bars continuous: the edge points of adjacent bars take this bar's edge values
	private void normalizeBend(int compas, ArrayList<PointF> points, ArrayList<PointF>[] bend) {
		// 3 is the last bar index for four bars. Example: setting bar 1 with first y 0.2 and last
		// y 0.7 sets bar 2's first point y to 0.7 and bar 0's last point y to 0.2; bar 1 itself is
		// not changed.
		if (compas<3) {
			float y=points.get(points.size()-1).y;
			bend[compas+1].get(0).y=y;
		}
		if (compas>0) {
			float y=points.get(0).y;
			bend[compas-1].get(bend[compas-1].size()-1).y=y;
		}
	}

	public void copyNotes(int from, int to) {
		for (int i = 0; i < this.notes.length; i++) {
			notes[i].copyCompass(from,to);
		}
	}

	public void resetNotes() {
		setDirty();
		for (int i = 0; i < countNotes; i++) {
			notes[i].reset();
		}
	}
	public void resetNotes(int currentCompas) {
		for (int i=0;i<countNotes;i++) {
			notes[i].reset(currentCompas);
		}
		setDirty();
	}
	/**
	 * Uses the base note of the bank's only loop; with zero or several loops it returns 0.
	 */
	public int getBaseNote() {
		if (this.loops.size()==1)
			return this.loops.get(0).getBaseNote();
		else return 0;
	}
	public void setNoteDuration(int duration) {
		this.noteDuration=duration;
	}
	public int getNoteDuration() {
		return noteDuration;
	}

	@Override
	public ArrayList<ModelInstrumentCategory> getCategories() {
		return instrumentCategories;
	}
	@Override
	public ModelInstrument getInstrument() {
		return instrument;
	}
	@Override
	public void setInstrument(ModelInstrument instrument) {
		this.instrument=instrument;
		setDirty();
	}
	
	/**
	 * checkOctaves does nothing here and runs after each octave change so subclasses can react.
	 */
	public void setOctave(int octave) {
		setDirty();
		this.octave=octave;
		checkOctaves();
	}
	public void setPortamento(boolean isChecked) {
		setDirty();
		portamento=isChecked;
	}
	public int getPortamentoTime() {
		return portamentoTime;
	}
	public void setPortamentoTime(int progress) {
		setDirty();
		portamentoTime=progress;
	}
	public int getOctave() {
		return octave;
	}
	public void checkOctaves() {}
	public boolean getPortamento() {
		return portamento;
	}
	@Override
	public void migrateTimeSignature(int from, int to) {
		for (int i=0;i<notes.length;i++) {
			notes[i].migrateTimeSignature(from,to);
		}
	}
}
