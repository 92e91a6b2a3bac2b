package net.pellaro.android.Models;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a service call as XML: the root element, then one action element per addAction with a
 * param element for each entry of the map, in the map's order:
 * <root><action name="..."><param name="..." value="..."/>...</action></root>.
 * The caller owns startDocument and endDocument; close ends the root element.
 */
public class ModelXmlService {
	private final XmlSerializer serializer;
	private final String root;

	/**
	 * Opens the root tag, so the caller's startDocument must come before this constructor.
	 */
	public ModelXmlService(XmlSerializer serializer, String root) throws IllegalArgumentException, IllegalStateException, IOException {
		this.serializer = serializer;
		this.root = root;
		serializer.startTag(null, root);
	}

	public void addAction(String name, HashMap<String, String> params) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(null, "action");
		serializer.attribute(null, "name", name);
		// HashMap has no fixed iteration order, so the params of one action can come out in any
		// order; readers must match them by name.
		for (Map.Entry<String, String> param : params.entrySet()) {
			serializer.startTag(null, "param");
			serializer.attribute(null, "name", param.getKey());
			serializer.attribute(null, "value", param.getValue());
			serializer.endTag(null, "param");
		}
		serializer.endTag(null, "action");
	}

	public void close() throws IllegalArgumentException, IllegalStateException, IOException {
		// Call once, after the last addAction and before the caller's endDocument.
		serializer.endTag(null, root);
	}
}
