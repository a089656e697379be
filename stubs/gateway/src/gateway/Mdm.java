// Stands in for the VPN gateway (a server that cannot be had here): its device-management part,
// a plain stand-in that hands out the commands of data/mdm_commands.plist in order and records
// what devices report in the run folder (mdm/).
package gateway;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Registration check (/por/mdm_reg_check.csp), the profile (/por/req_mdm_conf.mdm), check-in and
 * check-out (/por/mdm_checkin.mdm), the command loop (/por/mdm_server.mdm), alerts
 * (/por/mdm_alert.mdm). The licence query /por/mdm_license.mdm is always refused.
 */
class Mdm {
	private static final String PLIST_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">"
			+ "<plist version=\"1.0\">";

	private final GatewayServer gw;
	private final File dir;
	/** Per device (UDID): token, uqid, next command, states reported. */
	private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<String, Map<String, String>>();

	Mdm(GatewayServer gw) {
		this.gw = gw;
		this.dir = new File(gw.runDir, "mdm");
		dir.mkdirs();
	}

	private Map<String, String> device(String udid) {
		return devices.computeIfAbsent(udid, k -> new ConcurrentHashMap<String, String>());
	}

	/**
	 * Result 2 when the user's option "mdm" is "forbid", 0 when it is "off" or the device is
	 * registered under the uqid it sends, else 1 (register).
	 */
	String regCheck(GatewayServer.Req req) {
		String mode = gw.userValue(req.session.user, "mdm", gw.options.getProperty("mdm", "on"));
		String mobileId = req.get("mobileid", "");
		Map<String, String> d = device(mobileId);
		String sentUqid = req.get("uqid", req.header("uqid"));
		int result;
		if (mode.equals("forbid")) {
			result = 2;
		} else if (mode.equals("off") || (d.get("token") != null && java.util.Objects.equals(d.get("uqid"), sentUqid))) {
			result = 0;
		} else {
			result = 1;
		}
		d.putIfAbsent("uqid", GatewayServer.randomHex(8));
		d.put("user", req.session.user);
		return "<MdmReg><RegUrl>" + GatewayServer.esc(req.base() + "/por/req_mdm_conf.mdm") + "</RegUrl><UqId>"
				+ d.get("uqid") + "</UqId><Version>" + GatewayServer.esc(gw.options.getProperty("mdm_version", ""))
				+ "</Version><Result>" + result + "</Result></MdmReg>";
	}

	void handle(GatewayServer.Req req) throws Exception {
		String name = req.path.substring(req.path.lastIndexOf('/') + 1);
		switch (name) {
		case "req_mdm_conf.mdm": {
			GatewayServer.Session s = gw.sessions.get(req.get("authid", ""));
			if (s == null || !s.loggedIn || req.get("mobileid") == null) {
				GatewayServer.send(req.ex, 403, "text/plain", "not logged in");
				return;
			}
			byte[] cert = Files.readAllBytes(new File(gw.dataDir, gw.options.getProperty("mdm_client_cert")).toPath());
			String base = req.base();
			sendPlist(req, "<dict><key>PayloadType</key><string>Configuration</string><key>PayloadContent</key><array>"
					+ "<dict><key>PayloadType</key><string>com.apple.mdm</string><key>ServerURL</key><string>" + base
					+ "/por/mdm_server.mdm</string><key>CheckInURL</key><string>" + base + "/por/mdm_checkin.mdm</string></dict>"
					+ "<dict><key>PayloadType</key><string>com.apple.security.pkcs12</string><key>PayloadContent</key><data>"
					+ Base64.getEncoder().encodeToString(cert) + "</data><key>Password</key><string>"
					+ GatewayServer.esc(gw.options.getProperty("mdm_client_password")) + "</string></dict></array></dict>");
			return;
		}
		case "mdm_checkin.mdm":
		case "mdm_server.mdm":
		case "mdm_alert.mdm":
			if (!hasDeviceCertificate(req)) {
				GatewayServer.send(req.ex, 403, "text/plain", "no device certificate");
				return;
			}
			device(req, name);
			return;
		default:
			GatewayServer.send(req.ex, 403, "text/plain", "refused");
		}
	}

