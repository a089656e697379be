// Stands in for the VPN gateway (a server that cannot be had here): its login and account pages
// (users of data/users.properties; changes and records kept in memory and in the run folder).
package gateway;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Login (pre-auth options, password, certificate, SMS, token, challenge, hardware id, user name
 * only, code), logout, and the account pages perinfo.csp, sso_conf.csp, history_login.csp.
 */
class Auth {
	private final GatewayServer gw;
	/** Passwords and phone numbers changed since the start, per user. */
	private final Map<String, String> changed = new ConcurrentHashMap<String, String>();
	/** SSO accounts per "user.ssoId". */
	private final Map<String, String> ssoAccounts = new ConcurrentHashMap<String, String>();
	/** Login attempts per user: time, result (1/0), ip. */
	private final Map<String, List<String[]>> history = new ConcurrentHashMap<String, List<String[]>>();
	/** Failed logins per user (and per "ip " + address) since the last success. */
	private final Map<String, Integer> fails = new ConcurrentHashMap<String, Integer>();
	private final Properties sso;

	Auth(GatewayServer gw) {
		this.gw = gw;
		this.sso = gw.load("sso.properties");
	}

	boolean isUser(String user) {
		return user != null && gw.users.containsKey(user + ".password");
	}

	String password(String user) {
		return changed.getOrDefault(user + ".password", gw.userValue(user, "password", null));
	}

	String phone(String user) {
		return changed.getOrDefault(user + ".phone", gw.userValue(user, "phone", ""));
	}

	String option(String key, String def) {
		return gw.options.getProperty(key, def);
	}

	/**
	 * Handles the login requests (the app's AuthSession, HardIdAuth, SmsAuthClient,
	 * ChecksumDrawableSource); false when the request is none of them. Each POSTs its form to
	 * /por/login_*.csp and reads the XML reply &lt;Auth&gt;: ErrorCode (1 logged in, 2 next factor
	 * in NextAuth, 0 failed with Message, 100 bad PIN), Challenge, SmsStillValid, and Settings whose
	 * children the app keeps as "settings." + name.
	 */
	boolean handle(GatewayServer.Req req) throws Exception {
		String path = req.path;
		if (path.equals("/por/login_auth.csp")) {
			gw.newSession(req);
			// the login configuration (the app's config 2), 1/0 as the options say
			Map<String, String> options = new LinkedHashMap<String, String>();
			for (String key : new String[] { "enableautologin", "enablesavepwd", "RndImg", "Anonymous", "forceAnonymous", "PasswordOnly", "DeviceType" }) {
				options.put(key, option(key, "0"));
			}
			if (captchaNeeded("ip " + req.ex.getRemoteAddress().getAddress().getHostAddress())) {
				// failures from this address: the picture code is asked for
				options.put("RndImg", "1");
			}
			reply(req, 1, "", options, null);
			return true;
		}
		if (!path.startsWith("/por/login_") && !path.equals("/por/rand_code.csp") && !path.equals("/por/send_sms.csp")) {
			return false;
		}
		GatewayServer.Session s = gw.session(req, false);
		if (s == null) {
			reply(req, 0, "User timed out, please log in again.", null, null);
			return true;
		}
		switch (path) {
		case "/por/rand_code.csp": {
			String code = String.valueOf(1000 + GatewayServer.RANDOM.nextInt(9000));
			s.auth.put("captcha", code);
			GatewayServer.send(req.ex, 200, "image/png", captcha(code));
			break;
		}
		case "/por/login_psw.csp":
			passwordLogin(req, s, req.get("userName", ""), req.get("password", ""), req.get("graphicChecksum"));
			break;
		case "/por/login_cert.csp":
			certLogin(req, s);
			break;
		case "/por/login_dkey.csp":
			dkeyLogin(req, s, req.get("password", ""));
			break;
		case "/por/send_sms.csp":
			sendSmsAgain(req, s);
			break;
		case "/por/login_sms.csp":
			factor(req, s, "sms", req.get("smsCode", ""));
			break;
		case "/por/login_token.csp":
			factor(req, s, "token", req.get("token", ""));
			break;
		case "/por/login_chall.csp":
			factor(req, s, "challenge", req.get("challenge", ""));
			break;
		case "/por/login_hid.csp":
			factor(req, s, "hardid", req.get("hardId", ""));
			break;
		case "/por/login_user.csp":
			nameOnlyLogin(req, s, req.get("userName", ""));
			break;
		case "/por/login_code.csp":
			codeLogin(req, s, req.get("code", ""));
			break;
		default:
			GatewayServer.send(req.ex, 404, "text/plain", "no such page: " + path);
		}
		return true;
	}

