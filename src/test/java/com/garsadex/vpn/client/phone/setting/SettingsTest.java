/*
 * Exercises the settings screens against a GatewayServer run on a local port with the data under
 * stubs/gateway/data. Each test logs in through the app's own AuthSession and ClientService, opens
 * a screen with Robolectric and taps rows by their titles. It then checks either the saved
 * SettingsStore values or what the gateway returns when asked again over HttpConnect. Gateway work
 * finishes on other threads, so waitFor polls while idling the main looper. Before each test the
 * singletons and cookies are reset, so each test begins with a new login session.
 */
package com.garsadex.vpn.client.phone.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garsadex.vpn.client.phone.AboutActivity;
import com.garsadex.vpn.client.phone.PreferenceItem;
import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.auth.AuthSession;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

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

import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

import gateway.GatewayServer;

/** The settings screens after a login against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Gives each test its own empty folder for the gateway's run files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GatewayServer gw;
	private Application app;
	/**
	 * Base URL of the gateway for this test, including the port it took.
	 */
	private String host;
	/**
	 * Message of the most recent login attempt, read by the forced-change test to find the broken
	 * rules.
	 */
	private String lastMessage;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 leaves the choice of port to the server, and getPort reads back the one taken.
		// The temporary folder is where the gateway writes files such as sms.log.
		gw = GatewayServer.start(0, new File("stubs/gateway/data"), tmp.newFolder());
		host = "https://127.0.0.1:" + gw.getPort();
		// Dropping these singletons and the cookies keeps the previous test's login and configs
		// from reaching this one.
		SettingsStore.release();
		ClientService.release();
		HttpConnect.initializeCookies();
	}

	@After
	public void stop() {
		gw.stop();
	}

	/** Connect (global_host, phone module config 1, pre-auth config 2), password login, config 3. */
	private int login(String user, String password) throws Exception {
		SettingsStore settings = SettingsStore.getInstance();
		settings.putValue("global_host", host);
		// Config 1 is the phone module file, fetched by POST just as the app does before logging
		// in.
		ClientService.getInstance().loadConfig(1, new HttpConnect().requestStringWithURL(host + "/com/PhoneModule.xml?rnd=0.5", null, "POST", null));
		AuthSession.getInstance(1);
		AuthSession auth = AuthSession.create(1);
		Bundle props = new Bundle();
		props.putString("userName", user);
		props.putString("password", password);
		props.putString("graphicChecksum", "");
		settings.putRuntime("user_password", password);
		auth.authenticate(props);
		lastMessage = auth.getMessage();
		// Only result 1 counts as logged in. A wrong password gives 0, and so does a right
		// password that breaks the gateway's current rules, because nextFactor then replies 0 with
		// a Location line.
		if (auth.getResultCode() == 1) {
			settings.put("settings.userName", user);
			// Config 3 is the gateway's userConfig reply (mobilephone, WebSecLogin, Rdp, Srap,
			// storages), fetched under the session cookie set by the login.
			ClientService.getInstance().loadConfig(3, new HttpConnect().requestStringWithURL(host + "/por/conf.csp", null, "GET", null));
		}
		return auth.getResultCode();
	}

	/**
	 * Polls up to 100 times with 50 ms pauses, about five seconds, idling the main looper each
	 * time so replies posted from background threads run. It returns without failing on timeout,
	 * which leaves the caller's assertion to report it. The last idle runs anything posted after
	 * the condition turned true.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The settings list as the About list's "Settings" row opens it. */
	private SettingListActivity openSettings(Intent intent) {
		return Robolectric.buildActivity(SettingListActivity.class, intent).setup().get();
	}

	private SettingListActivity openSettings() {
		return openSettings(new Intent(app, SettingListActivity.class));
	}

	/**
	 * Compares the title of each adapter item, cast to PreferenceItem, with the given text.
	 * Returns -1 when no row matches, and tap turns that into a failed assertion.
	 */
	private static int position(Activity a, int listId, String title) {
		ListView list = (ListView) a.findViewById(listId);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (title.equals(((PreferenceItem) adapter.getItem(i)).title)) {
				return i;
			}
		}
		return -1;
	}

	private static PreferenceItem tap(Activity a, int listId, String title) {
		ListView list = (ListView) a.findViewById(listId);
		int p = position(a, listId, title);
		assertTrue(title + " not listed", p >= 0);
		list.performItemClick(null, p, p);
		shadowOf(Looper.getMainLooper()).idle();
		// The item is read after the click and the idle, so its checked flag shows the result of
		// the toggle.
		return (PreferenceItem) list.getAdapter().getItem(p);
	}

	@Test
	public void saveAndAutoLoginSwitchesKeptInStepAndAcrossRestart() throws Exception {
		assertEquals(1, login("alice", "wonder123"));
		SettingListActivity settings = openSettings();
		String save = app.getString(R.string.auth_remember_me);
		String auto = app.getString(R.string.auth_auto_login);
		// Turning auto-login on also leaves save-password checked, which the next assertion reads
		// without tapping it.
		assertTrue(tap(settings, R.id.settingListView, auto).checked);
		assertTrue(((PreferenceItem) ((ListView) settings.findViewById(R.id.settingListView)).getAdapter()
				.getItem(position(settings, R.id.settingListView, save))).checked);
		// Releasing the store before reopening makes the screen show what was saved. Tapping
		// save-password there turns it off, and the checks below show that auto-login was turned
		// off with it.
		SettingsStore.release();
		SettingListActivity again = openSettings();
		PreferenceItem saveItem = tap(again, R.id.settingListView, save);
		assertFalse(saveItem.checked);
		SettingsStore.release();
		// The default of true makes a missing key fail as well.
		assertFalse(SettingsStore.getInstance().getBoolean("settings.autoLogin", true));
		assertFalse(SettingsStore.getInstance().getBoolean("settings.pwdSave", true));
	}

	@Test
	public void phoneNumberSavedAtGatewayMalformedRefused() throws Exception {
		assertEquals(1, login("alice", "wonder123"));
		SettingListActivity settings = openSettings();
		tap(settings, R.id.settingListView, app.getString(R.string.user_setting_tel));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.telEditText)).setText("1234567");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Seven digits would pass the gateway's own pattern (an optional plus and 5 to 20 digits),
		// so this message comes from the app's check before any request is sent.
		assertEquals(app.getString(R.string.user_tel_edit_error_invalid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// the gateway refuses what the app lets through: its code picks the entry of the error list
		tap(settings, R.id.settingListView, app.getString(R.string.user_setting_tel));
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.telEditText)).setText("(010)12345678");
		// Brackets fall outside that pattern, so perInfo answers code 2.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the message that follows the edit dialog once the gateway has answered
		assertEquals(app.getResources().getStringArray(R.array.user_tel_edit_error)[3], waitForMessage(dialog));
		tap(settings, R.id.settingListView, app.getString(R.string.user_setting_tel));
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.telEditText)).setText("+8613912345678");
		// A plus and 13 digits pass, so perInfo stores the number in its changed map. userConfig
		// then returns it as mobilephone, which is checked by fetching conf.csp again.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> app.getString(R.string.setting_edit_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(app.getString(R.string.setting_edit_success), ShadowToast.getTextOfLatestToast());
		String conf = new HttpConnect().requestStringWithURL(host + "/por/conf.csp", null, "GET", null);
		assertTrue(conf, conf.contains("<mobilephone>+8613912345678</mobilephone>"));
	}

	/** Fills the password dialog (dialog 4) as shown and presses OK. */
	private void changePassword(String current, String next, String confirm) {
		// The latest dialog is the one opened by the tap before this call, so callers must tap the
		// password row first.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.currentPasswdTextField)).setText(current);
		((EditText) dialog.findViewById(R.id.newPasswdTextField)).setText(next);
		((EditText) dialog.findViewById(R.id.confirmPasswdTextField)).setText(confirm);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String waitForMessage(Dialog before) throws InterruptedException {
		// Accepts only a showing alert dialog that differs from before and is no ProgressDialog,
		// so the wait indicator never counts as the answer. With null, the first such dialog
		// counts. String.valueOf turns a missing message into "null".
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void changedPasswordLogsInAndOldOneNot() throws Exception {
		assertEquals(1, login("alice", "wonder123"));
		SettingListActivity settings = openSettings();
		tap(settings, R.id.settingListView, app.getString(R.string.user_setting_pswd));
		changePassword("wonder123", "garden456", "garden456");
		waitFor(() -> app.getString(R.string.setting_edit_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(app.getString(R.string.setting_edit_success), ShadowToast.getTextOfLatestToast());
		// Dropping the cookies ends the session, so each following login starts fresh. perInfo
		// stored the new password in changed, which password() reads first, so the old password
		// now gives 0 and the new one gives 1.
		HttpConnect.initializeCookies();
		assertEquals(0, login("alice", "wonder123"));
		assertEquals(1, login("alice", "garden456"));
	}

	@Test
	public void refusedPasswordChangesShowTheirMessages() throws Exception {
		assertEquals(1, login("alice", "wonder123"));
		SettingListActivity settings = openSettings();
		String[] errors = app.getResources().getStringArray(R.array.user_pswd_edit_error);
		String pswd = app.getString(R.string.user_setting_pswd);
		tap(settings, R.id.settingListView, pswd);
		// This new password breaks a rule from the gateway's options, and perInfo answers 20 plus
		// the rule flags. The message must start with the strategy text and contain entry 9 of the
		// error list.
		changePassword("wonder123", "gardenabc", "gardenabc");
		String message = waitForMessage(null);
		assertTrue(message, message.startsWith(app.getString(R.string.user_pswd_edit_error_unfit_strategy)) && message.contains(errors[9]));
		// Remembers the message dialog, so the next wait can tell a new message from this one.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		tap(settings, R.id.settingListView, pswd);
		// perInfo checks the current password before any rule and answers 1 for a wrong one; the
		// expected text is entry 2 of the error list.
		changePassword("wrong", "garden456", "garden456");
		assertEquals(errors[2], waitForMessage(shown));
		shown = ShadowAlertDialog.getLatestAlertDialog();
		tap(settings, R.id.settingListView, pswd);
		// The confirmation differs from the new password, so the expected message is the confirm
		// failure.
		changePassword("wonder123", "garden456", "garden457");
		assertEquals(app.getString(R.string.user_pswd_edit_error_comfirm_pwd_fail), waitForMessage(shown));
	}

	@Test
	public void forcedChangeAfterLoginListsBrokenRules() throws Exception {
		// The password is right but breaks the current rules. nextFactor therefore replies 0, with
		// the rule flags as pwp_errorcode in the Location line that the pattern below reads.
		assertEquals(0, login("frank", "frank1"));
		// AuthActivity.handlePswStrategy: the gateway's Location names the broken rules
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("Location=https://(.*)/por/perinfo.csp\\?pwp_errorcode=(\\d+)")
				.matcher(lastMessage);
		assertTrue(lastMessage, m.find());
		// Set by hand because this login runs without the login screen; the code is the same
		// number that is passed in the intent.
		SettingsStore.getInstance().putRuntime("need_show_psw_strategy", 1);
		SettingsStore.getInstance().putRuntime("psw_strategy_code", Integer.parseInt(m.group(2)));
		// ResourceTabActivity -> AboutActivity.openStrategy(code)
		Intent intent = new Intent(app, SettingListActivity.class).putExtra("strategyFlag", true).putExtra("strategyCode", Integer.parseInt(m.group(2)));
		SettingListActivity settings = openSettings(intent);
		String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Entry 11 of the error list is expected among the broken rules named by the strategy
		// dialog.
		assertTrue(message, message.contains(app.getResources().getStringArray(R.array.user_pswd_edit_error)[11]));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The current-password field is hidden in this mode, so it is left empty below.
		assertEquals(android.view.View.GONE, dialog.findViewById(R.id.current_pwd_holder).getVisibility());
		changePassword("", "secret2026", "secret2026");
		// A successful forced change finishes the settings screen, and the wait watches for
		// exactly that.
		waitFor(settings::isFinishing);
		assertTrue(settings.isFinishing());
		HttpConnect.initializeCookies();
		assertEquals(1, login("frank", "secret2026"));
	}

	/** Fills the SSO edit dialog and saves; waits until the saving dialog is gone. */
	private void saveSso(String account, String password) throws InterruptedException {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.ssoUserEditText)).setText(account);
		((EditText) dialog.findViewById(R.id.ssoPassEditText)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog after OK is the saving one, so waiting until it hides means the
		// gateway has answered.
		Dialog saving = ShadowDialog.getLatestDialog();
		waitFor(() -> !saving.isShowing());
	}

	private void tapRow(ListView list, int position) {
		// Unlike tap, it passes a built row view and works by position, because the SSO rows are
		// not looked up by title.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ssoEntryEditedInBatchAndOverLongRefused() throws Exception {
		assertEquals(1, login("alice", "wonder123"));
		SettingListActivity settings = openSettings();
		tap(settings, R.id.settingListView, app.getString(R.string.setting_item_sso));
		Intent next = shadowOf(settings).getNextStartedActivity();
		SsoSettingListActivity sso = Robolectric.buildActivity(SsoSettingListActivity.class, next).setup().get();
		ListView list = (ListView) sso.findViewById(R.id.settingListView);
		// sso.properties lists two entries, named Mail and OA system by the checks below.
		assertEquals(2, list.getAdapter().getCount());
		tapRow(list, 1);
		saveSso("alice.oa", "oa-secret");
		String sso1 = new HttpConnect().requestStringWithURL(host + "/por/sso_conf.csp", null, "GET", null);
		// Without an action, ssoConf lists every entry with the account this user stored for it.
		assertTrue(sso1, sso1.contains("name=\"OA system\" account=\"alice.oa\""));
		// In batch mode both rows are selected, and one edit dialog sets the same account for
		// every selected id, which ssoConf applies id by id.
		sso.findViewById(R.id.btn_batch).performClick();
		tapRow(list, 0);
		tapRow(list, 1);
		sso.findViewById(R.id.btn_edit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		saveSso("alice.all", "all-secret");
		String sso2 = new HttpConnect().requestStringWithURL(host + "/por/sso_conf.csp", null, "GET", null);
		assertTrue(sso2, sso2.contains("name=\"Mail\" account=\"alice.all\"") && sso2.contains("name=\"OA system\" account=\"alice.all\""));
		// Cancel leaves batch mode, so the next tap edits row 0 alone.
		sso.findViewById(R.id.btn_cancel).performClick();
		tapRow(list, 0);
		// ssoConf stores an account of any length. The unchanged list at the end therefore shows
		// that the over-long name was refused before any save reached the gateway.
		saveSso("a-name-of-fifty-bytes-is-longer-than-the-limit-xy", "pw");
		assertEquals(app.getString(R.string.sso_dlg_save_fail), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals(sso2, new HttpConnect().requestStringWithURL(host + "/por/sso_conf.csp", null, "GET", null));
	}

	private static String summary(Activity a, String title) {
		ListView list = (ListView) a.findViewById(R.id.settingListView);
		return ((PreferenceItem) list.getAdapter().getItem(position(a, R.id.settingListView, title))).summary;
	}

	/**
	 * Taps the row to open its choice dialog, then picks the item at index from that dialog.
	 */
	private void choose(Activity a, String title, int index) {
		tap(a, R.id.settingListView, title);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rdpOptionsKeptAndGivenToNextSession() throws Exception {
		assertEquals(1, login("alice", "wonder123"));
		SettingListActivity settings = openSettings();
		tap(settings, R.id.settingListView, app.getString(R.string.setting_item_rdp));
		Intent next = shadowOf(settings).getNextStartedActivity();
		RemoteComSettingActivity rdp = Robolectric.buildActivity(RemoteComSettingActivity.class, next).setup().get();
		String lossy = app.getString(R.string.rdp_setting_lossy_compression);
		String merge = app.getString(R.string.rdp_setting_stream_merge);
		// Index 1 of quality reads back as 24 bits and index 3 of resolution as 1024 x 768, as the
		// checks on the rebuilt screen show.
		choose(rdp, app.getString(R.string.rdp_setting_quality), 1);
		choose(rdp, app.getString(R.string.rdp_setting_resolution), 3);
		choose(rdp, lossy, 2);
		choose(rdp, merge, 0);
		assertTrue(tap(rdp, R.id.settingListView, app.getString(R.string.rdp_setting_smooth_font)).checked);
		// After the release, the screen is rebuilt from the same intent, so its summaries come
		// from the stored values.
		SettingsStore.release();
		RemoteComSettingActivity again = Robolectric.buildActivity(RemoteComSettingActivity.class, next).setup().get();
		assertEquals("24" + app.getString(R.string.bits), summary(again, app.getString(R.string.rdp_setting_quality)));
		assertEquals("1024 x 768", summary(again, app.getString(R.string.rdp_setting_resolution)));
		assertEquals(app.getResources().getStringArray(R.array.rdp_setting_lossy_options)[2], summary(again, lossy));
		assertEquals(app.getResources().getStringArray(R.array.rdp_setting_merge_options)[0], summary(again, merge));
		// what RdpResource.visit hands to the next session
		com.garsadex.vpn.rdp.proto.SrapOptions srap = ClientService.getInstance().getSrapOptions();
		// Lossy option 2 is expected as type 1 with quality 30, and merge option 0 as merge type
		// 2.
		assertEquals(1, srap.lossyCompressType);
		assertEquals(30, srap.lossyCompressQuality);
		assertEquals(2, srap.streamMergeType);
		SettingsStore store = SettingsStore.getInstance();
		assertEquals(24, store.getInt("settings.rdpBpp", 0));
		assertEquals(1024, store.getInt("settings.rdpWidth", 0));
		assertTrue(store.getBoolean("settings.rdpSmoothFont", false));
	}

	@Test
	public void storageSwitchesKeptAcrossRestart() throws Exception {
		assertEquals(1, login("alice", "wonder123"));
		SettingListActivity settings = openSettings();
		tap(settings, R.id.settingListView, app.getString(R.string.setting_file_manager));
		Intent next = shadowOf(settings).getNextStartedActivity();
		StorageSettingActivity storage = Robolectric.buildActivity(StorageSettingActivity.class, next).setup().get();
		// The Wi-Fi switch starts on, and the tap turns it off.
		assertFalse(tap(storage, R.id.settingListView, app.getString(R.string.wifi_hint)).checked);
		// Rebuilt without releasing the store, so this checks the values the new screen loads.
		StorageSettingActivity again = Robolectric.buildActivity(StorageSettingActivity.class, next).setup().get();
		ListView list = (ListView) again.findViewById(R.id.settingListView);
		assertFalse(((PreferenceItem) list.getAdapter().getItem(position(again, R.id.settingListView, app.getString(R.string.wifi_hint)))).checked);
		// The remote switch was not touched and stays on.
		assertTrue(((PreferenceItem) list.getAdapter().getItem(position(again, R.id.settingListView, app.getString(R.string.remote_hint)))).checked);
	}

	@Test
	public void loginHistoryShowsTheGatewaysLastLogin() throws Exception {
		// Unix seconds, the same unit webSecLogin writes.
		long from = System.currentTimeMillis() / 1000;
		// The attempts are a success, a failure and a success. history_login.csp skips the latest
		// attempt and reports the failure, with one failure before it and the first success as the
		// last success time: two timestamps in all.
		assertEquals(1, login("alice", "wonder123"));
		assertEquals(0, login("alice", "wrong"));
		assertEquals(1, login("alice", "wonder123"));
		long to = System.currentTimeMillis() / 1000;
		// the screen must show what the gateway replies now, not the values cached at login
		ClientService.getInstance().loadConfig(3, "<Conf><Other><x>1</x></Other></Conf>");
		SettingListActivity settings = openSettings();
		tap(settings, R.id.settingListView, app.getString(R.string.sec_info_login_history));
		Intent next = shadowOf(settings).getNextStartedActivity();
		com.garsadex.vpn.client.phone.setting.sec.SecLoginActivity sec = Robolectric
				.buildActivity(com.garsadex.vpn.client.phone.setting.sec.SecLoginActivity.class, next).setup().get();
		ListView list = (ListView) sec.findViewById(R.id.list_sec_login);
		// The reply comes from another thread; the wait ends once seven rows are present.
		waitFor(() -> list.getAdapter().getCount() == 7);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows.append(texts(row)).append('\n');
		}
		String shown = rows.toString();
		assertTrue(shown, shown.contains(app.getString(R.string.fail)) && shown.contains("127.0.0.1")
				&& shown.contains(com.garsadex.vpn.client.phone.setting.sec.LoginType.getDisplayNameByCode(2))
				&& shown.contains(com.garsadex.vpn.client.phone.setting.sec.OsType.getDisplayNameByCode(4)));
		// Parsed in the default time zone, so the bounds hold only if the screen formats times the
		// same way.
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d").matcher(shown);
		int times = 0;
		while (m.find()) {
			long t = format.parse(m.group()).getTime() / 1000;
			// One second either side allows for the truncation to whole seconds.
			assertTrue(m.group(), t >= from - 1 && t <= to + 1);
			times++;
		}
		assertEquals(shown, 2, times);
	}

	/**
	 * Joins the texts of all TextViews under a view depth first, each followed by " | ", so one
	 * row becomes one searchable line.
	 */
	private static String texts(android.view.View v) {
		if (v instanceof android.widget.TextView) {
			return ((android.widget.TextView) v).getText() + " | ";
		}
		StringBuilder b = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
			}
		}
		return b.toString();
	}

	@Test
	public void permissionsShownAndTapAsksForDenied() throws Exception {
		// before any login (a restarted process) the screen stays empty and resumes without failing
		Robolectric.buildActivity(com.garsadex.vpn.client.phone.setting.sec.PermissionListActivity.class).setup();
		assertEquals(1, login("alice", "wonder123"));
		// Storage is granted and the microphone denied; the rows are read by position, 0 for
		// storage and 1 for the microphone.
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
		SettingListActivity settings = openSettings();
		tap(settings, R.id.settingListView, app.getString(R.string.setting_permisstion_manager));
		Intent next = shadowOf(settings).getNextStartedActivity();
		com.garsadex.vpn.client.phone.setting.sec.PermissionListActivity perms = Robolectric
				.buildActivity(com.garsadex.vpn.client.phone.setting.sec.PermissionListActivity.class, next).setup().get();
		ListView list = (ListView) perms.findViewById(R.id.settingListView);
		android.view.View storageRow = list.getAdapter().getView(0, null, list);
		android.view.View micRow = list.getAdapter().getView(1, null, list);
		assertEquals("\u5df2\u5f00\u542f", ((android.widget.TextView) storageRow.findViewById(R.id.tv_status)).getText().toString());
		assertEquals("\u53bb\u5f00\u542f", ((android.widget.TextView) micRow.findViewById(R.id.tv_status)).getText().toString());
		// Tapping the denied row requests that one permission and nothing else.
		micRow.findViewById(R.id.ll_setting).performClick();
		org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(perms).getLastRequestedPermission();
		assertNotNull(asked);
		assertEquals(java.util.Arrays.asList(android.Manifest.permission.RECORD_AUDIO), java.util.Arrays.asList(asked.requestedPermissions));
	}

	@Test
	public void rdpRecordSwitchAsksForMicrophone() throws Exception {
		assertEquals(1, login("alice", "wonder123"));
		shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
		RemoteComSettingActivity rdp = Robolectric.buildActivity(RemoteComSettingActivity.class, new Intent(app, RemoteComSettingActivity.class)).setup().get();
		String record = app.getString(R.string.rdp_setting_snd_record);
		// With the permission denied, the switch stays off and the screen asks for the microphone
		// under request code 6.
		assertFalse(tap(rdp, R.id.settingListView, record).checked);
		org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(rdp).getLastRequestedPermission();
		assertEquals(6, asked.requestCode);
		assertEquals(java.util.Arrays.asList(android.Manifest.permission.RECORD_AUDIO), java.util.Arrays.asList(asked.requestedPermissions));
		shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
		// Robolectric does not deliver the result, so it is passed by hand after granting; the
		// switch then turns on and is saved.
		rdp.onRequestPermissionsResult(6, asked.requestedPermissions, new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
		SettingsStore.release();
		assertTrue(SettingsStore.getInstance().getBoolean("settings.rdpSndRecord", false));
	}
}
