/*
 * Wraps raw bytes as a property-list data node. Both toString and the XML output give them as
 * unwrapped base64 through PlistCodec.
 */
package com.garsadex.vpn.client.service.utils.plist;

/**
 * A &lt;data&gt; node: bytes written as base64.
 */
public class PlistData extends PlistKey {

	private final byte[] bytes;

	public PlistData(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public String toString() {
		return PlistCodec.encode(bytes);
	}

	@Override
	void appendXml(StringBuilder out, String indent) {
		out.append(indent).append("<data>").append(PlistCodec.encode(bytes)).append("</data>\n");
	}
}
