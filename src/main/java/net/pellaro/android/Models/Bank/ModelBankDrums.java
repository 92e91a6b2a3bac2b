/*
 * Models one drum-machine bank: 17 drum channels, each with 4 bars of 16 steps, plus bank-wide FX
 * levels, a chosen drum kit and per-bar filter cutoff and resonance curves. New banks come from
 * createNew, and saved banks are rebuilt by createFromXml from the same element and attribute
 * names that toXml writes. While the init flag is set by startInit and cleared by stopInit,
 * setDuration and setDirtyDepth do not mark the child elements dirty. Edits to the bank or an
 * element mark the bank dirty, and toXml turns a clean but dirty bank into the update status.
 */
package net.pellaro.android.Models.Bank;

import android.graphics.PointF;

import java.io.IOException;
import java.util.ArrayList;

import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.ExceptionLoopsErrorSync;
import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ModelBankDrums extends ModelBank implements ModelInstrument.ModelBankWithInstruments 
{
	// Constants
	public final static int DRUMS_COMPASES = 4;
	public final static int DRUMS_MAX_TIMES_BY_COMPASS = 16;
	/**
	 * 4 bars of 16 steps give 64 step slots in each element's times array; bar b, step s lives at
	 * b*16+s.
	 */
	public final static int DRUMS_TIMES_MAX_TOTAL = DRUMS_COMPASES * DRUMS_MAX_TIMES_BY_COMPASS;
	public final static int DRUMS_ELEMENTS = 17;
	
	
	
	// Static
	public static ArrayList<ModelInstrumentCategory> instrumentCategories = new ArrayList<ModelInstrumentCategory>();
	/**
	 * Shared by every drum bank; createFromXml looks up the saved drumset id here, and the
	 * constructor seeds one entry when it is empty.
	 */
	public static ArrayList<ModelInstrument> instruments = new ArrayList<ModelInstrument>();
	
	/**
	 * Fields are set between startInit and stopInit, so the setters mark the bank dirty without
	 * cascading to the 17 elements.
	 */
	protected static ModelBankDrums createNew() 
	{
		ModelBankDrums bank = new ModelBankDrums(true);
		bank.startInit();
		bank.setFxTime(50);
		bank.setFxDecay(50);
		bank.setFxVol(50);
		bank.setDuration(1);
		bank.stopInit();
		return bank;
	}
	
	
	
	
	
	//Elements
	private ArrayList<ModelBankDrumsElem> elements;
	
	//Bend
	protected ArrayList<PointF>[] pointsVcfCutoff;
	/**
	 * One curve per bar, with x running from 0 to 1; the reset methods give each curve two points,
	 * and normalizeBend expects every curve to be non-empty.
	 */
	protected ArrayList<PointF>[] pointsVcfRes;
	/**
	 * Chooses the flat cutoff level from getVcfPointY: 0 gives y=1, 1 gives y=0.
	 */
	protected int vcfType = 0;
	
	//FX
	private int fxTime;
	private int fxDecay;
	private int fxVol;
	
	//Voices
	private ModelInstrument instrument;
	
	
	public void setFxVol(int fxVol) 
	{
		setDirty();
		this.fxVol = fxVol;
	}



	public int getFxVol() 
	{
		return this.fxVol;
	}
	
	@Override
	public ArrayList<ModelInstrumentCategory> getCategories()
	{
		return instrumentCategories;
	}
	
	/**
	 * Filters by drum element number, not by list position, and returns the stored list itself
	 * when the kit disables nothing. Example: disabled {3, 9} yields 15 of the 17 elements.
	 */
	public ArrayList<ModelBankDrumsElem> getElements()
	{
		int[] disabled = instrument.getDisabled();
		if (disabled.length == 0)
		{
			return elements;
		} else {
			ArrayList<ModelBankDrumsElem> elems = new ArrayList<ModelBankDrumsElem>();
			for (int i=0;i<elements.size();i++)
			{
				if (!Util.inArray(disabled, elements.get(i).getElement()))
				{
					elems.add(elements.get(i));	
				}
			}
			return elems;
		}
		
	}
	
	public boolean hasNotes()
	{
		// Only the elements the kit plays count.
		ArrayList<ModelBankDrumsElem> elements = this.getElements();
		int count = elements.size();
        for (int i=0;i<count;i++)
        {
        	if (elements.get(i).hasNotes()) return true;
        }
        return false;
	}
	
	/**
	 * Preset rows are indexed by each element's drum number, so a channel remapped to element 5
	 * loads row 5.
	 */
	public void loadPreset(int item)
    {
       int[][] events = ModelBankDrumsPresets.presetsEvents[item];
       for (int i=0;i<elements.size();i++) 
       {
            ModelBankDrumsElem inst = elements.get(i);
            inst.loadEvents(events[inst.getElement()]);
       }
    }
	
	/**
	 * Applies to all 17 elements, including those the kit disables.
	 */
	public void copyNotes(int from, int to)
	{
		for (int i=0;i<elements.size();i++)
    	{
			elements.get(i).copyCompass(from, to);
    	}
	}
	
	public void resetBendsPoints()
    {
		resetVcfRes();
		resetVcfCutOff();
    }


	/**
	 * With isNew true the bank starts with default fields. The static instrument list gets a
	 * placeholder if empty so that instruments.get(0) below cannot fail.
	 */
	private ModelBankDrums(boolean isNew)
	{
		super(isNew);
		// elements is still null here, so this only raises the init flag; stopInit at the end
		// reaches the new elements.
		this.startInit();
		this.setType(ModelBank.BANK_TYPE_DRUMS);
		// Placeholder instrument when no instruments have been loaded yet
		if (instruments.size() == 0)
		{
			ModelInstrumentCategory cat = new ModelInstrumentCategory("Please_Reload", "Please_Reload");
			instruments.add(new ModelInstrument("Please_Reload", "Please_Reload", cat));
		}
		setInstrument(instruments.get(0));
		elements = new ArrayList<ModelBankDrumsElem>();

        // At creation, id and element both equal the list position; createFromXml later uses the
        // saved channel id as the list index.
        elements.add(ModelBankDrumsElem.createNew(ModelBankDrums.this, 0, 0));
        elements.add(ModelBankDrumsElem.createNew(ModelBankDrums.this, 1, 1));
        elements.add(ModelBankDrumsElem.createNew(ModelBankDrums.this, 2, 2));
        elements.add(ModelBankDrumsElem.createNew(ModelBankDrums.this, 3, 3));
        elements.add(ModelBankDrumsElem.createNew(ModelBankDrums.this, 4, 4));
        elements.add(ModelBankDrumsElem.createNew(ModelBankDrums.this, 5, 5));
        elements.add(ModelBankDrumsElem.createNew(ModelBankDrums.this, 6, 6));
        elements.add(ModelBankDrumsElem.createNew(ModelBankDrums.this, 7, 7));
        elements.add(ModelBankDrumsElem.createNew(ModelBankDrums.this, 8, 8));
        elements.add(ModelBankDrumsElem.createNew(ModelBankDrums.this, 9, 9));
        elements.add(ModelBankDrumsElem.createNew(ModelBankDrums.this, 10, 10));    
        elements.add(ModelBankDrumsElem.createNew(ModelBankDrums.this, 11, 11));
        elements.add(ModelBankDrumsElem.createNew(ModelBankDrums.this, 12, 12));
        elements.add(ModelBankDrumsElem.createNew(ModelBankDrums.this, 13, 13));
        elements.add(ModelBankDrumsElem.createNew(ModelBankDrums.this, 14, 14));
        elements.add(ModelBankDrumsElem.createNew(ModelBankDrums.this, 15, 15));
        elements.add(ModelBankDrumsElem.createNew(ModelBankDrums.this, 16, 16));
        // vcfType is still 0 at this point, so every cutoff curve starts flat at y=1.
        this.resetBendsPoints();
        
        this.stopInit();
	}
	
	
	/**
	 * Starts from a default bank and overwrites it with the basics and channel tags until the
	 * closing bank tag. Required numeric attributes that are missing make Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static ModelBankDrums createFromXml(XmlPullParser parser, long id) throws XmlPullParserException, IOException, ExceptionLoops 
	{
		
		ModelBankDrums bank = new ModelBankDrums(false);
		
		bank.startInit();
		

		bank.id = id;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) 
		{
			switch (eventType) 
			{			
				case XmlPullParser.START_TAG:
		        if (parser.getName().equals("basics")) 
		        {
		        	bank.setName(parser.getAttributeValue(null, "name"));
		        	bank.setDuration(Integer.parseInt(parser.getAttributeValue(null, "duration")));
		        	bank.setFxTime(Integer.parseInt(parser.getAttributeValue(null, "fx_time")));
		        	bank.setFxDecay(Integer.parseInt(parser.getAttributeValue(null, "fx_decay")));
		        	bank.setFxVol(Integer.parseInt(parser.getAttributeValue(null, "fx_vol")));
		        	
		        	String inst = parser.getAttributeValue(null, "drumset");
		        	// With no matching id, the instrument set by the constructor,
		        	// instruments.get(0), is kept.
		        	for (int i=0;i<instruments.size();i++)
		        	{
		        		if (instruments.get(i).getId().equals(inst))
		        		{
		        			bank.setInstrument(instruments.get(i));
		        			break;
		        		}
		        	}
		        	
		        	String vcfTypeStr = parser.getAttributeValue(null, "vcf_type");
		        	// vcfType is assigned directly rather than through setVcfType, and the cutoff
		        	// defaults are reset to its level before the saved points are read.
		        	if (vcfTypeStr != null)
		        	{
		        		bank.vcfType = Integer.parseInt(vcfTypeStr);
		        		bank.resetVcfCutOff();
		        	}
		        	
		        	// A missing or empty curve attribute keeps the flat default, which is what
		        	// toXml writes for bars past the duration.
		        	for (int i=0;i<DRUMS_COMPASES;i++)
		    		{
		    			
		    			String vcfCutoffBendData = parser.getAttributeValue(null, "vcf_cutoff_bend_data_"+(i+1));
		    			if (vcfCutoffBendData != null)
		    			{
		    				if (vcfCutoffBendData.length() > 0) bank.pointsVcfCutoff[i] = getPointsFromString(vcfCutoffBendData);
		    			}		    			
		    			String vcfResBendData = parser.getAttributeValue(null, "vcf_res_bend_data_"+(i+1));
		    			if (vcfResBendData != null)
		    			{
		    				if (vcfResBendData.length() > 0) bank.pointsVcfRes[i] = getPointsFromString(vcfResBendData);
		    			}		    			
		    		}
		        	
		        }
		        else if (parser.getName().equals("channel")) 
		        {
		        	int channelId = Integer.parseInt(parser.getAttributeValue(null, "id"));
		        	int element = Integer.parseInt(parser.getAttributeValue(null, "drumset_element"));
		        	// The channel id is taken as a position in the 17-element list, so ids must
		        	// fall between 0 and 16.
		        	ModelBankDrumsElem inst = bank.elements.get(channelId);
		        	inst.setElement(element);
		        	inst.setVol(Integer.parseInt(parser.getAttributeValue(null, "vol")));
		        	inst.setPan(Integer.parseInt(parser.getAttributeValue(null, "pan")));
		        	inst.setFx(Integer.parseInt(parser.getAttributeValue(null, "fx")));
		        	
		        	// Pitch is optional; without it the element keeps the default of 50.
		        	String pitch = parser.getAttributeValue(null, "pitch");
		        	if (pitch != null && pitch.length() > 0) {
		        		inst.setPitch(Integer.parseInt(pitch));
		        	}
		        	
		        	for (int i=0;i<DRUMS_COMPASES;i++)
		    		{
		    			
		    			String eventString = parser.getAttributeValue(null, "events_"+(i+1));
		    			if (eventString.length() > 0)
		    			{
		    				String[] events = Util.fastSplit(eventString, '|');
		    				for (int j=0;j<events.length;j++)
		    				{
		    					if (events[j].length() > 0)
		    					{
		    						// Only "1" turns a step on; every other token leaves the step
		    						// empty, as the constructor cleared it. Example: "1|0|0|0" in
		    						// events_2 sets step 16 only.
		    						if (events[j].equals("1")) inst.setTime((i*DRUMS_MAX_TIMES_BY_COMPASS)+j,true);
		    					}
		    				}
		    			}
		    			
		    		}
		        	// Loaded values count as saved, so the element-level dirty marks raised by the
		        	// setters above are cleared.
		        	inst.setClean();
		        	
		        }
				break;
	
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("bank")) 
					{
						// The bank is reported clean only once the closing bank tag is reached.
						bank.status = STATUS_CLEAN;
						bank.stopInit();
						return bank;
					}
				break;
				default:
			}
		
			eventType = parser.next();
		}
		// Reaching the end of the document without a closing bank tag means the input was cut
		// short.
		throw new ExceptionLoopsError("Bad XML Format");
		
	}
	
	@Override
	public void toXml(XmlSerializer serializer, boolean debug) throws IllegalArgumentException, IllegalStateException, IOException 
	{
		serializer.startTag("", "bank");
		serializer.attribute(null, "device", getTypeName());
		serializer.attribute(null, "id", Long.toString(id));
		// A bank that was clean but has been edited since is written with the update status; the
		// change is kept on the object.
		if (this.status == STATUS_CLEAN && this.isDirty()) this.status = STATUS_UPDATE;
		serializer.attribute(null, "status", Integer.toString(this.status));
		serializer.startTag("", "basics");
		serializer.attribute("", "name", getName());
		// bpm and audio_profile come from the song and are not read back by createFromXml.
		serializer.attribute("", "bpm",Integer.toString(getSong().getBpm()));
		serializer.attribute("", "audio_profile",Integer.toString(getSong().getAudioProfile()));
		serializer.attribute("", "duration",Integer.toString(getDuration()));
		serializer.attribute("", "drumset",getInstrument().getId());
		serializer.attribute("", "fx_time",Integer.toString(getFxTime()));
		serializer.attribute("", "fx_decay",Integer.toString(getFxDecay()));
		serializer.attribute("", "fx_vol",Integer.toString(getFxVol()));
		serializer.attribute(null, "vcf_type",Integer.toString(vcfType));
		

		for (int i=0;i<DRUMS_COMPASES;i++)
		{
			String vcfCutoffBendData = "";
			String vcfResBendData = "";
			// Bars at or past the duration are written as empty strings. Example: with duration 2,
			// bars 3 and 4 carry "" for both curves.
			if (getDuration() > i) 
			{
				vcfCutoffBendData = getPointsAsString(pointsVcfCutoff[i]);
				vcfResBendData = getPointsAsString(pointsVcfRes[i]);
			}
			serializer.attribute(null, "vcf_cutoff_bend_data_"+(i+1), vcfCutoffBendData);
			serializer.attribute(null, "vcf_res_bend_data_"+(i+1), vcfResBendData);
		}
		serializer.endTag("", "basics");
		serializer.startTag("", "channels");
		
        // Every element is offered, even those the kit disables; an element writes nothing when it
        // has no notes within the duration.
        int count = elements.size();
        for (int i=0;i<count;i++)
        {
        	elements.get(i).toXml(serializer);
        }
  
        serializer.endTag("", "channels");
		serializer.endTag("", "bank");

	}

	/**
	 * Builds a text block with one row per element in drum-element order, the same indexing
	 * loadPreset uses. Each row holds all 64 step values, and the bank name appears as a trailing
	 * note on the first line.
	 */
	public String getEventsAsString()
	{
		String output = "{ //"+this.name+"\n";
		
		String[] events = new String[this.elements.size()];
		for (int i = 0; i < this.elements.size(); i++)
		{
			events[this.elements.get(i).getElement()] = "\t{"+this.elements.get(i).getEventsAsString()+"},\t//"+this.elements.get(i).getElement()+"\n";
		}
		for (int i = 0; i < events.length; i++)
		{
			output += events[i];
		}
		output += "},\n";
		return output;
		
	}
	
	@Override 
	public void startInit()
    {
    	this.init = true;
    	// The constructor calls startInit before elements exists, hence the null check.
    	if (this.elements != null)
    	{
    		for (int i = 0; i < this.elements.size(); i++)
      		{
    			this.elements.get(i).startInit();
      		}
    	}
    }
    
	@Override
    public void stopInit()
    {
    	this.init = false;
    	if (this.elements != null)
    	{
    		for (int i = 0; i < this.elements.size(); i++)
      		{
    			this.elements.get(i).stopInit();
      		}
    	}
    }
	
	/**
	 * During init only the bank is marked, and the elements are left untouched.
	 */
	@Override
    public void setDirtyDepth()
	{
		this.setDirty();
		if (!this.init)
    	{
    		for (int i = 0; i < this.elements.size(); i++)
    		{
    			this.elements.get(i).setDirty();
    		}
    	}
		
	}
	/**
	 * Elements save and count notes only for bars below the duration, so a change of length
	 * changes their output and marks them dirty.
	 */
	@Override
    public void setDuration(int duration)
    {
		super.setDuration(duration);
		if (!this.init)
    	{
    		for (int i = 0; i < this.elements.size(); i++)
    		{
    			this.elements.get(i).setDirty();
    		}
    	}
    }

	
	@Override
	public void setClean() throws ExceptionLoopsErrorSync
	{
		super.setClean(); //el padre
		for (int i = 0; i < this.elements.size(); i++)
		{
			this.elements.get(i).setClean(); 
		}
	}	

	/**
	 * Clears one bar in all 17 elements, including disabled ones.
	 */
	public void resetEvents(int compas)
	{
		for (int i = 0; i < this.elements.size(); i++)
		{
			this.elements.get(i).resetTimes(compas);
		}
	}
	
	public void setFxTime(int fxTime) 
	{
		setDirty();
		this.fxTime = fxTime;
	}
	
	public int getFxTime() {
		return this.fxTime;
	}
	
	public void setFxDecay(int fxDecay) 
	{
		setDirty();
		this.fxDecay = fxDecay;
	}
	
	public int getFxDecay() {
		return this.fxDecay;
	}
	
	@Override
	public void setInstrument(ModelInstrument drumset)
	{
		setDirty();
		this.instrument = drumset;
	}
	
	@Override
	public ModelInstrument getInstrument()
	{
		return this.instrument;
	}
	
	
	/**
	 * Any type other than 0 or 1 falls back to 0.
	 */
	public float getVcfPointY()
	{
		float y = 0;
		switch (vcfType)
		{
			case 0:
				y = 1;
			break;
			case 1: 
				y = 0;
			break;     
		}
		return y;
	}
	
	/**
	 * Replaces all four cutoff curves with flat lines from x=0 to x=1 at the level of the current
	 * vcfType.
	 */
	public void resetVcfCutOff()
	{
		float y = this.getVcfPointY();
		pointsVcfCutoff = new ArrayList[DRUMS_COMPASES];
		for (int i=0;i<DRUMS_COMPASES;i++)
		{
			pointsVcfCutoff[i] = new ArrayList<PointF>();
			pointsVcfCutoff[i].add(new PointF(0,y));
			pointsVcfCutoff[i].add(new PointF(1, y));
		}
		setDirty();
	}
	
	/**
	 * Resonance defaults are flat at 0 whatever the filter type.
	 */
	public void resetVcfRes()
	{
		pointsVcfRes = new ArrayList[DRUMS_COMPASES];
		for (int i=0;i<DRUMS_COMPASES;i++)
		{
			pointsVcfRes[i] = new ArrayList<PointF>();
			pointsVcfRes[i].add(new PointF(0,0));
			pointsVcfRes[i].add(new PointF(1, 0));
		}
		setDirty();
	}

	/**
	 * Cutoff curves are reset to the new type's level only when every bar still holds the
	 * untouched flat default of the old type. Example: from type 0, all bars [(0,1),(1,1)];
	 * switching to 1 gives [(0,0),(1,0)]. A single edited bar keeps all curves as they are.
	 */
	public void setVcfType(int type) 
	{
		boolean reset = true;
		// The level is read before vcfType changes, so the defaults of the old type are what is
		// compared.
		float y = this.getVcfPointY();
		if (pointsVcfCutoff != null)
		{
			for (int i=0;i<DRUMS_COMPASES;i++)
			{
				if (pointsVcfCutoff[i].size()!=2) 
				{
					reset = false;
					break;
				} else {
					if (pointsVcfCutoff[i].get(0).x!=0 || pointsVcfCutoff[i].get(0).y!=y || 
						pointsVcfCutoff[i].get(1).x!=1 || pointsVcfCutoff[i].get(1).y!=y)
					{
						reset = false;
						break;
					}
				}
				
			}
		}
		this.vcfType = type;
		if (reset) resetVcfCutOff();
		setDirty();
	}
	public int getVcfType() 
	{
		return this.vcfType;
	}

	/**
	 * Returns the stored list itself, so changes made through it skip setDirty and the neighbour
	 * adjustment.
	 */
	public ArrayList<PointF> getPointsVcfCutoff(int comapasIndex) 
	{
		return this.pointsVcfCutoff[comapasIndex];
	}
	public ArrayList<PointF> getPointsVcfRes(int comapasIndex) 
	{
		return this.pointsVcfRes[comapasIndex];
	}

	public void setPointsVcfCutoff(int compas, ArrayList<PointF> points) 
	{
		setDirty();
		this.pointsVcfCutoff[compas] = points;
		this.normalizeBend(compas, points,this.pointsVcfCutoff);
	}
	public void setPointsVcfRes(int compas, ArrayList<PointF> points) 
	{
		setDirty();
		this.pointsVcfRes[compas] = points;
		this.normalizeBend(compas, points, this.pointsVcfRes);
	}
	/**
	 * Keeps adjacent bars continuous by moving the neighbours' shared endpoints, in place, onto
	 * this curve's ends. Example: for bar 1 with first y 0.2 and last y 0.8, bar 2's first point
	 * gets y 0.8 and bar 0's last point gets y 0.2. Bar 0 has no left neighbour and bar 3 has no
	 * right neighbour.
	 */
	private void normalizeBend(int compas, ArrayList<PointF> points, ArrayList<PointF>[] bend)
	{
		if (compas<DRUMS_COMPASES-1)
		{
			float y = points.get(points.size()-1).y;
			bend[compas+1].get(0).y = y;
		}
		if (compas>0) 
		{
			float y = points.get(0).y;
			bend[compas-1].get(bend[compas-1].size()-1).y = y;
		}
	}

	
}
