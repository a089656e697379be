/*
 * Robolectric tests of the file manager's cloud side, run against a GatewayServer whose storages
 * live under a temp run folder, storage/1/alice and storage/2. Before each test alice is logged in
 * and the file tab's home screen is built. Each test seeds files on one side, drives the screens
 * or TransferFM, and compares bytes on the other side. The screens covered are browse, download,
 * upload, rename, delete, copy, search, the transfer list, share and remote open. The tapping and
 * polling come from FileManagerLocalTest's statics (login, child, waitRows, tap, until, rows and
 * others), and openHomeRow turns a tap on a home row into the screen it starts. Transfers finish
 * asynchronously, so results are awaited with until and whole files are compared.
 */
package com.garsadex.vpn.client.phone;

import static com.garsadex.vpn.client.phone.FileManagerLocalTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.garsadex.vpn.client.phone.easyfile.EsDownLoadActivity;
import com.garsadex.vpn.client.phone.easyfile.EsFileManagerActivity;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.RecentFM;
import com.garsadex.vpn.client.service.easyfile.TransferFM;

import gateway.GatewayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** The file manager's cloud side against the gateway stand-in's file service. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerCloudTest {
	/**
	 * Holds the gateway's run folder and shared files, deleted when each test ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Application app;
	GatewayServer gw;
	/**
	 * The gateway's run folder; its storage subfolders hold the cloud files that tests seed and
	 * check.
	 */
	File runDir;
	/** alice's folder of the personal storage 1 in the stand-in. */
	File personal;
	/**
	 * Local end of transfers, __local under the user's local home: downloads land here and uploads
	 * are read from here.
	 */
	File local;
	/**
	 * Home screen of the file tab; tests that need a fresh list of rows rebuild it.
	 */
	EsFileManagerActivity home;

	/**
	 * The gateway reads its data straight from stubs/gateway/data but writes under runDir. The
	 * personal folder is made before login, so the client finds alice's storage already present.
	 */
	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartApp.setUpHost(app);
		// Robolectric then refuses binds to TimeQryService.
		shadowOf(app).declareActionUnbindable("com.garsadex.vpn.client.service.timeqry.TimeQryService");
		runDir = tmp.newFolder("gw");
		gw = GatewayServer.start(0, new File("stubs/gateway/data"), runDir);
		personal = new File(runDir, "storage/1/alice");
		personal.mkdirs();
		login(gw, "alice", "wonder123");
		home = fileTab(app);
		local = new File(ESCommon.getInstance().getUserLocalHomeDir(), "__local");
	}

	@After
	public void stop() {
		// gw stays null if start failed before the gateway came up, so there is nothing to stop.
		if (gw != null) {
			gw.stop();
		}
	}

	/**
	 * Seeding Random with the size makes the content depend only on size; bytes(42) gives the same
	 * 42 bytes every run, so failures reproduce.
	 */
	static byte[] bytes(int size) {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		return b;
	}

	/**
	 * Calls onItemClick with null views, takes the next intent the app started and builds that
	 * activity through child with it. The tests use row 0 for recent, 1 for local, 2 for the
	 * personal storage, 3 for storage 2 and 4 for transfers. An unknown class name becomes an
	 * AssertionError.
	 */
	Activity openHomeRow(int row) {
		home.onItemClick(null, null, row, row);
		Intent next = shadowOf(app).getNextStartedActivity();
		try {
			return child(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Builds the ESFile that TransferFM takes: the name is the text after the last '/', so
	 * "/__cloud/1/c.txt" gives "c.txt"; a path with no '/' keeps its whole text, since lastIndexOf
	 * returns -1.
	 */
	static ESFile cloudFile(String path, long size) {
		ESFile f = new ESFile();
		f.setName(path.substring(path.lastIndexOf('/') + 1));
		f.setPath(path);
		f.setSize(size);
		return f;
	}

	@Test
	public void browsePersonalAndMakeAFolder() throws Exception {
		Files.write(new File(personal, "seed.txt").toPath(), bytes(42));
		Activity screen = openHomeRow(2);
		waitRows(screen, "seed.txt");
		// The new-folder menu asks for a name; the test passes only when the folder exists on disk
		// and its row is shown.
		tap(screen, R.id.menu_new);
		dialogOk("cloudmade");
		until(() -> new File(personal, "cloudmade").isDirectory() && rows(list(screen)).contains("cloudmade"));
	}

	@Test
	public void downloadFromThePublicStorageGivesTheSameBytes() throws Exception {
		// 70000 bytes, seeded into storage/2 for the download.
		byte[] data = bytes(70000);
		new File(runDir, "storage/2").mkdirs();
		Files.write(new File(runDir, "storage/2/pub.bin").toPath(), data);
		Activity screen = openHomeRow(3);
		waitRows(screen, "pub.bin");
		tap(screen, R.id.file_search_editor);
		tapRow(screen, "pub.bin");
		tap(screen, R.id.menu_download);
		// Waits for the full length before comparing, since the file grows while the transfer
		// runs.
		until(() -> new File(local, "pub.bin").length() == data.length);
		assertArrayEquals(data, Files.readAllBytes(new File(local, "pub.bin").toPath()));
	}

	@Test
	public void uploadFromTheLocalScreenGivesTheSameBytes() throws Exception {
		// 300 KiB, read from the local folder.
		byte[] data = bytes(300 * 1024);
		Files.write(new File(local, "up.bin").toPath(), data);
		Activity screen = openHomeRow(1);
		waitRows(screen, "up.bin");
		tap(screen, R.id.file_search_editor);
		tapRow(screen, "up.bin");
		tap(screen, R.id.menu_upload);
		// After Upload the screen lists target storages; the personal one is chosen, then OK
		// confirms.
		waitRows(screen, app.getString(R.string.file_private));
		tapRow(screen, app.getString(R.string.file_private));
		tap(screen, R.id.opeater_ok);
		// Not on Wi-Fi here: the mobile-data guard asks, and OK goes on.
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// -1, -2 and -3 are AlertDialog's positive, negative and neutral button ids; whichever
		// carries the OK text is clicked, so the test does not depend on the slot.
		for (int b : new int[] { -1, -2, -3 }) {
			if (d.getButton(b) != null && app.getString(R.string.ok).contentEquals(d.getButton(b).getText())) {
				d.getButton(b).performClick();
			}
		}
		idle();
		until(() -> new File(personal, "up.bin").length() == data.length);
		assertArrayEquals(data, Files.readAllBytes(new File(personal, "up.bin").toPath()));
	}

	@Test
	public void uploadToAStorageWithoutTheUploadBitIsRefused() throws Exception {
		Files.write(new File(local, "no.bin").toPath(), bytes(5));
		Activity screen = openHomeRow(1);
		waitRows(screen, "no.bin");
		ESFile file = cloudFile("/__local/no.bin", 5);
		assertEquals(0, TransferFM.getInstance().uploadFile(file, "/__cloud/2", 0, false, null));
		until(() -> app.getResources().getStringArray(R.array.es_error_type)[4].equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!new File(runDir, "storage/2/no.bin").exists());
	}

	@Test
	public void uploadWithOverwriteReplacesTheCloudFile() throws Exception {
		byte[] data = bytes(7);
		Files.write(new File(local, "ow.bin").toPath(), data);
		Files.write(new File(personal, "ow.bin").toPath(), bytes(3));
		Activity screen = openHomeRow(1);
		waitRows(screen, "ow.bin");
		assertEquals(0, TransferFM.getInstance().uploadFile(cloudFile("/__local/ow.bin", 7), "/__cloud/1", 0, true, null));
		until(() -> new File(personal, "ow.bin").length() == data.length);
		assertArrayEquals(data, Files.readAllBytes(new File(personal, "ow.bin").toPath()));
	}

	@Test
	public void downloadGivesTheSameBytesAndPauseResumeCompletes() throws Exception {
		// 3 MiB, so pauseAllTask lands mid-transfer, which the shorter length check below asserts.
		byte[] data = bytes(3 * 1024 * 1024);
		Files.write(new File(personal, "down.bin").toPath(), data);
		Activity screen = openHomeRow(2);
		waitRows(screen, "down.bin");
		ESFile file = cloudFile("/__cloud/1/down.bin", data.length);
		TransferFM.getInstance().downloadFile(file, 0, false, null);
		// Paused as the mobile-data guard pauses all; then resumed by a tap on its row in the list.
		TransferFM.getInstance().pauseAllTask();
		File got = new File(local, "down.bin");
		// A null from getTransferingTaskFromType(0) is the point where no download task runs any
		// more.
		until(() -> TransferFM.getInstance().getTransferingTaskFromType(0) == null);
		assertTrue(got.length() < data.length);
		// A fresh home screen, built with an intent from tabs, so row 4 opens the transfer list
		// holding the paused task.
		home = child(EsFileManagerActivity.class, new Intent(tabs, EsFileManagerActivity.class));
		Activity transfers = openHomeRow(4);
		android.widget.ListView list = (android.widget.ListView) transfers.findViewById(R.id.file_tranction);
		tapIn(list, "down.bin");
		until(() -> got.length() == data.length && TransferFM.getInstance().getTransferingTaskFromType(0) == null);
		assertArrayEquals(data, Files.readAllBytes(got.toPath()));
		// The finished task stays stored as it was (the screens change only copies).
		idle();
		assertEquals("/__cloud/1/down.bin", com.garsadex.vpn.client.service.settings.SettingsStore.getInstance().getTransferFiles().get(0).getPath());
	}

	@Test
	public void downloadAndOpenOpensTheFileAndRecordsIt() throws Exception {
		Files.write(new File(personal, "doc.txt").toPath(), bytes(99));
		Intent intent = new Intent(app, EsDownLoadActivity.class).putExtra("file_name", "doc.txt")
				.putExtra("file_path", "/__cloud/1/doc.txt").putExtra("file_icon", "es_file_txt").putExtra("file_size", 99L);
		android.content.ComponentName viewer = new android.content.ComponentName("org.example.viewer", "org.example.viewer.View");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("file");
		filter.addDataType("text/plain");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		child(EsDownLoadActivity.class, intent);
		until(() -> {
			Intent started = shadowOf(app).peekNextStartedActivity();
			return started != null && Intent.ACTION_VIEW.equals(started.getAction());
		});
		// The download lands in local, and RecentFM records it with the destination path it used.
		assertEquals(99, new File(local, "doc.txt").length());
		assertEquals("doc.txt", RecentFM.getInstance().getRecentFileList().get(0).getName());
		assertEquals(new File(local, "doc.txt").getPath(), RecentFM.getInstance().getRecentFileList().get(0).getEsTransferTask().getDstAbsolutePath());
		// Recent, from the home list, shows it.
		shadowOf(app).clearNextStartedActivities();
		Activity recent = openHomeRow(0);
		android.widget.ListView list = (android.widget.ListView) recent.findViewById(R.id.file_list);
		assertTrue(rows(list), rows(list).contains("doc.txt"));
	}

	@Test
	public void finishedTransferIsCleanedFromTheList() throws Exception {
		Files.write(new File(personal, "c.txt").toPath(), bytes(10));
		TransferFM.getInstance().downloadFile(cloudFile("/__cloud/1/c.txt", 10), 0, false, null);
		home = child(EsFileManagerActivity.class, new Intent(tabs, EsFileManagerActivity.class));
		Activity transfers = openHomeRow(4);
		android.widget.ListView list = (android.widget.ListView) transfers.findViewById(R.id.file_tranction);
		until(() -> new File(local, "c.txt").length() == 10 && rows(list).contains("c.txt")
				&& com.garsadex.vpn.client.service.settings.SettingsStore.getInstance().getTransferFiles().get(0).getEsTransferTask().getTaskType() == 2);
		tap(transfers, R.id.btn_clean);
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(com.garsadex.vpn.client.service.settings.SettingsStore.getInstance().getTransferFiles().isEmpty());
		assertTrue(rows(list), !rows(list).contains("c.txt"));
	}

	@Test
	public void cloudSearchFindsAFileInASubFolder() throws Exception {
		new File(personal, "a/b").mkdirs();
		Files.write(new File(personal, "a/b/needle.txt").toPath(), bytes(3));
		Activity screen = openHomeRow(2);
		waitRows(screen, "|a|");
		android.widget.EditText key = (android.widget.EditText) screen.findViewById(R.id.file_search_key);
		tap(screen, R.id.file_search_key);
		key.setText("NEEDLE");
		// The Enter key-down starts the search with the typed key.
		key.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
		waitRows(screen, "needle.txt");
	}

	/** The personal storage with f.txt, f.txt selected and the "more" popup's button tapped. */
	Activity more(int button) throws Exception {
		// Eight bytes, so the rename test can check the renamed file kept them.
		Files.write(new File(personal, "f.txt").toPath(), bytes(8));
		Activity screen = openHomeRow(2);
		waitRows(screen, "f.txt");
		tap(screen, R.id.file_search_editor);
		tapRow(screen, "f.txt");
		tap(screen, R.id.menu_more);
		// The popup is the latest Robolectric saw; its content view holds the operation buttons.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		idle();
		return screen;
	}

	@Test
	public void cloudRenameChangesTheStorage() throws Exception {
		more(R.id.rename_opeater);
		dialogOk("g.txt");
		until(() -> new File(personal, "g.txt").length() == 8 && !new File(personal, "f.txt").exists());
	}

	@Test
	public void cloudDeleteChangesTheStorage() throws Exception {
		Files.write(new File(personal, "f.txt").toPath(), bytes(8));
		Activity screen = openHomeRow(2);
		waitRows(screen, "f.txt");
		tap(screen, R.id.file_search_editor);
		tapRow(screen, "f.txt");
		tap(screen, R.id.menu_delete);
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> !new File(personal, "f.txt").exists() && !rows(list(screen)).contains("f.txt"));
	}

	@Test
	public void copyOffersNoStorageWithoutWrite() throws Exception {
		Activity screen = more(R.id.copy_opeater);
		// Up from the storage's root: the storages a copy may go to.
		waitRows(screen, "Pull");
		tap(screen, R.id.opeater_back);
		waitRows(screen, app.getString(R.string.file_private));
		assertTrue(rows(list(screen)), !rows(list(screen)).contains(app.getString(R.string.file_public)));
	}

	/** Taps the arrow of the transfer row showing name, then the button of the popup it opens. */
	void rowMenu(android.widget.ListView list, String name, int button) {
		rows(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(name)) {
				android.view.View arrow = list.getChildAt(i).findViewById(R.id.class_arrow_right);
				arrow.layout(0, 0, 60, 60);
				arrow.performClick();
				shadowOf(app).getLatestPopupWindow().getContentView().findViewById(button).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError(name + " not in " + rows(list));
	}

	@Test
	public void transferRowMenuCancelsContinuesStopsOpensAndDeletes() throws Exception {
		byte[] data = bytes(1024 * 1024);
		Files.write(new File(personal, "m.bin").toPath(), data);
		// A 1 GiB file sized with setLength and no data written, so its download cannot finish
		// while the test holds it running.
		new java.io.RandomAccessFile(new File(personal, "big.bin"), "rw").setLength(1L << 30);
		TransferFM.getInstance().downloadFile(cloudFile("/__cloud/1/big.bin", 1L << 30), 0, false, null);
		TransferFM.getInstance().downloadFile(cloudFile("/__cloud/1/m.bin", data.length), 0, false, null);
		TransferFM.getInstance().pauseAllTask();
		until(() -> TransferFM.getInstance().getTransferingTaskFromType(0) == null);
		home = child(EsFileManagerActivity.class, new Intent(tabs, EsFileManagerActivity.class));
		Activity transfers = openHomeRow(4);
		android.widget.ListView list = (android.widget.ListView) transfers.findViewById(R.id.file_tranction);
		// big.bin runs, m.bin waits behind it and is stopped; big.bin is cancelled; m.bin goes on.
		rowMenu(list, "big.bin", R.id.tool_transfer_continue);
		until(() -> new File(local, "big.bin").length() > 0);
		// The worker waits on the transfers' lock between pieces, so big.bin is still running at the cancel.
		synchronized (TransferFM.getInstance()) {
			rowMenu(list, "m.bin", R.id.tool_transfer_continue);
			rowMenu(list, "m.bin", R.id.tool_transfer_stop);
			rowMenu(list, "big.bin", R.id.tool_transfer_cancel);
		}
		assertTrue(rows(list), !rows(list).contains("big.bin"));
		until(() -> TransferFM.getInstance().getTransferingTaskFromType(0) == null);
		// After the cancel only m.bin's task stays stored.
		assertEquals(1, com.garsadex.vpn.client.service.settings.SettingsStore.getInstance().getTransferFiles().size());
		// m.bin was stopped before finishing, so its local copy is still short.
		assertTrue(new File(local, "m.bin").length() < data.length);
		rowMenu(list, "m.bin", R.id.tool_transfer_continue);
		File got = new File(local, "m.bin");
		until(() -> got.length() == data.length && TransferFM.getInstance().getTransferingTaskFromType(0) == null);
		assertArrayEquals(data, Files.readAllBytes(got.toPath()));
		// The row turns into a finished one, in the local store.
		until(() -> rows(list).contains("|m.bin|" + app.getString(R.string.location)));
		shadowOf(app).clearNextStartedActivities();
		rowMenu(list, "m.bin", R.id.tool_local_open);
		// Either a started activity or a toast ends the wait.
		until(() -> shadowOf(app).getNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
		// Delete, once confirmed, removes the local file as well as the row.
		rowMenu(list, "m.bin", R.id.tool_delete);
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> !got.exists() && !rows(list).contains("m.bin"));
	}

	/** Presses OK of the mobile-data guard's question, when it asks. */
	void okIfAsked() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (d instanceof android.app.AlertDialog && d.isShowing()) {
			for (int b : new int[] { -1, -2, -3 }) {
				android.widget.Button button = ((android.app.AlertDialog) d).getButton(b);
				if (button != null && app.getString(R.string.ok).contentEquals(button.getText())) {
					button.performClick();
				}
			}
		}
		idle();
	}

	@Test
	public void uploadScreenSendsTheFileToTheChosenFolder() throws Exception {
		byte[] data = bytes(4000);
		new File(personal, "in").mkdirs();
		Files.write(new File(local, "u.bin").toPath(), data);
		Intent intent = new Intent(app, com.garsadex.vpn.client.phone.easyfile.EsUpLoadActivity.class).putExtra("file_name", "u.bin")
				.putExtra("file_path", "/__local/u.bin").putExtra("file_icon", "es_file_unknown").putExtra("file_size", (long) data.length);
		Activity screen = org.robolectric.Robolectric.buildActivity(com.garsadex.vpn.client.phone.easyfile.EsUpLoadActivity.class, intent).setup().get();
		android.widget.ListView targets = (android.widget.ListView) screen.findViewById(R.id.upload_list);
		until(() -> targets.getAdapter() != null && rows(targets).contains(app.getString(R.string.file_private)));
		tapIn(targets, app.getString(R.string.file_private));
		until(() -> rows(targets).contains("in"));
		tapIn(targets, "in");
		// "|in|" must leave the rows before OK, so the picker is inside the folder rather than
		// listing it.
		until(() -> !rows(targets).contains("|in|"));
		tap(screen, R.id.opeater_ok);
		okIfAsked();
		until(() -> new File(personal, "in/u.bin").length() == data.length);
		assertArrayEquals(data, Files.readAllBytes(new File(personal, "in/u.bin").toPath()));
	}

	@Test
	public void sharedFileLandsInTheChosenCloudFolder() throws Exception {
		new File(personal, "box").mkdirs();
		File shared = tmp.newFile("note.txt");
		Files.write(shared.toPath(), "shared".getBytes());
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setClass(app, com.garsadex.vpn.client.phone.easyfile.EsShareActivity.class)
				.putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(shared));
		Activity share = org.robolectric.Robolectric.buildActivity(com.garsadex.vpn.client.phone.easyfile.EsShareActivity.class, send).setup().get();
		android.widget.ListView targets = (android.widget.ListView) share.findViewById(R.id.upload_list);
		until(() -> targets.getAdapter() != null && rows(targets).contains(app.getString(R.string.file_private)));
		tapIn(targets, app.getString(R.string.file_private));
		until(() -> rows(targets).contains("box"));
		tapIn(targets, "box");
		until(() -> !rows(targets).contains("|box|"));
		tap(share, R.id.opeater_ok);
		okIfAsked();
		until(() -> new File(personal, "box/note.txt").length() == 6);
	}

	/** Opens /d/doc.txt of the personal storage in the remote app listening on host: its session. */
	com.garsadex.vpn.client.rdp.session.RdpSession openRemotely(java.net.ServerSocket host) throws Exception {
		// The remote app that opens .txt files (the stand-in's efs.open.txt) listens on this test's port.
		java.util.Map rc = com.garsadex.vpn.client.service.data.FavoriteManager.getInstance().findResourceById("3");
		((java.util.Map) ((java.util.List) rc.get("ports")).get(0)).put("port_from", String.valueOf(host.getLocalPort()));
		// A phone whose apps get 128 MB, room for RDP sessions.
		shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryClass(128);
		new File(personal, "d").mkdirs();
		Files.write(new File(personal, "d/doc.txt").toPath(), bytes(5));
		Activity screen = openHomeRow(2);
		waitRows(screen, "|d|");
		tapRow(screen, "d");
		waitRows(screen, "doc.txt");
		tapRow(screen, "doc.txt");
		// The live sessions map is polled, and its first value is returned once any session
		// appears.
		java.util.Map<Long, com.garsadex.vpn.client.rdp.session.RdpSession> sessions = com.garsadex.vpn.client.rdp.RdpSessionManager.getInstance().getSessions();
		until(() -> !sessions.isEmpty());
		return sessions.values().iterator().next();
	}

	@Test
	public void openingACloudFileOpensARemoteOpenSession() throws Exception {
		// The socket closes with try-with-resources, and finally closes sessions even when an
		// assert fails. The remote session's options must name rcType 5, resource 3, storage 1 and
		// the path within that storage.
		try (java.net.ServerSocket host = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
			com.garsadex.vpn.rdp.proto.Options o = openRemotely(host).getOptions();
			assertEquals(5, o.rcType);
			assertEquals(3, o.rcId);
			assertEquals(1, o.storageId);
			assertEquals("/d/doc.txt", o.filePath);
		} finally {
			com.garsadex.vpn.client.rdp.RdpSessionManager.getInstance().closeAllSessions();
		}
	}

	/** The phone's photo store: the picked image's row gives its file. */
	public static class Photos extends android.content.ContentProvider {
		static String path;

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] columns, String where, String[] args, String order) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] { android.provider.MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(android.net.Uri uri) { return "image/png"; }
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
		public int delete(android.net.Uri uri, String w, String[] a) { return 0; }
		public int update(android.net.Uri uri, android.content.ContentValues v, String w, String[] a) { return 0; }
	}

	@Test
	public void photoPreviewSendsTheChosenSizeOverTheEimChannelAndCancels() throws Exception {
		try (java.net.ServerSocket host = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
			com.garsadex.vpn.client.rdp.session.RdpSession session = openRemotely(host);
			com.garsadex.vpn.rdp.proto.channels.eim.EimChannel eim = session.getClient().getChannels().eimVChannel;
			// The preview's send needs the channel connected, so the test waits for that first.
			until(() -> !eim.isDisconnected());
			File photo = tmp.newFile("p.png");
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
				// A 40x30 PNG written to disk so the provider's DATA path points at a real image.
				android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
			}
			Photos.path = photo.getPath();
			org.robolectric.Robolectric.setupContentProvider(Photos.class, "media");
			// As the remote view sends it after the gallery's pick (start type 6).
			Intent pick = new Intent(app, com.garsadex.vpn.client.phone.easyfile.EIMPreviewActivity.class)
					.setData(android.net.Uri.parse("content://media/external/images/media/7")).putExtra("sessionID", session.id)
					.putExtra("TASK_ID", 9).putExtra("start_type", 6);
			// visible and windowFocusChanged(true) take the preview through showing and focus,
			// after which its popup of scale choices is expected.
			Activity preview = org.robolectric.Robolectric.buildActivity(com.garsadex.vpn.client.phone.easyfile.EIMPreviewActivity.class, pick).setup().visible().windowFocusChanged(true).get();
			idle();
			// Chooses scale_small, which the channel must then record as scale type 2.
			shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.scale_small).performClick();
			tap(preview, R.id.preview_upload);
			assertEquals(photo.getPath(), eim.sentPath);
			assertEquals(9, eim.sentTaskId);
			assertEquals(2, eim.sentScaleType);
			tap(preview, R.id.preview_cancel);
			// Cancel must send cancellation for the same TASK_ID, 9.
			assertEquals(9, eim.cancelledTaskId);
		} finally {
			com.garsadex.vpn.client.rdp.RdpSessionManager.getInstance().closeAllSessions();
		}
	}
}
