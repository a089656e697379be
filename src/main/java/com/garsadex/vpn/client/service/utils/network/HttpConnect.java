package com.garsadex.vpn.client.service.utils.network;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * HTTP(S) requests to the gateway. Cookies the gateway sets (its session cookie TWFID) are kept
 * for the whole process and sent back with later requests, until initializeCookies.
 * <p>
 * The gateway is reached at the address the line selection resolved (https://IP:port), while it
 * is known by its domain: setHttpHostDomain gives the Host header sent, setHostDomain the name its
 * certificate is checked against. Both stay until clearHttpHostDomain.
 */
public class HttpConnect {

	private static final String TAG = "HttpConnect";
	private static final int DEFAULT_TIMEOUT = 30000;

	private static CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	private static String hostDomain = null;
	private static String httpHostDomain = null;

	private final Map<String, String> requestHeaders = new LinkedHashMap<String, String>();
	private File uploadFile = null;
	private int timeOut = DEFAULT_TIMEOUT;

	/** Forgets every cookie (after logout). */
	public static synchronized void initializeCookies() {
		cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	}

	public static synchronized void clearHttpHostDomain() {
		hostDomain = null;
		httpHostDomain = null;
	}

	/** The domain[:port] the gateway's certificate is checked against. */
	public void setHostDomain(String domain) {
		synchronized (HttpConnect.class) {
			hostDomain = domain;
		}
	}

	/** The domain[:port] sent as the Host header. */
	public void setHttpHostDomain(String domain) {
		synchronized (HttpConnect.class) {
			httpHostDomain = domain;
		}
	}

	/** Connect and read timeout in milliseconds. */
	public void setTimeOut(int milliseconds) {
		this.timeOut = milliseconds;
	}

	public void addRequestHeader(String name, String value) {
		requestHeaders.put(name, value);
	}

	/** A file sent as the body of the next request (which then is a POST). */
	public void setUploadFile(File file) {
		this.uploadFile = file;
	}

	/**
	 * The value of the cookie the host (a URL such as https://IP:port) has set, or null.
	 */
	public String getCookie(String host, String name) {
		if (host == null) {
			return null;
		}
		try {
			List<HttpCookie> cookies;
			synchronized (HttpConnect.class) {
				cookies = cookieManager.getCookieStore().get(new URI(host));
			}
			for (HttpCookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
		} catch (Exception e) {
			Log.warn(TAG, "get cookie fail, host:" + host, e);
		}
		return null;
	}

	/**
	 * Posts the fields form-encoded (or the upload file), or GETs the URL when there is neither.
	 */
	public String requestStringWithURL(String url, Map fields) throws IOException {
		return requestStringWithURL(url, null, fields, (fields != null || uploadFile != null) ? "POST" : "GET", null);
	}

	public String requestStringWithURL(String url, Map fields, String method, String body) throws IOException {
		return requestStringWithURL(url, null, fields, method, body);
	}

	/**
	 * The reply body as UTF-8 text; null when the gateway answers with an error status.
	 */
	public String requestStringWithURL(String url, Map headers, Map fields, String method, String body) throws IOException {
		byte[] reply = requestBytesWithURL(url, headers, fields, method, body);
		return reply == null ? null : new String(reply, "UTF-8");
	}

	public byte[] requestBytesWithURL(String url, Map fields, String method, String body) throws IOException {
		return requestBytesWithURL(url, null, fields, method, body);
	}

	/**
	 * Sends the request: the fields go form-encoded in the body of a POST and in the query of any
	 * other method; a body or the upload file, when given, is the request body. Returns the reply
	 * body, or null when the status is 400 or higher.
	 */
	public byte[] requestBytesWithURL(String url, Map headers, Map fields, String method, String body) throws IOException {
		return request(url, headers, fields, method, body == null ? null : body.getBytes("UTF-8"), null);
	}

	byte[] request(String url, Map headers, Map fields, String method, byte[] body, SSLContext sslContext) throws IOException {
		if (method == null) {
			method = (body != null || fields != null || uploadFile != null) ? "POST" : "GET";
		}
		String form = fields == null ? null : encodeForm(fields);
		if (form != null && !method.equals("POST")) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + form;
			form = null;
		}
		if (form != null && body == null) {
			body = form.getBytes("UTF-8");
			if (!requestHeaders.containsKey("Content-Type")) {
				requestHeaders.put("Content-Type", "application/x-www-form-urlencoded");
			}
		}

		URI uri = URI.create(url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeOut);
		conn.setReadTimeout(timeOut);
		conn.setRequestMethod(method);

		final String verifyDomain;
		final String hostHeader;
		synchronized (HttpConnect.class) {
			verifyDomain = hostDomain;
			hostHeader = httpHostDomain;
		}
		if (conn instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) conn;
			if (sslContext != null) {
				https.setSSLSocketFactory(sslContext.getSocketFactory());
			}
			if (verifyDomain != null) {
				https.setHostnameVerifier(new DomainVerifier(stripPort(verifyDomain)));
			}
		}
		if (hostHeader != null) {
			conn.setRequestProperty("Host", hostHeader);
		}
		for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
		if (headers != null) {
			for (Object name : headers.keySet()) {
				Object value = headers.get(name);
				if (value != null) {
					conn.setRequestProperty(name.toString(), value.toString());
				}
			}
		}
		if (conn.getRequestProperty("Cookie") == null) {
			Map<String, List<String>> cookies;
			synchronized (HttpConnect.class) {
				cookies = cookieManager.get(uri, Collections.<String, List<String>>emptyMap());
			}
			List<String> cookieLines = cookies.get("Cookie");
			if (cookieLines != null && !cookieLines.isEmpty()) {
				conn.setRequestProperty("Cookie", join(cookieLines));
			}
		}

		try {
			if (body != null || uploadFile != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				try {
					if (body != null) {
						out.write(body);
					} else {
						copy(new FileInputStream(uploadFile), out);
					}
				} finally {
					out.close();
				}
			}
			int status = conn.getResponseCode();
			synchronized (HttpConnect.class) {
				cookieManager.put(uri, conn.getHeaderFields());
			}
			if (status >= 400) {
				Log.warn(TAG, "request " + uri.getPath() + " answered " + status);
				return null;
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			copy(conn.getInputStream(), reply);
			return reply.toByteArray();
		} finally {
			uploadFile = null;
			conn.disconnect();
		}
	}

	private static String encodeForm(Map fields) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Object name : fields.keySet()) {
			Object value = fields.get(name);
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(name.toString(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
		}
		return form.toString();
	}

	private static String join(List<String> values) {
		StringBuilder text = new StringBuilder();
		for (String value : values) {
			if (text.length() > 0) {
				text.append("; ");
			}
			text.append(value);
		}
		return text.toString();
	}

	private static String stripPort(String domain) {
		int colon = domain.lastIndexOf(':');
		return (colon > 0 && domain.indexOf(':') == colon) ? domain.substring(0, colon) : domain;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Checks the certificate against the gateway's domain instead of the address connected to.
	 */
	private static class DomainVerifier implements HostnameVerifier {
		private final String domain;

		DomainVerifier(String domain) {
			this.domain = domain;
		}

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(domain, session);
		}
	}
}
