package net.pellaro.android.Models.Bank;

import java.io.IOException;
import java.util.ArrayList;

import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * EQ model with three points and optional low and high shelf
 *
 */

public class ModelEq {
	// container for dirty calls
	private ModelEqContainter container;

	public static interface ModelEqContainter {
		void setEqDirty();
	}

	// controls the listener
	private boolean init = false;

	// general properties
	private boolean eqBypass = false;
	private boolean eqLowShelf = false;
	private boolean eqHighShelf = false;

	// the points
	private ArrayList<ModelEqPoint> eqPoints;

	// constructor
	public ModelEq(ModelEqContainter container) {
		this.container = container;
		// Raising init while reset() runs keeps setDirty() from calling the container during
		// construction, so a new eq never reports itself dirty.
		init = true;
		reset();
		init = false;
	}

	// reset the eq to defaults
	public void reset() {
		eqBypass = false;
		// reset() replaces the list, so a list taken earlier from getPoints() no longer belongs to
		// this eq.
		eqPoints = new ArrayList<ModelEqPoint>();
		eqPoints.add(new ModelEqPoint(this, 0.25f, 0.f, 0.5f, ModelEqPoint.TYPE_PEAK));
		eqPoints.add(new ModelEqPoint(this, 0.5f, 0.f, 0.5f, ModelEqPoint.TYPE_PEAK));
		eqPoints.add(new ModelEqPoint(this, 0.75f, 0.f, 0.5f, ModelEqPoint.TYPE_PEAK));
		// Shelves are set after the points exist because they retype the first and last point; all
		// three points start as peaks.
		setLowShelf(false);
		setHighShelf(false);
		setDirty();
	}

	// save the model to a xml object
	public void toXml(XmlSerializer out) throws IllegalArgumentException, IllegalStateException, IOException {
		out.startTag(null, "eq");
		out.attribute(null, "bypass", eqBypass ? "1" : "0");
		out.attribute(null, "hs", eqHighShelf ? "1" : "0");
		out.attribute(null, "ls", eqLowShelf ? "1" : "0");

		for (int i = 0; i < eqPoints.size(); i++) {
			ModelEqPoint p = eqPoints.get(i);
			// Values are stored as whole hundredths and truncated, so 0.257 is written as 25 and
			// reads back as 0.25.
			out.attribute(null, "p" + (i + 1) + "_amp", ((int) (p.y * 100)) + "");
			out.attribute(null, "p" + (i + 1) + "_freq", ((int) (p.x * 100)) + "");
			out.attribute(null, "p" + (i + 1) + "_q", ((int) (p.q * 100)) + "");
		}

		out.endTag(null, "eq");
	}

	// creates an instance from an xml parser
	static ModelEq createFromXml(XmlPullParser xmlpp, ModelEqContainter container) throws XmlPullParserException,
			IOException, ExceptionLoops {
		ModelEq eq = new ModelEq(container);
		// Each of these attributes must be present, or equals() and parseInt() throw; a missing
		// attribute fails the whole load.
		eq.eqBypass = xmlpp.getAttributeValue(null, "bypass").equals("1");

		// Only three points are read, matching the three that reset() creates; the list must hold
		// at least three.
		for (int i = 0; i < 3; i++) {
			ModelEqPoint p = eq.eqPoints.get(i);
			p.y = Integer.parseInt(xmlpp.getAttributeValue(null, "p" + (i + 1) + "_amp")) / 100.0f;
			p.x = Integer.parseInt(xmlpp.getAttributeValue(null, "p" + (i + 1) + "_freq")) / 100.0f;
			p.q = Integer.parseInt(xmlpp.getAttributeValue(null, "p" + (i + 1) + "_q")) / 100.0f;
		}

		// Shelves are applied after the points are read, so the first and last point types follow
		// the hs and ls flags.
		eq.setHighShelf(xmlpp.getAttributeValue(null, "hs").equals("1"));
		eq.setLowShelf(xmlpp.getAttributeValue(null, "ls").equals("1"));

		return eq;
	}

	// notify the model that something has changed
	public void setDirty() {
		if (!init) {
			container.setEqDirty();
		}
	}

	// general properties
	public boolean isBypass() {
		return eqBypass;
	}

	public void toggleBypass() {
		eqBypass = !eqBypass;
		setDirty();
	}

	// get the points
	public ArrayList<ModelEqPoint> getPoints() {
		return eqPoints;
	}

	// shelfs
	public void setHighShelf(boolean value) {
		if (eqPoints.size() > 0) {
			if (value) {
				eqPoints.get(eqPoints.size() - 1).type = ModelEqPoint.TYPE_HIGH;
			} else {
				eqPoints.get(eqPoints.size() - 1).type = ModelEqPoint.TYPE_PEAK;
			}
		}
		eqHighShelf = value;
		setDirty();
	}

