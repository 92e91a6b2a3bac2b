/*
 * Groups instruments under a name and device read from XML attributes.
 * ModelInstrument.createFromXml fills the list through add, so a category is parsed before its
 * instruments.
 */
package net.pellaro.android.Models.Bank;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ModelInstrumentCategory {

	private String name;
	private String description = "";
	private String device;
	private String feature;

	private ArrayList<ModelInstrument> instruments = new ArrayList<ModelInstrument>();

	public ModelInstrumentCategory() {
	}

	public ModelInstrumentCategory(String _name, String _device) {
		name = _name;
		device = _device;
	}

	public void add(ModelInstrument inst) {
		instruments.add(inst);
	}

	public String getName() {
		return name;
	}

	public ArrayList<ModelInstrument> getInstruments() {
		return instruments;
	}

	public static ModelInstrumentCategory createFromXml(XmlPullParser xpp) {
		ModelInstrumentCategory cat = new ModelInstrumentCategory();
		cat.name = xpp.getAttributeValue(null, "name");
		cat.device = xpp.getAttributeValue(null, "device");
		cat.feature = xpp.getAttributeValue(null, "feature");

		// Replaces the "" default; it is null when the desc attribute is missing.
		cat.description = xpp.getAttributeValue(null, "desc");

		return cat;
	}

	public String getDevice() {
		return device;
	}

	public String getFeature() {
		return feature;
	}

	/**
	 * Paid only when feature is non-empty; null and "" both mean free.
	 */
	public boolean isPaid() {
		return ((feature != null) && (feature.length() > 0));
	}

	public String getDescription() {
		return description;
	}

}
