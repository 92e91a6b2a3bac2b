package net.pellaro.android.Models.Bank;

import java.io.IOException;
import java.util.Random;

import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.ExceptionLoopsErrorSync;
import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Arpeggiator model.
 *
 */
public class ModelBankArpeggiator extends ModelBankSynthArpCommon {

	public static final int MAX_NOTES = 4; // max number of keys pressed on arp
	public static final int WALK_RANDOM = 8;
	
	protected int octaveRange; // how much octaves the arp covers
	protected int walk; // walk
	protected int noteLength; // length of each note played

	protected boolean walkRandomReset = false;
	
	/**
	 * One main note per bar, indexed by bar (compas) 0 to MAX_NOTES-1.
	 */
	protected int[] main = new int[MAX_NOTES]; // the main note on each bar
	/**
	 * Four rows, one per bar, each getTimesInBar() long; 1 means that step plays.
	 */
	protected int[][] rhythms; // the rhythm notes on each bar
	
	static ModelBankSynthArpCommon createNew() {
		return createNewArpeggiator();
	}
	
	public ModelBankArpeggiator(boolean init) {
		super(init);

		for (int i = 0; i < main.length; i++)
			main[i] = 0; // TODO: check if they are stored loaded and set dirty when changed
		
		// countNotes must be set before notes is allocated below, and the arp needs notes before
		// reset() runs.
		this.countNotes = 12;
		startInit();
		
		setType(ModelBank.BANK_TYPE_ARPEGGIATOR);

		notes = new ModelBankSynthNote[countNotes];
		for (int i = 0; i < countNotes; i++) {
			notes[i] = new ModelBankSynthNote(this, i);
		}
		resetBendsPoints();
		
		this.octaves = 1;
		this.octaveRange = 3;
		reset();

		stopInit();
	}
	
	static ModelBankArpeggiator createNewArpeggiator() {
		ModelBankArpeggiator bank = new ModelBankArpeggiator(true);
		
		bank.startInit();

		bank.setDuration(1); // set the length of the loop
		
		bank.octave = 1;
		bank.noteDuration = 1; // todo: depends on how many notes we play at x moment
		bank.noteLength = 28; // the duration of a note when played by the arpeggiator
		
		bank.portamento = false; // todo: depends on the octaves
		bank.portamentoTime = 60;
		
		bank.lfoWaveform = 0;
		bank.lfoCycles = 64;

		bank.vcfType = 0;
		
		bank.stopInit();
		
		return bank;
	}