	/** The device talks over TLS with the client certificate of its profile. */
	private boolean hasDeviceCertificate(GatewayServer.Req req) {
		try {
			java.security.cert.Certificate cert = ((com.sun.net.httpserver.HttpsExchange) req.ex).getSSLSession()
					.getPeerCertificates()[0];
			return gw.clients.getCertificateAlias(cert) != null;
		} catch (Exception e) {
			return false;
		}
	}

	private void device(GatewayServer.Req req, String name) throws Exception {
		switch (name) {
		case "mdm_checkin.mdm": {
			Map<String, Object> body = readPlist(req.body);
			String udid = str(body.get("UDID"));
			record(udid, body);
			if ("CheckOut".equals(body.get("MessageType"))) {
				devices.remove(udid);
				sendPlist(req, "<dict/>");
				return;
			}
			Map<String, String> d = device(udid);
			d.put("token", GatewayServer.randomHex(16));
			d.put("next", "0");
			d.put("seen", String.valueOf(System.currentTimeMillis() / 1000));
			saveState(d, body);
			sendPlist(req, "<dict><key>token</key><string>" + d.get("token") + "</string></dict>");
			return;
		}
		case "mdm_server.mdm": {
			Map<String, Object> body = readPlist(req.body);
			String udid = str(body.get("UDID"));
			Map<String, String> d = devices.get(udid);
			if (d == null || d.get("token") == null) {
				GatewayServer.send(req.ex, 403, "text/plain", "device not checked in");
				return;
			}
			record(udid, body);
			d.put("seen", String.valueOf(System.currentTimeMillis() / 1000));
			saveState(d, body);
			String command = nextCommand(d);
			if (command == null) {
				GatewayServer.send(req.ex, 200, "application/xml", new byte[0]);
			} else {
				sendPlist(req, command);
			}
			return;
		}
		case "mdm_alert.mdm": {
			Map<String, Object> body = readPlist(req.body);
			String udid = str(body.get("UDID"));
			Map<String, String> d = devices.get(udid);
			if (d == null) {
				GatewayServer.send(req.ex, 403, "text/plain", "device not checked in");
				return;
			}
			record(udid, body);
			d.put("seen", String.valueOf(System.currentTimeMillis() / 1000));
			saveState(d, body);
			if ("policy".equals(body.get("request_type"))) {
				int root = "1".equals(d.get("root_type")) ? 1 : 0;
				int status = root | ("1".equals(d.get("applist_status")) ? 2 : 0) | ("1".equals(d.get("lost")) ? 4 : 0);
				sendPlist(req, "<dict><key>PolicyResult</key><array><dict><key>DeviceStatus</key><integer>" + status
						+ "</integer><key>RootStatus</key><integer>" + root + "</integer><key>PasswordRules</key><integer>"
						+ d.getOrDefault("password_rules", "0") + "</integer><key>LatestActiveTime</key><integer>"
						+ d.get("seen") + "</integer></dict></array></dict>");
			} else {
				sendPlist(req, "<dict/>");
			}
			return;
		}
		}
	}

	/** Keeps what the device reported that the policy status is made of. */
	private static void saveState(Map<String, String> d, Map<String, Object> body) {
		for (String key : new String[] { "root_type", "applist_status" }) {
			if (body.get(key) != null) {
				d.put(key, str(body.get(key)));
			}
		}
		Object info = body.get("QueryResponses");
		if (info instanceof Map && ((Map<?, ?>) info).get("IsRooted") != null) {
			d.put("root_type", "true".equals(((Map<?, ?>) info).get("IsRooted")) ? "1" : "0");
		}
	}