	private boolean captchaNeeded(String user) {
		if ("1".equals(option("RndImg", "0"))) {
			return true;
		}
		int after = Integer.parseInt(option("rndimg_after_fails", "0"));
		return after > 0 && user != null && fails.getOrDefault(user, 0) >= after;
	}

	/** The login reply: ErrorCode, Message, the values and the Settings given. */
	private void reply(GatewayServer.Req req, int code, String message, Map<String, String> values,
			Map<String, String> settings) throws IOException {
		StringBuilder xml = new StringBuilder("<Auth>");
		tag(xml, "ErrorCode", String.valueOf(code));
		tag(xml, "Message", message == null ? "" : message);
		if (values != null) {
			for (Map.Entry<String, String> e : values.entrySet()) {
				tag(xml, e.getKey(), e.getValue());
			}
		}
		if (settings != null) {
			xml.append("<Settings>");
			for (Map.Entry<String, String> e : settings.entrySet()) {
				tag(xml, e.getKey(), e.getValue());
			}
			xml.append("</Settings>");
		}
		if (req.path.equals("/por/login_hid.csp") && !xml.toString().contains("<Stage>")) {
			// not a hardware-id collect or approval answer: read like the other types
			tag(xml, "Stage", "2");
		}
		GatewayServer.sendXml(req.ex, xml.append("</Auth>").toString());
	}

	private void fail(GatewayServer.Req req, String message) throws IOException {
		reply(req, 0, message, null, null);
	}

	private void passwordLogin(GatewayServer.Req req, GatewayServer.Session s, String user, String password, String captcha)
			throws Exception {
		if (captchaNeeded(user)) {
			String expected = s.auth.remove("captcha");
			if (expected == null || !expected.equals(captcha)) {
				fail(req, "The verification code is incorrect or has expired.");
				return;
			}
		}
		if (isUser(user) && password(user).isEmpty()) {
			// a user without a password: the user-name-only step (login_user.csp) follows
			Map<String, String> values = new LinkedHashMap<String, String>();
			values.put("NextAuth", "10");
			reply(req, 2, "", values, null);
			return;
		}
		if (!isUser(user) || !password(user).equals(password)) {
			record(req, user, false);
			fail(req, captchaNeeded(user) ? "Too many failed logins: brute-force login suspected.<br>Enter the verification code and log in again."
					: "The user name or password is incorrect.");
			return;
		}
		s.auth.put("password_login", "1");
		startFactors(req, s, user);
	}

