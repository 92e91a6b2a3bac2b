/*
 * Holds a named scale as 12 semitone flags parsed from a comma-separated list, and filters a note
 * grid down to the notes that are in the scale and outside disabled octaves.
 */
package net.pellaro.android.Models.Bank;

import java.util.ArrayList;

import net.pellaro.android.Utils.Util;

public class ModelBankSynthScale {

	public String name;
	public boolean[] flags;

	public ModelBankSynthScale(String name, String interval) {
		this.name = name;
		flags = new boolean[12];
		for (int index = 0; index < flags.length; index++) {
			flags[index] = false;
		}
		setShifts(interval);
	}

	/**
	 * The octave counter starts from the given octave and goes up by one at each multiple of 12
	 * (index 12 is the next octave). Kept notes are returned in reverse order, so the highest note
	 * comes first.
	 */
	public ModelBankSynthNote[] traspose(ModelBankSynthNote[] notes,
			int octave, int[] disabledOctaves) {
		ArrayList<ModelBankSynthNote> res = new ArrayList<ModelBankSynthNote>();
		int enabled, index, count, semitone;
		for (index = 0; index < notes.length; index++) {
			semitone = index % 12;
			if (index != 0 && semitone == 0) {
				octave++;
			}
			enabled = 1;
			if (Util.inArray(disabledOctaves, octave))
				enabled = 0;
			if (flags[semitone] && enabled == 1)
				res.add(notes[index]);
		}
		ModelBankSynthNote[] resArray = new ModelBankSynthNote[res.size()];
		count = 0;
		for (index = res.size() - 1; index >= 0; index--) {
			resArray[count] = res.get(index);
			count++;
		}
		return resArray;
	}

	private void setShifts(String interval) {
		String[] intervals = Util.fastSplit(interval, ',');
		for (int i = 0; i < intervals.length; i++) {
			// The count guard stops after 12 entries, but each value must itself be 0 to 11 or the
			// flag index throws.
			if (i < flags.length)
				flags[Integer.parseInt(intervals[i])] = true;
		}
	}
}
