/*
 * Base for sampler-style synth banks: it builds a fixed grid of notes and keeps a scale-filtered
 * view of them in scaledNotes. createBasicsFromXml reads the scale and per-bar event lists into
 * each note's times array. toXmlBasics writes the events back from the scaled view only. setScale
 * must run before isEmpty, getScaledNotes or serialization, because those read scaledNotes, which
 * only refreshScale fills.
 */
package net.pellaro.android.Models.Bank;

import java.io.IOException;

import net.pellaro.android.App;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.ExceptionLoopsInfo;
import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

abstract public class ModelBankSynthSamplerCommon extends ModelBankSynthArpCommon {

	protected ModelBankSynthNote[] scaledNotes;
	protected int scale;

	public static final int SYNTH_NOTES_MAX = 48;
	public static final int SYNTH_TIMES_MAX = 64;

	public ModelBankSynthSamplerCommon(boolean isNew, int type) {
		super(isNew);
		octaves = 3;
		// Three octaves of 12 semitones plus the closing top note gives 37 notes.
		countNotes = 12 * octaves + 1;
		// While init is set, ModelElement.setDirty leaves status alone, so setType here does not
		// flag the new bank as updated.
		startInit();
		setType(type);
		notes = new ModelBankSynthNote[countNotes];
		for (int i = 0; i < countNotes; i++) {
			notes[i] = new ModelBankSynthNote(this, i);
		}
		resetBendsPoints();
		stopInit();
	}

	@Override
	protected void createBasicsFromXml(XmlPullParser xpp)
			throws ExceptionLoopsError {
		// This runs setScale first, so scaledNotes is rebuilt from the existing notes array before
		// the events fill it; the view holds note objects, so later writes to times still show
		// through it.
		setScale(Integer.parseInt(xpp.getAttributeValue(null, "scale")));
		for (int compas = 0; compas < SYNTH_COMPASES; compas++) {
			int index;
			String event = "";
			// Each bar has its own attribute, events_1, events_2 and so on, holding '|'-separated
			// events of the form time:note:duration; only the first three fields are read.
			String[] events = Util.fastSplit(
					xpp.getAttributeValue(null, "events_" + (compas + 1)), '|');
			for (index = 0; index < events.length; index++) {
				event = events[index];
				if (event.length() > 0) {
					String[] properties = Util.fastSplit(event, ':');
					// Bar-relative times become absolute: with 16 times per bar, an event at time
					// 3 in the second bar (compas 1) lands on slot 19.
					int time = Integer.parseInt(properties[0])
							+ (getTimesInBar() * compas);
					int note = Integer.parseInt(properties[1]);
					int duration = Integer.parseInt(properties[2]);
					// Only upper bounds are checked; a note past the 37-note grid or a time past
					// 64 aborts the load with an error.
					if (note >= notes.length)
						throw new ExceptionLoopsError("The note " + note
								+ " is out of range");
					if (time >= SYNTH_TIMES_MAX)
						throw new ExceptionLoopsError("The time " + time
								+ " is out of range");
					notes[note].times[time] = duration;
				}
			}
		}
	}

	@Override
	public void toXmlBasics(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException,
			IOException, ExceptionLoopsInfo {
		serializer.attribute(null, "scale", Integer.toString(scale));
		
		// Only notes in the current scale and in enabled octaves are written, so hidden notes are
		// dropped from the saved file.
		ModelBankSynthNote[] notes = getScaledNotes();
		for (int compas = 0; compas < SYNTH_COMPASES; compas++) {
			String events = "";
			int countNotes = 0;
			// Bars beyond the current duration still get an attribute, left empty.
			if (getDuration() > compas) {
				for (int time_compas = 0; time_compas < getTimesInBar(); time_compas++) {
					int time = time_compas + (getTimesInBar() * compas);
					for (int index = 0; index < notes.length; index++) {
						int duration = notes[index].getDuration(time);
						if (duration > 0) {
							// This clips a note so it ends at the loop end. With 2 bars of 16
							// times the loop has 32 slots, so a note at time 30 with duration 5 is
							// saved as 2.
							int max_duration = (getDuration() * getTimesInBar())
									- time;
							if (duration > max_duration)
								duration = max_duration;
							countNotes++;
							if (events != "")
								events += "|";
							// The fourth field is always written as 0.
							events += time_compas + ":"
									+ notes[index].number + ":"
									+ duration + ":" + 0;
						} // End if duration.
					} // End for notes.
				} // End for time_compas
			} // End if getDuration() > compas;
			// The limit is checked after a bar's events are built, so earlier bars' attributes are
			// already written when this throws.
			if (countNotes > SYNTH_NOTES_MAX)
				throw new ExceptionLoopsInfo("Compas " + (compas + 1)
						+ ": The limit is " + SYNTH_NOTES_MAX
						+ " notes in one compas");
			serializer.attribute(null, "events_" + (compas + 1), events);
		}
	}


	@Override
	public void setDuration(int bars) {
		// Notes are trimmed only when the loop shrinks; growing it keeps all existing events.
		boolean cut = false;
		int duration = getDuration();
		if (duration > bars)
			cut = true;
		super.setDuration(bars);
		if (cut) {
			for (int index = 0; index < notes.length; index++) {
				// resetFrom gets the new bar count, so each note can clear the events that now
				// fall past the end.
				notes[index].resetFrom(bars);
			}
		}
	}

	@Override
	public boolean isEmpty() {
		// Only the scaled view is checked, so events on notes outside the scale or in disabled
		// octaves do not count.
		for (int index = 0; index < scaledNotes.length; index++) {
			if (!scaledNotes[index].isEmpty())
				return false;
		}
		return true;
	}

	public void refreshScale() {
		// scale is used directly as an index into App.scales, so it must be a valid scale
		// position.
		scaledNotes = App.scales[scale].traspose(notes, octave, instrument
				.getDisabled());
	}

	public ModelBankSynthNote[] getScaledNotes() {
		return scaledNotes;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		setDirty();
		this.scale = scale;
		refreshScale();
	}

	public int getScaledNotesLength() {
		return scaledNotes.length;
	}

}