	/**
	 * The certificate login: the posted certificate ("cert", PEM or base64 DER; or else the TLS
	 * client certificate) must be valid, one of data/clients.p12, and its CN the "cert" option of a
	 * user.
	 */
	private void certLogin(GatewayServer.Req req, GatewayServer.Session s) throws Exception {
		String cn = null;
		try {
			java.security.cert.X509Certificate cert;
			String posted = req.get("cert");
			if (posted != null && !posted.isEmpty()) {
				cert = (java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
						.generateCertificate(new java.io.ByteArrayInputStream(posted.contains("BEGIN")
								? posted.getBytes(java.nio.charset.StandardCharsets.US_ASCII)
								: java.util.Base64.getMimeDecoder().decode(posted)));
			} else {
				cert = (java.security.cert.X509Certificate) ((com.sun.net.httpserver.HttpsExchange) req.ex).getSSLSession()
						.getPeerCertificates()[0];
			}
			cert.checkValidity();
			if (gw.clients.getCertificateAlias(cert) != null) {
				cn = cn(cert.getSubjectX500Principal().getName());
			}
		} catch (Exception e) {
			gw.log("certificate refused: " + e);
		}
		for (String key : gw.users.stringPropertyNames()) {
			if (key.endsWith(".cert") && cn != null && cn.equals(gw.users.getProperty(key))) {
				startFactors(req, s, key.substring(0, key.length() - 5));
				return;
			}
		}
		fail(req, "The certificate is not valid for this gateway.");
	}

	private static String cn(String dn) {
		for (String part : dn.split(",")) {
			if (part.trim().startsWith("CN=")) {
				return part.trim().substring(3);
			}
		}
		return null;
	}

	/** The USB-key login: the PIN (form field password) of the user whose option "dkey_pin" it is. */
	private void dkeyLogin(GatewayServer.Req req, GatewayServer.Session s, String pin) throws Exception {
		for (String key : gw.users.stringPropertyNames()) {
			if (key.endsWith(".dkey_pin") && !pin.isEmpty() && pin.equals(gw.users.getProperty(key))) {
				startFactors(req, s, key.substring(0, key.length() - ".dkey_pin".length()));
				return;
			}
		}
		reply(req, 100, "The PIN is not correct.", null, null);
	}

	/** After the first factor: the user's further factors (option "auth") one by one. */
	private void startFactors(GatewayServer.Req req, GatewayServer.Session s, String user) throws Exception {
		s.user = user;
		s.auth.put("factors", gw.userValue(user, "auth", "").replace(" ", ""));
		nextFactor(req, s);
	}

	private void nextFactor(GatewayServer.Req req, GatewayServer.Session s) throws Exception {
		String factors = s.auth.getOrDefault("factors", "");
		if (factors.isEmpty()) {
			s.loggedIn = true;
			record(req, s.user, true);
			String password = password(s.user);
			int flags = s.auth.containsKey("password_login") && !password.isEmpty() ? ruleFlags(s.user, password) : 0;
			Map<String, String> values = new LinkedHashMap<String, String>();
			values.put("Authorization", "0");
			values.put("TwfID", s.id);
			// A password the rules no longer allow: logged in, but the app has it changed first.
			reply(req, flags != 0 ? 0 : 1, flags != 0 ? "The password must be changed.<br>Location=" + req.base()
					+ "/por/perinfo.csp?pwp_errorcode=" + flags : "", values, null);
			return;
		}
		String factor = factors.split(",")[0];
		Map<String, String> values = new LinkedHashMap<String, String>();
		Map<String, String> settings = new LinkedHashMap<String, String>();
		switch (factor) {
		case "sms": {
			if (phone(s.user).isEmpty()) {
				fail(req, "No mobile number has been set for this user.");
				return;
			}
			values.put("NextAuth", "2");
			values.put("SmsStillValid", smsValid(s.user) ? "1" : "0");
			if (!smsValid(s.user)) {
				sendSms(s.user);
			}
			smsSettings(s.user, settings);
			break;
		}
		case "token": {
			values.put("NextAuth", "7");
			String secret = tokenSecret(s.user);
			settings.put("token.subtype", "Totp");
			settings.put("token.totp.status", "1".equals(changed.getOrDefault(s.user + ".token_bound",
					gw.userValue(s.user, "token_bound", "0"))) ? "Bind" : "Unbind");
			settings.put("token.totp.user", s.user);
			settings.put("token.totp.secret", secret);
			settings.put("token.totp.period", option("totp_period", "30"));
			settings.put("token.totp.digits", option("totp_digits", "6"));
			settings.put("token.totp.algorithm", "SHA1");
			settings.put("token.totp.issuer", option("totp_issuer", "Gateway"));
			break;
		}
		case "challenge":
			values.put("NextAuth", "6");
			values.put("Challenge", gw.userValue(s.user, "challenge", "=").split("=")[0]);
			break;
		case "hardid":
			values.put("NextAuth", "4");
			break;
		default:
			fail(req, "Unknown login factor " + factor + " for this user.");
			return;
		}
		reply(req, 2, "", values, settings);
	}

	/** The user's TOTP secret: the option token_secret, else one made for the user now. */
	private String tokenSecret(String user) {
		String secret = gw.userValue(user, "token_secret", null);
		if (secret == null) {
			secret = changed.computeIfAbsent(user + ".token_secret", k -> {
				String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < 16; i++) {
					b.append(alphabet.charAt(GatewayServer.RANDOM.nextInt(32)));
				}
				return b.toString();
			});
		}
		return secret;
	}

