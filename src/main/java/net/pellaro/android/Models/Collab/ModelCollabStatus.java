/*
 * Maps the three presence statuses to string and drawable resources and keeps the current status.
 * Labels and drawables are returned in the fixed order invisible, available, ready to collab.
 * getLabelPosition gives a status's index in that order. fromXml reads the status from a
 * collab_status attribute, and toXml wraps a change_person_status request in a map of service name
 * and XML text.
 */
package net.pellaro.android.Models.Collab;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;

import net.pellaro.android.Models.ModelXmlService;
import net.pellaro.android.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ModelCollabStatus {
	
	public static final int AVAILABLE = 0;
	public static final int INVISIBLE = 1;
	public static final int READY_TO_COLLAB = 2;
	
	private int status = AVAILABLE;

	// Position of the status in the arrays returned by getLabels() and getDrawables()
	public static int getLabelPosition(int status) {
		// Unknown values fall to position 0, the same slot as INVISIBLE.
		int position = 0;
		switch(status) {
		case AVAILABLE:
			position = 1;
			break;
		case READY_TO_COLLAB:
			position = 2;
			break;
		}
		return position;
	}
	
	public static String[] getLabels(Context context) {
		String[] labels = new String[3];
		labels[0] = context.getString(getStatusLabel(INVISIBLE));
		labels[1] = context.getString(getStatusLabel(AVAILABLE));
		labels[2] = context.getString(getStatusLabel(READY_TO_COLLAB));
		return labels;
	}
	
	public static int[] getDrawables() {
		int[] drawables = new int[3];
		drawables[0] = getDrawable(INVISIBLE);
		drawables[1] = getDrawable(AVAILABLE);
		drawables[2] = getDrawable(READY_TO_COLLAB);
		return drawables;
	}
	
	public static int getStatusLabel(int status) {
		// Unknown statuses get the available label, just as getDrawable defaults to the online
		// icon.
		int label = R.string.invitation_available;
		switch(status) {
		case INVISIBLE:
			label = R.string.invitation_not_available;
			break;
		case AVAILABLE:
			label = R.string.invitation_available;
			break;
		case READY_TO_COLLAB:
			label = R.string.invitation_ready_collab;
			break;
		}
		return label;
	}
	
	public static int getDrawable(int status) {
		int resource = R.drawable.ico_status_online;
		switch(status) {
		case INVISIBLE:
			resource = R.drawable.ico_status_invisible;
			break;
		case AVAILABLE:
			resource = R.drawable.ico_status_online;
			break;
		case READY_TO_COLLAB:
			resource = R.drawable.ico_status_collab;
			break;
		}
		return resource;
	}
	
	
	public void setStatus(int newStatus) {
		status = newStatus;
	}
	
	public int getStatus() {
		return status;
	}
	
	public boolean isInvisible() {
		return status == INVISIBLE;
	}
	
	public void fromXml(XmlPullParser parser) {
		String attStatus = parser.getAttributeValue(null, "collab_status");
		// A missing or empty attribute keeps the current status, while a non-numeric one throws
		// NumberFormatException.
		if(attStatus!=null && attStatus.length()>0)
			status = Integer.parseInt(attStatus);
	}

	/**
	 * Builds a UTF-8 document in memory and returns service "collab" with parameters holding the
	 * whole XML text. For example, READY_TO_COLLAB is sent as status "2".
	 */
	public HashMap<String, String> toXml() throws IllegalArgumentException, IllegalStateException, IOException {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		HashMap<String, String> params = new HashMap<String, String>();
	    params.put("status", status+"");
	    ModelXmlService data = new ModelXmlService(serializer, "collab");
	    data.addAction("change_person_status", params);
	    data.close();
		serializer.endDocument();
		HashMap<String, String> service = new HashMap<String, String>();
		service.put("service", "collab");
		service.put("parameters", writer.toString());
		return service;
	}
}
