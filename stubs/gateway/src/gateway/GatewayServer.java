// Stands in for the VPN gateway (a server that cannot be had here): a small HTTPS server on
// 127.0.0.1 that answers the app's requests from the files of its data folder.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The gateway: start(port, dataDir) serves https://127.0.0.1:port with the key in
 * data/gateway.p12. Read-only data comes from dataDir; what changes (sessions aside, which live in
 * memory) is written below the run folder (dataDir/run unless given): storage, sms.log,
 * hardids.log, logs/, mdm/. Command line: GatewayServer [port [dataDir [runDir]]].
 */
public class GatewayServer {
	static final String KEY_PASSWORD = "gateway";
	static final SecureRandom RANDOM = new SecureRandom();

	final File dataDir;
	final File runDir;
	final Properties options;
	final Properties users;
	final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	final Auth auth;
	final Efs efs;
	final Mdm mdm;
	/** The client certificates the gateway trusts (data/clients.p12). */
	KeyStore clients;
	private HttpsServer server;

	/** A session: issued by the pre-auth, logged in once every factor the user needs is passed. */
	static class Session {
		final String id;
		String user;
		boolean loggedIn;
		long lastSeen = System.currentTimeMillis();
		final Map<String, String> auth = new ConcurrentHashMap<String, String>();

		Session(String id) {
			this.id = id;
		}
	}

	/** One request: its query and form fields, its body, and the session its TWFID names. */
	static class Req {
		final HttpExchange ex;
		final String path;
		final byte[] body;
		final Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
		Session session;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			this.path = ex.getRequestURI().getPath();
			this.body = readAll(ex.getRequestBody());
			parse(ex.getRequestURI().getRawQuery());
		}

