package com.garsadex.vpn.client.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.easyfile.EsFileManagerActivity;
import com.garsadex.vpn.client.service.auth.AuthSession;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import gateway.GatewayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.concurrent.Callable;

/** Issue 7: the file manager's local side, from the FileManager tab on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { FileManagerLocalTest.RealTabHost.class, FileManagerLocalTest.RealTabSpec.class })
public class FileManagerLocalTest {
	/** Robolectric's own TabHost shadow keeps the tabs out of the TabWidget: the real one runs. */
	@Implements(TabHost.class)
	public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Application app;
	GatewayServer gw;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartApp.installSigned(app);
		gw = GatewayServer.start(0, new File("stubs/gateway/data"), tmp.newFolder("gw"));
	}

	@After
	public void stop() {
		if (gw != null) {
			gw.stop();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the UI and sleeps until the condition holds (at most 10 s). */
	static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** What ConnectActivity and AuthActivity leave after a password login of the user. */
	static void login(GatewayServer gw, String user, String password) {
		String host = "https://127.0.0.1:" + gw.getPort();
		SettingsStore settings = SettingsStore.getInstance();
		settings.putValue("global_host", host);
		settings.putValue("global_url", "127.0.0.1:" + gw.getPort());
		AuthSession.getInstance(1);
		Bundle props = new Bundle();
		props.putString("userName", user);
		props.putString("password", password);
		AuthSession auth = AuthSession.create(1);
		auth.authenticate(props);
		assertEquals(1, auth.getResultCode());
		settings.put("twfid.twfid", new HttpConnect().getCookie(host, "TWFID"));
		settings.put("twfid.logout", false);
		settings.put("twfid.host", "127.0.0.1:" + gw.getPort());
		settings.put("settings.userName", user);
	}

	/**
	 * The main screen as AuthActivity starts it, its init task done (config 3, local home), and
	 * the FileManager tab's activity started with the tab's intent. (Robolectric cannot start a
	 * LocalActivityManager child, so the child is built here with the main screen as its parent.)
	 */
	static ResourceTabActivity tabs;

	static EsFileManagerActivity fileTab(Application app) throws Exception {
		tabs = Robolectric.buildActivity(ResourceTabActivity.class, new Intent(app, ResourceTabActivity.class)).setup().get();
		until(() -> !ClientService.getInstance().getStorageFolders().isEmpty()
				&& new File(ESCommon.getInstance().getUserLocalHomeDir(), "__local").isDirectory());
		return child(EsFileManagerActivity.class, new Intent(tabs, EsFileManagerActivity.class));
	}

	/** A file manager screen started with the intent, inside the main screen's tab. */
	static <T extends Activity> T child(Class<T> type, Intent intent) {
		org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(type, intent);
		shadowOf(c.get()).setParent(tabs);
		c.setup();
		idle();
		return c.get();
	}

	static String texts(View v) {
		StringBuilder out = new StringBuilder();
		if (v instanceof TextView) {
			out.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				out.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
			}
		}
		return out.toString();
	}

	static String rows(ListView list) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
		}
		return out.toString();
	}

	@Test
	public void homeListShowsStoragesAndTransfers() throws Exception {
		login(gw, "alice", "wonder123");
		EsFileManagerActivity home = fileTab(app);
		String shown = rows((ListView) home.findViewById(R.id.file_manager));
		System.out.println(shown);
	}
}
