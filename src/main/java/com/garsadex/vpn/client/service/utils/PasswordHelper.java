package com.garsadex.vpn.client.service.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The tunnel (PPTP/L2TP) password of a session, derived from the session token: the first 16
 * hex digits of the token's MD5.
 */
public class PasswordHelper {

	public static String fromToken(String token) {
		if (token == null || token.length() == 0) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(token.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < 8; i++) {
				hex.append(String.format("%02x", digest[i] & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