	private boolean smsValid(String user) {
		long age = System.currentTimeMillis() - Long.parseLong(changed.getOrDefault(user + ".sms_time", "0"));
		return changed.containsKey(user + ".sms") && age <= Long.parseLong(option("sms_valid", "300")) * 1000;
	}

	private void smsSettings(String user, Map<String, String> settings) {
		settings.put("sms.phone.num", phone(user).replaceAll("(?<=.{3}).(?=.{4})", "*"));
		settings.put("sms.countdown", option("sms_countdown", "60"));
		settings.put("sms.moa", "");
	}

	/** A new 6-digit SMS code for the user, written to run/sms.log (no real SMS). */
	private void sendSms(String user) throws IOException {
		String code = String.format("%06d", GatewayServer.RANDOM.nextInt(1000000));
		changed.put(user + ".sms", code);
		changed.put(user + ".sms_time", String.valueOf(System.currentTimeMillis()));
		try (Writer out = new FileWriter(new File(gw.runDir, "sms.log"), true)) {
			out.write(new Date() + " to " + phone(user) + " (" + user + "): " + code + "\n");
		}
	}

	/**
	 * send_sms.csp: ErrorCode 0 sent, 1 no primary login, 2 cannot send (no phone), 3 user locked
	 * (too many failures).
	 */
	private void sendSmsAgain(GatewayServer.Req req, GatewayServer.Session s) throws Exception {
		int code;
		if (s.user == null || !s.auth.getOrDefault("factors", "").startsWith("sms")) {
			code = 1;
		} else if (phone(s.user).isEmpty()) {
			code = 2;
		} else if (captchaNeeded(s.user) && !"1".equals(option("RndImg", "0"))) {
			code = 3;
		} else {
			sendSms(s.user);
			code = 0;
		}
		Map<String, String> settings = new LinkedHashMap<String, String>();
		if (code == 0) {
			smsSettings(s.user, settings);
		}
		reply(req, code, "", null, settings);
	}

	/** Checks the answer to the first pending factor. */
	private void factor(GatewayServer.Req req, GatewayServer.Session s, String factor, String answer) throws Exception {
		String factors = s.auth.getOrDefault("factors", "");
		if (s.user == null || !factors.startsWith(factor)) {
			fail(req, "The user has not passed the primary login, please log in again.");
			return;
		}
		boolean ok;
		switch (factor) {
		case "sms":
			if (!smsValid(s.user)) {
				sendSms(s.user);
				fail(req, "The SMS code has expired; a new one has been sent. (短信验证码已过期，已重新发送)");
				return;
			}
			ok = answer.equals(changed.get(s.user + ".sms"));
			if (ok) {
				changed.remove(s.user + ".sms");
			}
			break;
		case "token": {
			long step = System.currentTimeMillis() / 1000 / Long.parseLong(option("totp_period", "30"));
			String secret = tokenSecret(s.user);
			int digits = Integer.parseInt(option("totp_digits", "6"));
			ok = answer.equals(totp(secret, step, digits)) || answer.equals(totp(secret, step - 1, digits));
			if (ok) {
				changed.put(s.user + ".token_bound", "1");
			}
			break;
		}
		case "challenge":
			ok = answer.trim().equalsIgnoreCase(gw.userValue(s.user, "challenge", "=").split("=", 2)[1].trim());
			break;
		default:
			hardIdStep(req, s, answer, factors);
			return;
		}
		if (!ok) {
			record(req, s.user, false);
			fail(req, "The " + (factor.equals("sms") ? "SMS code" : factor) + " is not correct.");
			return;
		}
		s.auth.put("factors", factors.indexOf(',') < 0 ? "" : factors.substring(factors.indexOf(',') + 1));
		nextFactor(req, s);
	}

