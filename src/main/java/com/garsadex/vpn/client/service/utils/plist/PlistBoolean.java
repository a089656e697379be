package com.garsadex.vpn.client.service.utils.plist;

/**
 * A &lt;true/&gt; or &lt;false/&gt; node; toString gives "true" or "false".
 */
public class PlistBoolean extends PlistKey {

	private final boolean value;

	public PlistBoolean(boolean value) {
		this.value = value;
	}

	public boolean booleanValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

	@Override
	void appendXml(StringBuilder out, String indent) {
		out.append(indent).append(value ? "<true/>" : "<false/>").append('\n');
	}
}