		/** Adds the body's form fields (only for requests whose body is a form). */
		Req withForm() {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
				parse(new String(body, StandardCharsets.UTF_8));
			}
			return this;
		}

		private void parse(String form) {
			if (form == null) {
				return;
			}
			for (String pair : form.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String name = decode(eq < 0 ? pair : pair.substring(0, eq));
				String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
				fields.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
			}
		}

		String get(String name) {
			List<String> values = fields.get(name);
			return values == null ? null : values.get(0);
		}

		String get(String name, String def) {
			String value = get(name);
			return value == null ? def : value;
		}

		List<String> all(String name) {
			List<String> values = fields.get(name);
			return values == null ? new ArrayList<String>() : values;
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		/** The session id from the TWFID cookie, else from a TWFID header. */
		String twfid() {
			List<String> cookies = ex.getRequestHeaders().get("Cookie");
			if (cookies != null) {
				for (String line : cookies) {
					for (String part : line.split(";")) {
						String c = part.trim();
						if (c.startsWith("TWFID=") && c.length() > 6 && !c.equals("TWFID=null")) {
							return c.substring(6);
						}
					}
				}
			}
			String id = header("TWFID");
			String text = new String(body, StandardCharsets.UTF_8);
			int at = text.indexOf("<TWFID>");
			if (id == null && at >= 0 && text.indexOf("</TWFID>") > at) {
				id = text.substring(at + 7, text.indexOf("</TWFID>"));
			}
			return id;
		}

		/** https://host:port of this gateway as the client addressed it. */
		String base() {
			String host = header("Host");
			return "https://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
		}
	}

	GatewayServer(File dataDir, File runDir) throws IOException {
		this.dataDir = dataDir;
		this.runDir = runDir;
		runDir.mkdirs();
		options = load("gateway.properties");
		users = load("users.properties");
		auth = new Auth(this);
		efs = new Efs(this);
		mdm = new Mdm(this);
	}

	/**
	 * Starts the gateway on 127.0.0.1:port (0 = a free port) with the data of dataDir, writing
	 * below dataDir/run.
	 */
	public static GatewayServer start(int port, File dataDir) throws Exception {
		return start(port, dataDir, new File(dataDir, "run"));
	}

	/** The same, writing what changes (storage, logs, records) below runDir. */
	public static GatewayServer start(int port, File dataDir, File runDir) throws Exception {
		GatewayServer gateway = new GatewayServer(dataDir, runDir);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dataDir, "gateway.p12"))) {
			keys.load(in, KEY_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, KEY_PASSWORD.toCharArray());
		// Client certificates (certificate login, MDM device) are asked for, not required; those
		// of data/clients.p12 are trusted.
		KeyStore clients = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dataDir, "clients.p12"))) {
			clients.load(in, KEY_PASSWORD.toCharArray());
		}
		gateway.clients = clients;
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(clients);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
				ssl.setWantClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
		server.createContext("/", gateway::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		gateway.server = server;
		return gateway;
	}

	/**
	 * Points this JVM's default trust at data/truststore.p12, which holds the gateway's
	 * self-signed certificate. It takes effect only before the JVM's first TLS connection.
	 */
	public static void useTrustStore(File dataDir) {
		System.setProperty("javax.net.ssl.trustStore", new File(dataDir, "truststore.p12").getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", KEY_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		File data = new File(args.length > 1 ? args[1] : "stubs/gateway/data");
		GatewayServer gateway = start(port, data, new File(args.length > 2 ? args[2] : data + "/run"));
		System.out.println("gateway listening on https://127.0.0.1:" + gateway.getPort());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Req req = new Req(ex);
			String path = req.path;
			log(ex.getRequestMethod() + " " + ex.getRequestURI());
			if (path.equals("/")) {
				// the address probe (line choice, PPTP test): the gateway answers
				send(ex, 200, "text/html; charset=utf-8", "<html><body>Gateway " + esc(options.getProperty("module_version"))
						+ ", " + sessions.size() + " sessions</body></html>");
			} else if (path.startsWith("/com/")) {
				serveCom(req);
			} else if (path.startsWith("/por/efs/")) {
				if (session(req, true) == null) {
					send(ex, 401, "application/json", "{\"result\":7}");
				} else {
					efs.handle(req, path.substring("/por/efs/".length()));
				}
			} else if (path.endsWith(".mdm")) {
				mdm.handle(req.withForm());
			} else if (path.equals("/por/timeqry.csp")) {
				sendXml(ex, "<TimeQry><Result>" + (session(req, true) == null ? 0 : 1) + "</Result></TimeQry>");
			} else if (path.equals("/por/log_report.csp")) {
				logReport(req);
			} else if (!auth.handle(req.withForm())) {
				if (session(req, true) == null) {
					send(ex, 403, "text/xml", "<Error>session is not valid</Error>");
				} else {
					handleSession(req);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	/** Requests of a logged-in session. */
	private void handleSession(Req req) throws Exception {
		String path = req.path;
		String user = req.session.user;
		if (path.equals("/por/logout.csp")) {
			sessions.remove(req.session.id);
			req.ex.getResponseHeaders().add("Set-Cookie", "TWFID=deleted; path=/; Max-Age=0");
			sendXml(req.ex, "<Logout><Result>1</Result></Logout>");
		} else if (path.equals("/por/rclist.csp")) {
			sendXml(req.ex, resourceList(user));
		} else if (path.equals("/por/conf.csp")) {
			sendXml(req.ex, auth.userConfig(req, user));
		} else if (path.startsWith("/por/svpnrcico/")) {
			serveFile(req, new File(dataDir, "icons"), path.substring("/por/svpnrcico/".length()));
		} else if (path.equals("/por/perinfo.csp")) {
			sendXml(req.ex, "<PerInfo><Result>" + auth.perInfo(req) + "</Result></PerInfo>");
		} else if (path.equals("/por/sso_conf.csp")) {
			sendXml(req.ex, auth.ssoConf(req));
		} else if (path.equals("/por/history_login.csp")) {
			sendXml(req.ex, auth.history(user));
		} else if (path.equals("/por/mdm_reg_check.csp")) {
			sendXml(req.ex, mdm.regCheck(req));
		} else if (path.equals("/por/appstore/list.csp")) {
			if (userValue(user, "appstore", "on").equals("off")) {
				send(req.ex, 403, "text/plain", "the app store is not open to " + user);
				return;
			}
			send(req.ex, 200, "application/json", appList());
		} else if (path.startsWith("/por/appstore/")) {
			if (path.endsWith(".apk")) {
				Thread.sleep(Long.parseLong(load("apps.properties").getProperty("download_delay", "0")));
			}
			serveFile(req, new File(dataDir, "apps"), path.substring("/por/appstore/".length()));
		} else {
			send(req.ex, 404, "text/plain", "no such page: " + path);
		}
	}

	/**
	 * The session the request's TWFID names, refreshed; null when there is none, it has timed out
	 * (option session_timeout, seconds) or, with loggedIn, it has not logged in yet.
	 */
	Session session(Req req, boolean loggedIn) {
		String id = req.twfid();
		Session s = id == null ? null : sessions.get(id);
		long timeout = Long.parseLong(options.getProperty("session_timeout", "1800")) * 1000;
		if (s != null && System.currentTimeMillis() - s.lastSeen > timeout) {
			sessions.remove(id);
			s = null;
		}
		if (s == null || (loggedIn && !s.loggedIn)) {
			return null;
		}
		if (!req.path.equals("/por/timeqry.csp")) {
			s.lastSeen = System.currentTimeMillis();
		}
		req.session = s;
		return s;
	}

	/** A new session, its id sent as the TWFID cookie; timed-out sessions are dropped. */
	Session newSession(Req req) {
		long timeout = Long.parseLong(options.getProperty("session_timeout", "1800")) * 1000;
		sessions.values().removeIf(old -> System.currentTimeMillis() - old.lastSeen > timeout);
		Session s = new Session(randomHex(16));
		sessions.put(s.id, s);
		req.session = s;
		req.ex.getResponseHeaders().add("Set-Cookie", "TWFID=" + s.id + "; path=/");
		return s;
	}

	/** /com/: the phone module description (its version from the options), the APK, help pages. */
	private void serveCom(Req req) throws IOException {
		String name = req.path.substring("/com/".length());
		if (name.equals("PhoneModule.xml")) {
			sendXml(req.ex, "<PhoneModule><Version>" + esc(options.getProperty("module_version"))
					+ "</Version><Apk>/com/EasyConnectPhone.apk</Apk><ApkSize>"
					+ new File(dataDir, "apps/" + options.getProperty("module_apk")).length()
					+ "</ApkSize></PhoneModule>");
		} else if (name.equals("EasyConnectPhone.apk")) {
			serveFile(req, new File(dataDir, "apps"), options.getProperty("module_apk"));
		} else {
			serveFile(req, new File(dataDir, "com"), name);
		}
	}

	/** The uploaded log is kept as run/logs/<bug id>.zip; the reply names the id. */
	private void logReport(Req req) throws IOException {
		if (req.body.length == 0) {
			send(req.ex, 400, "text/plain", "empty log");
			return;
		}
		String bugId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "-" + randomHex(3);
		File logs = new File(runDir, "logs");
		logs.mkdirs();
		Files.write(new File(logs, bugId + ".zip").toPath(), req.body);
		send(req.ex, 200, "text/plain", "log received, " + req.body.length + " bytes\n[BUGID] " + bugId);
	}

	/**
	 * resources.xml with only the groups the user's "groups" option names (all when it is unset)
	 * and the resources of those groups.
	 */
	String resourceList(String user) throws Exception {
		Document doc = parseXml(new File(dataDir, "resources.xml"));
		String allowed = userValue(user, "groups", null);
		List<String> groups = new ArrayList<String>();
		if (allowed != null) {
			for (String g : allowed.split(",")) {
				groups.add(g.trim());
			}
		}
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Resource>");
		Element root = doc.getDocumentElement();
		for (Element e : children(root)) {
			String tag = e.getTagName();
			if (tag.equals("Group") && allowed != null && !groups.contains(e.getAttribute("id"))) {
				continue;
			}
			if (tag.equals("Rc") && allowed != null && !groups.contains(e.getAttribute("rc_grp_id"))) {
				continue;
			}
			out.append(toXml(e));
		}
		return out.append("</Resource>").toString();
	}

	/** data/apps.properties: app.<id>.{name,...,apk,icon}; size and URLs are taken from the files. */
	private String appList() throws IOException {
		Properties apps = load("apps.properties");
		StringBuilder json = new StringBuilder("{\"apps\":[");
		String sep = "";
		for (String id : apps.getProperty("apps", "").split(",")) {
			id = id.trim();
			if (id.isEmpty()) {
				continue;
			}
			String p = "app." + id + ".";
			File apk = new File(dataDir, "apps/" + apps.getProperty(p + "apk"));
			File icon = new File(dataDir, "apps/" + apps.getProperty(p + "icon"));
			json.append(sep).append("{\"id\":").append(jsonStr(id));
			for (String key : new String[] { "name", "description", "version", "packageName", "signature" }) {
				json.append(",\"").append(key).append("\":").append(jsonStr(apps.getProperty(p + key, "")));
			}
			json.append(",\"versionCode\":").append(Integer.parseInt(apps.getProperty(p + "versionCode", "1")))
					.append(",\"size\":").append(jsonStr(apk.length() < 1024 ? apk.length() + " B"
							: String.format(java.util.Locale.ROOT, "%.1f %s", apk.length() / (apk.length() < 1 << 20 ? 1024.0 : 1048576.0), apk.length() < 1 << 20 ? "KB" : "MB")))
					.append(",\"iconUrl\":").append(jsonStr("/por/appstore/" + icon.getName()))
					.append(",\"iconVersion\":").append(jsonStr(icon.isFile() ? md5(Files.readAllBytes(icon.toPath())) : ""))
					.append(",\"downloadUrl\":").append(jsonStr("/por/appstore/" + apk.getName())).append('}');
			sep = ",";
		}
		return json.append("]}").toString();
	}

	/** A file below dir (no way out of it); 404 when missing. */
	void serveFile(Req req, File dir, String name) throws IOException {
		File file = new File(dir, name == null ? "" : name);
		if (name == null || name.contains("..") || !file.isFile()) {
			send(req.ex, 404, "text/plain", "no such file: " + name);
			return;
		}
		String type = name.endsWith(".html") ? "text/html; charset=utf-8"
				: name.endsWith(".png") ? "image/png"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		send(req.ex, 200, type, Files.readAllBytes(file.toPath()));
	}

	/** A user's option "<user>.<key>" of users.properties. */
	String userValue(String user, String key, String def) {
		return users.getProperty(user + "." + key, def);
	}

	Properties load(String name) {
		Properties p = new Properties();
		File file = new File(dataDir, name);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new IllegalStateException("cannot read " + file, e);
			}
		}
		return p;
	}

	static Document parseXml(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	static Document parseXml(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
	}

	static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	/** An element written back as XML text. */
	static String toXml(Element e) {
		StringBuilder out = new StringBuilder("<").append(e.getTagName());
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			out.append(' ').append(e.getAttributes().item(i).getNodeName()).append("=\"")
					.append(esc(e.getAttributes().item(i).getNodeValue())).append('"');
		}
		List<Element> kids = children(e);
		if (kids.isEmpty() && e.getTextContent().trim().isEmpty()) {
			return out.append("/>").toString();
		}
		out.append('>');
		if (kids.isEmpty()) {
			out.append(esc(e.getTextContent().trim()));
		}
		for (Element kid : kids) {
			out.append(toXml(kid));
		}
		return out.append("</").append(e.getTagName()).append('>').toString();
	}

	static String esc(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String jsonStr(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return hex(b);
	}

	static String hex(byte[] b) {
		StringBuilder out = new StringBuilder();
		for (byte x : b) {
			out.append(String.format("%02x", x & 0xff));
		}
		return out.toString();
	}

	static String md5(byte[] data) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static void sendXml(HttpExchange ex, String xml) throws IOException {
		send(ex, 200, "text/xml; charset=utf-8", xml.startsWith("<?xml") ? xml
				: "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml);
	}

	static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	void log(String line) {
		if (Boolean.parseBoolean(options.getProperty("log", "true"))) {
			System.out.println("[gateway] " + line);
		}
	}
}