	/**
	 * The hardware id: an id of the user's option "hardids" (or the first one sent when that is
	 * empty, or any one with fixCert=1 while none is bound) passes; another is refused in the
	 * result phase (Stage 1, Phase result, ErrorCode 4) and kept in run/hardids.log for the
	 * administrator.
	 */
	private void hardIdStep(GatewayServer.Req req, GatewayServer.Session s, String id, String factors) throws Exception {
		String bound = changed.getOrDefault(s.user + ".hardids", gw.userValue(s.user, "hardids", ""));
		if (!id.isEmpty() && bound.isEmpty()) {
			changed.put(s.user + ".hardids", id);
			bound = id;
		}
		if (id.isEmpty() || !(',' + bound + ',').contains(',' + id + ',')) {
			record(req, s.user, false);
			try (Writer out = new FileWriter(new File(gw.runDir, "hardids.log"), true)) {
				out.write(new Date() + " " + s.user + " asks for " + id + " (" + req.get("deviceName", "") + ")\n");
			}
			Map<String, String> values = new LinkedHashMap<String, String>();
			values.put("Stage", "1");
			values.put("Phase", "result");
			reply(req, 4, "The hardware id " + id + " is not approved for this user.", values, null);
			return;
		}
		s.auth.put("factors", factors.indexOf(',') < 0 ? "" : factors.substring(factors.indexOf(',') + 1));
		nextFactor(req, s);
	}

	/** User name only: for users without a password. */
	private void nameOnlyLogin(GatewayServer.Req req, GatewayServer.Session s, String user) throws Exception {
		if (!isUser(user) || !password(user).isEmpty()) {
			record(req, user, false);
			fail(req, "This user must log in with a password.");
			return;
		}
		startFactors(req, s, user);
	}

	/** Code login: the option "<user>.code" of users.properties, each code once. */
	private void codeLogin(GatewayServer.Req req, GatewayServer.Session s, String code) throws Exception {
		for (String key : gw.users.stringPropertyNames()) {
			String user = key.substring(0, key.lastIndexOf('.'));
			if (key.endsWith(".code") && !code.isEmpty() && code.equals(gw.users.getProperty(key))
					&& changed.putIfAbsent(user + ".code_used." + code, "1") == null) {
				s.user = user;
				s.auth.put("factors", "");
				nextFactor(req, s);
				return;
			}
		}
		fail(req, "The login code is not valid.");
	}

