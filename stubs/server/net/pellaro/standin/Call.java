// Stand-in server (test code): one request as a service sees it: its form fields, uploaded files and
// session cookie, and helpers to read the XML "parameters" field.
package net.pellaro.standin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Call {
	public final Map<String, String> fields = new HashMap<String, String>();
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** The session cookie's value sent with the request, or null. */
	public String session;
	/** Headers the service adds to its reply, whatever the reply is. */
	public final Map<String, String> replyHeaders = new HashMap<String, String>();

	public String field(String name) {
		return fields.get(name);
	}

	public String field(String name, String otherwise) {
		String value = fields.get(name);
		return value == null ? otherwise : value;
	}

	/** A form field holding an XML document, parsed; null when the field is absent. */
	public Element xml(String name) throws Exception {
		String value = fields.get(name);
		if (value == null)
			return null;
		return parse(value);
	}

	public static Element parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return doc.getDocumentElement();
	}

	/** The action name of a <root><action name="..."> document in the given field. */
	public String action(String name) throws Exception {
		Element root = xml(name);
		if (root == null)
			return null;
		NodeList actions = root.getElementsByTagName("action");
		return actions.getLength() == 0 ? null : ((Element) actions.item(0)).getAttribute("name");
	}

	/** The params of the first action of a <root><action><param name value/></action> document. */
	public Map<String, String> actionParams(String name) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		Element root = xml(name);
		if (root == null)
			return params;
		NodeList list = root.getElementsByTagName("param");
		for (int i = 0; i < list.getLength(); i++) {
			Element param = (Element) list.item(i);
			params.put(param.getAttribute("name"), param.getAttribute("value"));
		}
		return params;
	}
}
