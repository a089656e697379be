/*
 * Numeric node over any Number, written as a real element. intValue and longValue convert, so 2.9
 * gives 2.
 */
package com.garsadex.vpn.client.service.utils.plist;

/**
 * A &lt;real&gt; node; PlistInteger is the &lt;integer&gt; one.
 */
public class PlistNumber extends PlistKey {

	/**
	 * Package-visible so that PlistInteger can write it in its own element.
	 */
	final Number value;

	PlistNumber(Number value) {
		this.value = value;
	}

	public static PlistInteger valueOf(long value) {
		return new PlistInteger(value);
	}

	public int intValue() {
		return value.intValue();
	}

	public long longValue() {
		return value.longValue();
	}

	@Override
	public String toString() {
		return value.toString();
	}

	@Override
	void appendXml(StringBuilder out, String indent) {
		out.append(indent).append("<real>").append(value).append("</real>\n");
	}
}
