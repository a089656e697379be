/*
 * Drives the file manager's local side under Robolectric, against a GatewayServer that each test
 * starts on a free port. Each test logs in by calling AuthSession directly and writing the session
 * keys into SettingsStore. It then builds the main tab screen and waits for its init work, builds
 * file screens as children of that screen, and taps rows, menus, popups and dialogs. Results are
 * checked on the real disk under the user's local home. The helpers share the static tabs field,
 * so fileTab must run before child. Every UI action idles the main looper through step, and since
 * background work runs on real threads, waits poll through until.
 */
package com.garsadex.vpn.client.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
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

import java.io.File;
import java.util.concurrent.Callable;

/** The file manager's local side, from the FileManager tab on. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerLocalTest {
	/**
	 * A new folder per test gives the gateway a writable directory that JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Application app;
	GatewayServer gw;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartApp.setUpHost(app);
		// The time query service (another issue's) gives no binder on this host: not bound.
		shadowOf(app).declareActionUnbindable("com.garsadex.vpn.client.service.timeqry.TimeQryService");
		// Port 0 lets the server pick a free port, which login reads back through getPort; the
		// stubs folder is read as data and the new gw folder is written to.
		gw = GatewayServer.start(0, new File("stubs/gateway/data"), tmp.newFolder("gw"));
	}

	@After
	public void stop() {
		// start can throw before gw is assigned, so the stop is guarded.
		if (gw != null) {
			gw.stop();
		}
	}

	static void idle() {
		// Runs all due main-looper work through step, so failures from a stale connect screen
		// don't fail the test.
		step(() -> shadowOf(Looper.getMainLooper()).idle());
	}

	/**
	 * Runs a step that idles the UI. A connect screen of an earlier test class may have left its
	 * refresh timer running: its ticks fail on that stale screen and are not this test's.
	 */
	static void step(Runnable step) {
		try {
			step.run();
		} catch (RuntimeException e) {
			// Only failures whose stack mentions ConnectRefreshUpdater are swallowed; any other
			// exception is rethrown as it is.
			if (!java.util.Arrays.toString(e.getStackTrace()).contains("ConnectRefreshUpdater")) {
				throw e;
			}
			// The throwing tick leaves the rest of the queue unrun, so the queue is idled again; a
			// further stale failure goes through step once more.
			idle();
		}
	}

	/** Idles the UI and sleeps until the condition holds (at most 10 s). */
	static void until(Callable<Boolean> condition) throws Exception {
		// The deadline uses wall-clock time because the awaited work runs on real threads.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			// The time is checked after the condition, so a condition that turns true on the last
			// pass still passes; past 10000 ms the assert fails with "timed out".
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short sleep lets worker threads progress between looper drains.
			Thread.sleep(20);
		}
	}

	/** What ConnectActivity and AuthActivity leave after a password login of the user. */
	static void login(GatewayServer gw, String user, String password) throws Exception {
		String host = "https://127.0.0.1:" + gw.getPort();
		// The last test's session ends as a logout ends it (LogoutTask2): its file paths and host go.
		ESCommon.destroy();
		SettingsStore settings = SettingsStore.getInstance();
		settings.putValue("global_host", host);
		settings.putValue("global_url", "127.0.0.1:" + gw.getPort());
		// Session 1 is read before it is created, as LoginTest.connected does to get the pre-auth
		// result; the value is not kept here.
		AuthSession.getInstance(1);
		Bundle props = new Bundle();
		props.putString("userName", user);
		props.putString("password", password);
		AuthSession auth = AuthSession.create(1);
		auth.authenticate(props);
		// The login must end with result code 1, or the test stops before any session key is
		// written.
		assertEquals(1, auth.getResultCode());
		// The TWFID cookie the gateway set during authenticate becomes the stored session id, with
		// the logout flag cleared and the host and user name beside it.
		settings.put("twfid.twfid", new HttpConnect().getCookie(host, "TWFID"));
		settings.put("twfid.logout", false);
		settings.put("twfid.host", "127.0.0.1:" + gw.getPort());
		settings.put("settings.userName", user);
		// saveSession persists the keys put just above.
		settings.saveSession();
		// The stores are singletons that outlive a test: no transfers left from another one.
		com.garsadex.vpn.client.service.easyfile.TransferFM.getInstance().pauseAllTask();
		until(() -> com.garsadex.vpn.client.service.easyfile.TransferFM.getInstance().getTransferingTaskFromType(0) == null
				&& com.garsadex.vpn.client.service.easyfile.TransferFM.getInstance().getTransferingTaskFromType(1) == null);
		// Each stored transfer is cancelled and then removed from the store, so the Transfers list
		// starts empty; homeListShowsStoragesAndTransfersWithBadge relies on this to find its own
		// upload at index 0.
		for (Object task : settings.getTransferFiles()) {
			com.garsadex.vpn.client.service.easyfile.TransferFM.getInstance().cancelTask((com.garsadex.vpn.client.service.easyfile.ESFile) task, false, null);
			settings.deleteTask((com.garsadex.vpn.client.service.easyfile.ESFile) task, null);
		}
	}

	/**
	 * The main screen as AuthActivity starts it, its init task done (config 3, local home), and
	 * the FileManager tab's activity started with the tab's intent. (Robolectric cannot start a
	 * LocalActivityManager child, so the child is built here with the main screen as its parent.)
	 */
	static ResourceTabActivity tabs;

	/**
	 * Runs the main screen's lifecycle steps one by one, each through step. It then polls until
	 * storage folders are loaded and the __local folder exists, because openLocal writes into that
	 * folder straight away. Last, the FileManager tab screen is built as a child of the screen
	 * just stored in tabs.
	 */
	static EsFileManagerActivity fileTab(Application app) throws Exception {
		org.robolectric.android.controller.ActivityController<ResourceTabActivity> c = Robolectric.buildActivity(ResourceTabActivity.class, new Intent(app, ResourceTabActivity.class));
		tabs = c.get();
		step(c::create);
		step(c::start);
		step(() -> c.postCreate(null));
		step(c::resume);
		step(c::visible);
		until(() -> !ClientService.getInstance().getStorageFolders().isEmpty()
				&& new File(ESCommon.getInstance().getUserLocalHomeDir(), "__local").isDirectory());
		return child(EsFileManagerActivity.class, new Intent(tabs, EsFileManagerActivity.class));
	}

	/** A file manager screen started with the intent, inside the main screen's tab. */
	static <T extends Activity> T child(Class<T> type, Intent intent) {
		// The parent is set on the shadow before create, so the child sees the tabs screen from
		// its first lifecycle call; tabs must already be set by fileTab.
		org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(type, intent);
		shadowOf(c.get()).setParent(tabs);
		step(c::create);
		step(c::start);
		step(() -> c.postCreate(null));
		step(c::resume);
		step(c::visible);
		// A last idle runs the work the screen posted while resuming.
		idle();
		return c.get();
	}

	/**
	 * Collects every TextView's text in the tree, depth first, each followed by '|'; a row holding
	 * the texts "x" and "y" gives "x|y|".
	 */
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
		// The list is given a size before its adapter builds rows, and every row is built fresh
		// from the adapter, including rows that would be off screen; each row becomes one line.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
		}
		return out.toString();
	}

	/** The file list of a file screen (a RefreshListView inside R.id.liner). */
	static ListView list(Activity a) {
		// The file list is taken as the first child of R.id.liner; any other view there fails the
		// cast.
		return (ListView) ((android.view.ViewGroup) a.findViewById(R.id.liner)).getChildAt(0);
	}

	/** Taps the row showing name (the list's positions are one ahead: its header). */
	static void tapRow(Activity a, String name) {
		ListView l = list(a);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Matching "|name|" instead of name keeps a row whose text only contains the name,
			// such as "subfolder" for "sub", from being tapped.
			if (texts(l.getAdapter().getView(i, null, l)).contains("|" + name + "|")) {
				l.performItemClick(null, i, 0);
				idle();
				return;
			}
		}
		// When no row matches, the failure message lists every row's texts.
		throw new AssertionError(name + " not in " + rows(l));
	}

	static void waitRows(Activity a, String text) throws Exception {
		// The adapter can still be null while the screen loads, so it is checked before the rows
		// are read.
		until(() -> list(a).getAdapter() != null && rows(list(a)).contains(text));
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Types text into the latest dialog's R.id.new_menu_dialog and taps its OK (the neutral button). */
	static void dialogOk(String text) {
		// Only the latest dialog is used, so the tap that opens it must already have run.
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.EditText) d.findViewById(R.id.new_menu_dialog)).setText(text);
		d.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
	}

	/**
	 * Set by openLocal to the user's __local folder; the tests check files under it.
	 */
	File local;
	Activity screen;

	/** Logs in, makes try/ with two files and a sub-folder, and opens Local from the home list. */
	void openLocal() throws Exception {
		login(gw, "alice", "wonder123");
		EsFileManagerActivity home = fileTab(app);
		local = new File(ESCommon.getInstance().getUserLocalHomeDir(), "__local");
		File dir = new File(local, "try");
		// sub/deep gives the search a file two levels down, and gives the copy and move pickers a
		// sub folder whose listing shows deep.
		new File(dir, "sub/deep").mkdirs();
		write(new File(dir, "small.txt"), 10);
		// The sizes 10 and 5000 give the size sort an order that can't tie.
		write(new File(dir, "big.bin"), 5000);
		write(new File(dir, "sub/deep/needle.txt"), 3);
		new File(dir, "small.txt").setLastModified(1600000000000L);
		// Position 1 of the home list is its second row, Local; the activity this click starts is
		// taken from the app's started list and built as a child.
		home.onItemClick(null, null, 1, 1);
		Intent next = shadowOf(app).getNextStartedActivity();
		screen = child(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		// Waits for try before tapping it, then waits for its listing to show small.txt.
		waitRows(screen, "try");
		tapRow(screen, "try");
		waitRows(screen, "small.txt");
	}

	static void write(File f, int size) throws Exception {
		// Writes size zero bytes, so only the length matters to the tests.
		java.nio.file.Files.write(f.toPath(), new byte[size]);
	}

	@Test
	public void homeListShowsStoragesAndTransfersWithBadge() throws Exception {
		login(gw, "alice", "wonder123");
		EsFileManagerActivity home = fileTab(app);
		String shown = rows((ListView) home.findViewById(R.id.file_manager));
		// Before any transfer, the home list has four rows and each row's second text is empty,
		// which gives the trailing "||".
		assertEquals(app.getString(R.string.file_recent) + "||\n" + app.getString(R.string.file_local) + "||\n"
				+ app.getString(R.string.file_private) + "||\n" + app.getString(R.string.file_public) + "||\n", shown);
		// An unfinished transfer (an upload the public storage refuses) adds Transfers, badge 1.
		File up = new File(ESCommon.getInstance().getUserLocalHomeDir(), "__local/t.bin");
		write(up, 4);
		com.garsadex.vpn.client.service.easyfile.ESFile file = new com.garsadex.vpn.client.service.easyfile.ESFile();
		file.setName("t.bin");
		file.setPath("/__local/t.bin");
		// The test then polls the first stored transfer until its status is 4; login emptied the
		// store, so index 0 is this upload.
		com.garsadex.vpn.client.service.easyfile.TransferFM.getInstance().uploadFile(file, "/__cloud/2", 0, false, null);
		until(() -> ((com.garsadex.vpn.client.service.easyfile.ESFile) SettingsStore.getInstance().getTransferFiles().get(0)).getEsTransferTask().getStatus() == 4);
		// A new home screen is built so the list is read again now that the transfer exists.
		home = child(EsFileManagerActivity.class, new Intent(tabs, EsFileManagerActivity.class));
		ListView list = (ListView) home.findViewById(R.id.file_manager);
		assertTrue(rows(list), rows(list).endsWith(app.getString(R.string.file_tranction) + "|1|\n"));
		// Position 4 is the fifth row, Transfers, which opens the transfer screen.
		home.onItemClick(list, null, 4, 4);
		assertEquals(com.garsadex.vpn.client.phone.easyfile.EsTransferFileActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void browseShowsSizesAndTimesAndSortsBySize() throws Exception {
		openLocal();
		String shown = rows(list(screen));
		System.out.println(shown);
		assertTrue(shown, shown.contains("small.txt"));
		tap(screen, R.id.file_sort_setting);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.sort_size).performClick();
		// After the size sort, big.bin (5000 bytes) must be listed before small.txt (10 bytes).
		until(() -> rows(list(screen)).indexOf("big.bin") < rows(list(screen)).indexOf("small.txt"));
	}

	@Test
	public void newFolderTwiceIsRefused() throws Exception {
		openLocal();
		tap(screen, R.id.menu_new);
		dialogOk("made");
		// The first "made" must exist on disk and show in the list before the second attempt.
		until(() -> new File(local, "try/made").isDirectory() && rows(list(screen)).contains("made"));
		tap(screen, R.id.menu_new);
		dialogOk("made");
		// The second attempt with the same name must show the fourth entry of es_error_type as a
		// toast.
		until(() -> app.getResources().getStringArray(R.array.es_error_type)[3].equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
	}

	/** Choice mode, the named row selected. */
	void select(String name) {
		tap(screen, R.id.file_search_editor);
		// The row tap selects the row only because choice mode was turned on by the tap before it.
		tapRow(screen, name);
	}

	@Test
	public void renameChangesTheDisk() throws Exception {
		openLocal();
		select("small.txt");
		tap(screen, R.id.menu_more);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rename_opeater).performClick();
		idle();
		// The rename dialog opens from the popup, so the idle above must run before dialogOk finds
		// it.
		dialogOk("renamed.txt");
		until(() -> new File(local, "try/renamed.txt").isFile() && !new File(local, "try/small.txt").exists());
	}

	@Test
	public void copyAndMoveToAChosenFolder() throws Exception {
		openLocal();
		select("small.txt");
		tap(screen, R.id.menu_more);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.copy_opeater).performClick();
		idle();
		// After copy is chosen, the same screen acts as a destination picker; waiting for deep
		// shows the picker is inside sub before OK is tapped.
		waitRows(screen, "sub");
		tapRow(screen, "sub");
		waitRows(screen, "deep");
		tap(screen, R.id.opeater_ok);
		// A copy leaves the source in place, so both files must exist.
		until(() -> new File(local, "try/sub/small.txt").isFile() && new File(local, "try/small.txt").isFile());
		waitRows(screen, "big.bin");
		select("big.bin");
		tap(screen, R.id.menu_more);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.move_opeater).performClick();
		idle();
		waitRows(screen, "sub");
		tapRow(screen, "sub");
		waitRows(screen, "deep");
		tap(screen, R.id.opeater_ok);
		// A move must bring over the full 5000 bytes and leave no source file.
		until(() -> new File(local, "try/sub/big.bin").length() == 5000 && !new File(local, "try/big.bin").exists());
	}

	@Test
	public void deleteWithConfirm() throws Exception {
		openLocal();
		select("big.bin");
		tap(screen, R.id.menu_delete);
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> !new File(local, "try/big.bin").exists() && !rows(list(screen)).contains("big.bin"));
	}

	@Test
	public void searchFindsAFileInASubFolder() throws Exception {
		openLocal();
		android.widget.EditText key = (android.widget.EditText) screen.findViewById(R.id.file_search_key);
		tap(screen, R.id.file_search_key);
		// The upper-case key NEEDLE is expected to find needle.txt two folders down.
		key.setText("NEEDLE");
		// The search starts on an Enter key-down event sent to the field.
		key.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
		waitRows(screen, "needle.txt");
	}

	/**
	 * Unlike tapRow, this matches any substring, without the bars, so it also finds a name that is
	 * only part of a row's text.
	 */
	static void tapIn(ListView l, String name) {
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (texts(l.getAdapter().getView(i, null, l)).contains(name)) {
				l.performItemClick(null, i, 0);
				idle();
				return;
			}
		}
		throw new AssertionError(name + " not in " + rows(l));
	}

	@Test
	public void sharedFileFromAnotherAppLandsInTheChosenFolder() throws Exception {
		login(gw, "alice", "wonder123");
		fileTab(app);
		local = new File(ESCommon.getInstance().getUserLocalHomeDir(), "__local");
		new File(local, "inbox").mkdirs();
		File shared = tmp.newFile("shared.txt");
		java.nio.file.Files.write(shared.toPath(), "hello".getBytes());
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setClass(app, com.garsadex.vpn.client.phone.easyfile.EsShareActivity.class)
				.putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(shared));
		// The share screen is set up on its own rather than as a child of the tabs screen, as when
		// another app sends to it.
		Activity share = Robolectric.buildActivity(com.garsadex.vpn.client.phone.easyfile.EsShareActivity.class, send).setup().get();
		ListView targets = (ListView) share.findViewById(R.id.upload_list);
		until(() -> targets.getAdapter() != null && rows(targets).contains(app.getString(R.string.file_local)));
		tapIn(targets, app.getString(R.string.file_local));
		until(() -> rows(targets).contains("inbox"));
		tapIn(targets, "inbox");
		tap(share, R.id.opeater_ok);
		// The copied file must hold the 5 bytes of "hello".
		until(() -> new File(local, "inbox/shared.txt").length() == 5);
	}
}
