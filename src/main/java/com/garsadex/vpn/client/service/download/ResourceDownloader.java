package com.garsadex.vpn.client.service.download;

import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

/**
 * Downloads files the gateway publishes for the client (the custom logo) in the current session.
 */
public class ResourceDownloader {

	private static ResourceDownloader instance = null;

	public static synchronized ResourceDownloader getInstance() {
		if (instance == null) {
			instance = new ResourceDownloader();
		}
		return instance;
	}

	/**
	 * The content of the file at the path on the gateway, or null when it cannot be had.
	 */
	public byte[] download(String path) {
		SettingsStore settings = SettingsStore.getInstance();
		Object host = settings.get("global_host");
		if (host == null || path == null) {
			return null;
		}
		String url = host.toString();
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		url += path.startsWith("/") ? path : "/" + path;
		HttpConnect conn = new HttpConnect();
		conn.addRequestHeader("Cookie", "TWFID=" + settings.get("twfid.twfid"));
		try {
			return conn.requestBytesWithURL(url, null, "GET", null);
		} catch (Exception e) {
			Log.error("ResourceDownloader", "download " + path + " fail", e);
			return null;
		}
	}
}
