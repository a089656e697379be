/*
 * Drives the screens after login under Robolectric against a local GatewayServer that each test
 * starts on a free port. The setup logs in as alice through AuthSession and stores the session
 * cookie and credentials in SettingsStore, as the login screen would. start() then builds
 * ResourceTabActivity and waits until it leaves its placeholder tab. Helpers find the child
 * activity on top of the tab host, tap list rows by name and read the names that an icon page or
 * list shows. The tests check groups, icon and list modes, search, favourites, PPTP prompts and
 * logout, while stop() pauses the tab screens and then shuts the gateway down.
 */
package com.garsadex.vpn.client.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.graphics.drawable.Drawable;
import android.net.vpn.VpnState;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.connection.VpnConnectionManager;
import com.garsadex.vpn.client.phone.resource.FavoriteActivity;
import com.garsadex.vpn.client.phone.resource.PPTPHelpActivity;
import com.garsadex.vpn.client.phone.resource.RcListActivity;
import com.garsadex.vpn.client.phone.resource.ScrollLayout;
import com.garsadex.vpn.client.service.auth.AuthSession;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.resource.ResourceIcons;
import com.garsadex.vpn.client.service.timeqry.TimeQryService;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import gateway.GatewayServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen after login. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	private Application app;
	private GatewayServer gw;
	/**
	 * Set only by start(), and null in a test that never calls it, so stop() skips the pause then.
	 */
	private ActivityController<ResourceTabActivity> controller;

	/**
	 * Static: once it is set, later logins that see the same class skip the settling wait.
	 */
	private static boolean settled;

	@Before
	public void login() throws Exception {
		// Every test first logs in on the gateway data under stubs/gateway/data; a test that needs
		// other data stops this gateway and calls login(File) again with a changed copy.
		login(new File("stubs/gateway/data"));
	}

	/**
	 * Can run twice in one test, since each call replaces app, gw, the settings and the cleared
	 * singletons.
	 */
	private void login(File data) throws Exception {
		if (!settled) {
			// a connect screen of an earlier test class may still post its delayed check (2 s)
			settled = true;
			// Six rounds of a real 500 ms sleep and a 3 s virtual idle give such a pending
			// callback time to run; anything it throws is swallowed so it cannot fail this test.
			for (int i = 0; i < 6; i++) {
				Thread.sleep(500);
				try {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
				} catch (RuntimeException e) {
				}
			}
		}
		app = RuntimeEnvironment.getApplication();
		// Registers the signing certificate and the mounted storage before any screen runs.
		StartApp.setUpHost(app);
		// the system binds the app's own time query service
		Intent timeQry = new Intent(TimeQryService.class.getName()).setPackage(app.getPackageName());
		// Maps the intent to the binder of a real TimeQryService, so the app's bind for that
		// intent reaches this instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(timeQry, new ComponentName(app, TimeQryService.class),
				Robolectric.buildService(TimeQryService.class, timeQry).create().get().onBind(timeQry));
		// Port 0 lets the gateway take a free port, read back with getPort(); its writable state
		// goes to a new temp directory on each call.
		gw = GatewayServer.start(0, data, Files.createTempDirectory("gw").toFile());
		// each test is a new process: no resources or favourites in memory, no VPN manager of an
		// earlier test's application
		FavoriteManager.release();
		// Nulls the static field named instance so the VPN manager built in an earlier test is not
		// reused.
		ReflectionHelpers.setStaticField(VpnConnectionManager.class, "instance", null);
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
		// The login has to end with result code 1, or the test fails before any screen starts.
		assertEquals(1, auth.getResultCode());
		// what AuthActivity.completeLogin keeps before it starts the main screen
		settings.put("twfid.twfid", new HttpConnect().getCookie(host, "TWFID"));
		settings.put("twfid.logout", false);
		settings.put("settings.userName", "alice");
		// The password is kept as PasswordCipher output, not as plain text.
		settings.put("settings.password", PasswordCipher.encrypt("wonder123"));
		settings.commit();
	}

	@After
	public void stop() {
		// the tab screens' program counter timers stop when they pause
		if (controller != null) {
			// Runs only if start() built the tab screen; dispatchPause(true) pauses its child
			// activities.
			controller.get().childActivityManager.dispatchPause(true);
		}
		gw.stop();
	}

	/** ResourceTabActivity as AuthActivity starts it, its load task done and the tip dialog answered. */
	private ResourceTabActivity start() throws Exception {
		// setup() runs create, start, postCreate, resume and visible, so the screen's load task
		// begins here.
		controller = Robolectric.buildActivity(ResourceTabActivity.class, new Intent(app, ResourceTabActivity.class)).setup();
		ResourceTabActivity act = controller.get();
		// The tag stays "Dummy" while loading runs; the loop gives up after 100 rounds of about 50
		// ms each and returns the activity even if the tab never switched.
		for (int i = 0; i < 100 && act.tabHost.getCurrentTabTag().equals("Dummy"); i++) {
			AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
			// Only the welcome tip from the gateway data gets an answer; other dialogs are left
			// open.
			if (tip != null && tip.isShowing() && "Welcome to the gateway stand-in.".equals(shadowOf(tip).getMessage().toString())) {
				tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			idle(50);
		}
		return act;
	}

	/**
	 * Alternates main-looper idles with real 50 ms sleeps so background threads can finish and
	 * post back; idle(300) runs six rounds plus a last idle, and idle(0) runs just that one idle.
	 */
	static void idle(long ms) throws Exception {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Tab contents are child activities, and the one shown is the one that childActivityManager
	 * holds as current.
	 */
	private static Activity top(ResourceTabActivity act) {
		return act.childActivityManager.getCurrentActivity();
	}

	/** Taps the row of the list that shows the text. */
	private static void tapRow(AdapterView<?> list, String text) throws Exception {
		for (int i = 0; i < list.getCount(); i++) {
			// The trailing comma in the pattern keeps "Web" from matching a row named like "Web
			// portal".
			if (list.getItemAtPosition(i).toString().contains("name=" + text + ",")) {
				// The position also serves as the row id.
				list.performItemClick(list.getChildAt(i), i, i);
				idle(300);
				return;
			}
		}
		// A name that is not found fails the test, with the adapter in the message.
		throw new AssertionError(text + " not in " + list.getAdapter());
	}

	private RcListActivity openGroup(ResourceTabActivity act, String group) throws Exception {
		// After the tap and its 300 ms wait, the group's RcListActivity has to be on top, or the
		// cast fails.
		tapRow((ListView) top(act).findViewById(R.id.grpListView), group);
		return (RcListActivity) top(act);
	}

	private static String names(AdapterView<?> list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Each item is a map, so two rows named Intranet portal and Wiki give "Intranet
			// portal;Wiki;".
			out.append(((Map) list.getItemAtPosition(i)).get("name")).append(';');
		}
		return out.toString();
	}

	/** The names in the icon page or the list, whichever the screen shows. */
	private static String shown(Activity screen) {
		ViewGroup pages = (ViewGroup) screen.findViewById(R.id.icon_mode_container);
		// Icon mode counts only when its layout is visible and holds at least one page, and then
		// only the first page is read; otherwise, as for a group without resources, the list is
		// read.
		if (screen.findViewById(R.id.icon_linearlayout).getVisibility() == View.VISIBLE && pages.getChildCount() > 0) {
			return names((AdapterView<?>) pages.getChildAt(0));
		}
		return names((ListView) screen.findViewById(R.id.rcListView));
	}

	@Test
	public void tabsAfterLoginListTheGroups() throws Exception {
		ResourceTabActivity act = start();
		assertEquals("RcGrp", act.tabHost.getCurrentTabTag());
		// Six tabs in all, and the fourth has to be enabled once login is done.
		assertEquals(6, act.tabHost.getTabWidget().getTabCount());
		assertTrue(act.tabHost.getTabWidget().getChildTabViewAt(3).isEnabled());
		ListView groups = (ListView) top(act).findViewById(R.id.grpListView);
		// The gateway data gives alice three groups, with Web first.
		assertEquals(3, groups.getCount());
		assertEquals("Web", ((TextView) groups.getChildAt(0).findViewById(R.id.grpNameTextView)).getText().toString());
		openGroup(act, "Web");
		// the More tab opens AboutActivity
		act.tabHost.getTabWidget().getChildTabViewAt(act.moreTabIndex).performClick();
		idle(300);
		assertEquals("More", act.tabHost.getCurrentTabTag());
		assertTrue(top(act) instanceof AboutActivity);
		// back on the resources tab, the group left open is shown again
		act.tabHost.getTabWidget().getChildTabViewAt(2).performClick();
		idle(300);
		assertEquals("Web", ((TextView) top(act).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void groupListsItsResourcesWithGatewayIconsInBothModes() throws Exception {
		ResourceTabActivity act = start();
		RcListActivity list = openGroup(act, "Remote apps");
		assertEquals("Remote apps", ((TextView) list.findViewById(R.id.title)).getText().toString());
		// A group opens in icon mode.
		assertTrue(list.iconMode);
		GridView page = (GridView) ((ViewGroup) list.findViewById(R.id.icon_mode_container)).getChildAt(0);
		assertEquals("Notepad;Desktop;Calculator;Old ledger;Lab desktops;Design desktop;", names(page));
		Drawable icon = null;
		// Icons load in the background; this polls the ResourceIcons cache for app.png up to 60
		// times, at least 3 s of real time.
		for (int i = 0; i < 60 && icon == null; i++) {
			idle(50);
			icon = ResourceIcons.getCachedIcon("app.png");
		}
		assertNotNull(icon);
		// Rebinding row 0 onto its existing view lets the adapter pick up the cached icon, and the
		// very same Drawable object has to appear.
		page.getAdapter().getView(0, page.getChildAt(0), page);
		assertSame(icon, ((ImageView) page.getChildAt(0).findViewById(R.id.pcview_app_image)).getDrawable());
		// rc_icon_mode switches between icon and list mode.
		list.findViewById(R.id.rc_icon_mode).performClick();
		idle(100);
		assertFalse(list.iconMode);
		assertEquals(View.VISIBLE, list.findViewById(R.id.list_parent).getVisibility());
		assertEquals("Notepad;Desktop;Calculator;Old ledger;Lab desktops;Design desktop;", names((ListView) list.findViewById(R.id.rcListView)));
	}

	@Test
	public void editInAGroupWithoutResources() throws Exception {
		// a fourth group that holds no resources, so its icon mode has no page
		Path data = Files.createTempDirectory("data");
		for (File f : new File("stubs/gateway/data").listFiles()) {
			if (f.isFile()) Files.copy(f.toPath(), data.resolve(f.getName()));
		}
		Path rc = data.resolve("resources.xml");
		// Adds group 4, named Empty, before group 3 in resources.xml and grants it to alice in
		// users.properties; both replacements depend on that exact text being in the files.
		Files.writeString(rc, Files.readString(rc).replace("<Group id=\"3\"", "<Group id=\"4\" name=\"Empty\" show_note=\"0\"/>\n  <Group id=\"3\""));
		Path users = data.resolve("users.properties");
		Files.writeString(users, Files.readString(users).replace("alice.groups=1,2,3", "alice.groups=1,2,3,4"));
		// The gateway of the setup login stops before login(File) starts another one on the
		// changed copy.
		gw.stop();
		login(data.toFile());
		RcListActivity list = openGroup(start(), "Empty");
		assertTrue(list.iconMode);
		// Edit mode disables the context menu, and the rc_icon_sucess button turns it on again
		// even with no page to edit.
		list.findViewById(R.id.rc_icon_editor).performClick();
		idle(100);
		assertTrue(list.contextMenuDisabled);
		list.findViewById(R.id.rc_icon_sucess).performClick();
		idle(100);
		assertFalse(list.contextMenuDisabled);
	}

	@Test
	public void iconPagesFlingAndTheirDotsFollow() throws Exception {
		// the Web group gets 11 more web resources: 13 icons, 12 to a page, two pages
		Path data = Files.createTempDirectory("data");
		for (File f : new File("stubs/gateway/data").listFiles()) {
			if (f.isFile()) Files.copy(f.toPath(), data.resolve(f.getName()));
		}
		StringBuilder more = new StringBuilder();
		for (int i = 0; i < 11; i++) {
			// Ids 100 to 110 and names Site 0 to Site 10, all in group 1, the Web group.
			more.append("<Rc id=\"" + (100 + i) + "\" name=\"Site " + i + "\" type=\"0\" svc=\"HTTP\" host=\"http://127.0.0.1:8080/" + i
					+ "\" note=\"\" rc_grp_id=\"1\" rc_logo=\"web.png\" app_path=\"\" enable_disguise=\"0\"/>\n");
		}
		Path rc = data.resolve("resources.xml");
		// Inserted before the closing Resource tag, so the new rows join the resources already
		// there.
		Files.writeString(rc, Files.readString(rc).replace("</Resource>", more + "</Resource>"));
		gw.stop();
		login(data.toFile());
		RcListActivity list = openGroup(start(), "Web");
		ScrollLayout pages = (ScrollLayout) list.findViewById(R.id.icon_mode_container);
		ViewGroup dots = (ViewGroup) list.findViewById(R.id.page_control);
		// Web's 2 resources plus 11 make 13, so the second page holds only the last one, Site 10.
		assertEquals(2, pages.getChildCount());
		assertEquals("1;0;", dots(dots));
		// A negative dx swipes from right to left, which moves to the next page and swaps the lit
		// dot.
		fling(list, -200);
		assertEquals(1, pages.getCurrentPage());
		assertEquals("Site 10;", names((AdapterView<?>) pages.getChildAt(1)));
		assertEquals("0;1;", dots(dots));
		fling(list, 200);
		assertEquals(0, pages.getCurrentPage());
		assertEquals("1;0;", dots(dots));
	}

	/** 1 for the dot of the page shown, 0 for the others. */
	private static String dots(ViewGroup dots) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < dots.getChildCount(); i++) {
			// The lit dot is told apart by the resource its drawable was created from:
			// es_paging_over marks the page shown.
			int res = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
			out.append(res == R.drawable.es_paging_over ? 1 : 0).append(';');
		}
		return out.toString();
	}

	/** A quick horizontal swipe across the middle of the icon page. */
	private static void fling(Activity screen, int dx) throws Exception {
		View page = screen.findViewById(R.id.icon_mode_container);
		int[] at = new int[2];
		page.getLocationInWindow(at);
		// The swipe starts dx/2 to one side of the centre and ends dx/2 past it; e.g. at x 0,
		// width 480 and dx -200, x runs 340, 240 and then 140.
		float x = at[0] + page.getWidth() / 2f - dx / 2f, y = at[1] + page.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down, move and up come 20 ms apart and share one down time, so dx pixels pass in 40 ms.
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2f, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
		idle(100);
	}

	@Test
	public void searchFindsANameAndNothingForAnother() throws Exception {
		ResourceTabActivity act = start();
		RcListActivity list = openGroup(act, "Web");
		EditText key = (EditText) list.findViewById(R.id.rc_search_key);
		// Enter runs the search, which reaches past the open group: "note" finds Notepad, a
		// resource of Remote apps, regardless of case.
		key.performClick();
		key.setText("note");
		key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle(100);
		assertEquals("Notepad;", names((ListView) list.findViewById(R.id.rcListView)));
		key.setText("printer");
		key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle(100);
		assertEquals("", names((ListView) list.findViewById(R.id.rcListView)));
		// Cancel ends the search and shows the Web group's own two resources again.
		list.findViewById(R.id.rc_icon_cancel).performClick();
		idle(100);
		assertEquals("Intranet portal;Wiki;", names((ListView) list.findViewById(R.id.rcListView)));
	}

	@Test
	public void typedUrlOpensInTheBrowser() throws Exception {
		ResourceTabActivity act = start();
		Activity groups = top(act);
		((EditText) groups.findViewById(R.id.globalUrlEditText)).setText("intranet.example/docs");
		groups.findViewById(R.id.globalUrlImageButton).performClick();
		idle(100);
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://intranet.example/docs", browser.getDataString());
	}

	@Test
	public void webResourceAsksTheBrowserForItsUrlAndGoesToHistory() throws Exception {
		ResourceTabActivity act = start();
		RcListActivity list = openGroup(act, "Web");
		tapRow((ListView) list.findViewById(R.id.rcListView), "Wiki");
		// Tapping the web row starts a VIEW intent for the browser rather than a screen of the
		// app.
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://127.0.0.1:8443/wiki", browser.getDataString());
		// the visit is listed under History on the Favorite tab
		act.tabHost.setCurrentTabByTag("Favorite");
		idle(100);
		top(act).findViewById(R.id.btn_history).performClick();
		idle(100);
		assertEquals("Wiki;", shown(top(act)));
	}

	@Test
	public void favouriteAddedIsListedAfterRestartAndRemoved() throws Exception {
		ResourceTabActivity act = start();
		RcListActivity list = openGroup(act, "Web");
		ListView rows = (ListView) list.findViewById(R.id.rcListView);
		// Menu info for row 1, which is Wiki in this list; with item id 1 the context handler adds
		// the row to the favourites, as the favorite_success toast confirms.
		final AdapterView.AdapterContextMenuInfo wiki = new AdapterView.AdapterContextMenuInfo(rows.getChildAt(1), 1, 1);
		RoboMenuItem add = new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return wiki;
			}
		};
		list.onContextItemSelected(add);
		assertEquals(app.getString(R.string.favorite_success), ShadowToast.getTextOfLatestToast());
		// Tearing down the screen and releasing FavoriteManager leaves only what was written to
		// disk.
		controller.pause().stop().destroy();
		// a new process: the favourites come from the disk
		FavoriteManager.release();
		act = start();
		// Once a favourite is saved, the tab screen opens on Favorite instead of RcGrp.
		assertEquals("Favorite", act.tabHost.getCurrentTabTag());
		FavoriteActivity favorites = (FavoriteActivity) top(act);
		assertEquals("Wiki;", shown(favorites));
		// the list mode has the stars
		if (favorites.findViewById(R.id.icon_linearlayout).getVisibility() == View.VISIBLE) {
			favorites.findViewById(R.id.rc_icon_mode).performClick();
		}
		ListView listed = (ListView) favorites.findViewById(R.id.rcListView);
		// edit mode: the star removes it
		favorites.findViewById(R.id.rc_icon_editor).performClick();
		idle(100);
		// Row 0 is the only favourite, Wiki, and tapping its star in edit mode empties the stored
		// list.
		listed.getChildAt(0).findViewById(R.id.ic_list_favor).performClick();
		idle(100);
		assertTrue(FavoriteManager.getInstance().getFavorites().isEmpty());
	}

	@Test
	public void favouritesStopAt64() throws Exception {
		ResourceTabActivity act = start();
		RcListActivity list = openGroup(act, "Web");
		// Adds 64 favourites directly, each a map with just an id, and every one of these adds has
		// to succeed.
		for (int i = 0; i < 64; i++) {
			Map<String, String> rc = new HashMap<String, String>();
			rc.put("id", "x" + i);
			assertTrue(FavoriteManager.getInstance().addFavorite(rc));
		}
		ListView rows = (ListView) list.findViewById(R.id.rcListView);
		final AdapterView.AdapterContextMenuInfo wiki = new AdapterView.AdapterContextMenuInfo(rows.getChildAt(1), 1, 1);
		list.onContextItemSelected(new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return wiki;
			}
		});
		// The 65th add, Wiki through the menu, is refused with the limit message formatted with
		// 64, and the count stays at 64.
		assertEquals(app.getString(R.string.favorite_limit, 64), ShadowToast.getTextOfLatestToast());
		assertEquals(64, FavoriteManager.getInstance().getFavorites().size());
	}

	@Test
	public void pptpResourcePromptsAndOpensItsHelpPage() throws Exception {
		ResourceTabActivity act = start();
		RcListActivity list = openGroup(act, "Tunnels");
		// Switches to list mode so the rows can be tapped by name.
		list.findViewById(R.id.rc_icon_mode).performClick();
		// a phone without the platform VPN service (API 13) takes the PPTP way
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
		try {
			tapRow((ListView) list.findViewById(R.id.rcListView), "Office VPN");
		} finally {
			// The finally block restores SDK_INT to 35 even when the tap fails, so later steps and
			// tests see that level.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.rcnav_cs_start_pptp_tip), shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(300);
		Activity help = top(act);
		assertTrue(help instanceof PPTPHelpActivity);
		// The help screen shows the gateway host as the PPTP server.
		assertEquals("127.0.0.1", ((TextView) help.findViewById(R.id.text_server)).getText().toString());
		help.findViewById(R.id.btn_help).performClick();
		idle(100);
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString(), page.getDataString().contains("/com/pptphelp/androidpptp_cs_help.html"));
		help.findViewById(R.id.btn_done).performClick();
		idle(100);
		// Done closes the help screen and returns to the Tunnels group.
		assertEquals("Tunnels", ((TextView) top(act).findViewById(R.id.title)).getText().toString());
		// below API 11 the app starts the tunnel itself through the old VPN API; the web
		// resource behind it opens once it is up
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
		try {
			tapRow((ListView) list.findViewById(R.id.rcListView), "Office intranet");
			prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.rcnav_bs_start_pptp_tip), shadowOf(prompt).getMessage().toString());
			prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle(300);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
		// The old API path ends with the manager connected, the latest dialog closed and the
		// intranet URL opened.
		assertEquals(VpnState.CONNECTED, VpnConnectionManager.getInstance().getState());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("http://127.0.0.1:8080/intranet", shadowOf(app).getNextStartedActivity().getDataString());
		// The options menu, created and prepared while the tunnel is up, offers the PPTP
		// disconnect item; clicking it brings the manager back to IDLE.
		RoboMenu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		act.onPrepareOptionsMenu(menu);
		assertEquals(app.getString(R.string.rcnav_disconnect_pptp), menu.findItem(R.id.disconnect_PPTP).getTitle().toString());
		shadowOf(act).clickMenuItem(R.id.disconnect_PPTP);
		idle(100);
		assertEquals(VpnState.IDLE, VpnConnectionManager.getInstance().getState());
	}

	@Test
	public void logoutReturnsToConnectAndTheGatewayDropsTheSession() throws Exception {
		ResourceTabActivity act = start();
		// The session cookie that login saved, replayed at the end against the gateway.
		String twfid = (String) SettingsStore.getInstance().get("twfid.twfid");
		// the menu's exit and the back key on the groups both ask first
		shadowOf(act).clickMenuItem(R.id.exitMenu);
		idle(100);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.query_logout), shadowOf(ask).getMessage().toString());
		// The first dialog is closed without an answer so that the back key raises its own.
		ask.dismiss();
		top(act).onBackPressed();
		idle(100);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals(app.getString(R.string.query_logout), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent next = null;
		// Logout finishes in the background, so this polls up to 60 rounds and skips any started
		// intent that names no component.
		for (int i = 0; i < 60 && next == null; i++) {
			idle(50);
			for (Intent it = shadowOf(app).getNextStartedActivity(); it != null && next == null; it = shadowOf(app).getNextStartedActivity()) {
				next = it.getComponent() != null ? it : null;
			}
		}
		assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(act.isFinishing());
		// Replaying the old cookie on rclist.csp now has to get 403 Forbidden.
		HttpURLConnection old = (HttpURLConnection) new URL("https://127.0.0.1:" + gw.getPort() + "/por/rclist.csp").openConnection();
		old.setRequestProperty("Cookie", "TWFID=" + twfid);
		assertEquals(403, old.getResponseCode());
	}
}