	/** A PNG picture of the code (java.awt, headless). */
	private static byte[] captcha(String code) throws IOException {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(80, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, 80, 30);
		g.setColor(java.awt.Color.DARK_GRAY);
		g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.BOLD, 20));
		g.drawString(code, 12, 22);
		g.dispose();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Records a login attempt for the history page. */
	void record(GatewayServer.Req req, String user, boolean ok) {
		if (!isUser(user)) {
			return;
		}
		history.computeIfAbsent(user, k -> new ArrayList<String[]>()).add(new String[] {
				String.valueOf(System.currentTimeMillis()), ok ? "1" : "0",
				req.ex.getRemoteAddress().getAddress().getHostAddress() });
		String ip = "ip " + req.ex.getRemoteAddress().getAddress().getHostAddress();
		if (ok) {
			fails.remove(user);
			fails.remove(ip);
		} else {
			fails.merge(user, 1, Integer::sum);
			fails.merge(ip, 1, Integer::sum);
		}
	}

	/**
	 * The user's configuration (config 3) after login: Other, Logo, WebSecLogin (the login before
	 * this one), Rdp, Srap from the options, and the user's storages.
	 */
	String userConfig(GatewayServer.Req req, String user) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Conf><Other>");
		tag(xml, "mobilephone", phone(user));
		tag(xml, "user_note", gw.userValue(user, "note", ""));
		tag(xml, "login_name", user);
		tag(xml, "vpntype", option("vpntype", "none"));
		tag(xml, "pptp_grpolicy", option("pptp_grpolicy", "none"));
		tag(xml, "pptp_detaddr", option("pptp_detaddr", ""));
		tag(xml, "isHidUser", gw.userValue(user, "auth", "").contains("hardid") ? "1" : "0");
		tag(xml, "psw_minlen", option("psw_minlen", "0"));
		tag(xml, "tip_msg", option("tip_msg", ""));
		tag(xml, "log_report_url", req.base() + "/por/log_report.csp");
		tag(xml, "fileshare", option("fileshare", "0"));
		tag(xml, "enable_mod_tel", option("enable_mod_tel", "0"));
		tag(xml, "enable_mod_psw", option("enable_mod_psw", "0"));
		tag(xml, "isAdUser", gw.userValue(user, "ad", "0"));
		tag(xml, "psw_tips", passwordTips());
		xml.append("</Other><Logo>");
		File logo = new File(gw.dataDir, "com/" + option("logo", ""));
		tag(xml, "custom", logo.isFile() ? "1" : "0");
		if (logo.isFile()) {
			tag(xml, "LogoPath", "/com/" + logo.getName());
			tag(xml, "LogoMd5", GatewayServer.md5(Files.readAllBytes(logo.toPath())));
		}
		xml.append("</Logo>").append(webSecLogin(user, 1)).append("<Rdp>");
		for (String key : new String[] { "retaintime", "reuse", "clipboard_in", "clipboard_out", "sdcard", "sdcard_w2c" }) {
			tag(xml, key, option("Rdp." + key, "0"));
		}
		xml.append("</Rdp><Srap>");
		for (String key : new String[] { "lossy_type", "lossy_quality", "lossy_configurable", "merge_type", "merge_configurable" }) {
			tag(xml, key, option("Srap." + key, "0"));
		}
		xml.append("</Srap>").append(gw.efs.storageConfig(user));
		return xml.append("</Conf>").toString();
	}

	private static void tag(StringBuilder xml, String name, String value) {
		xml.append('<').append(name).append('>').append(GatewayServer.esc(value)).append("</").append(name).append('>');
	}

	private String passwordTips() {
		return "At least " + option("psw_minlen", "0") + " characters"
				+ ("1".equals(option("psw_need_letter_digit", "0")) ? ", letters and digits" : "")
				+ ("1".equals(option("psw_need_special", "0")) ? ", a special character" : "")
				+ ("1".equals(option("psw_no_username", "0")) ? ", not the user name" : "") + ".";
	}

	/**
	 * &lt;WebSecLogin&gt; of the attempt before the last `skip` ones: its time, result, ip, type
	 * (2 this client) and OS (4 Android), the failures before it, and the last success before it;
	 * times in Unix seconds.
	 */
	String webSecLogin(String user, int skip) {
		List<String[]> list = history.getOrDefault(user, new ArrayList<String[]>());
		int last = list.size() - 1 - skip;
		StringBuilder xml = new StringBuilder("<WebSecLogin>");
		if (last >= 0) {
			String[] a = list.get(last);
			int failed = 0;
			String success = "";
			for (int i = last; i >= 0; i--) {
				if (list.get(i)[1].equals("1")) {
					if (i < last || a[1].equals("0")) {
						success = String.valueOf(Long.parseLong(list.get(i)[0]) / 1000);
						break;
					}
				} else {
					failed++;
				}
			}
			tag(xml, "LastLoginTime", String.valueOf(Long.parseLong(a[0]) / 1000));
			tag(xml, "LastLoginRes", a[1]);
			tag(xml, "LastLoginIp", a[2]);
			tag(xml, "LastLoginType", "2");
			tag(xml, "LastOsType", "4");
			tag(xml, "LastLoginFails", String.valueOf(failed));
			tag(xml, "LastLoginSuccTime", success);
		} else {
			tag(xml, "LastLoginRes", "-1");
		}
		return xml.append("</WebSecLogin>").toString();
	}

	/** history_login.csp: the session's user's login before the current one. */
	String history(String user) {
		return webSecLogin(user, 1);
	}

	/**
	 * perinfo.csp: action=mod_tel (tel) and action=mod_psw (old_psw, new_psw). Phone codes: 1 not
	 * allowed, 2 refused (not 5-20 digits); password codes: 1 wrong current password, 2 not allowed,
	 * 3 same as current, 5 characters not allowed, 6 too long, 20 + rule flags (1 too short,
	 * 8 letters and digits, 64 special character, 128 contains the user name).
	 */
	int perInfo(GatewayServer.Req req) {
		String user = req.session.user;
		String action = req.get("action", "");
		if (action.equals("mod_tel")) {
			String tel = req.get("tel", "");
			if (!"1".equals(option("enable_mod_tel", "0"))) {
				return 1;
			}
			if (!tel.matches("\\+?[0-9]{5,20}")) {
				return 2;
			}
			changed.put(user + ".phone", tel);
			return 0;
		}
		if (action.equals("mod_psw")) {
			String old = req.get("old_psw", "");
			String neu = req.get("new_psw", "");
			if (!"1".equals(option("enable_mod_psw", "0"))) {
				return 2;
			}
			if (!old.equals(password(user))) {
				return 1;
			}
			if (neu.equals(old)) {
				return 3;
			}
			if (!neu.matches("[\\x21-\\x7e]*")) {
				return 5;
			}
			if (neu.length() > Integer.parseInt(option("psw_maxlen", "128"))) {
				return 6;
			}
			int flags = ruleFlags(user, neu);
			if (flags != 0) {
				return 20 + flags;
			}
			changed.put(user + ".password", neu);
			return 0;
		}
		return 7;
	}

	/** The password rules a password breaks, as the flags the app lists. */
	int ruleFlags(String user, String password) {
		int flags = 0;
		if (password.length() < Integer.parseInt(option("psw_minlen", "0"))) {
			flags |= 1;
		}
		if ("1".equals(option("psw_need_letter_digit", "0")) && !(password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*"))) {
			flags |= 8;
		}
		if ("1".equals(option("psw_no_username", "0")) && password.toLowerCase().contains(user.toLowerCase())) {
			flags |= 128;
		}
		if ("1".equals(option("psw_need_special", "0")) && password.matches("[A-Za-z0-9]*")) {
			flags |= 64;
		}
		return flags;
	}

	/**
	 * sso_conf.csp: without action the list of sso.properties with the user's accounts; with
	 * action=mod_sso sets account and password for the ids (result 1 for an unknown id).
	 */
	String ssoConf(GatewayServer.Req req) {
		String user = req.session.user;
		if ("mod_sso".equals(req.get("action"))) {
			String[] ids = req.get("ids", "").split(",");
			for (String id : ids) {
				if (sso.getProperty("sso." + id.trim() + ".name") == null) {
					return "<SsoConf><Result>1</Result></SsoConf>";
				}
			}
			for (String id : ids) {
				ssoAccounts.put(user + "." + id.trim(), req.get("account", ""));
				ssoAccounts.put(user + "." + id.trim() + ".password", req.get("password", ""));
			}
			return "<SsoConf><Result>0</Result></SsoConf>";
		}
		StringBuilder xml = new StringBuilder("<SsoConf>");
		for (String id : sso.getProperty("sso", "").split(",")) {
			id = id.trim();
			if (!id.isEmpty()) {
				xml.append("<Sso id=\"").append(GatewayServer.esc(id)).append("\" name=\"")
						.append(GatewayServer.esc(sso.getProperty("sso." + id + ".name", id))).append("\" account=\"")
						.append(GatewayServer.esc(ssoAccounts.getOrDefault(user + "." + id, ""))).append("\"/>");
			}
		}
		return xml.append("</SsoConf>").toString();
	}

	/** The TOTP code (RFC 6238, HMAC-SHA1) of a base32 secret at a time step. */
	static String totp(String base32, long step, int digits) throws Exception {
		byte[] key = base32(base32);
		byte[] msg = new byte[8];
		for (int i = 7; i >= 0; i--, step >>= 8) {
			msg[i] = (byte) step;
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		byte[] h = mac.doFinal(msg);
		int o = h[h.length - 1] & 0xf;
		int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
		String code = String.valueOf(bin % (int) Math.pow(10, digits));
		while (code.length() < digits) {
			code = "0" + code;
		}
		return code;
	}

	static byte[] base32(String text) {
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int buffer = 0, bits = 0;
		for (char c : text.toUpperCase().replace("=", "").toCharArray()) {
			buffer = (buffer << 5) | alphabet.indexOf(c);
			bits += 5;
			if (bits >= 8) {
				out.write((buffer >> (bits - 8)) & 0xff);
				bits -= 8;
			}
		}
		return out.toByteArray();
	}
}
