/*
 * Robolectric tests that log in as alice against a GatewayServer on a loopback port, then drive
 * ResourceTabActivity through its child screens. They check three things: an MDM notification's
 * unread count on the More tab and the About list, the open-session count on the groups screen's
 * button, and the launch of a remote view from a saved host entry. login builds the logged-in
 * state before each test: settings, the TWFID cookie, the time-query binding and a loopback socket
 * for remote hosts. stop undoes that state. The tests share one path through start, top and
 * tapRow, with waitFor polling the main looper until a condition holds.
 */
package com.garsadex.vpn.client.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.connection.VpnConnectionManager;
import com.garsadex.vpn.client.phone.resource.RcListActivity;
import com.garsadex.vpn.client.phone.setting.RemoteRcConfListActivity;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.rdp.phone.RdpViewActivity;
import com.garsadex.vpn.client.service.auth.AuthSession;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.mdm.MdmManager;
import com.garsadex.vpn.client.service.mdm.MdmService;
import com.garsadex.vpn.client.service.mdm.operation.MdmDb;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.timeqry.TimeQryService;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import gateway.GatewayServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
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
import org.robolectric.util.ReflectionHelpers;

/** The main screen's badges and connecting to a saved host. */
@RunWith(RobolectricTestRunner.class)
public class BadgeTest {
	/**
	 * Gives each test fresh data and run folders, deleted when the test ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private GatewayServer gw;
	/**
	 * Loopback socket whose port is written into resources.xml and the saved hosts, so remote
	 * sessions have something to connect to; closing it in stop ends the acceptor thread.
	 */
	private ServerSocket rdpHost;
	/**
	 * Set only by start, so stop pauses child activities only in tests that opened the main
	 * screen.
	 */
	private ActivityController<ResourceTabActivity> controller;

	/**
	 * Order matters: singletons are released and the connection manager's static instance cleared
	 * before settings are written, and the gateway runs before authenticate reaches it.
	 */
	@Before
	public void login() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartApp.setUpHost(app);
		SettingsStore.release();
		FavoriteManager.release();
		// Clearing the static field makes VpnConnectionManager be built anew for this test's
		// application.
		ReflectionHelpers.setStaticField(VpnConnectionManager.class, "instance", null);
		// Binds to TimeQryService are answered with the binder of a service Robolectric creates,
		// so screens that bind it get a live instance.
		Intent timeQry = new Intent(TimeQryService.class.getName()).setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(timeQry, new ComponentName(app, TimeQryService.class),
				Robolectric.buildService(TimeQryService.class, timeQry).create().get().onBind(timeQry));
		// a phone whose apps get 128 MB: several sessions at once
		shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryClass(128);
		// a remote host that takes connections; the stand-in's remote apps point at it
		rdpHost = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		// Accepts and drops connections in a loop; accept throws once rdpHost is closed, which
		// ends the thread.
		Thread acceptor = new Thread(() -> {
			try {
				while (true) rdpHost.accept();
			} catch (Exception e) {
				// closed
			}
		});
		// Daemon, so a thread still blocked in accept never keeps the JVM alive.
		acceptor.setDaemon(true);
		acceptor.start();
		// Copies stubs/gateway/data into a temp folder so the rewrite below never touches the
		// checked-in files; Files.walk yields each directory before its contents, so parents exist
		// before files are copied.
		File data = tmp.newFolder("data");
		Path src = new File("stubs/gateway/data").toPath();
		try (var walk = Files.walk(src)) {
			for (Path p : (Iterable<Path>) walk::iterator) {
				Path to = data.toPath().resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Every quoted "13389" in resources.xml becomes the acceptor's port, e.g. with a socket on
		// 41523 the text "13389" in quotes turns into "41523" in quotes.
		Path rc = data.toPath().resolve("resources.xml");
		Files.write(rc, new String(Files.readAllBytes(rc), StandardCharsets.UTF_8)
				.replace("\"13389\"", "\"" + rdpHost.getLocalPort() + "\"").getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the gateway take a free port, read back through getPort for the three host
		// settings.
		gw = GatewayServer.start(0, data, tmp.newFolder("run"));
		String host = "https://127.0.0.1:" + gw.getPort();
		SettingsStore settings = SettingsStore.getInstance();
		settings.putValue("global_host_domain", host);
		settings.putValue("global_host", host);
		settings.putValue("global_url", host);
		// getInstance(1) runs before create(1); the created session is authenticated with alice's
		// credentials, and the test requires result code 1.
		AuthSession.getInstance(1);
		Bundle props = new Bundle();
		props.putString("userName", "alice");
		props.putString("password", "wonder123");
		AuthSession auth = AuthSession.create(1);
		auth.authenticate(props);
		assertEquals(1, auth.getResultCode());
		// what AuthActivity.completeLogin keeps before it starts the main screen
		settings.put("twfid.twfid", new HttpConnect().getCookie(host, "TWFID"));
		settings.put("twfid.logout", false);
		settings.saveSession();
		settings.put("settings.userName", "alice");
		// The password is kept encrypted with PasswordCipher, not as plain text.
		settings.put("settings.password", PasswordCipher.encrypt("wonder123"));
		settings.commit();
	}

	@After
	public void stop() throws Exception {
		// Pauses the open child screen before its sessions are closed below.
		if (controller != null) controller.get().childActivityManager.dispatchPause(true);
		RdpSessionManager.getInstance().closeAllSessions();
		// logged out again for later test classes
		SettingsStore.valid = false;
		SettingsStore.release();
		FavoriteManager.release();
		// Drops HttpConnect's cookies so this login's TWFID does not reach the next test.
		HttpConnect.initializeCookies();
		gw.stop();
		rdpHost.close();
	}

	/** ResourceTabActivity as AuthActivity starts it, its load task done and the tip answered. */
	private ResourceTabActivity start() throws Exception {
		// setup runs create through resume. Each waitFor poll clicks the positive button of any
		// showing tip dialog and stops once the current tab is no longer "Dummy".
		controller = Robolectric.buildActivity(ResourceTabActivity.class, new Intent(app, ResourceTabActivity.class)).setup();
		ResourceTabActivity act = controller.get();
		waitFor(() -> {
			AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
			if (tip != null && tip.isShowing()) tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			return !act.tabHost.getCurrentTabTag().equals("Dummy");
		});
		return act;
	}

	/**
	 * Polls up to 100 times, idling the main looper and sleeping 50 ms each time, about 5 s in
	 * all. A final idle and check follow, and the assert fails if cond is still false. A cond that
	 * is already true, as tapRow passes, just idles the looper once.
	 */
	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cond.getAsBoolean());
	}


