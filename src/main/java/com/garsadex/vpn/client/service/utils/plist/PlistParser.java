/*
 * Parses XML bytes with the platform DOM parser, checks that the root element is plist, and
 * converts its first child element recursively into PlistKey nodes. parseNode chooses a node type
 * by tag name and recurses for arrays and dictionaries. childElements keeps element nodes only, so
 * whitespace, text and comments between elements are ignored. Any children of the root after the
 * first are ignored.
 */
package com.garsadex.vpn.client.service.utils.plist;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads an XML property list into Plist nodes.
 */
public class PlistParser {

	/**
	 * Returns the root node under &lt;plist&gt;. Malformed XML throws SAXException, a document that
	 * is not a property list PlistException, and a number that does not parse ParseException.
	 */
	public static PlistKey parse(byte[] bytes) throws IOException, PlistException, ParseException,
			ParserConfigurationException, SAXException {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// The DOCTYPE names a DTD on the web; it is never fetched.
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document doc = builder.parse(new ByteArrayInputStream(bytes));
		Element root = doc.getDocumentElement();
		if (!"plist".equals(root.getTagName())) {
			throw new PlistException("root element is not plist: " + root.getTagName());
		}
		List<Element> children = childElements(root);
		if (children.isEmpty()) {
			throw new PlistException("empty plist");
		}
		// Only the first element under plist becomes the result.
		return parseNode(children.get(0));
	}

	private static List<Element> childElements(Element parent) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static PlistKey parseNode(Element e) throws PlistException, ParseException {
		String tag = e.getTagName();
		// Holds the text of the whole subtree; only the leaf tags use it.
		String text = e.getTextContent();
		if ("string".equals(tag)) {
			return new PlistString(text);
		} else if ("integer".equals(tag)) {
			try {
				// Trimmed so whitespace around the digits is allowed: 12 surrounded by newlines
				// parses to 12, while 1.5 throws ParseException with offset 0.
				return new PlistInteger(Long.parseLong(text.trim()));
			} catch (NumberFormatException ex) {
				throw new ParseException("bad integer: " + text, 0);
			}
		} else if ("real".equals(tag)) {
			try {
				// Double.valueOf also accepts exponent forms, so 1e3 gives 1000.0.
				return new PlistNumber(Double.valueOf(text.trim()));
			} catch (NumberFormatException ex) {
				throw new ParseException("bad real: " + text, 0);
			}
		} else if ("true".equals(tag)) {
			return new PlistBoolean(true);
		} else if ("false".equals(tag)) {
			return new PlistBoolean(false);
		} else if ("data".equals(tag)) {
			try {
				// Invalid base64 is reported as PlistException rather than
				// IllegalArgumentException.
				return new PlistData(PlistCodec.decode(text.trim()));
			} catch (IllegalArgumentException ex) {
				throw new PlistException("bad data: " + ex.getMessage());
			}
		} else if ("array".equals(tag)) {
			List<Element> items = childElements(e);
			PlistKey[] array = new PlistKey[items.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = parseNode(items.get(i));
			}
			return new PlistArray(array);
		} else if ("dict".equals(tag)) {
			PlistDict dict = new PlistDict();
			List<Element> items = childElements(e);
			// Children alternate key and value. With four children, i takes 0 and 2, pairing 0
			// with 1 and 2 with 3. An odd count, or a non-key element at an even index, throws.
			for (int i = 0; i < items.size(); i += 2) {
				Element key = items.get(i);
				if (!"key".equals(key.getTagName()) || i + 1 >= items.size()) {
					throw new PlistException("dict entry without key or value");
				}
				// parseNode never returns null, so each entry is stored. A repeated key replaces
				// the earlier value but keeps its first position in the LinkedHashMap.
				dict.put(key.getTextContent(), parseNode(items.get(i + 1)));
			}
			return dict;
		}
		// Any other tag, such as date, is rejected.
		throw new PlistException("unsupported element: " + tag);
	}
}
