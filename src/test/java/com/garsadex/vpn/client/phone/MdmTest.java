/*
 * Robolectric tests that start a local GatewayServer with device management switched on, log a
 * test user in through the auth screen, grant the device admin the screen asks for, and then run
 * MdmService against that gateway. Each test first writes the plist command list the gateway will
 * hand out. It then polls the per-device log the gateway writes under its run directory to see how
 * far the command loop has got, and checks the effects through Robolectric shadows: windows,
 * DevicePolicyManager, started activities and the bound service. setUp gives every test its own
 * copy of the gateway data tree, so command files and property edits never carry over between
 * tests. tearDown closes the service and waits for its worker threads before it stops the gateway.
 */
package com.garsadex.vpn.client.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.mdm.AppLock;
import com.garsadex.vpn.client.service.mdm.IMdmManager;
import com.garsadex.vpn.client.service.mdm.mqtt.MqttService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.robolectric.shadows.ShadowWindowManagerImpl;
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
import com.garsadex.vpn.client.service.mdm.MdmPolicyActivity;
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

/** Device management: registration after login, the command loop, notices, policies. */
@RunWith(RobolectricTestRunner.class)
public class MdmTest {
	private Application app;
	private GatewayServer gw;
	/**
	 * Per-test copy of the gateway data tree; commands() and the property edits write into it, and
	 * the gateway reads it.
	 */
	private File data;
	/**
	 * Gateway run directory; deviceLog() reads mdm/<device_id>.log from it.
	 */
	private File run;
	/**
	 * Set by startService; tearDown closes it only when non-null, so a test whose service has
	 * already ended clears it.
	 */
	private ServiceController<MdmService> service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StartApp.setUpHost(app);
		Path tmp = Files.createTempDirectory("mdm");
		data = tmp.resolve("data").toFile();
		run = tmp.resolve("run").toFile();
		Path src = new File("stubs/gateway/data").toPath();
		// Files.walk visits the root first and each directory before its contents, so every
		// directory exists before files are copied into it; the root relativizes to an empty path,
		// which resolves to data itself. The stream holds directory handles, so try-with-resources
		// closes it.
		try (Stream<Path> all = Files.walk(src)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				Path to = data.toPath().resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
			}
		}
		// This gateway asks the devices to register.
		Files.write(new File(data, "gateway.properties").toPath(), "mdm=on\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
	}

	@After
	public void tearDown() throws Exception {
		// Tests that never started the service, or that cleared the field, skip the close and the
		// thread wait.
		if (service != null) {
			service.get().closeService();
			// a request still under way ends before the host is torn down
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().startsWith("MDM")) t.join(10000);
			}
		}
		// The gateway stops last, so replies still in flight from the joined threads can reach it.
		if (gw != null) gw.stop();
	}

	/** The commands the stand-in hands out, in order (plist dict bodies). */
	private void commands(String... dicts) throws Exception {
		// Each argument is the inner body of one dict, and the dicts keep argument order:
		// commands(type("DeviceLock"), type("DeviceUnLock")) writes a two-entry array with the
		// lock first. With no arguments the array is empty. Files.write truncates, so each call
		// replaces the previous list.
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><array>");
		for (String d : dicts) b.append("<dict>").append(d).append("</dict>");
		Files.write(new File(data, "mdm_commands.plist").toPath(), b.append("</array></plist>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String type(String t) {
		// Only the RequestType pair; callers append any further keys of the same dict.
		return "<key>RequestType</key><string>" + t + "</string>";
	}

	/**
	 * Polls up to 100 times with 100 ms sleeps (about 10 seconds), idling the main looper each
	 * round so callbacks posted by the service run. The last idle and the assertion make a timeout
	 * fail the test instead of returning quietly.
	 */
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
			// The device id comes from MdmConfig, so the log can only be found after registration
			// has stored it; a missing file or any read error yields an empty string, which keeps
			// polling conditions false.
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
		// Port 0 lets the system pick a free port, which getPort reads back for both settings
		// keys.
		gw = GatewayServer.start(0, data, run);
		SettingsStore.getInstance().putValue("global_host", "https://127.0.0.1:" + gw.getPort());
		SettingsStore.getInstance().putValue("global_url", "127.0.0.1:" + gw.getPort());
		AuthDeviceManager.getInstance().init(app, new PrivateDeviceIdStorage(app), null);
		// The configuration fetched from the gateway is loaded under id 1 before the auth screen
		// is built.
		ClientService.getInstance().loadConfig(1, new HttpConnect().requestStringWithURL(
				"https://127.0.0.1:" + gw.getPort() + "/com/PhoneModule.xml?rnd=0.123456", null, "POST", null));
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).create().get();
		AuthSession.getInstance(1);
		Bundle props = new Bundle();
		props.putString("userName", "alice");
		props.putString("password", "wonder123");
		AuthSession login = AuthSession.create(1);
		login.authenticate(props);
		// The test treats result code 1 as a passed login.
		assertEquals(1, login.getResultCode());
		// With device management on at the gateway, finishing authentication makes the auth screen
		// ask for device admin through startActivityForResult.
		auth.finishAuthentication();
		waitFor(() -> shadowOf(auth).peekNextStartedActivityForResult() != null);
		Intent ask = shadowOf(auth).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		ComponentName admin = ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
		// Robolectric grants nothing from the intent, so the shadow DevicePolicyManager is told
		// about the admin directly, and RESULT_OK is then delivered as if the user had accepted.
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
		shadowOf(auth).receiveResult(ask, android.app.Activity.RESULT_OK, null);
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(MdmService.class.getName(), start.getComponent().getClassName());
		return start;
	}

	private void startService(Intent start) {
		// Flags 0 and start id 1; the looper idle lets work posted from onCreate and
		// onStartCommand run.
		service = Robolectric.buildService(MdmService.class, start).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginRegistersAndServiceChecksIn() throws Exception {
		commands(type("DeviceInformation"));
		Intent start = loginAndRegister();
		// Registration alone already logs a check-in with CommandUUID=0, before the service has
		// started.
		assertTrue(deviceLog().contains("CommandUUID=0"));
		assertTrue(MdmConfig.registerConfigExist());
		startService(start);
		// Once the service runs, the device polls with Status=Idle and answers DeviceInformation
		// with QueryResponses.
		waitFor(() -> deviceLog().contains("Status=Idle") && deviceLog().contains("QueryResponses"));
	}

	/** Logged in, registered and the service working through the commands given. */
	private MdmService registered(String... dicts) throws Exception {
		commands(dicts);
		startService(loginAndRegister());
		return service.get();
	}

	/** Waits until the stand-in has had n command replies after check-in. */
	private void replies(int n) throws InterruptedException {
		// Only UUIDs that begin with 8 hex digits and a dash are counted, so the registration's
		// CommandUUID=0 is not. k matches split the log into k+1 pieces (a match at the very end
		// adds no trailing piece), so with one reply split gives 2 pieces and replies(1) passes.
		waitFor(() -> deviceLog().split("CommandUUID=[0-9a-f]{8}-").length > n);
	}

	private IMdmManager bind() {
		// Registers the binder with the shadow application so that activities calling bindService
		// reach this service; the returned proxy is for the test's own calls.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MdmService.class), service.get().onBind(null));
		return IMdmManager.Stub.asInterface(service.get().onBind(null));
	}

	@Test
	public void messageShowsAsNoticeAndReadingLowersUnread() throws Exception {
		// time is in seconds; the date check below multiplies it by 1000 and formats it in the
		// JVM's default zone.
		registered(type("Message") + "<key>Content</key><string>Meeting at ten</string><key>time</key><integer>1700000000</integer>");
		replies(1);
		IMdmManager manager = bind();
		// The unread count is updated asynchronously; a failing remote call counts as not yet, and
		// polling goes on.
		waitFor(() -> { try { return manager.getUnread() == 1; } catch (Exception e) { return false; } });
		MdmNotificationActivity list = Robolectric.buildActivity(MdmNotificationActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView view = list.findViewById(R.id.notifyList);
		// Robolectric lays out no list rows until populateItems is called.
		shadowOf(view).populateItems();
		View row = view.getChildAt(0);
		assertEquals("Meeting at ten", ((TextView) row.findViewById(R.id.notify_item_message)).getText().toString());
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1700000000000L));
		assertEquals(date, ((TextView) row.findViewById(R.id.notify_item_date)).getText().toString());
		// Opening the row starts the detail screen with the message text, and reading it brings
		// the unread count back to zero.
		shadowOf(view).performItemClick(0);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals("Meeting at ten", detail.getStringExtra("extras.message"));
		assertEquals(0, manager.getUnread());
	}

	@Test
	public void devicePolicyReachesDevicePolicyManager() throws Exception {
		registered(type("DevicePolicy") + "<key>allowSimple</key><false/><key>minLength</key><integer>6</integer><key>maxFailedAttempts</key><integer>10</integer>");
		replies(1);
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Of the policy's keys, only minLength is checked, against the admin component the app
		// registers.
		assertEquals(6, dpm.getPasswordMinimumLength(new ComponentName(app, AdminReceiver.class)));
	}

	@Test
	public void deviceLockLocksAndDeviceUnLockUnlocks() throws Exception {
		registered(type("DeviceLock"));
		replies(1);
		ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// Locking adds exactly one view to the window manager.
		assertEquals(1, wm.getViews().size());
		// The command list is rewritten, and notifyMessage prompts the service to fetch again
		// without waiting for its next poll; replies(2) counts over the whole log, which already
		// holds the first reply.
		commands(type("DeviceLock"), type("DeviceUnLock"));
		MqttService.getInstance().notifyMessage(null);
		replies(2);
		assertEquals(0, wm.getViews().size());
	}

	@Test
	public void blacklistedAppInForegroundBringsUpAppLock() throws Exception {
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		game.applicationInfo.nonLocalizedLabel = "Game Center";
		shadowOf(app.getPackageManager()).installPackage(game);
		// A single fake running task whose top activity is in the installed package makes it look
		// like the foreground app.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(game.packageName, game.packageName + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(java.util.List.of(top));
		registered(type("DevicePolicy") + "<key>AppPolicy</key><integer>6</integer><key>AppList</key><array><string>game</string></array>");
		replies(1);
		// Advances the main looper's clock by two seconds so that delayed foreground checks get to
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		Intent lock = shadowOf(app).getNextStartedActivity();
		assertEquals(AppLock.class.getName(), lock.getComponent().getClassName());
		assertEquals(game.packageName, lock.getStringExtra("AppPolicy.LockPackage"));
	}

	@Test
	public void removeProfileRemovesRegistration() throws Exception {
		registered(type("RemoveProfile"));
		// RemoveProfile makes the device send a CheckOut, after which the stored registration and
		// the active admin are both gone.
		waitFor(() -> deviceLog().contains("MessageType=CheckOut"));
		assertTrue(!MdmConfig.registerConfigExist());
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		assertTrue(!dpm.isAdminActive(new ComponentName(app, AdminReceiver.class)));
		// Cleared so tearDown skips closeService and the thread wait for this test.
		service = null;
	}

	@Test
	public void policyScreenShowsGatewayStatus() throws Exception {
		registered(type("DevicePolicy") + "<key>allowSimple</key><false/><key>minLength</key><integer>6</integer>");
		replies(1);
		// Binding first lets the policy screen's own bindService reach the running service.
		bind();
		MdmDevicePolicyActivity screen = Robolectric.buildActivity(MdmDevicePolicyActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.policyStatusList);
		String complex = app.getString(R.string.mdm_complex_password);
		// Policy status arrives asynchronously, so the rows are rebuilt on every poll; the
		// condition holds once any row shows the complex-password string.
		waitFor(() -> {
			shadowOf(list).populateItems();
			for (int i = 0; i < list.getChildCount(); i++)
				if (complex.equals(((TextView) list.getChildAt(i).findViewById(R.id.policyText)).getText().toString())) return true;
			return false;
		});
	}

	@Test
	public void installedApplicationListReportsInstalledApps() throws Exception {
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		game.applicationInfo.nonLocalizedLabel = "Game Center";
		shadowOf(app.getPackageManager()).installPackage(game);
		registered(type("InstalledApplicationList"));
		waitFor(() -> deviceLog().contains("InstalledApplicationList=[") && deviceLog().contains("Identifier=com.example.game"));
	}

	@Test
	public void eraseDeviceWipes() throws Exception {
		registered(type("EraseDevice"));
		replies(1);
		// Exactly one wipe call is expected from a single EraseDevice command.
		assertEquals(1, org.robolectric.shadows.ShadowDevicePolicyManager.class.cast(
				shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))).getWipeCalledTimes());
	}

	@Test
	public void noRegistrationWhenGatewayDoesNotAsk() throws Exception {
		// Appends a per-user line turning device management off for the test user, so login goes
		// straight on without a device-admin request.
		Files.write(new File(data, "users.properties").toPath(), "alice.mdm=off\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
		gw = GatewayServer.start(0, data, run);
		SettingsStore.getInstance().putValue("global_host", "https://127.0.0.1:" + gw.getPort());
		ClientService.getInstance().loadConfig(1, new HttpConnect().requestStringWithURL(
				"https://127.0.0.1:" + gw.getPort() + "/com/PhoneModule.xml?rnd=0.123456", null, "POST", null));
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).create().get();
		AuthSession.getInstance(1);
		Bundle props = new Bundle();
		props.putString("userName", "alice");
		props.putString("password", "wonder123");
		AuthSession.create(1).authenticate(props);
		auth.finishAuthentication();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// Login leads to the resource tab, and no service has been started.
		assertEquals(ResourceTabActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, shadowOf(app).peekNextStartedService());
	}

	@Test
	public void serviceAsksAgainForDeviceAdminTakenAway() throws Exception {
		registered(type("DeviceInformation"));
		replies(1);
		// The service is closed before the admin is removed; a new start with EXTRA_START_WORK
		// then finds no active admin.
		service.get().closeService();
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		dpm.removeActiveAdmin(new ComponentName(app, AdminReceiver.class));
		startService(new Intent(app, MdmService.class).putExtra(MdmService.EXTRA_START_WORK, true));
		Intent next;
		// Drains started activities until the policy screen appears; if the queue runs out first,
		// next is null and assertNotNull fails.
		while ((next = shadowOf(app).getNextStartedActivity()) != null
				&& !MdmPolicyActivity.class.getName().equals(next.getComponent().getClassName())) {
		}
		assertNotNull(next);
		MdmPolicyActivity ask = Robolectric.buildActivity(MdmPolicyActivity.class, next).create().get();
		// The policy screen asks for device admin again, with the same action as the first
		// registration.
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(ask).getNextStartedActivityForResult().intent.getAction());
	}
}
