package net.pellaro.android.Models.Bank;

import java.io.IOException;

import net.pellaro.android.Utils.ExceptionLoops;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * ModelBankSynth
 *
 * Arpegiator bank for synthesized instruments  
 *
 */
public class ModelBankSynth extends ModelBankSynthSamplerCommon {
	
	/**
	 * Returns the same defaults as createNewSynth, typed as the common base so synth and sampler
	 * banks share creation code.
	 */
	static ModelBankSynthArpCommon createNew() {
		return createNewSynth();
	}
	
	protected static ModelBankSynth createFromXml(XmlPullParser parser, long id) throws XmlPullParserException, IOException, ExceptionLoops {
		// Loading starts from a defaulted bank, so attributes missing from the XML keep these
		// defaults.
		return (ModelBankSynth) ModelBankSynthArpCommon.createFromXml(parser, id, createNewSynth());
	}
	
	/**
	 * Private constructor
	 * @param isNew  {true} The instrument is going to be fully {created}, {false} The instrument is going to be {load}.
	 */
	private ModelBankSynth(boolean isNew) {
		// The second argument is the bank's type; the sampler passes its own.
		super(isNew, ModelBank.BANK_TYPE_SYNTH);
	}
		
	/**
	 * Defaults for synth instrument
	 * @see net.pellaro.android.Models.Bank.ModelBankSynthSamplerCommon
	 */
	static ModelBankSynth createNewSynth() {
		ModelBankSynth bank;
		bank = new ModelBankSynth(true);
		// Defaults set inside the init block count as initial state, not user edits. They match
		// the sampler's defaults.
		bank.startInit();
		bank.setDuration(1);
		bank.octave = 1;
		bank.setScale(0);
		bank.noteDuration = 2;
		bank.portamento = false;
		bank.portamentoTime = 60;
		bank.lfoWaveform = 0;			
		bank.lfoCycles = 64;
		bank.vcfType = 0;
		bank.stopInit();
		return bank;
	}
}
