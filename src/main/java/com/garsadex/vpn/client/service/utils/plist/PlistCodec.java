package com.garsadex.vpn.client.service.utils.plist;

import android.util.Base64;

/**
 * Base64 as property lists use it for &lt;data&gt; and for encoded message text.
 */
public class PlistCodec {

	/**
	 * Line breaks and other whitespace in the text are skipped. Text that is not base64 throws
	 * IllegalArgumentException.
	 */
	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}

	public static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
