/*
 * Robolectric tests of the app store screen against a local GatewayServer that serves a per-test
 * copy of its data folder on a free port. Each test logs in through AuthSession, then opens
 * AppStoreActivity directly or through the tab screen, and drives it with clicks, touches and
 * package broadcasts. Downloads and gateway calls run on other threads, so waitFor and settle
 * alternate between idling the main looper and short sleeps. The checks use the item status
 * numbers the tests observe: 0 with Install, 3 while downloading, 4 once handed to the installer,
 * 1 with Open, and 6 for a package signed by another.
 */
package com.garsadex.vpn.client.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;


import com.garsadex.vpn.client.phone.appstore.AppStoreActivity;
import com.garsadex.vpn.client.service.appstore.AppInfo;
import com.garsadex.vpn.client.service.appstore.AppListManager;
import com.garsadex.vpn.client.service.auth.AuthSession;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.timeqry.TimeQryService;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import gateway.GatewayServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The AppStore tab after a login, against the gateway stand-in's store. */
@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {
	private Application app;
	private GatewayServer gw;
	/**
	 * The per-test copy of the server's data; tests edit its properties files and delete its APK
	 * to change what the server returns.
	 */
	private File data;
	/**
	 * Set only by open(); tearDown closes it only when present, so screens built by mainScreen are
	 * not closed there.
	 */
	private ActivityController<AppStoreActivity> controller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartApp.setUpHost(app);
		// A fresh process: the app's statics as they start.
		ResourceTabActivity.appStoreReady = false;
		ResourceTabActivity.appStoreLoaded = false;
		// The app-list manager is dropped so a list loaded in an earlier test is not reused.
		AppListManager.releaseInstance();
		// The stand-in's data is copied so a test may change its app list.
		Path from = new File("stubs/gateway/data").toPath();
		// Files.walk yields each folder before its contents, so every target folder exists before
		// its files are copied into it.
		data = Files.createTempDirectory("gwdata").toFile();
		try (var paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path to = data.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to);
			}
		}
		// Port 0 lets the system pick a free port; login builds its URL from gw.getPort().
		gw = GatewayServer.start(0, data, Files.createTempDirectory("gwrun").toFile());
		// All-files access granted.
		int uid = app.getApplicationInfo().uid;
		shadowOf(app.getPackageManager()).setPackagesForUid(uid, app.getPackageName());
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode("android:manage_external_storage", uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// On Wi-Fi (a connect screen left by an earlier test would otherwise pop its mobile-data hint).
		network(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void tearDown() {
		// The lifecycle is run down in order pause, stop, destroy before the server stops.
		if (controller != null) controller.pause().stop().destroy();
		gw.stop();
	}

	/** The login as AuthActivity does it: pre-auth, password, then the session kept as completeLogin keeps it. */
	private void login(String user, String password) {
		SettingsStore s = SettingsStore.getInstance();
		// The host uses https on the loopback address with the port the server picked.
		String host = "https://127.0.0.1:" + gw.getPort();
		s.putValue("global_host", host);
		s.putValue("global_url", host);
		AuthSession.getInstance(1);
		Bundle props = new Bundle();
		props.putString("userName", user);
		props.putString("password", password);
		AuthSession login = AuthSession.create(1);
		login.authenticate(props);
		// Result code 1 is taken as a successful login; any other code fails the test here, before
		// any session setting is stored.
		assertEquals(1, login.getResultCode());
		// Saving the TWFID cookie and twfid.logout false is what TaskScheduler.start reads as an
		// open session; requestResources then sends this cookie.
		s.put("twfid.twfid", new HttpConnect().getCookie(host, "TWFID"));
		s.put("twfid.logout", false);
		s.put("settings.userName", user);
		s.commit();
	}

	/** An app the host's package manager has installed, with a launcher activity. */
	private void installOnHost(String pkg, String label, int versionCode, Signature... signatures) {
		// With no signatures passed, the varargs array is empty, and the package is treated as the
		// store's own app.
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.nonLocalizedLabel = label;
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.applicationInfo = ai;
		info.signatures = signatures;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		// The launcher filter lets a launch lookup find pkg.Main, the component the launch tests
		// expect to start.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Replaces the active network with a connected one of the given type; TYPE_MOBILE leads a
		// download click to the mobile-data prompt.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
	}

	private static void waitFor(BooleanSupplier done) throws Exception {
		// Runs at most 200 rounds of 25 ms, about 5 s, and returns without failing on timeout, so
		// the following assertion reports the failure; the last idle runs work posted during the
		// final round.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets posted work and running threads go on for a while. */
	private static void settle(long ms) throws Exception {
		// Waits a fixed time whatever the state, for checks that something did not happen or that
		// work has ended.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The store as the AppStore tab starts it, once its list has come. */
	private AppStoreActivity open() throws Exception {
		// setup() takes the activity through create, start and resume; open then waits until the
		// adapter holds at least one app.
		controller = Robolectric.buildActivity(AppStoreActivity.class, new Intent(app, AppStoreActivity.class)).setup();
		AppStoreActivity store = controller.get();
		ListView list = store.findViewById(R.id.lv_apps_list);
		waitFor(() -> list.getAdapter().getCount() > 0);
		return store;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A row of the "All apps" tab. */
	private static View row(AppStoreActivity store, int i) throws Exception {
		((RadioButton) store.findViewById(R.id.rb_all)).setChecked(true);
		ListView list = store.findViewById(R.id.lv_apps_list);
		// getChildCount counts rows laid out on screen, not adapter items, so this waits until row
		// i exists as a view.
		waitFor(() -> list.getChildCount() > i);
		return list.getChildAt(i);
	}

	private static Object icon(View row) {
		// Returns the bitmap width boxed as an Integer, so callers compare it with equals(48) and
		// assertEquals(48, ...).
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.apps_item_icon)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void listShowsAppsWithIconVersionAndUpdateBadge() throws Exception {
		// An installed copy with version code 11 makes the row offer Update and marks the All apps
		// button.
		installOnHost("com.example.notes", "Notes", 11);
		login("alice", "wonder123");
		AppStoreActivity store = open();
		// The installed tab shows first; its "All apps" button carries the update dot.
		assertTrue(((RadioButton) store.findViewById(R.id.rb_installed)).isChecked());
		// Index 2 of the compound drawables is the right-hand one; a non-null drawable there is
		// the update dot.
		assertNotNull(((RadioButton) store.findViewById(R.id.rb_all)).getCompoundDrawables()[2]);
		View row = row(store, 0);
		assertEquals("Notes", text(row, R.id.apps_item_name));
		// The expected text keeps the full-width parentheses exactly as the row renders them.
		assertEquals("Version: 1.2（331 B）", text(row, R.id.apps_item_version_size));
		assertEquals(app.getString(R.string.appstore_update), text(row, R.id.apps_item_action));
		// The stand-in's icon (48 px) replaces the default one once loaded.
		ListView list = store.findViewById(R.id.lv_apps_list);
		// The row first shows a default image; this waits for the 48-pixel bitmap loaded from the
		// server.
		waitFor(() -> icon(list.getChildAt(0)).equals(48));
		assertEquals(48, icon(list.getChildAt(0)));
	}

	private void setStoreOption(String text) throws Exception {
		File props = new File(data, "apps.properties");
		// Appends a line to apps.properties while the server runs; unlike the users.properties
		// edit in storeTabIsLocked..., no restart follows.
		Files.writeString(props.toPath(), Files.readString(props.toPath()) + "\n" + text + "\n");
	}

	private static AppInfo item(AppStoreActivity store, int i) {
		return (AppInfo) ((ListView) store.findViewById(R.id.lv_apps_list)).getAdapter().getItem(i);
	}

	private File[] downloaded() {
		// When the downloads folder does not exist, listFiles gives null; an empty array lets the
		// length checks still read 0.
		File[] files = new File(android.os.Environment.getExternalStoragePublicDirectory(
				android.os.Environment.DIRECTORY_DOWNLOADS), "appstore").listFiles();
		return files == null ? new File[0] : files;
	}

	private int installSessions() {
		// A finished download is expected to open exactly one PackageInstaller session; 0 means
		// nothing was handed to the installer.
		return app.getPackageManager().getPackageInstaller().getAllSessions().size();
	}

	private static MotionEvent touch(int action, float y) {
		// Builds a touch at x 50 and the given y, with down time and event time both set to now.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 50, y, 0);
	}

	@Test
	public void pullToRefreshShowsTheChangedList() throws Exception {
		login("alice", "wonder123");
		AppStoreActivity store = open();
		// With no app installed on the host, the screen starts on All apps rather than on the
		// installed tab.
		assertTrue(((RadioButton) store.findViewById(R.id.rb_all)).isChecked());
		ListView list = store.findViewById(R.id.lv_apps_list);
		assertEquals(1, list.getAdapter().getCount());
		// The new list has two apps; the second reuses the first app's APK and icon files.
		setStoreOption("apps=notes,todo\napp.todo.name=Todo\napp.todo.version=2.0\napp.todo.packageName=com.example.todo\n"
				+ "app.todo.apk=notes.apk\napp.todo.icon=notes.png");
		// A press near the top, two moves down to y 600 and a release is the pull gesture that
		// makes the list load again.
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300));
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 600));
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 600));
		// Two rows mean the reloaded list has replaced the single-app one.
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("Todo", text(list.getChildAt(1), R.id.apps_item_name));
	}

	@Test
	public void downloadOnMobileDataAsksThenWritesTheApkAndAsksTheInstaller() throws Exception {
		login("alice", "wonder123");
		AppStoreActivity store = open();
		View action = row(store, 0).findViewById(R.id.apps_item_action);
		// Switching to mobile data after the list has loaded makes the click ask first.
		network(ConnectivityManager.TYPE_MOBILE);
		action.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.network_notify_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> installSessions() == 1);
		assertEquals(1, installSessions());
		// Status 4 follows writing the APK and opening the install session.
		assertEquals(4, item(store, 0).getStatus());
		// The file at the item's APK path must match the server's APK byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(data, "apps/notes.apk").toPath()),
				Files.readAllBytes(new File(item(store, 0).getApkPath()).toPath()));
		// The installer has put the package on the phone and says so.
		installOnHost("com.example.notes", "Notes", 12);
		// The package-added broadcast, with the package: URI, moves the item to status 1 and the
		// button to Open.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
		waitFor(() -> item(store, 0).getStatus() == 1);
		assertEquals(app.getString(R.string.appstore_execute), text(row(store, 0), R.id.apps_item_action));
	}

	@Test
	public void cancelStopsTheDownloadAndResetsTheRow() throws Exception {
		// A 1500 ms server delay keeps the download running long enough to cancel it.
		setStoreOption("download_delay=1500");
		login("alice", "wonder123");
		AppStoreActivity store = open();
		Button action = row(store, 0).findViewById(R.id.apps_item_action);
		action.performClick();
		// On Wi-Fi the click starts the download without any dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		waitFor(() -> action.getText().equals(app.getString(R.string.appstore_cancel)));
		assertEquals(app.getString(R.string.appstore_cancel), action.getText().toString());
		// The same button, now labelled Cancel, stops the download.
		action.performClick();
		// The row is checked well before the delay ends; the later 1800 ms wait outlasts it, so a
		// download that kept running would leave a file or an install session.
		settle(200);
		assertEquals(app.getString(R.string.appstore_install), text(row(store, 0), R.id.apps_item_action));
		assertEquals(View.INVISIBLE, row(store, 0).findViewById(R.id.apps_item_progress).getVisibility());
		settle(1800);
		assertEquals(0, item(store, 0).getStatus());
		assertEquals(0, installSessions());
		assertEquals(0, downloaded().length);
	}

	@Test
	public void appTheHostHasInstalledShowsOpenAndLaunches() throws Exception {
		// Version code 12 with no signatures counts as the store app already installed, so the row
		// offers Open.
		installOnHost("com.example.notes", "Notes", 12);
		login("alice", "wonder123");
		AppStoreActivity store = open();
		View row = row(store, 0);
		assertEquals(app.getString(R.string.appstore_execute), text(row, R.id.apps_item_action));
		row.findViewById(R.id.apps_item_action).performClick();
		// The click starts the launcher activity that installOnHost registered for the package.
		Intent launched = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), launched.getComponent());
	}

	@Test
	public void installedTabIsAPagedGridWhoseAppsLaunch() throws Exception {
		for (int i = 0; i < 40; i++) {
			// Forty packages, appa0 to appd9, labelled App A0 to App D9, fill more than one grid
			// page.
			installOnHost("com.example.app" + (char) ('a' + i / 10) + (i % 10), "App " + (char) ('A' + i / 10) + (i % 10), 1);
		}
		login("alice", "wonder123");
		AppStoreActivity store = open();
		assertTrue(((RadioButton) store.findViewById(R.id.rb_installed)).isChecked());
		android.support.v4.view.ViewPager pager = store.findViewById(R.id.installed_pager);
		// The page count is known only after the installed apps are loaded, so the test waits for
		// more than one page.
		waitFor(() -> pager.getAdapter().getCount() > 1);
		int pages = pager.getAdapter().getCount();
		assertTrue("pages: " + pages, pages > 1);
		// findViewById returns the first grid found, the first page, whose first two cells are App
		// A0 and App A1.
		GridView grid = pager.findViewById(R.id.installed_grid);
		assertEquals("App A0", ((TextView) grid.getChildAt(0)).getText().toString());
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals(new ComponentName("com.example.appa1", "com.example.appa1.Main"),
				shadowOf(app).getNextStartedActivity().getComponent());
	}

	/** The main screen as AuthActivity starts it after the login; its store tab view. */
	private ResourceTabActivity mainScreen() throws Exception {
		// The host binds the time-query service the main screen asks for.
		Intent timeQry = new Intent(TimeQryService.class.getName()).setPackage(app.getPackageName());
		// Binding the time-query intent returns the binder of a TimeQryService that Robolectric
		// built.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(timeQry, new ComponentName(app, TimeQryService.class),
				Robolectric.buildService(TimeQryService.class, timeQry).create().get().onBind(timeQry));
		ResourceTabActivity tabs = Robolectric.buildActivity(ResourceTabActivity.class, new Intent(app, ResourceTabActivity.class)).setup().get();
		// The tab screen makes its gateway calls after setup; 1.5 s is left for them before the
		// tabs are checked.
		settle(1500);
		return tabs;
	}

	private static View storeTab(ResourceTabActivity tabs) {
		TabHost host = tabs.findViewById(android.R.id.tabhost);
		for (int i = 0; i < host.getTabWidget().getTabCount(); i++) {
			View tab = host.getTabWidget().getChildTabViewAt(i);
			TextView label = tab.findViewById(R.id.text);
			// The store tab is found by its label text, not by position.
			if (label != null && label.getText().toString().equals(tab.getContext().getString(R.string.appstore_tab))) return tab;
		}
		throw new AssertionError("no store tab");
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Sends a down and an up 50 ms apart at (1, 1), then idles the looper so the click is
		// handled before the caller checks.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void storeTabIsLockedWhenTheGatewayRefusesTheStore() throws Exception {
		File users = new File(data, "users.properties");
		// Turns the store off for the user. The server is started again on a new port with the
		// edited file, and login then uses that port.
		Files.writeString(users.toPath(), Files.readString(users.toPath()) + "\nalice.appstore=off\n");
		gw.stop();
		gw = GatewayServer.start(0, data, Files.createTempDirectory("gwrun").toFile());
		login("alice", "wonder123");
		ResourceTabActivity tabs = mainScreen();
		View tab = storeTab(tabs);
		waitFor(() -> !tab.isEnabled());
		// A locked tab shows the disabled text colour.
		assertEquals(app.getColor(R.color.ui_disable_font), ((TextView) tab.findViewById(R.id.text)).getCurrentTextColor());
		tap(tab);
		// Tapping the disabled tab must leave another tab current.
		assertTrue(!"AppStore".equals(((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTabTag()));
	}

	@Test
	public void logoutStopsTheDownloads() throws Exception {
		setStoreOption("download_delay=1000");
		login("alice", "wonder123");
		ResourceTabActivity tabs = mainScreen();
		View tab = storeTab(tabs);
		// The tab counts as unlocked once it is enabled and its label has the normal gray colour.
		waitFor(() -> tab.isEnabled() && ((TextView) tab.findViewById(R.id.text)).getCurrentTextColor() == app.getColor(R.color.ui_gray));
		tap(tab);
		assertEquals("AppStore", ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		// The store activity hosted in the tab comes from the tab screen's child-activity manager.
		AppStoreActivity store = (AppStoreActivity) tabs.childActivityManager.getActivity("AppStore");
		ListView list = store.findViewById(R.id.lv_apps_list);
		waitFor(() -> list.getChildCount() > 0);
		list.getChildAt(0).findViewById(R.id.apps_item_action).performClick();
		// Status 3 right after the click means the delayed download is running when logout comes.
		assertEquals(3, item(store, 0).getStatus());
		// After logging out mid-download, 1.5 s covers the 1000 ms delay; no install session or
		// file may appear.
		tabs.logout(1);
		settle(1500);
		assertEquals(0, installSessions());
		assertEquals(0, downloaded().length);
	}

	@Test
	public void noNetworkStartsNoDownloadAndAFailedDownloadResetsTheRow() throws Exception {
		login("alice", "wonder123");
		AppStoreActivity store = open();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the click only shows the network-error toast and the status
		// stays 0.
		shadowOf(cm).setActiveNetworkInfo(null);
		row(store, 0).findViewById(R.id.apps_item_action).performClick();
		assertEquals(app.getString(R.string.connect_error_network), ShadowToast.getTextOfLatestToast());
		assertEquals(0, item(store, 0).getStatus());
		// On Wi-Fi, but the stand-in has lost the APK: the row goes back to Install.
		network(ConnectivityManager.TYPE_WIFI);
		// Deleting the APK makes the download request fail; the item goes from 3 back to 0, shows
		// Install and leaves no file or session.
		new File(data, "apps/notes.apk").delete();
		row(store, 0).findViewById(R.id.apps_item_action).performClick();
		assertEquals(3, item(store, 0).getStatus());
		waitFor(() -> item(store, 0).getStatus() != 3);
		assertEquals(0, item(store, 0).getStatus());
		assertEquals(app.getString(R.string.appstore_install), text(row(store, 0), R.id.apps_item_action));
		assertEquals(0, installSessions());
		assertEquals(0, downloaded().length);
	}

	@Test
	public void aPackageSignedByAnotherIsNotTakenForTheStoreApp() throws Exception {
		// A package with the store app's name but a different signature gets status 6 and keeps
		// Install. A package-added broadcast for it leaves the status at 6.
		installOnHost("com.example.notes", "Notes", 12, new Signature("0102030405"));
		login("alice", "wonder123");
		AppStoreActivity store = open();
		assertEquals(6, item(store, 0).getStatus());
		assertEquals(app.getString(R.string.appstore_install), text(row(store, 0), R.id.apps_item_action));
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
		settle(200);
		assertEquals(6, item(store, 0).getStatus());
	}
}
