/*
 * Holds one drum channel of a drum bank: mix settings, the drum element it plays, and 64 step
 * slots, each empty (0) or pressed (1). Every setter marks both this element and its owning bank
 * dirty. toXml writes the channel only when a step is set within the bank's duration. quickNote
 * cycles one bar through the fixed quickBits rows.
 */
package net.pellaro.android.Models.Bank;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class ModelBankDrumsElem extends ModelElement
{
	public static int DRUMS_INST_EMPTY = 0;
	public static int DRUMS_INST_PRESSED = 1;
	
	/**
	 * quickNote tries these 16-step rows in order and moves to the next one, wrapping to row 0.
	 */
	public final static int[][] quickBits =
	{
		{
			0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0
		}   ,  {
			1,0,0,0,1,0,0,0,1,0,0,0,1,0,0,0
		}   ,   {
			1,0,1,0,1,0,1,0,1,0,1,0,1,0,1,0
		}   , {
			1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1
		}
	   
	};
	
	// ids
	private int id;
	
	// FX
	private int vol;
	private int pan;
	private int fx;
	
	private int pitch;

	// loops
	private int[] times;
	
	private int element;
	
	/**
	 * The owning bank must be set before any setter runs, because setDirty also marks the bank.
	 */
	private ModelBankDrums bank;
	
	@Override
	public String getName()
	{
		return this.element+"";
	}
	
	public static ModelBankDrumsElem createNew(ModelBankDrums bank, int id, int element)
	{
		ModelBankDrumsElem elem = new ModelBankDrumsElem(bank, id); 
		elem.setElement(element);
		elem.setVol(70);
		elem.setFx(0);
		elem.setPan(50);
		elem.setPitch(50);
		return elem;
	}
	
	
	private ModelBankDrumsElem(ModelBankDrums bank, int id)
	{
		super(true);
		// Assigned before resetTimes, whose setDirty call needs the bank.
		this.bank = bank;
		this.id = id;
		this.times = new int[ModelBankDrums.DRUMS_TIMES_MAX_TOTAL];
		for (int i=0;i<ModelBankDrums.DRUMS_COMPASES;i++)
		{
			this.resetTimes(i);
		}
	}
	
	@Override
	public void setDirty() //Override Element
	{
		super.setDirty();
		this.bank.setDirty();
	}
	
	public void resetTimes(int compas)
	{
		int timeTo;
		for (int i=0;i<ModelBankDrums.DRUMS_MAX_TIMES_BY_COMPASS;i++)
		{
			timeTo = i + (compas * ModelBankDrums.DRUMS_MAX_TIMES_BY_COMPASS);
			this.times[timeTo] = DRUMS_INST_EMPTY;
		}
		setDirty();
	}
	
	public void toXml(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException 
	{
		// A channel without notes inside the duration writes nothing; the bank's loader then keeps
		// that element's defaults.
		if (hasNotes()) {
			serializer.startTag("", "channel");
			serializer.attribute("", "id", getId()+"");
			serializer.attribute("", "drumset_element", getElement()+"");
			serializer.attribute("", "status", Integer.toString(this.status));
			serializer.attribute("", "vol", getVol()+"");
			serializer.attribute("", "fx", getFx()+"");
			serializer.attribute("", "pan", getPan()+"");
			serializer.attribute("", "pitch", getPitch()+"");
			for (int j=0;j<ModelBankDrums.DRUMS_COMPASES;j++)
	    	{
	    		String events = "";
				if (bank.getDuration() > j) 
				{
					
					// Only the first getTimesInBar steps of each bar are written, joined by "|".
					// Example: 4 steps with step 0 on gives "1|0|0|0".
					for (int k=0;k<bank.getTimesInBar();k++)
					{
						int time = k + (j * ModelBankDrums.DRUMS_MAX_TIMES_BY_COMPASS);
						if (events != "") events += "|";
						events += ((this.times[time] == DRUMS_INST_PRESSED) ? "1" : "0");
					}
				}
	    		
	    		serializer.attribute(null, "events_"+(j+1), events);
	    	}
	        serializer.endTag("", "channel");
		}
		
	}
	
	public void setTime(int i, boolean on)
	{
		setDirty();
		if (on) 
		{
			this.times[i] = DRUMS_INST_PRESSED;
		} else
		{
			this.times[i] = DRUMS_INST_EMPTY;
		}
	}
	
	public void toggleTime(int time)
	{
		this.setTime(time, (this.times[time] == DRUMS_INST_EMPTY));
	}
	
	public boolean isTimePressed(int time)
	{
		// Out-of-range times return false here, while setTime and toggleTime index the array
		// directly.
		if (time < 0 || time >= this.times.length) return false;	
		return (this.times[time] != DRUMS_INST_EMPTY);
	}
	
    public void setElement(int element)
    {
    	setDirty();
    	this.element = element;
    }
    
    public int getElement()
    {
    	return this.element;
    }
	
    public void setVol(int vol)
    {
    	setDirty();
    	this.vol = vol;
    }
    
    public int getVol()
    {
    	return this.vol;
    }
    
    public void setPan(int pan)
    {
    	setDirty();
    	this.pan = pan;
    }
    
    public int getPan()
    {
    	return this.pan;
    }
    
    public void setFx(int fx)
    {
    	setDirty();
    	this.fx = fx;
    }
    
    public int getFx()
    {
    	return this.fx;
    }
    
    public int getPitch() {
    	return this.pitch;
    }
    
    
    public void setPitch(int pitch)
    {
    	setDirty();
    	this.pitch = pitch;
    }  
    
    public void setId(int id)
    {
    	this.id = id;
    }
    
    public int getId()
    {
    	return this.id;
    }
    public boolean hasNotes()
    {

    	
		// Counts all 16 steps of each bar below the bank's duration; notes in later bars are
		// ignored.
		for (int j=0;j<this.bank.getDuration();j++)
    	{
    		for (int k=0;k<ModelBankDrums.DRUMS_MAX_TIMES_BY_COMPASS;k++)
    		{
    			if (this.times[j*ModelBankDrums.DRUMS_MAX_TIMES_BY_COMPASS+k] != DRUMS_INST_EMPTY)
    			{
    				return true;
    			}
    		}
    	}
    	return false;
    
    }
    
	public String getEventsAsString()
	{
		String output = "";
		for (int i = 0; i < this.times.length; i++)
		{
			output += Integer.toString(this.times[i])+",";
		}
		return output;
		
	}

	
	/**
	 * Copies events.length values starting at step 0, so rows longer than 64 overrun the array and
	 * shorter rows leave the rest unchanged.
	 */
	public void loadEvents(int[] events)
	{
		setDirty();
		for (int i=0;i<events.length;i++)
		{
			this.times[i] = events[i];
		}
		
	}

	public void copyCompass(int from, int to) 
	{
		setDirty();
		int timeFrom, timeTo;
		for (int i=0;i<ModelBankDrums.DRUMS_MAX_TIMES_BY_COMPASS;i++)
		{
			timeFrom = i+(from * ModelBankDrums.DRUMS_MAX_TIMES_BY_COMPASS);
			timeTo = i+(to * ModelBankDrums.DRUMS_MAX_TIMES_BY_COMPASS);
			this.times[timeTo] = this.times[timeFrom];
		}
	}

	/**
	 * Finds which quickBits row the bar matches exactly, keeps the last full match, and writes the
	 * row after it. Example: a bar equal to row 1 becomes row 2, and row 3 wraps to row 0. A bar
	 * matching no row gives index -1+1 = 0.
	 */
	public void quickNote(int compas) 
	{
		int minNotes = quickBits[0].length;
		
		int patternIndexDetected = -1;
		int compasStart = compas * ModelBankDrums.DRUMS_MAX_TIMES_BY_COMPASS; //0,16,32,48
		int match = 0;
		for (int i=0;i<quickBits.length;i++)
		{
			match = 0;
			for (int noteIndex=0;noteIndex<quickBits[i].length;noteIndex++)
			{
				if (this.times[compasStart+noteIndex] == quickBits[i][noteIndex])
				{
					match++;
				} else
				{
					break;
				}
			}
			if (match == minNotes)
			{
				//detectado el patron
				patternIndexDetected = i;
			}
						
		}
		
		patternIndexDetected++;
		patternIndexDetected = patternIndexDetected % quickBits.length;

		for (int i=0;i<quickBits[patternIndexDetected].length;i++)
		{
			this.times[compasStart+i] = quickBits[patternIndexDetected][i];
		}
		this.setDirty();
	}
    

    
    
}
