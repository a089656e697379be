/*
 * Shows the user's most recent login as label/value rows. A LoginHistory object holds the raw
 * fields, and the entries list, which InfoAdapter shares, holds the rows; rebuildEntries
 * regenerates those rows from the history. onCreate fills both from values cached in ClientService
 * and starts a LoginHistoryTask, whose reply reaches applyLoginInfo and overwrites the history
 * before the list is refreshed.
 */
package com.garsadex.vpn.client.phone.setting.sec;

import android.os.Bundle;
import android.widget.ListView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.resource.BaseActivity;
import com.garsadex.vpn.client.phone.utils.ProcessUtils;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.xml.XmlMapParser;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 安全设置 - 最近登录日志
 */
public class SecLoginActivity extends BaseActivity {
	private List<InfoItem> entries = new ArrayList<InfoItem>();
	private InfoAdapter adapter;

	private LoginHistory loginHistory = null;

	private void initList() {
		ListView lv = (ListView) findViewById(R.id.list_sec_login);
		adapter = new InfoAdapter(this, entries);
		lv.setAdapter(adapter);
		loginHistory = new LoginHistory();
	}

	/**
	 * Parses the server reply into a map and reads the seven fields under WebSecLogin. A null
	 * result, or a WebSecLogin entry that is missing or not a map, leaves the screen unchanged.
	 * All seven setters run, so a key absent from the reply becomes null and its row falls back to
	 * the getter's empty or default text.
	 */
	void applyLoginInfo(String content) {
		Map<String, Object> map = (Map<String, Object>) XmlMapParser.parse(content);
		if (null == map) {
			return;
		}
		Object info = map.get("WebSecLogin");
		if (null == info) {
			return;
		}
		if (!(info instanceof Map)) {
			return;
		}
		Map<String, String> secInfo = (Map<String, String>) info;
		String lastLoginRes = secInfo.get("LastLoginRes");
		String lastLoginTime = secInfo.get("LastLoginTime");
		String lastLoginType = secInfo.get("LastLoginType");
		String lastLoginOs = secInfo.get("LastOsType");
		String lastLoginIp = secInfo.get("LastLoginIp");
		String lastLoginFails = secInfo.get("LastLoginFails");
		String lastLoginSuccTime = secInfo.get("LastLoginSuccTime");
		loginHistory.setLoginResult(lastLoginRes).setLoginTime(lastLoginTime).setLoginType(lastLoginType)
				.setOsType(lastLoginOs).setLoginIp(lastLoginIp).setFailCount(lastLoginFails)
				.setSuccessTime(lastLoginSuccTime);
		rebuildEntries();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reads the same seven fields from the copy cached in ClientService. No notifyDataSetChanged
	 * follows because this runs inside onCreate, before the list draws its rows.
	 */
	private void loadCachedHistory() {
		ClientService service = ClientService.getInstance();
		String lastLoginRes = (String) service.getValue(3, "WebSecLogin.LastLoginRes");
		String lastLoginTime = (String) service.getValue(3, "WebSecLogin.LastLoginTime");
		String lastLoginType = (String) service.getValue(3, "WebSecLogin.LastLoginType");
		String lastLoginOs = (String) service.getValue(3, "WebSecLogin.LastOsType");
		String lastLoginIp = (String) service.getValue(3, "WebSecLogin.LastLoginIp");
		String lastLoginFails = (String) service.getValue(3, "WebSecLogin.LastLoginFails");
		String lastLoginSuccTime = (String) service.getValue(3, "WebSecLogin.LastLoginSuccTime");
		loginHistory.setLoginResult(lastLoginRes).setLoginTime(lastLoginTime).setLoginType(lastLoginType)
				.setOsType(lastLoginOs).setLoginIp(lastLoginIp).setFailCount(lastLoginFails)
				.setSuccessTime(lastLoginSuccTime);

		rebuildEntries();
	}

	/**
	 * Five rows always appear; the failed-count and success-time rows are added only when the fail
	 * count parses to more than zero. For example, "3" gives seven rows, while "0", "" or "x"
	 * leaves count at 0 and gives five rows.
	 */
	private void rebuildEntries() {
		entries.clear();
		entries.add(new InfoItem(getString(R.string.sec_info_login_result), loginHistory.getLoginResult()));
		entries.add(new InfoItem(getString(R.string.sec_info_login_time), loginHistory.getLoginTime()));
		entries.add(new InfoItem(getString(R.string.sec_info_login_address), loginHistory.getLoginIp()));
		entries.add(new InfoItem(getString(R.string.sec_info_login_type), loginHistory.getLoginType()));
		entries.add(new InfoItem(getString(R.string.sec_info_login_os), loginHistory.getOsType()));

		String failCount = loginHistory.getFailCount();
		int count = 0;
		try {
			count = Integer.parseInt(failCount);
		} catch (Exception exception) {
		}
		if (count > 0) {
			entries.add(new InfoItem(getString(R.string.sec_info_login_failed_times), failCount));
			entries.add(new InfoItem(getString(R.string.sec_info_login_success_time), loginHistory.getSuccessTime()));
		}
	}

	private void requestHistory() {
		new LoginHistoryTask(this).execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 当EC有crash时或密码加解密有异常时，不启动界面
		if (ClientService.getInstance().isCrashed() || PasswordCipher.hasCipherError()) {
			// super.onCreate must still run for the activity to be valid. Passing null drops any
			// saved state, and the welcome screen opens instead of this one.
			super.onCreate(null);
			Log.info("SecLoginActivity", "EC has crash. so restart");
			ProcessUtils.openWelcomeActivity(this);
			return;
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sec_login);
		setTitle(R.string.sec_info_login_history);

		initList();
		// AsyncTask delivers onPostExecute on the main thread, which stays busy until onCreate
		// returns. So the cached values loaded next are in place before the server reply replaces
		// them.
		requestHistory();
		loadCachedHistory();
	}

}
