package com.garsadex.vpn.client.service.utils;

/**
 * Text for display: null shows as an empty text.
 */
public class TextUtil {

	public static String toText(Object value) {
		return value == null ? "" : value.toString();
	}
}