	public void setLowShelf(boolean value) {
		if (eqPoints.size() > 0) {
			if (value) {
				eqPoints.get(0).type = ModelEqPoint.TYPE_LOW;
			} else {
				eqPoints.get(0).type = ModelEqPoint.TYPE_PEAK;
			}
		}
		eqLowShelf = value;
		setDirty();
	}

	public boolean isLowShelf() {
		return eqLowShelf;
	}

	public boolean isHighShelf() {
		return eqHighShelf;
	}

	// true if any point has a gain other than 0
	public boolean isEnabled() {
		// Expects at least three points and looks only at the first three gains.
		return (eqPoints.get(0).y != 0.0f) || (eqPoints.get(1).y != 0.0f) || (eqPoints.get(2).y != 0.0f);
	}

	// datamodel for copy paste function
	public void pasteProperties(ModelEq originalEq) {
		eqBypass = originalEq.eqBypass;
		eqHighShelf = originalEq.eqHighShelf;
		eqLowShelf = originalEq.eqLowShelf;

		// Fresh point objects are made so later edits to one eq do not change the other; no dirty
		// call is made here.
		eqPoints = new ArrayList<ModelEqPoint>();

		for (int i = 0; i < originalEq.eqPoints.size(); i++) {
			ModelEqPoint oPoint = originalEq.eqPoints.get(i);
			eqPoints.add(new ModelEqPoint(this, oPoint.x, oPoint.y, oPoint.q, oPoint.type));
		}
	}

	// get the properties from a given model effect
	public void loadFromEffect(ModelEffect eff) {
		// While init is true the shelf setters skip the container notice; nothing is reported
		// after unlocking either.
		init = true; // lock until all changes are done

		// param 0 holds the shelf status as "key:value" pairs
		if (eff.getParam(0).length() > 1) {
			String[] paramsSplit = Util.fastSplit(eff.getParam(0), ';'); // split by ';'
			for (int i = 0; i < paramsSplit.length; ++i) {
				String[] paramSplit = Util.fastSplit(paramsSplit[i], ':');
				float value = 0;
				// A pair with no ':' gives a one-element split, and reading index 1 would then
				// throw.
				if (paramSplit[0].equals("hs")) {
					value = paramSplit[1].equals("1") ? 1.f : 0;
					setHighShelf(value != 0);
				}
				if (paramSplit[0].equals("ls")) {
					value = paramSplit[1].equals("1") ? 1.f : 0;
					setLowShelf(value != 0);
				}

			}
		}

		// Loads 3 EQ points
		for (int i = 1; i < 4; ++i) {
			// Params 1 to 3 map to points 0 to 2; an empty param keeps that point unchanged.
			if (eff.getParam(i).length() > 1) {
				// split by ';' into amp, freq and q values
				String[] paramsSplit2 = Util.fastSplit(eff.getParam(i), ';');
				for (int j = 0; j < paramsSplit2.length; ++j) {
					// split by ':', value stored after it
					String[] paramSplit = Util.fastSplit(paramsSplit2[j], ':');
					// Stored as hundredths, so "amp:-50" becomes a gain of -0.5; a non-integer
					// value throws NumberFormatException.
					double value = Integer.parseInt(paramSplit[1]) / 100.0f;
					if (paramSplit[0].equals("amp")) { // Gain/amplitude
						eqPoints.get(i - 1).y = (float) value;
					}
					if (paramSplit[0].equals("freq")) {
						eqPoints.get(i - 1).x = (float) value;
					}
					if (paramSplit[0].equals("q")) { // Bandwidth (Q factor)
						eqPoints.get(i - 1).q = (float) value;
					}
				}
			}
		}

		init = false; // Unlock
	}

	// Write properties to a given model effect
	public void toEffect(ModelEffect eff) {
		// Produces "hs:1;ls:0", the format loadFromEffect() parses back.
		String fx0 = "";

		// Store shelf status
		fx0 += "hs:";
		fx0 += (eqHighShelf ? "1" : "0");
		fx0 += ";";
		fx0 += "ls:";
		fx0 += (eqLowShelf ? "1" : "0");

		eff.setParam(0, fx0);

		// Stores 3 EQ points data
		for (int i = 0; i < eqPoints.size(); ++i) {
			ModelEqPoint eqPoint = eqPoints.get(i);
			fx0 = "";
			fx0 += "amp:";
			fx0 += (int) (eqPoint.y * 100);
			fx0 += ";freq:";
			fx0 += (int) (eqPoint.x * 100);
			fx0 += ";q:";
			// Truncated to hundredths, the same scale used in toXml().
			fx0 += (int) ((eqPoint.q) * 100);
			// Store at param 1, 2, 3
			eff.setParam(i + 1, fx0);
		}
	}
}
