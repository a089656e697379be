package com.garsadex.vpn.client.phone;

import android.os.AsyncTask;

import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.resource.BaseResource;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

/**
 * Prepares the main screen after login. The user's configuration (GET {global_host}/por/conf.csp),
 * the resource list (GET
 * {global_host}/por/rclist.csp), the session settings, the custom logo, the local file folders and
 * the PPTP probe are done in the background; the VPN tunnel and the startup dialogs follow on the
 * UI thread. A failure stops the tunnel service and shows the init error dialog 2.
 */
class VpnInitTask extends AsyncTask<Void, Void, Boolean> {

	static final String RESOURCE_LIST_PATH = "/por/rclist.csp";
	static final String USER_CONFIG_PATH = "/por/conf.csp";

	final ResourceTabActivity activity;

	VpnInitTask(ResourceTabActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			String host = (String) SettingsStore.getInstance().get("global_host");
			if (host.endsWith("/")) {
				host = host.substring(0, host.length() - 1);
			}
			// The user's configuration (config 3): tunnel, RDP, storage and account options.
			ClientService.getInstance().loadConfig(3, new HttpConnect().requestStringWithURL(host + USER_CONFIG_PATH, null, "GET", null));
			String list = new HttpConnect().requestStringWithURL(host + RESOURCE_LIST_PATH, null, "GET", null);
			if (list == null || !FavoriteManager.getInstance().loadResources(list)) {
				Log.e("ResourceTabActivity", "load resource list fail");
				return Boolean.FALSE;
			}
			activity.syncSessionConfig();
			// A logo that cannot be loaded only leaves the default logo in place.
			activity.initCustomLogo();
			activity.initEsLocalDirs();
			BaseResource.checkPptpState();
			return Boolean.TRUE;
		} catch (Exception e) {
			Log.e("ResourceTabActivity", "init resource tab fail", e);
			return Boolean.FALSE;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (activity.isFinishing()) {
			return;
		}
		if (!success.booleanValue()) {
			activity.stopVpnServiceAsync();
			activity.showDialog(2);
			return;
		}
		activity.toggleTimeQryService();
		activity.showDialog(1);
		activity.startVpnService();
		activity.handleStartupState();
		activity.sendShareIntent();
	}
}
