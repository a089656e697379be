/*
 * Integer node: stores its value as a Long in PlistNumber and writes it inside an integer element.
 */
package com.garsadex.vpn.client.service.utils.plist;

/**
 * An &lt;integer&gt; node.
 */
public class PlistInteger extends PlistNumber {

	public PlistInteger(long value) {
		super(Long.valueOf(value));
	}

	@Override
	void appendXml(StringBuilder out, String indent) {
		out.append(indent).append("<integer>").append(value).append("</integer>\n");
	}
}
