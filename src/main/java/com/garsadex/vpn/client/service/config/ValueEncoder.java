package com.garsadex.vpn.client.service.config;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes user values (phone number, note) before they are stored (Base64 of UTF-8).
 */
public class ValueEncoder {
    public static String encode(String value) {
        if (value == null) {
            return null;
        }
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String value) {
        if (value == null) {
            return null;
        }
        return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
