package net.pellaro.android.Models.Bank;

import java.io.IOException;

import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * 
 * ModelBankSampler
 *
 * Arpegiator bank for sampled instruments
 *
 */
public class ModelBankSampler extends ModelBankSynthSamplerCommon {
	
	/**
	 * Returns the same fully initialised sampler as createNewSampler, typed as the common base so
	 * callers can treat synth and sampler banks alike.
	 */
	static ModelBankSynthArpCommon createNew() {
		return createNewSampler();
	}
	
	static public final long TOTAL_DURATION = 3000;  
	
	protected int sampleRateIndex = 0;
	protected boolean noiseReduction = true;
	protected ModelBankSamplerSample sample;  // Storable/Loadable from bank
	
	/**
	 * Private constructor
	 * @param isNew  {true} The instrument is going to be fully {created}, {false} The instrument is going to be {load}.
	 */
	private ModelBankSampler(boolean isNew) {
		// The second argument differs between bank kinds: 7 here, 2 for the synth bank.
		super(isNew, ModelBank.BANK_TYPE_SAMPLER);
	}
	
	/**
	 * Create a ModelBankSampler from a XmlPullParser
	 * @param parser XmlPullParser
	 * @return ModelBankSampler
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws ExceptionLoops
	 */
	protected static ModelBankSampler createFromXml(XmlPullParser parser, long id) throws XmlPullParserException, IOException, ExceptionLoops {
		// A freshly defaulted bank is built first and then filled from XML, so any attribute the
		// parser does not set keeps the default from createNewSampler.
		return (ModelBankSampler) ModelBankSynthArpCommon.createFromXml(parser, id, createNewSampler());
	}
	
	/**
	 * Create a new instrument of this type.
	 * @return instrument
	 */
	static ModelBankSampler createNewSampler() {
		ModelBankSampler bank;
		bank = new ModelBankSampler(true);
		// Field writes between startInit and stopInit are the initial state of the bank and are
		// not meant as user edits.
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
	
	/**
	 * Defaults for this instrument
	 * @see net.pellaro.android.Models.Bank.ModelBankSynthSamplerCommon
	 */
	@Override
	protected int getDefaultInstrument() {
		return 0;
	}
	
	/**
	 * Persist instrument specific data into XML
	 * @see net.pellaro.android.Models.Bank.ModelBankSynthSamplerCommon
	 */
	@Override
	protected void toXmlInstrument(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException, ExceptionLoopsInfo {
		// With no sample selected, no sample attributes are written at all, and the bank loads
		// back with no sample.
		if (this.sample != null) {
			serializer.attribute(null, "bank_sampler_audiosample", this.sample.getId());
			this.sample.toXmlMinimal(serializer);
		}
	}
	
	/**
	 * Load this instrument into memory reading data from XML
	 * @see net.pellaro.android.Models.Bank.ModelBankSynthSamplerCommon
	 */
	@Override
	protected void createInstrumentFromXml(XmlPullParser parser) {
		// Cleared first so a bank reused for loading never keeps a sample from earlier data.
		this.sample = null;
		String audiosampleId = parser.getAttributeValue(null, "bank_sampler_audiosample");
		// An empty id means no sample was selected. A missing attribute is not checked, so the
		// attribute must be present, even if empty.
		if (audiosampleId.length() > 0) {
			String sampleName = parser.getAttributeValue(null, "sample_name");
			this.sample = new ModelBankSamplerSample(audiosampleId, sampleName);
			String ownedByMe = parser.getAttributeValue(null, "sample_owner");
			// Without a sample_owner attribute the sample keeps its constructor default, owned by
			// this user.
			if (ownedByMe != null) {
				this.sample.setOwnedByMe(ownedByMe.equals("1"));
			}
			this.sample.loadMinimalFromXml(parser);
		} 
	}

	public void setSample(ModelBankSamplerSample s) {
		this.sample = s;
		// Replacing the sample marks the bank dirty so it gets stored again. The sample rate index
		// and noise reduction setters do not do this.
		setDirty();
	}
	
	/**
	 * Get sample name, ("Sample" if no sample is selected), for UI
	 * @return String
	 */
	public String getSampleName() {
		return (this.sample != null ? this.sample.getName() : "Sample");
	}
	
	/**
	 * Is a sample is selected ?
	 * @return {true}: Yes, a sample is selected, {false}, no sample is selected
	 */
	public boolean isSamplePresent() {
		return (this.sample != null);
	}
	
	public int getSampleRateIndex() {
		return this.sampleRateIndex;
	}
	
	public void setSampleRateIndex(int index) {
		this.sampleRateIndex = index;
	}
	
	public void setNoiseReduction(boolean isChecked) {
		this.noiseReduction = isChecked;
	}
	
	public boolean getNoiseReduction() {
		return this.noiseReduction;
	}
	
	public ModelBankSamplerSample getSample() {
		return this.sample;
	}
	
}
