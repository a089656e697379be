package com.garsadex.vpn.rdp.util;

public class RcTypeUtils {

	/**
	 * RemoteApp (2) and RemoteOpen (5) both run published programs on the app server, so a
	 * session of one type can serve a visit of the other.
	 */
	public static boolean isInterchangeable(int rcType) {
		return rcType == 2 || rcType == 5;
	}
}
