/*
 * Reads one chat message from its tag's author, date and song_update attributes. It then takes the
 * tag's text through nextText, which leaves the parser on the matching end tag.
 */
package net.pellaro.android.Models.Collab;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ModelCollabMessage {
	
	public String message;
	public String author;
	public String date;
	public boolean isUpdate;
	
	public void loadFromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
		author = parser.getAttributeValue(null, "author");
		date = parser.getAttributeValue(null, "date");
		isUpdate = parser.getAttributeValue(null, "song_update")!=null && parser.getAttributeValue(null, "song_update").equals("1");
		message = parser.nextText();
	}

}
