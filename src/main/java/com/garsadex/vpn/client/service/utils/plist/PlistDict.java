package com.garsadex.vpn.client.service.utils.plist;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A &lt;dict&gt; node. Keys keep their insertion order; putting a null value adds nothing.
 */
public class PlistDict extends PlistKey {

	private final Map<String, PlistKey> map = new LinkedHashMap<String, PlistKey>();

	public PlistDict() {
	}

	public void put(String key, PlistKey value) {
		if (value != null) {
			map.put(key, value);
		}
	}

	public void put(String key, String value) {
		if (value != null) {
			map.put(key, new PlistString(value));
		}
	}

	public void put(String key, int value) {
		map.put(key, new PlistInteger(value));
	}

	public void put(String key, long value) {
		map.put(key, new PlistInteger(value));
	}

	/**
	 * Returns null when the key is absent.
	 */
	public PlistKey get(String key) {
		return map.get(key);
	}

	/**
	 * Returns the first default when the key is absent, or null when none is given.
	 */
	public PlistKey get(String key, PlistObject... defaults) {
		PlistKey value = map.get(key);
		if (value == null && defaults != null && defaults.length > 0) {
			return (PlistKey) defaults[0];
		}
		return value;
	}

	/**
	 * The whole XML property list document with this dictionary as its root.
	 */
	public String toXml() {
		StringBuilder out = new StringBuilder();
		out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		out.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
		out.append("<plist version=\"1.0\">\n");
		appendXml(out, "");
		out.append("</plist>\n");
		return out.toString();
	}

	public String toXmlString() {
		return toXml();
	}

	public String toPlistString() {
		return toXml();
	}

	@Override
	void appendXml(StringBuilder out, String indent) {
		out.append(indent).append("<dict>\n");
		for (Map.Entry<String, PlistKey> entry : map.entrySet()) {
			out.append(indent).append("\t<key>").append(escape(entry.getKey())).append("</key>\n");
			entry.getValue().appendXml(out, indent + "\t");
		}
		out.append(indent).append("</dict>\n");
	}
}
