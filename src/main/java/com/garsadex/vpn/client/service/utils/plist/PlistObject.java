package com.garsadex.vpn.client.service.utils.plist;

/**
 * Base of every property list node. Each node writes itself as the XML element of its type.
 */
public abstract class PlistObject {

	abstract void appendXml(StringBuilder out, String indent);

	static String escape(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}
}
