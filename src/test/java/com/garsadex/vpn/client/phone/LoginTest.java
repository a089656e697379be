package com.garsadex.vpn.client.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.vpn.client.service.auth.AuthSession;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 3: connecting to the gateway and each way of logging in, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private GatewayServer gw;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartApp.installSigned(app);
		gw = GatewayServer.start(0, new File("stubs/gateway/data"), tmp.newFolder("run"));
		SettingsStore.release();
		ClientService.release();
	}

	@After
	public void stop() {
		for (ActivityController<?> c : controllers) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		gw.stop();
	}

	private final List<ActivityController<?>> controllers = new ArrayList<>();

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		controllers.add(c);
		return c.setup().get();
	}

	/** Runs posted work until the condition holds (background tasks run for real). */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	private Intent next;

	private boolean started(Class<?> cls) {
		if (next == null) {
			next = shadowOf(app).getNextStartedActivity();
		}
		return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName());
	}

	private ConnectActivity connect(String address) {
		app.getSharedPreferences("Disclaimer", 0).edit().putBoolean("AgreeDisclaimerValue", true).commit();
		ConnectActivity connect = start(ConnectActivity.class, new Intent(app, ConnectActivity.class));
		((EditText) connect.findViewById(R.id.connect_edtVpnAddress)).setText(address);
		connect.findViewById(R.id.connect_btnConnect).performClick();
		return connect;
	}

	private static String alertText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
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
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		connect("127.0.0.1:" + port);
		await(() -> alertText() != null);
		assertEquals(app.getString(R.string.offline_alert_info), alertText());
	}

	/** The login screen as ConnectActivity opens it once the gateway is reached. */
	private AuthActivity auth() {
		SettingsStore.getInstance().putValue("global_host", "https://127.0.0.1:" + gw.getPort());
		SettingsStore.getInstance().putValue("global_url", "127.0.0.1:" + gw.getPort());
		Bundle pre = AuthSession.getInstance(1).getResult();
		AuthActivity auth = start(AuthActivity.class, new Intent(app, AuthActivity.class).putExtra("preAuthResult", pre));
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
		assertEquals("The user name or password is incorrect.", alertText());
		assertFalse(auth.isFinishing());
		assertFalse(started(ResourceTabActivity.class));
	}

	@Test
	public void emptyUserNameGivesOwnMessage() throws Exception {
		AuthActivity auth = auth();
		passwordLogin(auth, " ", "x");
		assertEquals(app.getString(R.string.pswd_auth_user_empty), alertText());
	}
}
