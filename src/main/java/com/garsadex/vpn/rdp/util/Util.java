package com.garsadex.vpn.rdp.util;

import com.garsadex.vpn.client.service.easyfile.ESCommon;

public class Util {

	/**
	 * The folder that holds the user's local files, under the user's local home.
	 */
	public static String getUserLocalPath() {
		return ESCommon.getInstance().getUserLocalHomeDir() + "/__local";
	}
}
