/*
 * Base for bank models: it tracks a save status (clean, insert, update, delete) and an init flag
 * that stops setup changes from counting as edits. It also converts point lists to and from the
 * "x:y|x:y" text form.
 */
package net.pellaro.android.Models.Bank;

import android.graphics.PointF;

import java.util.ArrayList;

import net.pellaro.android.Utils.Conversions;
import net.pellaro.android.Utils.ExceptionLoopsErrorSync;

public abstract class ModelElement {

	/**
	 * Elements start CLEAN unless the constructor is told they are new, which makes them INSERT.
	 */
	protected int status = STATUS_CLEAN;

	public static final int STATUS_CLEAN = 0;
	public static final int STATUS_INSERT = 1;
	public static final int STATUS_UPDATE = 2;
	public static final int STATUS_DELETE = 3;

	protected boolean init = false;

	public ModelElement(boolean isNew) {
		if (isNew) {
			this.status = STATUS_INSERT;
		}
	}

	abstract public String getName();

	public boolean isNew() {
		return status == STATUS_INSERT;
	}

	public void startInit() {
		init = true;
	}

	public void stopInit() {
		init = false;
	}

	public boolean isInit() {
		return init;
	}

	public boolean isDirty() {
		return status != STATUS_CLEAN;
	}

	/**
	 * Only a CLEAN element moves to UPDATE; an INSERT or DELETE status is kept, so new elements
	 * are still inserted rather than updated.
	 */
	public void setDirty() {
		if (!init && status == STATUS_CLEAN) {
			status = STATUS_UPDATE;
		}
	}

	public void setClean() throws ExceptionLoopsErrorSync {
		status = STATUS_CLEAN;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Each point becomes x:y, joined by '|' with no trailing separator, so two points give
	 * "x1:y1|x2:y2".
	 */
	protected static String getPointsAsString(ArrayList<PointF> points) {
		String output = "";
		int size = points.size();
		for (int index = 0; index < size; index++) {
			PointF point = points.get(index);
			output += Conversions.floatToString(point.x) + ":"
					+ Conversions.floatToString(point.y);
			if (index != size - 1) {
				output += "|";
			}
		}
		return output;
	}

	protected static PointF createPoint(String text) {
		// The text is split at the first colon; text without a colon makes substring throw.
		int middle = text.indexOf(':');
		return new PointF(Float.parseFloat(text.substring(0, middle)),
				Float.parseFloat(text.substring(middle + 1)));
	}

	protected static ArrayList<PointF> getPointsFromString(String text) {
		ArrayList<PointF> points = new ArrayList<PointF>();
		if (text == null || text.length() <= 0)
			return points;
		int start = 0;
		int end = text.indexOf('|');
		while (end >= 0) {
			points.add(createPoint(text.substring(start, end)));
			start = end + 1;
			end = text.indexOf('|', start);
		}
		// The segment after the last '|' is parsed only if more than one character remains, so a
		// trailing '|' adds no extra point.
		if (start < text.length() - 1) {
			points.add(createPoint(text.substring(start)));
		}
		return points;
	}

}