	public void reset() {
		// Sized from getTimesInBar() at the time of the call; with no parent loop that is 16.
		rhythms = new int[4][getTimesInBar()];

		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < getTimesInBar(); j++)
				rhythms[i][j] = 1;
		}

		for (int i = 0; i < notes.length; i++)
			notes[i].reset();
	}

	protected static ModelBankSynthArpCommon createFromXml(XmlPullParser parser, long id) throws XmlPullParserException, IOException, ExceptionLoops {
		ModelBankArpeggiator bank = createNewArpeggiator(); // synthesizer with default values
		
		return ModelBankSynthArpCommon.createFromXml(parser, id, bank);
	}
	
	@Override
	protected void createBasicsFromXml(XmlPullParser parser) throws ExceptionLoopsError {
		String data;
		int i, j;

		// Each parseInt throws NumberFormatException if the attribute is missing or not numeric.
		setNoteLength(Integer.parseInt(parser.getAttributeValue(null, "note_duration")));
		setOctaveRange(Integer.parseInt(parser.getAttributeValue(null, "octave_range")));
		setWalk(Integer.parseInt(parser.getAttributeValue(null, "bank_arp_walk")));

		for (i = 0; i < MAX_NOTES; i++)
			main[i] = Integer.parseInt(parser.getAttributeValue(null, "main_note_" + (i+1)));

		// rhythms
		for (i = 0; i < MAX_NOTES; i++) {
			data = parser.getAttributeValue(null, "rhythm_" + (i+1));
			for (j = 0; j < data.length(); j++) {
				// One digit per step, e.g. "1010" sets steps 0..3 to 1,0,1,0; a string longer than
				// the row overflows the array.
				rhythms[i][j] = Integer.parseInt(data.charAt(j) + "", 10);
			}
		}

		// notes
		for (i = 0; i < MAX_NOTES; i++) {
			data = parser.getAttributeValue(null, "notes_" + (i+1));

			String[] events = Util.fastSplit(data, ';');
			for (j = 0; j < events.length; j++) {
				if (events[j].length() > 0) {
					for (int k = 0; k < notes.length; k++) {
						if (Integer.parseInt(events[j]) == notes[k].number) {
							// synchronize the number of timers because the arp shows only one bar

							int time = i * getTimesInBar();
							
							// set pressed the times in the view
							notes[k].times[time] = 1;
						}
					}
				}
			}
		}

	}

	@Override
	public void copyNotes(int from, int to) {
		super.copyNotes(from, to);
		
		main[to] = main[from];
	}

	@Override
	public void setDuration(int duration) {
		
		int lastDuration = getDuration();
		
		super.setDuration(duration);
		
		if (!init) {
			// if it was 1 and it was increased then copy the first one to the new times (compas)

			if (lastDuration == 1 && duration > lastDuration) {

				for (int i=0; i<duration; i++) {
					copyNotes(0, i);

					for (int k=0; k<rhythms[i].length; k++)
						rhythms[i][k] = rhythms[0][k];
				}
			}
			
			setWalkReset();
		}
		
	}
	
	@Override
	public void toXmlBasics(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		int i, j;

		serializer.attribute(null, "note_duration", Integer.toString(noteLength));
		serializer.attribute(null, "octave_range", Integer.toString(octaveRange));
		serializer.attribute(null, "bank_arp_walk", Integer.toString(walk));
		
		for (i = 0; i < MAX_NOTES; i++)
			serializer.attribute(null, "main_note_" + (i+1), main[i] + "");
		
		// rhythms
		for (i = 0; i < rhythms.length; i++) {
			String r = "";
			for (j = 0; j < rhythms[i].length; j++) {
				r += Integer.toString(rhythms[i][j]);
			}
			serializer.attribute(null, "rhythm_" + (i+1), r);
		}

		// notes arrays
		for (i = 0; i < MAX_NOTES; i++) {
			String data = "";

			// Bars beyond the current duration are written as empty strings so all four attributes
			// are always present.
			if (getDuration() > i) {
				for (int k = 0; k < getTimesInBar(); k++) {
					int time = k + getTimesInBar() * i;
					for (int note = 0; note < notes.length; note++) {
						int duration = notes[note].getDuration(time);
						if (duration > 0) {
							// Reference comparison: it works only because data is the literal ""
							// until the first append.
							if (data != "")
								data += ";";
							data += notes[note].number;
						}
					}
				}
			}
			
			serializer.attribute(null, "notes_" + (i+1), data);
		}

		if (walkRandomReset)
			serializer.attribute(null, "random_reset", "1");
	}
	
	@Override
	public void setClean() throws ExceptionLoopsErrorSync {
		super.setClean();
		
		walkRandomReset = false;
	}
	
	public int getWalk() {
		return walk;
	}
	
	public void setWalk(int walk) {
		this.walk = walk;
		
		setWalkReset();
		setDirty();
	}

	public boolean isEmpty() {
		for (int i = 0; i < notes.length; i++) {
			if (!notes[i].isEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void setOctave(int octave) {
		super.setOctave(octave);

		// could have to handle the walk mode here if it is random. It resets the random
		setWalkReset();
	}
	
	public int getOctaveRange() {
		return octaveRange;
	}
	
	public void setOctaveRange(int octaveRange) {
		this.octaveRange = octaveRange;
		
		this.checkOctaves();
		
		setWalkReset();
		setDirty();
	}
	
	public void checkOctaves() {
		// keep the start octave plus the range within 5 octaves
		if ((this.octaveRange + this.octave) > 5) {
			this.octave = (5 - this.octaveRange);
			setDirty();
		}
	}

	public int getRhythm(int bar, int time) {
		return rhythms[bar][time];
	}

	public void toggleRhythm(int bar, int time) {
		rhythms[bar][time] = ((rhythms[bar][time] == 0) ? 1 : 0);

		setWalkReset();
		setDirty();
	}

	public int getNoteLength() {
		return noteLength;
	}

	public void setNoteLength(int noteLength) {
		this.noteLength = noteLength;
		setDirty();
	}

	public void quickRhythmRandom(int bar) {
		Random rnd = new Random();

		for (int i=0; i<rhythms[bar].length; i++)
			rhythms[bar][i] = (rnd.nextBoolean() ? 1 : 0);

		setWalkReset();
		setDirty();
	}
	
	public void quickRhythmAll(int bar, int state) {
		for (int i=0; i<rhythms[bar].length; i++)
			rhythms[bar][i] = state;

		setWalkReset();
		setDirty();
	}
	
	public static final short[][] quickBits4 = new short[][] {
		new short[] { 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0 },
		new short[] { 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0 },
		new short[] { 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0 },
		new short[] { 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1 }
	};

	public static final short[][] quickBits8 = new short[][] {
		new short[] { 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0 },
		new short[] { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 },
		new short[] { 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0 },
		new short[] { 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1 },
		new short[] { 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1 }
	};

	public static final short[][] quickBits12 = new short[][] {
		new short[] { 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1 },
		new short[] { 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1 },
		new short[] { 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0 },
		new short[] { 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1 }
	};

	/**
	 * Sets the pattern of rhytms
	 * @param bar
	 * @param type
	 * 
	 */
	public void quickRhythm(int bar, int type) {
		short bits[][] = new short[][] { };

		switch (type) {
		case 4:
			bits = quickBits4;
			break;
		case 8:
			bits = quickBits8;
			break;
		case 12:
			bits = quickBits12;
			break;
		}

		if (bits.length == 0)
			return;
		
		// check existing pattern and set the next
		int next = -1;
		// If several patterns match, the last matching index wins; when none matches, next stays
		// -1 and becomes 0, selecting the first pattern.
		for (int i=0; i<bits.length; i++) {
			boolean compare = true;
			
			for (int k=0; k<bits[i].length; k++) {
				if (rhythms[bar][k] != bits[i][k]) {
					compare = false;
					break;
				}
			}
			
			if (compare)
				next = i;
		}

		next++;

		// Wraps from the last pattern back to the first, so repeated calls cycle through the set.
		next %= bits.length;
		
		for (int i=0; i<bits[next].length; i++)
			rhythms[bar][i] = bits[next][i];
		
		setWalkReset();
		setDirty();
	}

	public boolean isPressed(int note, int compas) {
		return (notes[note].getDuration(getTimesInBar() * compas) != 0);
	}

	/**
	 * Call this method when the rhythm and notes have changed if 
	 * walk is WALK_RANDOM so they will be chosen again when playing
	 */
	public void setWalkReset() {
		// Only random walk needs the flag; it is written as random_reset and cleared by setClean
		// after a sync.
		if (!init && walk == WALK_RANDOM) {
			walkRandomReset = true;
			setDirty();
		}
	}
	
	public ModelBankSynthNote getNote(int i) {
		return notes[i];
	}

	/**
	 * Check if we can add a new note to that compas. Only four notes
	 * per bar are allowed.
	 * 
	 * @param compas
	 */
	public boolean canAddNote(int compas) {
		int count = 0;
		for (int i = 0; i < notes.length; i++)
			if (notes[i].isPressed(getTimesInBar() * compas))
				count++;

		// Counts only the first time of the bar, which is where notes are marked, and allows up to
		// MAX_NOTES (4).
		return  (count < MAX_NOTES);
	}

	public boolean isMainNote(int i, int compas) {
		return (main[compas] == i);
	}
	
	public void setMainNote(int note, int compas) {
		main[compas] = note;
		setDirty();
	}

	public boolean isCompasEmpty(int compas) {
		// check if no notes are pressed on the entire compas
		
		for (int i = 0; i < notes.length; i++) {
			if (notes[i].getDuration(getTimesInBar() * compas) != 0)
				return false;
		}
		
		return true;
	}

	// case the main note has been removed we pick from the ones that exist
	public void checkMainInCompas(int compas) {
		// If no note is pressed in the bar, main keeps its previous value.
		if (!isPressed(main[compas], compas)) {
			for (int i=0; i<notes.length; i++) {
				if (isPressed(i, compas)) {
					main[compas] = i;
					break;
				}
			}
		}
	}

	public int getCountPressedNotes(int compas) {
		int count = 0;
		for (int i=0; i<notes.length; i++) {
			if (notes[i].getDuration(getTimesInBar() * compas) != 0)
				count++;
		}
		return count;
	}

}
