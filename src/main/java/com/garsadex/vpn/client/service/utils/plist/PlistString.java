package com.garsadex.vpn.client.service.utils.plist;

/**
 * A &lt;string&gt; node.
 */
public class PlistString extends PlistKey {

	/** Empty string, used as the default for absent keys. */
	public static final PlistString DEFAULT = new PlistString("");
	public static final PlistString DEFAULT_VALUE = DEFAULT;
	/** Default that asks for a string value; it is empty too. */
	public static final PlistString TYPE = DEFAULT;

	private final String content;

	public PlistString(String content) {
		this.content = content == null ? "" : content;
	}

	public static PlistString create(String content) {
		return new PlistString(content);
	}

	public static PlistString valueOf(String content) {
		return new PlistString(content);
	}

	public String getContent() {
		return content;
	}

	public String getValue() {
		return content;
	}

	@Override
	public String toString() {
		return content;
	}

	@Override
	void appendXml(StringBuilder out, String indent) {
		out.append(indent).append("<string>").append(escape(content)).append("</string>\n");
	}
}
