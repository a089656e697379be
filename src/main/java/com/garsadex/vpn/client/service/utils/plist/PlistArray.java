/*
 * Holds ordered property-list nodes and writes them as an array element, each item one tab deeper,
 * in array order.
 */
package com.garsadex.vpn.client.service.utils.plist;

/**
 * An &lt;array&gt; node.
 */
public class PlistArray extends PlistKey {

	/**
	 * Kept as given; getArray returns this same array.
	 */
	private final PlistKey[] array;

	public PlistArray(PlistKey[] array) {
		this.array = array;
	}

	public PlistKey[] getArray() {
		return array;
	}

	@Override
	void appendXml(StringBuilder out, String indent) {
		out.append(indent).append("<array>\n");
		for (PlistKey item : array) {
			item.appendXml(out, indent + "\t");
		}
		out.append(indent).append("</array>\n");
	}
}
