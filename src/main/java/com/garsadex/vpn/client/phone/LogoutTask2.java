/*
 * Logs out in the background: onPreExecute clears pendingLogoutState and, for modes 1 and 3, shows
 * a non-cancelable spinner; doInBackground stops the tunnel, tears down transfer and channel state
 * and posts client data to the logout URL; onPostExecute closes the spinner or shows a toast, then
 * resets cookies and state. With a shared tunnel the background step does nothing, but the
 * finishing steps still run.
 */
package com.garsadex.vpn.client.phone;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;

import com.garsadex.vpn.client.phone.easyfile.data.EsTransferBroadReciver;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.l3vpn.service.SvpnServiceManager;
import com.garsadex.vpn.rdp.proto.channels.eim.ChannelManager;

class LogoutTask2 extends AsyncTask<Void, Void, Integer> {
	final SvpnActivity activity;
	final int mode;

	private String logoutUrl = (String) SettingsStore.getInstance().get("global_host")
			+ "/por/logout.csp?rnd=0.123456";

	LogoutTask2(SvpnActivity activity, int mode) {
		this.activity = activity;
		this.mode = mode;
	}

	protected Integer doLogout(Void... params) {
		if (activity.sharedTunnel) {
			return null;
		}

		// From Ice Cream Sandwich on, the VPN service is stopped only if it is running; older
		// releases go through checkPptpStatus instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			SvpnServiceManager mgr = SvpnServiceManager.getInstance();
			if (mgr.isServiceRun()) {
				mgr.stopVpnService(activity);
			}
		} else {
			activity.checkPptpStatus();
		}
		TransferFM.getInstance().pauseAllTask();
		ChannelManager.reset();
		ESCommon.destroy();
        EsTransferBroadReciver.release();

		String clientXml = ClientService.getInstance().getRequestData();

		HttpConnect conn = new HttpConnect();
		// The 5000 ms timeout and the caught exception keep an unreachable server from stopping
		// the logout; the result is null on every path.
		conn.setTimeOut(5000);
		try {
			conn.requestStringWithURL(logoutUrl, null, "POST", clientXml);
		} catch (Exception e) {
			Log.error("SvpnActivity", String.format(
					"request service exception:%s", logoutUrl));
		}
		return null;
	}

	protected void onLogoutFinished(Integer response) {
		// Mode 1 only dismisses a spinner that is still showing; modes 0 and 2 show the logged-out
		// toast; mode 3 does neither here.
		if (mode == 1
				&& activity.progressDialog != null
				&& activity.progressDialog.isShowing()) {
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		} else if ((mode == 2
				&& AutologinActivity.loginSource == AutoLoginOrigin.FromAuto)
				|| mode == 0
				|| mode == 2) {
			activity.showToast(R.string.passive_logged_out, true);
		}

		activity.onLoggedOut(mode);
		HttpConnect.initializeCookies();
		activity.logoutTask = null;
		// Set last so pendingLogoutState becomes 1 only after all cleanup; onPreExecute sets it
		// back to 0 when a logout begins.
		SvpnActivity.pendingLogoutState = 1;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return doLogout(params);
	}

	@Override
	protected void onPostExecute(Integer response) {
		onLogoutFinished(response);
	}

	@Override
	protected void onPreExecute() {
		SvpnActivity.pendingLogoutState = 0;
		if (mode == 1 || mode == 3) {
			activity.progressDialog = new ProgressDialog(activity);
			activity.progressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			activity.progressDialog
					.setMessage(activity.getString(R.string.logouting));
			activity.progressDialog.setCancelable(false);
			activity.progressDialog.show();
		}
	}
}
