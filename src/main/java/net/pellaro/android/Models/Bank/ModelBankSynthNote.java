/*
 * Stores the steps of a single note row of a bank: times holds, at each step where a note starts,
 * its length in steps, and 0 everywhere else, including steps a longer note covers. A step index
 * is bar times the bank's getTimesInBar plus the step within the bar. Every edit marks both this
 * row and its bank dirty, and names and pitches combine number with the bank's octave and a base
 * note.
 */
package net.pellaro.android.Models.Bank;

public class ModelBankSynthNote extends ModelElement {
	ModelBankSynthArpCommon bank;
	public int number;
	int[] times;
	
	protected ModelBankSynthNote(ModelBankSynthArpCommon bank, int number) {
		super(true);
		this.bank=bank;
		this.number=number;
		this.times=new int[ModelBankSynthSamplerCommon.SYNTH_TIMES_MAX];
		// bank is set before this call because reset calls setDirty, which forwards to the bank.
		reset();
	}
	public void reset() {
		for (int i=0;i<ModelBankSynthSamplerCommon.SYNTH_TIMES_MAX;i++) {
			times[i]=0;
		}
		setDirty();
	}	
	public void reset(int currentCompas) {
		for (int i=0;i<bank.getTimesInBar();i++) {
			int timeTo=i+(bank.getTimesInBar()*currentCompas);
			times[timeTo]=0;
		}
		setDirty();
	}
	@Override
	public void setDirty() {
		bank.setDirty();
		super.setDirty();
	}
	@Override
	public String getName() {
		return ModelBankSynth.NOTES_NAMES[getNoteNumberRelative(0)];
	}
	public String getNoteName(int baseNote) {
		String s;
		if (isWhite(baseNote)) {
			// Example: bank octave 3 and number 14 give octave 3+1+1=5; black keys get no octave
			// number.
			int octave=bank.getOctave()+(number/12)+1;
			s=ModelBankSynth.NOTES_NAMES[getNoteNumberRelative(baseNote)]+" "+octave;
		} else {
			s=ModelBankSynth.NOTES_NAMES[getNoteNumberRelative(baseNote)];
		}
		return s;				
	}
	public int getNoteNumberRelative(int baseNote) {
		return (this.number+baseNote)%12;
	}
	public int getNoteNumberAbsolute(int baseNote) {
		return (bank.getOctave()*12)+baseNote+number;
	}
	public boolean isStrong1() {
		return number%12==0;
	}
	public boolean isStrong5() {
		return number%12==7;
	}
	public boolean isPressed(int time) {
		return times[time]!=0;
	}
	/**
	 * Returns the full length when a note starts at time; otherwise scans back to the nearest
	 * earlier start whose end reaches time. Example: times[2]=3 gives 1 at step 4 and 0 at step 5.
	 */
	public int getDurationRemaining(int time) {
		int result=0;
		if (time>=0 && time<times.length) {
			if (times[time]!=0) result=times[time];
			else if (time>0) {
				for (int i=time-1;i>=0;i--) {
					if (times[i]+i>=time) {
						result=times[i]+i-time;
						break;
					}
				}
			} 
		}
		return result;
	}
	public boolean isWhite(int baseNote) {
		return ModelBankSynth.NOTES_WHITE[getNoteNumberRelative(baseNote)];
	}
	public void press(int time, int duration) {
		pressTemp(time,duration);
		if (duration>0) bank.setNoteDuration(duration);
		setDirty();
	}
	/**
	 * Cuts the note short so it ends before the next started note or the end of the bank. Example:
	 * 16 steps per bar and duration 2 give a limit of 32; pressing step 10 for 8 steps with a note
	 * at 14 stores 4.
	 */
	public void pressTemp(int time, int duration) {
		int nextTime=bank.getDuration()*bank.getTimesInBar();
		for (int i=time+1;i<nextTime;i++) {
			if (times[i]>0) {
				nextTime=i;
				break;
			}
		}
		int i;
		if (time+duration>nextTime) i=nextTime-time;
		else i=duration;
		times[time]=i;
	}
	public void release(int time) {
		times[time]=0;
		setDirty();
	}
	public boolean toggle(int time) {
		boolean pressed=false;
		setDirty();
		if (times[time]==0) {
			press(time,bank.getNoteDuration());
			pressed=true;
		} else {
			times[time]=0;
		}
		return pressed;
	}
	public int getDuration(int currentTime) {
		return times[currentTime];
	}
	public void copyCompass(int compasFrom, int compasTo) {
		setDirty();
		for (int i=0;i<bank.getTimesInBar();i++) {
			int timeFrom=i+(bank.getTimesInBar()*compasFrom);
			int timeTo=i+(bank.getTimesInBar()*compasTo);
			times[timeTo]=times[timeFrom];
		}
	}
	/**
	 * Strict comparison: a note at step 2 of length 3 covers steps 3 and 4, so time 5 gives -1.
	 */
	public int getOriginalTime(int time) {
		for (int i=time-1;i>=0;i--) {
			if (times[i]+i>time) {
				return i;
			}
		}
		return -1;
	}
	public boolean isEmpty() {
		for (int i=0;i<times.length;i++) {
			if (times[i]!=0) return false;
		}
		return true;
	}
	public static final int quickBits[][] = new int[][]{
		new int[]{1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1},// 1111 1111 1111 1111
		new int[]{
				0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0
		},// 0000 0000 0000 0000
		new int[]{
				1,1,1,1,0,0,0,0,
				1,1,1,1,0,0,0,0
		},// 1111 0000 1111 0000
		new int[]{
				0,0,0,0,1,1,1,1,
				0,0,0,0,1,1,1,1
		},// 0000 1111 0000 1111
		new int[]{
				1,0,1,0,1,0,1,0,
				1,0,1,0,1,0,1,0
		},// 1010 1010 1010 1010
		new int[]{
				0,1,0,1,0,1,0,1,
				0,1,0,1,0,1,0,1
		},// 0101 0101 0101 0101
		new int[]{
				1,1,0,0,1,1,0,0,
				1,1,0,0,1,1,0,0
		},// 1100 1100 1100 1100
		new int[]{
				0,0,1,1,0,0,1,1,
				0,0,1,1,0,0,1,1
		},// 0011 0011 0011 0011
		new int[]{
				1,1,1,0,1,1,1,0,
				1,1,1,0,1,1,1,0
		},// 1110 1110 1110 1110
		new int[]{
				1,1,0,1,1,1,0,1,
				1,1,0,1,1,1,0,1
		},// 1101 1101 1101 1101
		new int[]{
				1,0,1,1,1,0,1,1,
				1,0,1,1,1,0,1,1
		},// 1011 1011 1011 1011
		new int[]{
				1,0,0,1,1,0,0,1,
				1,0,0,1,1,0,0,1
		}// 1001 1001 1001 1001
	};

