/*
 * Tests the connect screen, the login screen and its follow-up steps, the certificate screens and
 * the external login entry points under Robolectric, against a local GatewayServer. Each test
 * resets SettingsStore, ClientService and AutologinActivity's static fields. It opens screens
 * through start, so that stop can tear them down. started reads the next activity the app launched
 * and caches that intent in next until the test clears it, so one intent can be checked
 * repeatedly. Login tasks run on real threads, so await alternates main-looper idling with short
 * sleeps. The user name each test logs in with leads the gateway to a different step: SMS code,
 * picture code, token binding, challenge question, hardware id, user-name-only or password rules.
 */
package com.garsadex.vpn.client.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import com.garsadex.vpn.client.phone.silentlogin.SilentLoginManagerStub;
import com.garsadex.vpn.client.phone.silentlogin.SilentLoginService;
import com.garsadex.vpn.client.service.auth.AuthManager;
import java.lang.reflect.Method;
import org.robolectric.shadows.ShadowNetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.vpn.client.service.auth.AuthSession;
import com.garsadex.vpn.client.service.auth.HardIdAuth;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.settings.SettingsStore;

import gateway.GatewayServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Connecting to the gateway and each way of logging in, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * A per-test folder the gateway writes into; smsCode and the hardware id test read its run
	 * logs.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private GatewayServer gw;

	/** Connect screens left by an earlier test class may still post their 2 s auto-connect check. */
	private static boolean drained;

	@Before
	public void start() throws Exception {
		// Up to 24 rounds of 250 ms (6 s) drain the main looper, only before the first test of
		// this class because drained is static; exceptions there come from those earlier screens
		// and are dropped.
		for (int i = 0; i < 24 && !drained; i++) {
			Thread.sleep(250);
			try {
				shadowOf(Looper.getMainLooper()).idle();
			} catch (RuntimeException e) {
				// their screen, not ours
			}
		}
		drained = true;
		app = RuntimeEnvironment.getApplication();
		StartApp.setUpHost(app);
		gw = GatewayServer.start(0, new File("stubs/gateway/data"), tmp.newFolder("run"));
		// Releasing the singletons and clearing AutologinActivity's statics keeps saved settings
		// and pending logins from one test out of the next.
		SettingsStore.release();
		ClientService.release();
		AutologinActivity.autoLogin = false;
		AutologinActivity.hasPendingLogin = false;
		AutologinActivity.loginCode = null;
		AutologinActivity.loginSource = AutoLoginOrigin.notaoto;
	}

	@After
	public void stop() {
		// Every screen started through start is paused, stopped and destroyed; one already
		// destroyed throws and is skipped, so the gateway is still stopped.
		for (ActivityController<?> c : controllers) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		gw.stop();
	}

	/**
	 * Filled by start and emptied only with the test instance; stop walks it.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup takes the screen through create, start, resume and visible before it is returned.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		controllers.add(c);
		return c.setup().get();
	}

	/** Runs posted work until the condition holds (background tasks run for real). */
	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 400 rounds, each an idle and a 25 ms sleep, about 10 s in all; a last idle and
		// check run even when the condition held early.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	/**
	 * The intent cached by started; a test sets it to null before looking for the next launched
	 * screen.
	 */
	private Intent next;

	private boolean started(Class<?> cls) {
		// getNextStartedActivity removes the intent it returns, so it is read only while next is
		// null. For example, after AuthActivity is found, started(ResourceTabActivity.class) stays
		// false until next is cleared.
		if (next == null) {
			next = shadowOf(app).getNextStartedActivity();
		}
		return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName());
	}

	private ConnectActivity connect(String address) {
		// The disclaimer agreement is stored as accepted before the connect screen starts.
		app.getSharedPreferences("Disclaimer", 0).edit().putBoolean("AgreeDisclaimerValue", true).commit();
		ConnectActivity connect = start(ConnectActivity.class, new Intent(app, ConnectActivity.class));
		((EditText) connect.findViewById(R.id.connect_edtVpnAddress)).setText(address);
		connect.findViewById(R.id.connect_btnConnect).performClick();
		return connect;
	}

	private static String alertText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Progress dialogs and missing or hidden dialogs count as no message, so awaiting a
		// non-null text waits for a real alert.
		TextView m = d == null || !d.isShowing() || d instanceof ProgressDialog ? null : d.findViewById(android.R.id.message);
		return m == null ? null : m.getText().toString();
	}

	@Test
	public void connectReadsPreAuthAndOpensLogin() throws Exception {
		connect("127.0.0.1:" + gw.getPort());
		await(() -> started(AuthActivity.class));
		Bundle pre = next.getBundleExtra("preAuthResult");
		assertTrue(pre.getBoolean("enableautologin"));
		assertEquals("https://127.0.0.1:" + gw.getPort(), SettingsStore.getInstance().getValue("global_host"));
		assertEquals("0", ClientService.getInstance().getValue(2, "DeviceType", null));
	}

	@Test
	public void silentGatewayGivesConnectErrorDialog() throws Exception {
		int port;
		// The socket binds a free port and is closed at once, leaving a port with nothing
		// listening.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		connect("127.0.0.1:" + port);
		await(() -> alertText() != null);
		assertEquals(app.getString(R.string.offline_alert_info), alertText());
	}

	/** What ConnectActivity does once the gateway answers: its address set, the pre-auth read. */
	private Bundle connected() {
		// Stores the gateway address as the connect screen does, then asks session 1 for its
		// result, the Bundle AuthActivity expects as preAuthResult.
		SettingsStore.getInstance().putValue("global_host", "https://127.0.0.1:" + gw.getPort());
		SettingsStore.getInstance().putValue("global_url", "127.0.0.1:" + gw.getPort());
		return AuthSession.getInstance(1).getResult();
	}

	/** The login screen as ConnectActivity opens it once the gateway is reached. */
	private AuthActivity auth() {
		Bundle pre = connected();
		AuthActivity auth = start(AuthActivity.class, new Intent(app, AuthActivity.class).putExtra("preAuthResult", pre));
		// Runs the work the login screen posted while starting.
		shadowOf(Looper.getMainLooper()).idle();
		return auth;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private void passwordLogin(AuthActivity auth, String user, String password) {
		type(auth, R.id.passauth_edtUserName, user);
		type(auth, R.id.passauth_edtPassword, password);
		auth.findViewById(R.id.auth_btnLogin).performClick();
	}

	@Test
	public void rightPasswordOpensMainScreen() throws Exception {
		passwordLogin(auth(), "alice", "wonder123");
		await(() -> started(ResourceTabActivity.class));
		assertNotNull(SettingsStore.getInstance().get("twfid.twfid"));
		assertEquals("alice", SettingsStore.getInstance().get("settings.userName"));
	}

	@Test
	public void wrongPasswordShowsGatewayErrorAndStays() throws Exception {
		AuthActivity auth = auth();
		passwordLogin(auth, "alice", "nope");
		await(() -> alertText() != null);
		// The text comes from the gateway's reply, not from the app's resources.
		assertEquals("The user name or password is incorrect.", alertText());
		assertFalse(auth.isFinishing());
		assertFalse(started(ResourceTabActivity.class));
	}

	@Test
	public void emptyUserNameGivesOwnMessage() throws Exception {
		AuthActivity auth = auth();
		// A user name of one space already counts as empty, and the message is checked at once
		// with no wait.
		passwordLogin(auth, " ", "x");
		assertEquals(app.getString(R.string.pswd_auth_user_empty), alertText());
	}

	/** The dialog showing now: types text into its view and presses OK. */
	private static void answerDialog(int editId, String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(editId)).setText(text);
		pressOk();
	}

	private static void pressOk() {
		// Presses the positive button of the latest dialog and runs what it posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean dialogWith(int viewId) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must be showing and hold the given view, which tells one step's dialog from
		// another.
		return d != null && d.isShowing() && d.findViewById(viewId) != null;
	}

	/** The code the stand-in last sent by SMS (its run/sms.log). */
	private String smsCode() throws Exception {
		// Takes the last line of run/sms.log and its final six characters as the code; a line
		// shorter than six throws.
		List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "run/sms.log").toPath());
		String last = lines.get(lines.size() - 1);
		return last.substring(last.length() - 6);
	}

	@Test
	public void smsCodeFromGatewayFileCompletesLogin() throws Exception {
		AuthActivity auth = auth();
		passwordLogin(auth, "bob", "builder88");
		await(() -> dialogWith(R.id.smsauth_edtSms));
		Button again = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.smsauth_btnReget);
		assertFalse(again.isEnabled());
		// The resend button starts disabled, and its text ends in a 60 countdown.
		assertTrue(again.getText().toString().endsWith("(60)"));
		// The wrong code is picked so it can't equal the real one: 111111 if the real code is
		// 000000, or else 000000.
		answerDialog(R.id.smsauth_edtSms, "000000".equals(smsCode()) ? "111111" : "000000");
		await(() -> "The SMS code is not correct.".equals(alertText()));
		// Dismissing the error brings the SMS dialog back, which is awaited before the real code
		// is typed.
		pressOk();
		await(() -> dialogWith(R.id.smsauth_edtSms));
		answerDialog(R.id.smsauth_edtSms, smsCode());
		await(() -> started(ResourceTabActivity.class));
	}

	@Test
	public void pictureCodeIsAskedAfterRepeatedFailures() throws Exception {
		AuthActivity auth = auth();
		// Three wrong passwords, each error dismissed, come before the right one, which then meets
		// a picture code.
		for (int i = 0; i < 3; i++) {
			passwordLogin(auth, "alice", "bad" + i);
			await(() -> alertText() != null);
			pressOk();
		}
		passwordLogin(auth, "alice", "wonder123");
		await(() -> dialogWith(R.id.checksum_edtChecksum));
		// Polls until the picture view is visible before answering.
		await(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checksum_imgChecksum).getVisibility() == View.VISIBLE);
		// "0" is expected to be refused as incorrect or expired.
		answerDialog(R.id.checksum_edtChecksum, "0");
		await(() -> String.valueOf(alertText()).contains("incorrect or has expired"));
		assertFalse(started(ResourceTabActivity.class));
	}

	private File sdCardCert(String name) throws Exception {
		// Copies a certificate from the stubs folder into the emulated external storage, where the
		// import list shows it.
		File cert = new File(Environment.getExternalStorageDirectory(), name);
		cert.getParentFile().mkdirs();
		Files.copy(new File("stubs/gateway/data/certs/" + name).toPath(), cert.toPath());
		return cert;
	}

	/** ImportCertActivity: picks the file in the list and gives the password. */
	private ImportCertActivity importCert(String name, String password) throws Exception {
		sdCardCert(name);
		connected();
		ImportCertActivity imp = start(ImportCertActivity.class, new Intent(app, ImportCertActivity.class));
		ListView list = imp.findViewById(R.id.importcert_list);
		// The list items are File objects; each whose name equals name is clicked.
		for (int i = 0; i < list.getCount(); i++) {
			if (((File) list.getItemAtPosition(i)).getName().equals(name)) {
				shadowOf(list).performItemClick(i);
			}
		}
		// The click opens the password dialog, answered at once.
		answerDialog(R.id.certpass_edtPassword, password);
		return imp;
	}

	@Test
	public void importedCertificateLogsIn() throws Exception {
		// before any import the tab says there is no certificate, and its button opens the manager
		AuthActivity none = auth();
		none.findViewById(R.id.auth_btnToCertAuth).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Spinner empty = none.findViewById(R.id.certauth_cmbCertName);
		assertEquals(app.getString(R.string.cert_auth_check_nocert), ((TextView) empty.getSelectedView()).getText().toString());
		none.findViewById(R.id.certauth_btnManage).performClick();
		assertTrue(started(CertManageActivity.class));
		// started consumed the manager's intent, so next is cleared before the import.
		next = null;
		ImportCertActivity imp = importCert("alice.p12", "alice123");
		// A good import finishes the screen with RESULT_OK.
		assertTrue(imp.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(imp).getResultCode());
		AuthActivity auth = auth();
		auth.findViewById(R.id.auth_btnToCertAuth).performClick();
		Spinner certs = auth.findViewById(R.id.certauth_cmbCertName);
		// The spinner's first item shows the certificate under its account name.
		assertEquals("alice", certs.getItemAtPosition(0).toString());
		certs.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		auth.findViewById(R.id.auth_btnLogin).performClick();
		await(() -> started(ResourceTabActivity.class));
		assertEquals("alice", SettingsStore.getInstance().get("settings.userName"));
	}

	@Test
	public void wrongPasswordOrCertificateWithoutUserNameIsRefused() throws Exception {
		importCert("alice.p12", "wrong");
		assertEquals(app.getString(R.string.cert_import_password_wrong), alertText());
		// After a wrong password, no copy of the file is kept in the app's files folder.
		assertFalse(new File(app.getFilesDir(), "alice.p12").exists());
		// a certificate with no CN user name is refused and not kept
		importCert("nocn.p12", "alice123");
		assertEquals(app.getString(R.string.cert_import_invalid_cert), alertText());
		assertFalse(new File(app.getFilesDir(), "nocn.p12").exists());
	}

	@Test
	public void certificateManagerListsAndDeletes() throws Exception {
		importCert("alice.p12", "alice123");
		CertManageActivity manage = start(CertManageActivity.class, new Intent(app, CertManageActivity.class));
		ListView list = manage.findViewById(R.id.cartListView);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("alice", ((TextView) row.findViewById(R.id.certNameTipTextView)).getText().toString());
		// Deleting asks for confirmation; after OK the list is empty, the file is gone and the
		// result is RESULT_OK.
		row.findViewById(R.id.certDelImageButton).performClick();
		pressOk();
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(new File(app.getFilesDir(), "alice.p12").exists());
		assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
	}

	@Test
	public void tokenIsBoundThenAccepted() throws Exception {
		AuthActivity auth = auth();
		passwordLogin(auth, "carol", "singer77");
		await(() -> started(BindTokenActivity.class));
		// The bind intent is kept for later, and next is cleared so the main screen can be awaited
		// afterwards.
		Intent bind = next;
		next = null;
		BindTokenActivity token = start(BindTokenActivity.class, bind);
		token.findViewById(R.id.bind_way_switch).performClick();
		// Switching the bind method shows the key as text.
		assertEquals("JBSWY3DPEHPK3PXP", ((TextView) token.findViewById(R.id.other_pwd_content)).getText().toString());
		token.findViewById(R.id.other_binded).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(token).getResultCode());
		// receiveResult delivers the bind screen's OK to AuthActivity, which then asks for a
		// token.
		shadowOf(auth).receiveResult(bind, Activity.RESULT_OK, null);
		// The gateway's private totp method is called through reflection, using the current
		// 30-second step and 6 digits, so the typed token comes from the same code the gateway
		// holds.
		Method totp = Class.forName("gateway.Auth").getDeclaredMethod("totp", String.class, long.class, int.class);
		totp.setAccessible(true);
		answerDialog(R.id.tokenauth_edtToken, (String) totp.invoke(null, "JBSWY3DPEHPK3PXP", System.currentTimeMillis() / 30000, 6));
		await(() -> started(ResourceTabActivity.class));
	}

	@Test
	public void challengeAnswerLogsIn() throws Exception {
		AuthActivity auth = auth();
		passwordLogin(auth, "dave", "diver2024");
		await(() -> dialogWith(R.id.chalauth_edtChallenge));
		String notice = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.chalauth_txtNotice)).getText().toString();
		// The notice must end with the gateway's question, and "rex" is given as the answer.
		assertTrue(notice, notice.endsWith("Your first pet?"));
		answerDialog(R.id.chalauth_edtChallenge, "rex");
		await(() -> started(ResourceTabActivity.class));
	}

	@Test
	public void hardwareIdStepLogsIn() throws Exception {
		passwordLogin(auth(), "erin", "hidden99");
		await(() -> started(ResourceTabActivity.class));
	}

	@Test
	public void unapprovedHardwareIdIsRefused() throws Exception {
		passwordLogin(auth(), "henry", "hammer55");
		await(() -> alertText() != null);
		// The sixth entry of hid_auth_result_msg is expected for an unapproved device.
		assertEquals(app.getResources().getStringArray(R.array.hid_auth_result_msg)[5], alertText());
		String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "run/hardids.log").toPath()));
		// The gateway logs the request along with this device's hard id, as HardIdAuth computes it
		// without the flag.
		assertTrue(log, log.contains("henry asks for " + new HardIdAuth(app, false).getHardId()));
		assertFalse(started(ResourceTabActivity.class));
	}

	@Test
	public void userWithoutPasswordGoesThroughUserNameStep() throws Exception {
		// An empty password takes this account through the user-name step, and AuthManager keeps
		// the name.
		passwordLogin(auth(), "guest", "");
		await(() -> started(ResourceTabActivity.class));
		assertEquals("guest", AuthManager.getInstance().userName);
	}

	@Test
	public void keyPinNeedsTheUsbKey() throws Exception {
		AuthActivity auth = auth();
		auth.findViewById(R.id.auth_btnToDkeyAuth).performClick();
		// An empty PIN shows a toast and never reaches the gateway.
		type(auth, R.id.dkeyauth_edtpin, "");
		auth.findViewById(R.id.auth_btnLogin).performClick();
		assertEquals(app.getString(R.string.dkeyauth_err_pincode), ShadowToast.getTextOfLatestToast());
		type(auth, R.id.dkeyauth_edtpin, "246810");
		auth.findViewById(R.id.auth_btnLogin).performClick();
		await(() -> alertText() != null);
		// With a PIN given, the login fails for lack of a USB key and stays on the login screen.
		assertEquals("No USB key is present.", alertText());
		assertFalse(started(ResourceTabActivity.class));
	}

	@Test
	public void passwordAgainstRulesLogsInForChange() throws Exception {
		passwordLogin(auth(), "frank", "frank1");
		await(() -> started(ResourceTabActivity.class));
		// The login still opens the main screen, and the settings keep the two values checked
		// here.
		assertEquals(1, SettingsStore.getInstance().get("need_show_psw_strategy"));
		assertEquals(128, SettingsStore.getInstance().get("psw_strategy_code"));
	}

	@Test
	public void savedPasswordLogsInAutomaticallyOnNextStart() throws Exception {
		AuthActivity auth = auth();
		((CheckBox) auth.findViewById(R.id.auth_chkSavePassword)).setChecked(true);
		((CheckBox) auth.findViewById(R.id.auth_chkAutoLogin)).setChecked(true);
		passwordLogin(auth, "alice", "wonder123");
		await(() -> started(ResourceTabActivity.class));
		next = null;
		// Releasing SettingsStore makes the next login screen load saved settings afresh; the
		// saved password must show and log in by itself.
		SettingsStore.release();
		AuthActivity again = auth();
		assertEquals("wonder123", ((EditText) again.findViewById(R.id.passauth_edtPassword)).getText().toString());
		await(() -> started(ResourceTabActivity.class));
	}

	/** Follows the connect screen the app opened (Wi-Fi on) to the login screen. */
	private void connectAndLogin(Intent connectIntent) throws Exception {
		app.getSharedPreferences("Disclaimer", 0).edit().putBoolean("AgreeDisclaimerValue", true).commit();
		// An active, connected Wi-Fi network is reported before the connect screen starts.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		start(ConnectActivity.class, connectIntent);
		await(() -> started(AuthActivity.class));
		Intent login = next;
		next = null;
		// The login screen is started from the intent the connect screen sent.
		start(AuthActivity.class, login);
	}

	@Test
	public void otherAppStartsCodeLogin() throws Exception {
		// A view intent with a vpnlogin URI carries the gateway address and a login code to
		// AutologinActivity, which must open the connect screen.
		start(AutologinActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("vpnlogin://open/login?vpn=127.0.0.1:" + gw.getPort() + "&code=frank-login-code")));
		assertTrue(started(ConnectActivity.class));
		Intent connect = next;
		next = null;
		connectAndLogin(connect);
		await(() -> started(ResourceTabActivity.class));
	}

	@Test
	public void silentLoginBinderLogsInWithSavedAccount() throws Exception {
		AuthActivity auth = auth();
		((CheckBox) auth.findViewById(R.id.auth_chkSavePassword)).setChecked(true);
		passwordLogin(auth, "alice", "wonder123");
		await(() -> started(ResourceTabActivity.class));
		next = null;
		// The service is set up and bound, and login is called through the stub interface; it must
		// open the connect screen with the saved account.
		IBinder binder = Robolectric.setupService(SilentLoginService.class).onBind(new Intent());
		SilentLoginManagerStub.asInterface(binder).login();
		assertTrue(started(ConnectActivity.class));
		Intent connect = next;
		next = null;
		connectAndLogin(connect);
		await(() -> started(ResourceTabActivity.class));
	}

	@Test
	public void agreementLinkOpensDisclaimerPage() throws Exception {
		ConnectActivity connect = start(ConnectActivity.class, new Intent(app, ConnectActivity.class));
		shadowOf(Looper.getMainLooper()).idle();
		// openDisclaimer is called directly after the connect screen has idled.
		connect.openDisclaimer(DisclaimerType.USER_AGREENMENT);
		assertTrue(started(DisclaimerActivity.class));
		DisclaimerActivity page = start(DisclaimerActivity.class, next);
		// The page loads the English asset file and sets its title from DisclaimerType.titleOf.
		assertEquals("file:///android_asset/ec_user_agreenment_en.html",
				shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals(app.getString(DisclaimerType.titleOf(DisclaimerType.USER_AGREENMENT)), ((TextView) page.findViewById(R.id.titlebar_tv)).getText().toString());
	}

	@Test
	public void offlineVisitChecksTheSavedPassword() throws Exception {
		passwordLogin(auth(), "alice", "wonder123");
		await(() -> started(ResourceTabActivity.class));
		next = null;
		// With the gateway stopped, connecting gives an alert, and its negative button opens the
		// login screen for an offline visit.
		gw.stop();
		connect("127.0.0.1:" + gw.getPort());
		await(() -> alertText() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(started(AuthActivity.class));
		AuthActivity offline = start(AuthActivity.class, next);
		next = null;
		// A wrong password offline gives err_passwd at once; the saved password then reaches the
		// main screen.
		passwordLogin(offline, "alice", "wonder");
		assertEquals(app.getString(R.string.err_passwd), alertText());
		passwordLogin(offline, "alice", "wonder123");
		await(() -> started(ResourceTabActivity.class));
	}
}
