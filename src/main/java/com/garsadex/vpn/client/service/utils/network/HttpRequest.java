package com.garsadex.vpn.client.service.utils.network;

import java.io.IOException;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * A single request through HttpConnect, with extra headers, a text body in a given charset and,
 * for HTTPS, an SSL context of its own (the device-management server's client certificate).
 */
public class HttpRequest {

	/**
	 * POSTs the body when there is one, else GETs; the reply decoded with the charset, or null
	 * when the server answers with an error status.
	 */
	public String requestString(String url, Map headers, String body, String charset, SSLContext sslContext) throws IOException {
		HttpConnect connect = new HttpConnect();
		byte[] reply = connect.request(url, headers, null, body != null ? "POST" : "GET",
				body == null ? null : body.getBytes(charset), sslContext);
		return reply == null ? null : new String(reply, charset);
	}
}