	/**
	 * Finds the last pattern equal to the bar's first 16 steps and writes the next one, cycling;
	 * with no match it writes pattern 0, all ones. Each 1 is a one-step note.
	 */
	public void quickNote(int compas) {
		int base=compas*bank.getTimesInBar();
		int actual=-1;
		for (int i=0;i<quickBits.length;i++) {
			boolean hit=true;
			for (int j=0;j<quickBits[i].length;j++) {
				if (times[base+j]!=quickBits[i][j]) {
					hit=false;
					break;
				}
			}
			if (hit) actual=i;
		}
		actual++;
		actual=actual%quickBits.length;
		for (int i=0;i<quickBits[actual].length;i++) {
			times[base+i]=quickBits[actual][i];
		}
		setDirty();
	}
	/**
	 * After clearing bars from compas on, a note started earlier that ran into compas is cut to
	 * end there. Example: 16 steps per bar, compas 1, a note at 14 of length 4 becomes length 2.
	 */
	public void resetFrom(int compas) {
		for (int i=compas;i<ModelBankSynthArpCommon.SYNTH_COMPASES;i++) {
			reset(i);
		}
		int baseTime=compas*bank.getTimesInBar();
		int orig=getOriginalTime(baseTime);
		if (orig!=-1 ) {
			times[orig]=baseTime-orig;
		}
	}
	/**
	 * Copies the first timesTo steps of each old bar; old steps beyond timesTo are dropped and new
	 * steps beyond timesFrom stay empty. Durations are not rescaled.
	 */
	public void migrateTimeSignature(int from, int to) {
		int[] newTimes=new int[ModelBankSynthSamplerCommon.SYNTH_TIMES_MAX];
		int timesFrom=ModelBankSong.getTimesInBar(from);
		int timesTo=ModelBankSong.getTimesInBar(to);
		for (int compas=0;compas<ModelBankSynthArpCommon.SYNTH_COMPASES;compas++) {
			// Example: from 16 to 12 steps per bar, old step 19 (bar 1, step 3) moves to step 15.
			for (int i=0;i<Math.min(timesFrom,timesTo);i++) {
				int timeFrom=compas*timesFrom+i;
				int timeTo=compas*timesTo+i;
				newTimes[timeTo]=times[timeFrom];
			}
		}
		times=newTimes;
	}
}
