package com.garsadex.vpn.client.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.service.auth.AuthSession;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.timeqry.TimeQryService;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The More tab's about, legal pages, service status, logs, update check and download. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
	/**
	 * Deleted after each test; it holds the copied data tree and the gateway run directory.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private GatewayServer gw;
	/**
	 * Base URL of the running gateway, set by gateway(); download() and login() build their URLs
	 * from it.
	 */
	private String host;

	@Before
	public void install() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartApp.setUpHost(app);
		// a phone on WiFi
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void stop() {
		// Tests that stop the gateway themselves set gw to null so it is not stopped twice.
		if (gw != null) gw.stop();
	}

	/** The stand-in on its own data, or on a copy whose gateway.properties gets the lines given. */
	private void gateway(String... options) throws Exception {
		// Without options the gateway runs on the shared tree as is; only a copy is ever changed.
		File data = new File("stubs/gateway/data");
		if (options.length > 0) {
			File copy = tmp.newFolder("data");
			try (Stream<Path> files = Files.walk(data.toPath())) {
				for (Path p : (Iterable<Path>) files::iterator) {
					Path rel = data.toPath().relativize(p);
					Path to = copy.toPath().resolve(rel.toString());
					// Path.startsWith compares whole name elements, so only the run subtree is
					// skipped and a name such as runner would still be copied.
					if (rel.startsWith("run")) continue;
					if (!Files.isDirectory(p)) Files.copy(p, to);
					else Files.createDirectories(to);
				}
			}
			// Needs apps to exist in the copied tree; this lets module_apk=other.apk point at a
			// package other than the client.
			Files.copy(new File("src/test/resources/apk/other.apk").toPath(), new File(copy, "apps/other.apk").toPath());
			Files.write(new File(copy, "gateway.properties").toPath(),
					("\n" + String.join("\n", options) + "\n").getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
			data = copy;
		}
		// newFolder fails if the folder already exists, so gateway() can run only once per test;
		// the upload test reads run/logs from this folder.
		gw = GatewayServer.start(0, data, tmp.newFolder("run"));
		host = "https://127.0.0.1:" + gw.getPort();
	}

	/** Logged in as alice with her configuration loaded, as AuthActivity and VpnInitTask do. */
	private void login() throws Exception {
		gateway();
		SettingsStore settings = SettingsStore.getInstance();
		// All three host keys get the same base URL.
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
		// what AuthActivity stores once the login has passed
		settings.put("twfid.logout", false);
		settings.put("settings.userName", "alice");
		// The configuration from /por/conf.csp is loaded under id 3.
		ClientService.getInstance().loadConfig(3, new HttpConnect().requestStringWithURL(host + "/por/conf.csp", null, "GET", null));
	}

	/**
	 * 200 rounds of 25 ms, about 5 seconds; unlike an assertion helper it returns quietly on
	 * timeout, and callers assert for themselves.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent next() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** The message dialog showing (not a progress dialog), or null. */
	private static AlertDialog alert() {
		// ProgressDialog is itself an AlertDialog, so it is excluded explicitly; the first shown
		// match is returned.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return (AlertDialog) d;
		}
		return null;
	}

	private static String message(AlertDialog d) {
		// String.valueOf turns a null message into the text null rather than throwing.
		return String.valueOf(shadowOf(d).getMessage());
	}

	private String logFile(String name) throws Exception {
		// Log files live in the app's private files directory; a missing file reads as an empty
		// string.
		File f = app.getFileStreamPath(name);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** The connect screen as the launcher opens it. */
	private ConnectActivity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, WelcomeActivity.class);
		Robolectric.buildActivity(WelcomeActivity.class, main).setup();
		// The welcome screen started by the launcher intent opens the connect screen, whose
		// agreement popup is accepted before returning.
		ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, next()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.agree).performClick();
		return connect;
	}

	/** The intent that the More list (opened from the connect screen's menu) sends for its row. */
	private Intent moreRow(int row) {
		ConnectActivity connect = launch();
		shadowOf(connect).clickMenuItem(R.id.menu_prelogin_about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next()).setup().get();
		ListView list = about.findViewById(R.id.aboutList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every row whose itemType equals the argument is clicked; next() then returns the
			// first activity started.
			if (((AboutItemHolder) list.getAdapter().getItem(i)).itemType == row) list.performItemClick(null, i, i);
		}
		return next();
	}

	// --- about, copyright, agreements

	@Test
	public void aboutRowOpensCopyrightWithVersionAndRecordLink() {
		Intent copyrightIntent = moreRow(4);
		assertEquals(CopyrightActivity.class.getName(), copyrightIntent.getComponent().getClassName());
		CopyrightActivity copyright = Robolectric.buildActivity(CopyrightActivity.class, copyrightIntent).setup().get();
		assertEquals("Version 7.6.9.2104", ((TextView) copyright.findViewById(R.id.current_version)).getText().toString());
		// The record number link opens its page in a browser with ACTION_VIEW.
		copyright.findViewById(R.id.tv_recordnumber).performClick();
		Intent browser = next();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://beian.miit.gov.cn", browser.getDataString());
	}

	@Test
	public void agreementAndPolicyOpenTheirPages() throws Exception {
		CopyrightActivity copyright = Robolectric.buildActivity(CopyrightActivity.class, moreRow(4)).setup().get();
		// Page names pair with the row ids by index.
		String[] pages = { "ec_user_agreenment_en.html", "ec_privacy_policy_en.html" };
		int[] rows = { R.id.rl_user_agreenment, R.id.rl_privacy_policy };
		for (int i = 0; i < 2; i++) {
			copyright.findViewById(rows[i]).performClick();
			DisclaimerActivity page = Robolectric.buildActivity(DisclaimerActivity.class, next()).setup().get();
			WebView web = page.findViewById(R.id.webView);
			assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl());
			try (InputStream in = app.getAssets().open(pages[i])) {
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
			}
		}
	}

	// --- service status

	@Test
	public void serviceStatusShowsConnectionAndUser() throws Exception {
		login();
		ServiceStatusActivity status = Robolectric.buildActivity(ServiceStatusActivity.class, new Intent(app, ServiceStatusActivity.class)).setup().get();
		TimeQryService service = Robolectric.setupService(TimeQryService.class);
		status.onTimeQry(service);
		ListView list = status.findViewById(R.id.serviceStateList);
		// Five rows: row 0 holds the connection state, row 1 the user name and row 2 the time
		// online.
		assertEquals(5, list.getAdapter().getCount());
		Map<?, ?> state = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals(app.getString(R.string.connected), state.get("state_value"));
		assertEquals("alice", ((Map<?, ?>) list.getAdapter().getItem(1)).get("state_value"));
		// the one-second refresh shows the time online
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("00:01:05", ((TextView) row.findViewById(R.id.service_stateValueTV)).getText().toString());
	}

	// --- logs

	/** The log screen as the More tab opens it once logged in (before login the About list shows only the version). */
	private LogActivity logScreen() throws Exception {
		// Logs in only on the first call, so a second screen in the same test reuses the same
		// gateway and session.
		if (gw == null) login();
		return Robolectric.buildActivity(LogActivity.class, new Intent(app, LogActivity.class)).setup().get();
	}

	@Test
	public void exportZipsTheLogLines() throws Exception {
		// Written before the screen opens, so the line is already in the log that gets packed.
		Log.info("MoreTabTest", "line to export");
		LogActivity log = logScreen();
		log.findViewById(R.id.log_btnExportLog).performClick();
		// packedLogName becomes non-null once packing has finished; it holds the zip's full path.
		waitFor(() -> log.packedLogName != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.log_pack_success, log.packedLogName), message(d));
		File zip = new File(log.packedLogName);
		assertEquals(app.getExternalFilesDir(null), zip.getParentFile());
		// Name pattern androidLog_ followed by date and time with dashes and an underscore between
		// them.
		assertTrue(zip.getName().matches("androidLog_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.zip"));
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			ZipEntry e = in.getNextEntry();
			assertEquals("AndroidClient.log", e.getName());
			// An info line is written as I/ followed by the tag and an opening parenthesis.
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("I/MoreTabTest(") );
		}
	}

	@Test
	public void uploadShowsTheBugIdTheGatewayReturns() throws Exception {
		LogActivity log = logScreen();
		Log.info("MoreTabTest", "line to upload");
		log.findViewById(R.id.log_btnSendLog).performClick();
		// progressDialog is static, so the wait watches the upload started by this screen.
		waitFor(() -> !LogActivity.progressDialog.isShowing());
		// The gateway keeps one zip per upload in run/logs, named by the bug id it returns.
		File[] kept = new File(tmp.getRoot(), "run/logs").listFiles();
		assertEquals(1, kept.length);
		String bugId = kept[0].getName().replace(".zip", "");
		assertEquals(bugId, log.submitId);
		assertEquals(app.getString(R.string.log_submit_success, bugId), message(ShadowAlertDialog.getLatestAlertDialog()));
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(kept[0].toPath()))) {
			assertNotNull(in.getNextEntry());
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("line to upload"));
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After OK, the about text shows the bug id followed by " / ".
		assertTrue(((TextView) log.findViewById(R.id.about_aboutTV)).getText().toString().contains(bugId + " / "));
	}

	@Test
	public void failedUploadSaysSoAndLeavesNoZip() throws Exception {
		LogActivity log = logScreen();
		// Stopping the gateway makes the upload fail; gw is cleared so stop() does not stop it
		// again.
		gw.stop();
		gw = null;
		log.findViewById(R.id.log_btnSendLog).performClick();
		waitFor(() -> !LogActivity.progressDialog.isShowing());
		assertEquals(app.getString(R.string.log_submit_fail), message(ShadowAlertDialog.getLatestAlertDialog()));
		// A failed upload leaves no zip behind in the external files directory, and submitId is
		// the empty string.
		assertEquals(0, app.getExternalFilesDir(null).list().length);
		assertEquals("", log.submitId);
	}

	@Test
	public void debugBoxSwitchesDebugLines() throws Exception {
		LogActivity log = logScreen();
		CheckBox debug = log.findViewById(R.id.bt_debug);
		assertFalse(debug.isChecked());
		// Only the line written while the box is checked reaches the file; both debug-off lines
		// are left out.
		Log.d("MoreTabTest", "debug off 1");
		debug.performClick();
		Log.d("MoreTabTest", "debug on");
		debug.performClick();
		Log.d("MoreTabTest", "debug off 2");
		String text = logFile("AndroidClient.log");
		assertTrue(text.contains("debug on"));
		assertFalse(text.contains("debug off"));
		// The box is left checked, and a fresh log screen reads the setting back as checked, so
		// the switch persists across screens.
		debug.performClick();
		assertTrue(((CheckBox) logScreen().findViewById(R.id.bt_debug)).isChecked());
	}

	@Test
	public void showLogShowsCurrentAndOldLog() throws Exception {
		Log.info("MoreTabTest", "current line");
		// the é straddles the first 8 KB read
		String old = "old line\n" + "x".repeat(8182) + "é\n";
		Files.write(app.getFileStreamPath("AndroidClient.old.log").toPath(), old.getBytes(StandardCharsets.UTF_8));
		logScreen().findViewById(R.id.log_btnShowLog).performClick();
		ShowLogActivity show = Robolectric.buildActivity(ShowLogActivity.class, next()).setup().get();
		TextView text = show.findViewById(R.id.log_showLogTV);
		assertTrue(text.getText().toString().contains("current line"));
		show.findViewById(R.id.log_old_log).performClick();
		assertEquals(old, text.getText().toString());
		show.findViewById(R.id.log_now_log).performClick();
		assertTrue(text.getText().toString().contains("current line"));
	}

	// --- update check and download

	/** Connects to the stand-in from the connect screen as a new user does. */
	private ConnectActivity connect() throws Exception {
		ConnectActivity connect = launch();
		((EditText) connect.findViewById(R.id.connect_edtVpnAddress)).setText("127.0.0.1:" + gw.getPort());
		connect.findViewById(R.id.connect_btnConnect).performClick();
		// Either an alert (an update offer or a refusal) or the next screen shows that the version
		// check has finished.
		waitFor(() -> alert() != null || shadowOf(app).peekNextStartedActivity() != null);
		return connect;
	}

	@Test
	public void newerVersionOffersUpdateAndDownloadsIt() throws Exception {
		// A module version above the client's own makes the connect screen offer an update.
		gateway("module_version=7.6.9.2200");
		connect();
		AlertDialog update = alert();
		assertEquals(app.getString(R.string.connect_query_update), message(update));
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = next();
		assertEquals(DownloadApkActivity.class.getName(), download.getComponent().getClassName());
		DownloadApkActivity screen = Robolectric.buildActivity(DownloadApkActivity.class, download).setup().get();
		// The download screen finishes on its own once the file is written, then starts the
		// package installer with the APK MIME type.
		waitFor(screen::isFinishing);
		Intent installer = next();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File apk = new File(installer.getData().getPath());
		assertEquals(download.getStringExtra("path"), apk.getPath());
		// The downloaded file must match the gateway's client.apk byte for byte, and the progress
		// bar must end at 100.
		assertArrayEquals(Files.readAllBytes(new File("stubs/gateway/data/apps/client.apk").toPath()), Files.readAllBytes(apk.toPath()));
		assertEquals(100, screen.progressBar.getProgress());
	}

	@Test
	public void versionBelowMinimumIsRefused() throws Exception {
		// A module version below the client's minimum is refused with an error message instead of
		// an update offer.
		gateway("module_version=5.0.0.0");
		connect();
		AlertDialog d = alert();
		assertEquals(app.getString(R.string.connect_error_server_ver_too_low), message(d));
	}

	@Test
	public void sameVersionGoesOnToLogin() throws Exception {
		gateway();
		connect();
		// An equal version shows no dialog and opens the auth screen.
		assertNull(alert());
		assertEquals(AuthActivity.class.getName(), next().getComponent().getClassName());
	}

	private ActivityController<DownloadApkActivity> download() {
		Intent intent = new Intent(app, DownloadApkActivity.class)
				.putExtra("url", host + "/com/EasyConnectPhone.apk")
				.putExtra("path", app.getExternalFilesDir(null).getPath() + "/EasyConnectPhone.apk");
		// Created and started but never resumed; the path extra is where the APK is saved in the
		// external files directory.
		return Robolectric.buildActivity(DownloadApkActivity.class, intent).create().start();
	}

	@Test
	public void apkOfAnotherPackageIsRefused() throws Exception {
		// The gateway serves other.apk, whose package name differs from the client's, so the
		// screen reports it invalid, starts no installer, deletes the file and logs the mismatch.
		gateway("module_apk=other.apk");
		DownloadApkActivity screen = download().get();
		waitFor(() -> screen.statusText.getText().toString().equals(app.getString(R.string.download_apk_invalid)));
		assertEquals(app.getString(R.string.download_apk_invalid), screen.statusText.getText().toString());
		assertNull(next());
		assertFalse(new File(app.getExternalFilesDir(null), "EasyConnectPhone.apk").exists());
		assertTrue(logFile("AndroidClient.log").contains("packageName is not same"));
	}

	@Test
	public void backCancelsTheDownload() throws Exception {
		gateway();
		DownloadApkActivity screen = download().get();
		// Back during the download finishes the screen without ever starting an installer.
		screen.onBackPressed();
		waitFor(screen::isFinishing);
		assertTrue(screen.isFinishing());
		assertNull(next());
	}
}
