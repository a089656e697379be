/*
 * Fetches the user's login-history reply from the server off the main thread and hands it to
 * SecLoginActivity. doInBackground delegates to fetchHistory, which posts the stored user name to
 * a path under the configured host. onPostExecute delegates to showHistory on the main thread,
 * which either reports an empty reply with a toast or passes the text to applyLoginInfo.
 */
package com.garsadex.vpn.client.phone.setting.sec;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import java.util.HashMap;
import java.util.Map;

class LoginHistoryTask extends AsyncTask<Void, Void, String> {
	final SecLoginActivity activity;

	LoginHistoryTask(SecLoginActivity mActivity) {
		activity = mActivity;
	}

	protected String fetchHistory(Void... unused) {
		String urlPath = (String) SettingsStore.getInstance().get("global_host");
		urlPath += "/por/history_login.csp";
		HttpConnect connecter = new HttpConnect();
		Map<String, String> data = new HashMap();

		String userName = (String) SettingsStore.getInstance().getOrDefault("settings.userName", "");
		data.put("user_name", userName);

		// Any request failure is logged and turned into null, which showHistory treats like an
		// empty reply.
		try {
			return connecter.requestStringWithURL(urlPath, data);
		} catch (Exception e) {
			Log.error("SecLoginActivity", "Request sec info fail.", e);
		}
		return null;
	}

	protected void showHistory(String result) {
		super.onPostExecute(result);
		if (isCancelled()) {
			Log.info("SecLoginActivity", "History info task is cancelled");
			return;
		}

		if (TextUtils.isEmpty(result)) {
			Toast.makeText(activity, activity.getString(R.string.sec_info_refresh_fail), Toast.LENGTH_SHORT).show();
			return;
		}
		Log.debug("SecLoginActivity", "Sec info:" + result);
		activity.applyLoginInfo(result);
	}

	@Override
	protected String doInBackground(Void params[]) {
		return fetchHistory(params);
	}

	@Override
	protected void onPostExecute(String result) {
		showHistory(result);
	}
}
