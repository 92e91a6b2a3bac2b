/*
 * Reads one member's name and active flag, which is true only for "1", from tag attributes.
 */
package net.pellaro.android.Models.Collab;

import org.xmlpull.v1.XmlPullParser;

public class ModelCollabMember {
	
	public String name;
	public boolean active;
	
	public void loadFromXml(XmlPullParser parser) {
		name = parser.getAttributeValue(null, "name");
		active = parser.getAttributeValue(null, "active").equals("1");
	}
	

}
