/*
 * Describes an instrument read from XML and owned by a category. createFromXml fills the id, name
 * and flags, parses the disabled list, and appends the instrument to its category. getUrl and
 * getPath build a server address and a local file name from the category device, the id and an
 * audio extension chosen by platform level. The three-argument constructor does not pick an
 * extension; getPath sets it on demand.
 */
package net.pellaro.android.Models.Bank;

import android.os.Build;

import java.util.ArrayList;

import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlPullParser;

public class ModelInstrument {

	private String id;
	private String name;

	private boolean restricted = false;
	private boolean icon = true;
	private boolean isNew = false;

	private ModelInstrumentCategory cat;

	private int[] disabled = new int[] {};

	protected String extension = null;

	public ModelInstrument() {
		loadExtension();
	}

	public ModelInstrument(String _id, String _name, ModelInstrumentCategory _cat) {
		id = _id;
		name = _name;
		cat = _cat;
	}

	private void loadExtension() {
		// Build.VERSION.SDK is a string, so it is parsed. Below Gingerbread, ".ogg" is used unless
		// debug mode and the forced mp3 preview are both on.
		if (Integer.parseInt(Build.VERSION.SDK) < Util.ANDROID_BUILD_GINGERBREAD) {
			if (!(ModelSettings.debug && ModelSettings.instance().getForcePreviewMp3())) {
				extension = ".ogg";
			} else {
				extension = ".mp3";
			}
		} else {
			extension = ".mp3";
		}
	}

	public String getName() {
		return name;
	}

	public static ModelInstrument createFromXml(ModelInstrumentCategory cat, XmlPullParser xpp) {
		// The no-argument constructor has already chosen the extension.
		ModelInstrument inst = new ModelInstrument();
		inst.id = xpp.getAttributeValue(null, "id");
		inst.name = xpp.getAttributeValue(null, "name");

		String f = xpp.getAttributeValue(null, "free");
		// A missing "free" attribute leaves restricted false; only "0" (any case) restricts.
		if (f != null) {
			inst.restricted = f.equalsIgnoreCase("0");
		}

		f = xpp.getAttributeValue(null, "icon");
		if (f != null) {
			inst.icon = f.equalsIgnoreCase("1");
		}
		inst.cat = cat;

		// A comma-separated integer list; for example "2,5" gives {2, 5}. A non-numeric entry
		// throws NumberFormatException.
		String[] dis = Util.fastSplit(xpp.getAttributeValue(null, "disabled"), ',');
		inst.disabled = new int[dis.length];
		for (int i = 0; i < dis.length; i++) {
			inst.disabled[i] = Integer.parseInt(dis[i]);
		}

		f = xpp.getAttributeValue(null, "new");
		if ((f != null) && (f.length() > 0)) {
			inst.isNew = f.equals("1");
		}

		// Each call registers the instrument again, so parsing the same element twice adds a
		// duplicate.
		cat.add(inst);

		return inst;
	}

	public ModelInstrumentCategory getCategory() {
		return cat;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		// Uses the extension as it stands and does not recompute it, unlike getPath.
		return ModelSettings.instance().getServerUrl() + "/res/instruments/" + getCategory().getDevice() + "/" + getId() + extension;
	}

	public static interface ModelBankWithInstruments {
		ModelInstrument getInstrument();

		ArrayList<ModelInstrumentCategory> getCategories();

		void setInstrument(ModelInstrument inst);
	}

	public String getPath() {
		// Recomputes the extension so it follows the current settings; device "d" and id "x" give
		// "d_x.mp3".
		loadExtension();
		return getCategory().getDevice() + "_" + getId() + extension;
	}

	public int[] getDisabled() {
		return disabled;
	}

	public boolean isRestricted() {
		return restricted;
	}

	public boolean isIcon() {
		return icon;
	}

	public boolean isNew() {
		return isNew;
	}

	public int getPreviewOffset() {
		// The extension must already be set here, or equals throws.
		if (extension.equals(".mp3")) {
			return 5;
		}
		return 0;
	}

}