	/**
	 * The screen currently shown inside the tab host's child activity manager.
	 */
	private static Activity top(ResourceTabActivity act) {
		return act.childActivityManager.getCurrentActivity();
	}

	/** Taps the row of the list whose item names the text. */
	private static void tapRow(AdapterView<?> list, String text) throws Exception {
		// Picks the first item whose toString contains text, so keys like "name=Calculator," carry
		// the comma to avoid also matching longer names; if none matches, the error lists the
		// adapter.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).toString().contains(text)) {
				list.performItemClick(list.getChildAt(i), i, i);
				waitFor(() -> true);
				return;
			}
		}
		throw new AssertionError(text + " not in " + list.getAdapter());
	}

	/**
	 * Taps the "Remote apps" group on the groups screen and returns the RcListActivity that then
	 * sits on top.
	 */
	private static RcListActivity remoteApps(ResourceTabActivity act) throws Exception {
		tapRow((ListView) top(act).findViewById(R.id.grpListView), "name=Remote apps,");
		return (RcListActivity) top(act);
	}

	/**
	 * The first RdpViewActivity intent seen, kept once found.
	 */
	private Intent rdpView;

	/**
	 * Drains started-activity intents, discarding others, until one targets RdpViewActivity. Once
	 * rdpView is set, later polls stop draining and keep the same intent.
	 */
	private boolean rdpViewStarted() {
		for (Intent next; rdpView == null && (next = shadowOf(app).getNextStartedActivity()) != null;)
			if (next.getComponent() != null && RdpViewActivity.class.getName().equals(next.getComponent().getClassName())) rdpView = next;
		return rdpView != null;
	}

	/**
	 * The More tab is the last tab, hence getTabCount() - 1. Saving one notification must show "1"
	 * there and on the first About row, and marking it read must hide both.
	 */
	@Test
	public void mdmNoticeRaisesUnreadOnMoreTabAndAboutAndReadingLowersIt() throws Exception {
		// the running MDM service's binder, as the system hands it to the screens that bind it
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MdmService.class), new MdmManager(app));
		ResourceTabActivity act = start();
		act.tabHost.setCurrentTabByTag("More");
		waitFor(() -> top(act) instanceof AboutActivity);
		ListView about = top(act).findViewById(R.id.aboutList);
		TextView tab = act.tabHost.getTabWidget().getChildTabViewAt(act.tabHost.getTabWidget().getTabCount() - 1)
				.findViewById(R.id.tv_unread_msg_count);
		MdmDb.saveNotification(app, System.currentTimeMillis(), "Meeting at ten");
		waitFor(() -> tab.getVisibility() == View.VISIBLE && "1".equals(tab.getText().toString()));
		// Lays out the list's rows so getChildAt(0) has a view to search.
		shadowOf(about).populateItems();
		TextView row = about.getChildAt(0).findViewById(R.id.tv_about_item_unread_count);
		waitFor(() -> row.getVisibility() == View.VISIBLE && "1".equals(row.getText().toString()));
		// Loads the stored notifications and marks the first, the one just saved, read by its id.
		MdmDb.setReadState(app, ((com.garsadex.vpn.client.service.mdm.MdmNotifyItem) MdmDb.loadNotification(app).get(0)).getId());
		waitFor(() -> tab.getVisibility() != View.VISIBLE && row.getVisibility() != View.VISIBLE);
	}

	/**
	 * With no session the groups button is invisible. After Calculator is launched from Remote
	 * apps and the list is left, the button shows a drawable whose private count field is read by
	 * reflection and must be 1.
	 */
	@Test
	public void openSessionShowsItsCountOnTheGroupsBadge() throws Exception {
		ResourceTabActivity act = start();
		Activity groups = top(act);
		ImageView button = groups.findViewById(R.id.btn_program_list);
		waitFor(() -> button.getVisibility() == View.INVISIBLE);
		RcListActivity list = remoteApps(act);
		// The first child of the icon mode container is the grid holding the app items.
		tapRow((AdapterView<?>) ((ViewGroup) list.findViewById(R.id.icon_mode_container)).getChildAt(0), "name=Calculator,");
		waitFor(() -> RdpSessionManager.getInstance().countSessions() == 1);
		list.onBackPressed();
		waitFor(() -> top(act) == groups && button.getVisibility() == View.VISIBLE);
		assertEquals(1, (int) (Integer) ReflectionHelpers.getField(button.getDrawable(), "count"));
	}

	/**
	 * Stores two hosts under resource "8": "1" marked default, "2" not, both pointing at the
	 * acceptor. Choosing Lab 2 from the host list must start RdpViewActivity with dave's name and
	 * a session named Lab 2, while host "1" stays default.
	 */
	@Test
	public void savedHostEntryConnectsFromTheHostList() throws Exception {
		SettingsStore store = SettingsStore.getInstance();
		store.putHost("8", "1", new JSONObject().put("hostName", "Lab 1").put("host", "127.0.0.1").put("port", rdpHost.getLocalPort())
				.put("user", "carol").put("pass", PasswordCipher.encrypt("one")).put("defaultHost", true));
		store.putHost("8", "2", new JSONObject().put("hostName", "Lab 2").put("host", "127.0.0.1").put("port", rdpHost.getLocalPort())
				.put("user", "dave").put("pass", PasswordCipher.encrypt("two")).put("defaultHost", false));
		ResourceTabActivity act = start();
		RcListActivity list = remoteApps(act);
		// the list mode's settings button of Lab desktops
		list.findViewById(R.id.rc_icon_mode).performClick();
		ListView rows = list.findViewById(R.id.rcListView);
		// Waits for all 6 rows before laying them out, since row index 4 must exist.
		waitFor(() -> rows.getCount() == 6);
		shadowOf(rows).populateItems();
		rows.getChildAt(4).findViewById(R.id.rcCfgImageButton).performClick();
		waitFor(() -> top(act) instanceof RemoteRcConfListActivity);
		ListView hosts = top(act).findViewById(R.id.remoteRcCfgListView);
		shadowOf(hosts).populateItems();
		tapRow(hosts, "Lab 2");
		waitFor(this::rdpViewStarted);
		assertEquals("dave", rdpView.getStringExtra("username"));
		// Looks the session up by the intent's sessionID extra; 0 is the fallback when the extra
		// is missing.
		assertEquals("Lab 2", RdpSessionManager.getInstance().getSession(rdpView.getLongExtra("sessionID", 0)).getOptions().rcName);
		// the entry marked default stays so
		assertEquals("1", store.getDefaultHostId("8"));
	}
}
