package com.garsadex.vpn.client.rdp.session;

import android.content.Context;

/**
 * Maps ASCII characters to the scan codes of a US keyboard, and tells which need Shift.
 */
public class KeyboardMapper {
	private static KeyboardMapper instance = null;

	// Characters on each key, unshifted then shifted, indexed by scan code.
	private static final String[] KEYS = new String[58];

	static {
		String unshifted = "1234567890-=";
		String shifted = "!@#$%^&*()_+";
		for (int i = 0; i < unshifted.length(); i++) {
			KEYS[2 + i] = "" + unshifted.charAt(i) + shifted.charAt(i);
		}
		String row = "qwertyuiop[]";
		String rowShift = "QWERTYUIOP{}";
		for (int i = 0; i < row.length(); i++) {
			KEYS[16 + i] = "" + row.charAt(i) + rowShift.charAt(i);
		}
		row = "asdfghjkl;'`";
		rowShift = "ASDFGHJKL:\"~";
		for (int i = 0; i < row.length(); i++) {
			KEYS[30 + i] = "" + row.charAt(i) + rowShift.charAt(i);
		}
		KEYS[43] = "\\|";
		row = "zxcvbnm,./";
		rowShift = "ZXCVBNM<>?";
		for (int i = 0; i < row.length(); i++) {
			KEYS[44 + i] = "" + row.charAt(i) + rowShift.charAt(i);
		}
		KEYS[57] = "  ";
		KEYS[28] = "\n\n";
		KEYS[15] = "\t\t";
	}

	public static synchronized KeyboardMapper getInstance(Context context) {
		if (instance == null) {
			instance = new KeyboardMapper();
		}
		return instance;
	}

	/** 0 when the character has no key. */
	public int getScanCode(int ch) {
		for (int code = 0; code < KEYS.length; code++) {
			if (KEYS[code] != null && KEYS[code].indexOf(ch) >= 0) {
				return code;
			}
		}
		return 0;
	}

	public boolean needsShift(char ch) {
		for (String key : KEYS) {
			if (key != null && key.charAt(1) == ch && key.charAt(0) != ch) {
				return true;
			}
		}
		return false;
	}
}
