/*
 * Drives the app's remote-app screens end to end under Robolectric, against a local gateway server
 * and a loopback socket that takes the role of the remote host. setUp copies the gateway data with
 * port 13389 rewritten to that socket's port, then starts the gateway, logs in and loads the
 * configuration and resource list. It then hands the session manager a plain activity as its
 * context. Tests call visit to start a resource the way the main screen's RDP provider does, then
 * openView to build the RdpViewActivity that the plain activity started. The acceptor thread fills
 * accepted, which announce writes to and the reconnect tests count; tearDown closes every session
 * and releases the singletons so the next test starts logged out.
 */
package com.garsadex.vpn.client.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.rdp.phone.RdpViewActivity;
import com.garsadex.vpn.client.rdp.session.RdpSession;
import com.garsadex.vpn.client.service.auth.AuthSession;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.resource.RdpResource;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Remote apps (RDP sessions, the RDP view, keyboards, program list, sessions, hosts). */
@RunWith(RobolectricTestRunner.class)
public class RemoteAppTest {
	/**
	 * Gives each test a fresh directory, deleted afterwards, that holds the copied gateway data
	 * and the gateway's run folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	/**
	 * Started on a free port in setUp and stopped in tearDown; getPort gives the port that was
	 * actually bound.
	 */
	private GatewayServer gw;
	/**
	 * Bound to loopback port 0 so the system picks a free port, which then replaces 13389 in
	 * resources.xml; the app's RDP connections arrive here.
	 */
	private ServerSocket rdpHost;
	/**
	 * Every socket the acceptor took, in accept order; entries are never removed, so its size
	 * counts all connections made during the test, reconnects included.
	 */
	private final List<Socket> accepted = new ArrayList<Socket>();
	/**
	 * Context of the session manager and the activity that RdpResource.visit starts
	 * RdpViewActivity from; openView reads its started intents.
	 */
	private Activity main;
	private ResourceTabActivity tabs;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartApp.setUpHost(app);
		// A fresh start: the settings are read again from this test's (empty) preferences.
		SettingsStore.release();
		rdpHost = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		// The loop ends only when accept throws, which happens once tearDown closes rdpHost.
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket s = rdpHost.accept();
					// Additions are made under the list's own monitor, the same lock that announce
					// and the reconnect test take while iterating.
					synchronized (accepted) {
						accepted.add(s);
					}
				}
			} catch (Exception e) {
				// closed
			}
		});
		// A daemon thread does not keep the JVM alive if the socket is never closed.
		acceptor.setDaemon(true);
		acceptor.start();
		// The stand-in's data with the remote apps' port 13389 pointed at this test's host.
		File data = tmp.newFolder("data");
		// Resolved against the working directory of the test run; Files.walk yields src itself
		// first, whose relative path is empty, so it maps to data, which already exists.
		Path src = new File("stubs/gateway/data").toPath();
		try (var walk = Files.walk(src)) {
			for (Path p : (Iterable<Path>) walk::iterator) {
				Path to = data.toPath().resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					// REPLACE_EXISTING lets the copy run even when a target file is already
					// present.
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Path rc = data.toPath().resolve("resources.xml");
		// String.replace changes every quoted "13389" in the file; for example, with the host
		// socket on 40123 each "13389" becomes "40123", while the same digits without quotes stay
		// as they are.
		Files.write(rc, new String(Files.readAllBytes(rc), StandardCharsets.UTF_8)
				.replace("\"13389\"", "\"" + rdpHost.getLocalPort() + "\"").getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the gateway pick a free port.
		gw = GatewayServer.start(0, data, tmp.newFolder("run"));
		// As ConnectActivity sets it, then the pre-auth and login as AuthActivity does them.
		SettingsStore.getInstance().putValue("global_host", "https://127.0.0.1:" + gw.getPort());
		AuthSession.getInstance(1);
		Bundle login = new Bundle();
		login.putString("userName", "alice");
		login.putString("password", "wonder123");
		AuthSession.create(1).authenticate(login);
		SettingsStore settings = SettingsStore.getInstance();
		// Stores the TWFID cookie that the login left in HttpConnect's cookie store and clears the
		// logout flag.
		settings.put("twfid.twfid", new HttpConnect().getCookie("https://127.0.0.1:" + gw.getPort(), "TWFID"));
		settings.put("twfid.logout", false);
		// As VpnInitTask loads the user's configuration and resource list for the main screen, whose
		// activity the session manager takes as its context.
		String host = "https://127.0.0.1:" + gw.getPort();
		// Fetches conf.csp and then rclist.csp with GET; loadResources must return true, so the
		// findResourceById lookups the tests make later have data.
		ClientService.getInstance().loadConfig(3, new HttpConnect().requestStringWithURL(host + "/por/conf.csp", null, "GET", null));
		assertTrue(FavoriteManager.getInstance().loadResources(new HttpConnect().requestStringWithURL(host + "/por/rclist.csp", null, "GET", null)));
		// A phone whose apps get 128 MB: four sessions at once.
		shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(128);
		// setup runs the activity through create, start and resume.
		main = Robolectric.buildActivity(Activity.class).setup().get();
		RdpSessionManager.getInstance().setContext(main);
		// The main screen's RDP progress listener and its progress frame (the rest of the main
		// screen's onCreate is ResourcesTest's).
		tabs = Robolectric.buildActivity(ResourceTabActivity.class).get();
		// The activity is built but never set up, so its onCreate does not run; only the layout
		// and the progress frame are put in place by hand.
		tabs.setContentView(R.layout.resource_tabs);
		// Assigned directly because the activity was never created.
		tabs.progressView = tabs.findViewById(R.id.frame_progress);
	}

	@After
	public void tearDown() throws Exception {
		// Sessions are closed first, while the gateway and host socket are still up; closing
		// rdpHost last also ends the acceptor thread.
		RdpSessionManager.getInstance().closeAllSessions();
		// What the app drops at logout, so later tests start logged out.
		SettingsStore.release();
		ClientService.release();
		FavoriteManager.release();
		// Clears the cookies, so the TWFID from this login does not carry into the next test.
		HttpConnect.initializeCookies();
		gw.stop();
		rdpHost.close();
	}

	/**
	 * Polls up to 100 times, idling the main looper and then sleeping 50 ms, so it waits about
	 * five seconds; a condition that turns true on the third poll exits early. The final idle and
	 * check always run, and the failure message carries the latest toast, which shows what the app
	 * reported instead.
	 */
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("shown: " + ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
	}

	/** Visits a resource of the main screen as RcListBaseActivity.selectProvider's provider does. */
	private void visit(String id) {
		// Resource ids 6, 7, 8 and 9 come from the copied resources.xml; the visit's result is
		// ignored here, unlike in sixthVisitWithinFifteenSecondsIsRefused.
		Map rc = FavoriteManager.getInstance().findResourceById(id);
		RdpResource provider = new RdpResource();
		// The callback comes from tabs, so any progress it shows goes to the frame set up in
		// setUp.
		provider.setRdpCallback(tabs.getRdpCallback());
		provider.visit(main, rc);
	}

	private RdpViewActivity openView() throws InterruptedException {
		// getNextStartedActivity consumes the intent, so a second visit followed by a second
		// openView sees the next activity started rather than the first one again.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(RdpViewActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(RdpViewActivity.class, next).setup().get();
	}

	@Test
	public void remoteAppOpensViewOnConnectedSession() throws Exception {
		visit("6");
		RdpViewActivity view = openView();
		// A missing sessionID extra reads as 0.
		RdpSession session = RdpSessionManager.getInstance().getSession(view.getIntent().getLongExtra("sessionID", 0));
		assertNotNull(session);
		// Checks that the 0x10000000 bit of the session state is set; the reconnect tests wait on
		// the same bit.
		assertTrue((session.getState() & 0x10000000) != 0);
		assertFalse(view.isFinishing());
	}

	@Test
	public void refusingHostShowsItsError() throws Exception {
		visit("7");
		// Waits until the latest toast equals the rdp_app_error_econn string.
		waitFor(() -> app.getString(R.string.rdp_app_error_econn).equals(ShadowToast.getTextOfLatestToast()));
	}

	private RdpSession sessionOf(RdpViewActivity view) {
		return RdpSessionManager.getInstance().getSession(view.getIntent().getLongExtra("sessionID", 0));
	}

	/** The remote host announces a program window to the sessions connected to it. */
	private void announce(String line) {
		// Holding the lock keeps the acceptor from adding to the list while it is being iterated.
		synchronized (accepted) {
			for (Socket s : accepted) {
				try {
					// Writes one newline-terminated UTF-8 line to every accepted socket; sockets
					// the client has already dropped throw IOException, which is skipped.
					s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
				} catch (java.io.IOException e) {
					// the configuration query's probe has gone
				}
			}
		}
	}

	/**
	 * An input whose second element is 0 prints as "+" and any other as "-", followed by its third
	 * element; for example, an input holding 0 and 54 gives "+54". Entries are space-separated and
	 * the trailing space is trimmed.
	 */
	private static String keys(RdpSession session) {
		StringBuilder b = new StringBuilder();
		for (int[] in : session.getClient().getInputs()) {
			b.append(in[1] == 0 ? "+" : "-").append(in[2]).append(' ');
		}
		return b.toString().trim();
	}

	@Test
	public void onScreenKeyboardAndCtrlAltDelReachTheSession() throws Exception {
		visit("8");
		RdpViewActivity view = openView();
		RdpSession session = sessionOf(view);
		// Resource 8 opens a session whose rcType is 1.
		assertEquals(1, session.getOptions().rcType);
		// The keyboard is opened before the text is appended, and the combo button is clicked
		// before Ctrl Alt Del.
		view.findViewById(R.id.KeyboardButton).performClick();
		((android.widget.EditText) view.findViewById(R.id.EditText)).append("Hi");
		view.findViewById(R.id.ComboBtn).performClick();
		view.findViewById(R.id.CtrlAltDelButton).performClick();
		// Runs the posted work so that every input reaches the client before keys reads them.
		shadowOf(Looper.getMainLooper()).idle();
		// H with Shift, i, then Ctrl Alt Del pressed in order and released in reverse.
		assertEquals("+54 +35 -35 -54 +23 -23 +29 +56 +211 -211 -56 -29", keys(session));
	}

	@Test
	public void programListShowsProgramsAndKillsOne() throws Exception {
		visit("6");
		RdpSession session = sessionOf(openView());
		// Sent after openView, so the session's socket is already in accepted.
		announce("window 4 Ledger report");
		// Waits until the session's program map holds two entries.
		waitFor(() -> session.getClient().getSessionInfo().rdpProgramMap.size() == 2);
		com.garsadex.vpn.client.phone.resource.ProgramListActivity list = Robolectric
				.buildActivity(com.garsadex.vpn.client.phone.resource.ProgramListActivity.class).setup().get();
		// The screen's list is found depth-first in the decor view.
		android.widget.ListView rows = firstList(list.getWindow().getDecorView());
		assertEquals(2, rows.getAdapter().getCount());
		// Row 1 is the announced program, as the text check confirms.
		View hung = rows.getAdapter().getView(1, null, rows);
		assertTrue(texts(hung).contains("Ledger report"));
		// Clicking the row opens a confirmation dialog, and its positive button kills that
		// program; the list then drops to one row, Calculator.
		rows.getOnItemClickListener().onItemClick(rows, hung, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows.getAdapter().getCount() == 1);
		assertTrue(texts(rows.getAdapter().getView(0, null, rows)).contains("Calculator"));
	}

	@Test
	public void secondResourceOpensSecondSessionInSessionsList() throws Exception {
		visit("6");
		// Each openView consumes one started intent, so the second call gets resource 8's view.
		openView();
		visit("8");
		openView();
		com.garsadex.vpn.client.phone.resource.SessionsMListActivity sm = Robolectric
				.buildActivity(com.garsadex.vpn.client.phone.resource.SessionsMListActivity.class).setup().get();
		android.widget.ListView rows = (android.widget.ListView) sm.findViewById(R.id.SMListView);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			shown.append(texts(rows.getAdapter().getView(i, null, rows))).append('|');
		}
		// A header per session; the remote app session's programs stay folded with two sessions.
		assertEquals(2, rows.getAdapter().getCount());
		// The failure message is every row's text, with rows separated by "|".
		assertTrue(shown.toString(), shown.toString().contains("Remote app session 1")
				&& shown.toString().contains("Lab desktops"));
	}

	@Test
	public void hostEntryAddedForRangedResourceIsSavedAndUsed() throws Exception {
		// As RcListBaseActivity.openRemoteConfig does for a ranged resource without entries.
		Map lab = FavoriteManager.getInstance().findResourceById("8");
		// These static fields are set before the screen is built.
		com.garsadex.vpn.client.phone.setting.RemoteAddHostTipsActivity.hostTipsData = lab;
		com.garsadex.vpn.client.phone.setting.RemoteAddHostTipsActivity.operation = com.garsadex.vpn.client.phone.setting.RemoteRcOperation.remoteRcOperationInsert;
		com.garsadex.vpn.client.phone.setting.RemoteAddHostTipsActivity.settingsJson = null;
		Activity tips = Robolectric.buildActivity(com.garsadex.vpn.client.phone.setting.RemoteAddHostTipsActivity.class).setup().get();
		tips.findViewById(R.id.btn_next).performClick();
		// The intent that btn_next started is handed to the configuration screen.
		Intent next = shadowOf(tips).getNextStartedActivity();
		Activity conf = Robolectric.buildActivity(com.garsadex.vpn.client.phone.setting.RemoteRcConfActivity.class, next).setup().get();
		type(conf, R.id.hostNameTextField, "Lab 3");
		type(conf, R.id.addressTextField, "127.0.0.1");
		// Points the entry at this test's host socket, so the later visit connects here.
		type(conf, R.id.portTextField, "" + rdpHost.getLocalPort());
		type(conf, R.id.userNameTextField, "carol");
		type(conf, R.id.passwdTextField, "s3cret");
		conf.findViewById(R.id.remoteSaveBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(conf.isFinishing());
		// Exactly one host is now stored under resource id "8".
		assertEquals(1, SettingsStore.getInstance().getHosts("8").length());
		com.garsadex.vpn.client.phone.setting.RemoteRcConfListActivity.hostData = lab;
		Activity list = Robolectric.buildActivity(com.garsadex.vpn.client.phone.setting.RemoteRcConfListActivity.class).setup().get();
		android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.remoteRcCfgListView);
		assertTrue(texts(rows.getAdapter().getView(0, null, rows)).contains("Lab 3"));
		visit("8");
		RdpViewActivity view = openView();
		// The visit uses the saved entry, so its name and credentials reach the session and the
		// view's intent.
		assertEquals("Lab 3", sessionOf(view).getOptions().rcName);
		assertEquals("carol", view.getIntent().getStringExtra("username"));
		assertEquals("s3cret", view.getIntent().getStringExtra("password"));
	}

	@Test
	public void droppedRemoteAppSessionReconnects() throws Exception {
		visit("6");
		RdpViewActivity view = openView();
		RdpSession session = sessionOf(view);
		// Counted before the sockets close; since accepted never shrinks, a larger size later
		// means a new connection.
		int connections = accepted.size();
		synchronized (accepted) {
			// Closing the server-side sockets drops the client's connection.
			for (Socket s : accepted) {
				s.close();
			}
		}
		waitFor(() -> accepted.size() > connections && (session.getState() & 0x10000000) != 0);
		assertFalse(view.isFinishing());
		assertTrue(RdpSessionManager.getInstance().getSessions().containsValue(session));
	}

	@Test
	public void toolbarSwitchesModesPanelsAndMenuGoesHome() throws Exception {
		visit("8");
		RdpViewActivity view = openView();
		RdpSession session = sessionOf(view);
		// The first remote visit opens the help pages.
		assertNotNull(view.findViewById(R.id.viewpager));
		view.findViewById(R.id.Cursor1Button).performClick();
		// Cursor 1 sets mode 1, Cursor 2 sets mode 2, and a second click on Cursor 2 returns the
		// mode to 0.
		assertEquals(1, session.getView().getCursorMode());
		view.findViewById(R.id.Cursor2Button).performClick();
		assertEquals(2, session.getView().getCursorMode());
		view.findViewById(R.id.Cursor2Button).performClick();
		assertEquals(0, session.getView().getCursorMode());
		view.findViewById(R.id.ScrollerButton).performClick();
		assertEquals(app.getString(R.string.wt_started_scroller_mode), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		view.findViewById(R.id.RdpAppsButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The apps panel lists the resource group's name.
		assertTrue(texts(view.getWindow().getDecorView()).contains("Lab desktops"));
		view.findViewById(R.id.MenuButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Menu item 0 is Home, and choosing it finishes the view.
		assertEquals(app.getString(R.string.rdp_home), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		assertTrue(view.isFinishing());
	}

	@Test
	public void hostListCapsAtEightEditsAndDeletes() throws Exception {
		Map lab = FavoriteManager.getInstance().findResourceById("8");
		for (int n = 1; n <= 8; n++) {
			SettingsStore.getInstance().putHost("8", null, new org.json.JSONObject()
					.put("hostName", "Lab " + n).put("host", "127.0.0." + n).put("port", "" + rdpHost.getLocalPort()));
		}
		com.garsadex.vpn.client.phone.setting.RemoteRcConfListActivity.hostData = lab;
		org.robolectric.android.controller.ActivityController<?> listScreen = Robolectric
				.buildActivity(com.garsadex.vpn.client.phone.setting.RemoteRcConfListActivity.class).setup();
		Activity list = (Activity) listScreen.get();
		android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.remoteRcCfgListView);
		assertEquals(8, rows.getAdapter().getCount());
		// At the limit, Add shows the over-limit error and starts no activity.
		list.findViewById(R.id.remoteRcCfgAddHost).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(app.getString(R.string.rdp_conf_error_count_over_limit)));
		assertNull(shadowOf(list).getNextStartedActivity());
		// Edit the first entry, then delete it.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.rcCfgImageButton).performClick();
		// Item 0 of the entry's menu opens the edit screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Activity edit = Robolectric.buildActivity(com.garsadex.vpn.client.phone.setting.RemoteRcConfActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		type(edit, R.id.hostNameTextField, "Lab one");
		edit.findViewById(R.id.remoteSaveBtn).performClick();
		assertTrue(edit.isFinishing());
		// Pausing and resuming the list makes it show the edited name.
		listScreen.pause().resume();
		assertTrue(texts(rows.getAdapter().getView(0, null, rows)).contains("Lab one"));
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.rcCfgImageButton).performClick();
		// Item 1 deletes the entry; both the adapter and the store go from 8 to 7.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(7, rows.getAdapter().getCount());
		assertEquals(7, SettingsStore.getInstance().getHosts("8").length());
		assertFalse(SettingsStore.getInstance().getHosts("8").toString().contains("Lab one"));
	}

	@Test
	public void credentialsAskedRememberedAndUsed() throws Exception {
		// The resource list inside the main screen, as its tab host starts it.
		org.robolectric.android.controller.ActivityController<com.garsadex.vpn.client.phone.resource.RcListActivity> rc = Robolectric
				.buildActivity(com.garsadex.vpn.client.phone.resource.RcListActivity.class, new Intent().putExtra("grpId", "2"));
		// The parent is set before setup, so the list has the tab activity as its parent from
		// create onward.
		shadowOf(rc.get()).setParent(tabs);
		com.garsadex.vpn.client.phone.resource.RcListActivity list = rc.setup().get();
		// Robolectric prepares a dialog before its content exists (Android creates it first), so the
		// dialog is built once with no host selected, which leaves it unprepared and cached.
		list.showDialog(4);
		// Dismissing rather than removing keeps the dialog cached, so the item click below shows
		// that same dialog again.
		list.dismissDialog(4);
		android.widget.ListView rows = new android.widget.ListView(list);
		// A one-row list holding resource 9, so that position 0 in the listener's click resolves
		// to it.
		rows.setAdapter(new android.widget.ArrayAdapter<Map>(list, 0, java.util.Collections.singletonList(FavoriteManager.getInstance().findResourceById("9"))));
		new com.garsadex.vpn.client.phone.resource.RcListItemClickListener(list).onItemClick(rows, null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		type(ask, R.id.username, "dave");
		type(ask, R.id.password, "pa55");
		((android.widget.CheckBox) ask.findViewById(R.id.remember)).setChecked(true);
		// With remember checked, the credentials are stored under resource "9".
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		RdpViewActivity view = openView();
		assertEquals("dave", view.getIntent().getStringExtra("username"));
		assertEquals("dave", SettingsStore.getInstance().getRdpDesktop("9").getUserName());
		assertEquals("pa55", SettingsStore.getInstance().getRdpDesktop("9").getPassword());
	}

	@Test
	public void menuRotateReconnectsInTheOtherOrientation() throws Exception {
		// Not the first remote visit, so the help page stays closed.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("visit_rc_time_key", 1).commit();
		visit("8");
		RdpViewActivity view = openView();
		RdpSession session = sessionOf(view);
		// After the rotation, the height should equal this earlier width.
		int width = session.getOptions().width;
		int connections = accepted.size();
		view.findViewById(R.id.MenuButton).performClick();
		android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Menu item 1 switches to portrait.
		assertEquals(app.getString(R.string.rdp_switch_portrait), menu.getListView().getAdapter().getItem(1).toString());
		shadowOf(menu).clickOnItem(1);
		// Rotating reconnects: it waits for a new socket and for the state bit to be set again.
		waitFor(() -> accepted.size() > connections && (session.getState() & 0x10000000) != 0);
		assertEquals(width, session.getOptions().height);
		assertFalse(session.isLandscape());
	}

	@Test
	public void secondVisitOfRemoteAppReusesItsSession() throws Exception {
		visit("6");
		RdpSession session = sessionOf(openView());
		visit("6");
		// Waits until the program map holds two entries, then checks that no second session was
		// opened.
		waitFor(() -> session.getClient().getSessionInfo().rdpProgramMap.size() == 2);
		assertEquals(1, RdpSessionManager.getInstance().getSessions().size());
	}

	@Test
	public void sixthVisitWithinFifteenSecondsIsRefused() {
		// No waiting is needed here, since visit returns its result directly.
		Map rc = FavoriteManager.getInstance().findResourceById("7");
		RdpResource provider = new RdpResource();
		provider.setRdpCallback(tabs.getRdpCallback());
		// The first five visits succeed; the sixth, made right after them, fails.
		for (int n = 1; n <= 5; n++) {
			assertEquals(com.garsadex.vpn.client.service.resource.VisitResult.success, provider.visit(main, rc));
		}
		assertEquals(com.garsadex.vpn.client.service.resource.VisitResult.failure, provider.visit(main, rc));
	}

	/**
	 * Same as the Activity overload, but for a field inside a dialog.
	 */
	private static void type(android.app.Dialog a, int id, String text) {
		((android.widget.EditText) a.findViewById(id)).setText(text);
	}

	private static void type(Activity a, int id, String text) {
		((android.widget.EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Depth-first search that returns the first ListView found, or null when there is none.
	 */
	private static android.widget.ListView firstList(View v) {
		if (v instanceof android.widget.ListView) {
			return (android.widget.ListView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.widget.ListView found = firstList(((android.view.ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * A TextView, and so also a Button or EditText, gives its own text; a group joins its
	 * children's texts, each followed by a space; any other view gives "". For example, a row
	 * holding "Calculator" and "x" gives "Calculator x ".
	 */
	private static String texts(View v) {
		if (v instanceof android.widget.TextView) {
			return ((android.widget.TextView) v).getText().toString();
		}
		StringBuilder b = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				b.append(texts(((android.view.ViewGroup) v).getChildAt(i))).append(' ');
			}
		}
		return b.toString();
	}
}
