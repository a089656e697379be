package com.garsadex.vpn.client.service.utils.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Turns an XML text into nested maps: the result maps the root element's name to its value. An
 * element with child elements or attributes becomes a HashMap of its attributes and of its
 * children's names to their values; any other element becomes its text. A repeated child name
 * keeps the last one.
 */
public class XmlMapParser {

	/**
	 * The map of the XML text, or null when the text is not XML.
	 */
	public static Map parse(String xml) {
		if (xml == null) {
			return null;
		}
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
		Element root = doc.getDocumentElement();
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put(root.getTagName(), valueOf(root));
		return result;
	}

	private static Object valueOf(Element element) {
		NamedNodeMap attributes = element.getAttributes();
		NodeList children = element.getChildNodes();
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < attributes.getLength(); i++) {
			map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		boolean hasChildElements = false;
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				hasChildElements = true;
				map.put(child.getNodeName(), valueOf((Element) child));
			}
		}
		if (!hasChildElements && attributes.getLength() == 0) {
			return element.getTextContent();
		}
		return map;
	}
}
