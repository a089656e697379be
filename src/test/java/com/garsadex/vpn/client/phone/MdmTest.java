package com.garsadex.vpn.client.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.garsadex.vpn.client.service.auth.AuthDeviceManager;
import com.garsadex.vpn.client.service.auth.AuthSession;
import com.garsadex.vpn.client.service.auth.PrivateDeviceIdStorage;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.mdm.MdmService;
import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.garsadex.vpn.client.service.mdm.register.AdminReceiver;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import gateway.GatewayServer;

/** Device management (issue 10): registration after login, the command loop, notices, policies. */
@RunWith(RobolectricTestRunner.class)
public class MdmTest {
	private Application app;
	private GatewayServer gw;
	private File data;
	private File run;
	private ServiceController<MdmService> service;

	@Before
	public void setUp() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		app = RuntimeEnvironment.getApplication();
		StartApp.installSigned(app);
		Path tmp = Files.createTempDirectory("mdm");
		data = tmp.resolve("data").toFile();
		run = tmp.resolve("run").toFile();
		Path src = new File("stubs/gateway/data").toPath();
		try (Stream<Path> all = Files.walk(src)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				Path to = data.toPath().resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
			}
		}
	}

	@After
	public void tearDown() {
		if (service != null) service.get().closeService();
		if (gw != null) gw.stop();
	}

	/** The commands the stand-in hands out, in order (plist dict bodies). */
	private void commands(String... dicts) throws Exception {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><array>");
		for (String d : dicts) b.append("<dict>").append(d).append("</dict>");
		Files.write(new File(data, "mdm_commands.plist").toPath(), b.append("</array></plist>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String type(String t) {
		return "<key>RequestType</key><string>" + t + "</string>";
	}

	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cond.getAsBoolean());
	}

	private String deviceLog() {
		try {
			File f = new File(run, "mdm/" + MdmConfig.getProperty("device_id") + ".log");
			return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Connect (as ConnectActivity leaves it), log in on the auth screen as alice, grant the device
	 * admin the screen asks for; returns the intent that starts MdmService.
	 */
	private Intent loginAndRegister() throws Exception {
		gw = GatewayServer.start(0, data, run);
		SettingsStore.getInstance().putValue("global_host", "https://127.0.0.1:" + gw.getPort());
		SettingsStore.getInstance().putValue("global_url", "127.0.0.1:" + gw.getPort());
		AuthDeviceManager.getInstance().init(app, new PrivateDeviceIdStorage(app), null);
		ClientService.getInstance().loadConfig(1, new HttpConnect().requestStringWithURL(
				"https://127.0.0.1:" + gw.getPort() + "/com/PhoneModule.xml?rnd=0.123456", null, "POST", null));
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).create().get();
		AuthSession.getInstance(1);
		Bundle props = new Bundle();
		props.putString("userName", "alice");
		props.putString("password", "wonder123");
		AuthSession login = AuthSession.create(1);
		login.authenticate(props);
		assertEquals(1, login.getResultCode());
		auth.unregisterListener();
		waitFor(() -> shadowOf(auth).peekNextStartedActivityForResult() != null);
		Intent ask = shadowOf(auth).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		ComponentName admin = ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
		shadowOf(auth).receiveResult(ask, android.app.Activity.RESULT_OK, null);
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(MdmService.class.getName(), start.getComponent().getClassName());
		return start;
	}

	private void startService(Intent start) {
		service = Robolectric.buildService(MdmService.class, start).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginRegistersAndServiceChecksIn() throws Exception {
		commands(type("DeviceInformation"));
		Intent start = loginAndRegister();
		assertTrue(deviceLog().contains("CommandUUID=0"));
		assertTrue(MdmConfig.registerConfigExist());
		startService(start);
		waitFor(() -> deviceLog().contains("Status=Idle") && deviceLog().contains("QueryResponses"));
	}
}