	/**
	 * The device's next command of data/mdm_commands.plist (an array of Command dicts) with a new
	 * CommandUUID; a Message's Content is sent base64-encoded with the time in seconds. Null when
	 * all were sent.
	 */
	private String nextCommand(Map<String, String> d) throws Exception {
		Document doc = GatewayServer.parseXml(Files.readAllBytes(new File(gw.dataDir, "mdm_commands.plist").toPath()));
		List<Element> commands = GatewayServer.children(GatewayServer.children(doc.getDocumentElement()).get(0));
		int next = Integer.parseInt(d.getOrDefault("next", "0"));
		if (next >= commands.size()) {
			return null;
		}
		d.put("next", String.valueOf(next + 1));
		Element command = commands.get(next);
		List<Element> kids = GatewayServer.children(command);
		String type = "";
		boolean hasTime = false;
		int rules = 0;
		for (int i = 0; i + 1 < kids.size(); i += 2) {
			String key = kids.get(i).getTextContent();
			if (key.equals("RequestType")) {
				type = kids.get(i + 1).getTextContent();
			} else if (key.equals("time")) {
				hasTime = true;
			}
		}
		for (int i = 0; i + 1 < kids.size(); i += 2) {
			if (type.equals("Message") && kids.get(i).getTextContent().equals("Content")) {
				Element value = kids.get(i + 1);
				value.setTextContent(Base64.getEncoder().encodeToString(value.getTextContent().getBytes(StandardCharsets.UTF_8)));
			}
			if (kids.get(i).getTextContent().equals("minLength")) {
				rules = Math.max(rules, 1);
			}
			if (kids.get(i).getTextContent().equals("allowSimple") && kids.get(i + 1).getTagName().equals("false")) {
				rules = 2;
			}
		}
		if (type.equals("DevicePolicy")) {
			// 0 any password, 1 simple, 2 complex: what the policy status reports
			d.put("password_rules", String.valueOf(rules));
		}
		if (type.equals("Message") && !hasTime) {
			Element key = doc.createElement("key");
			key.setTextContent("time");
			Element value = doc.createElement("integer");
			value.setTextContent(String.valueOf(System.currentTimeMillis() / 1000));
			command.appendChild(key);
			command.appendChild(value);
		}
		return "<dict><key>CommandUUID</key><string>" + java.util.UUID.randomUUID() + "</string><key>Command</key>"
				+ GatewayServer.toXml(command) + "</dict>";
	}

	/** Appends what the device sent to run/mdm/<udid>.log. */
	private void record(String udid, Map<String, Object> body) throws IOException {
		try (Writer out = new FileWriter(new File(dir, udid.replaceAll("[^A-Za-z0-9_.-]", "_") + ".log"), true)) {
			out.write(new Date() + " " + body + "\n");
		}
	}

	private void sendPlist(GatewayServer.Req req, String content) throws IOException {
		GatewayServer.send(req.ex, 200, "application/xml; charset=utf-8", PLIST_HEAD + content + "</plist>");
	}

	private static String str(Object value) {
		return value == null ? "" : value.toString();
	}

	/** A plist read as maps, lists and strings ("true"/"false" for booleans). */
	static Map<String, Object> readPlist(byte[] body) throws Exception {
		Element root = GatewayServer.parseXml(body).getDocumentElement();
		Object value = value(GatewayServer.children(root).get(0));
		if (!(value instanceof Map)) {
			throw new IOException("plist root is not a dict");
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) value;
		return map;
	}

	private static Object value(Element e) {
		switch (e.getTagName()) {
		case "dict": {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			List<Element> kids = GatewayServer.children(e);
			for (int i = 0; i + 1 < kids.size(); i += 2) {
				map.put(kids.get(i).getTextContent(), value(kids.get(i + 1)));
			}
			return map;
		}
		case "array": {
			List<Object> list = new ArrayList<Object>();
			for (Element kid : GatewayServer.children(e)) {
				list.add(value(kid));
			}
			return list;
		}
		case "true":
		case "false":
			return e.getTagName();
		default:
			return e.getTextContent().trim();
		}
	}
}
