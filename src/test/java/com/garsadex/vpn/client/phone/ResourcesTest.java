package com.garsadex.vpn.client.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.garsadex.vpn.client.service.auth.AuthSession;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import gateway.GatewayServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/** Issue 4: the main screen after login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ResourcesTest.RealTabHost.class, ResourcesTest.RealTabSpec.class, ResourcesTest.NoSdkSandbox.class,
		ResourcesTest.ChildActivity.class })
public class ResourcesTest {
	/** Robolectric's own TabHost shadow keeps tabs in a list and starts no tab content: the real one runs. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Robolectric answers getParent() from its own field; tab content gets its parent from attach(). */
	@Implements(Activity.class)
	public static class ChildActivity extends ShadowActivity {
		@RealObject
		Activity self;

		@Override
		@Implementation
		protected Activity getParent() {
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(self, "mParent");
		}
	}

	/** LocalActivityManager starts tab content through ActivityThread, which asks the host about the SDK sandbox. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	private Application app;
	private GatewayServer gw;
	private ActivityController<ResourceTabActivity> controller;

	@Before
	public void login() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartApp.installSigned(app);
		gw = GatewayServer.start(0, new File("stubs/gateway/data"), Files.createTempDirectory("gw").toFile());
		String host = "https://127.0.0.1:" + gw.getPort();
		SettingsStore settings = SettingsStore.getInstance();
		settings.putValue("global_host_domain", host);
		settings.putValue("global_host", host);
		settings.putValue("global_url", host);
		AuthSession.getInstance(1);
		AuthSession auth = AuthSession.create(1);
		Bundle props = new Bundle();
		props.putString("userName", "alice");
		props.putString("password", "wonder123");
		auth.authenticate(props);
		assertEquals(1, auth.getResultCode());
		// what AuthActivity.completeLogin keeps before it starts the main screen
		settings.put("twfid.twfid", new HttpConnect().getCookie(host, "TWFID"));
		settings.put("twfid.logout", false);
		settings.put("settings.userName", "alice");
		settings.put("settings.password", PasswordCipher.encrypt("wonder123"));
		settings.commit();
	}

	@After
	public void stop() {
		gw.stop();
	}

	private ResourceTabActivity start() throws Exception {
		controller = Robolectric.buildActivity(ResourceTabActivity.class, new Intent(app, ResourceTabActivity.class)).setup();
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return controller.get();
	}

	static void idle(long ms) throws Exception {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	static void dump(View v, String indent) {
		String name = v.getId() > 0 ? safeName(v) : "";
		System.out.println(indent + v.getClass().getSimpleName() + " " + name + (v.getVisibility() != 0 ? " (hidden)" : "")
				+ (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}

	static String safeName(View v) {
		try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "#" + v.getId(); }
	}

	@Test
	public void explore() throws Exception {
		ResourceTabActivity act = start();
		dump(act.getWindow().getDecorView(), "");
		System.out.println("dialog: " + ShadowDialog.getLatestDialog());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null) System.out.println("alert: " + shadowOf(d).getMessage() + " showing " + d.isShowing());
		System.out.println("tab: " + act.tabHost.getCurrentTabTag());
		System.out.println("groups: " + com.garsadex.vpn.client.service.data.FavoriteManager.getInstance().getGroups());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(2000);
		System.out.println("tab: " + act.tabHost.getCurrentTabTag());
		android.widget.ListView groups = (android.widget.ListView) act.childActivityManager.getCurrentActivity().findViewById(R.id.grpListView);
		groups.performItemClick(groups.getChildAt(0), 0, 0);
		idle(2000);
		System.out.println("current: " + act.childActivityManager.getCurrentActivity());
		dump(act.getWindow().getDecorView(), "");
	}
}
