/*
 * When its broadcast arrives it logs, and only if RdpViewActivity is assignable to the activity's
 * runtime class does it show an error toast, run logout cleanup, shut down the RDP session manager
 * and finish the activity.
 */
package com.garsadex.vpn.client.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.rdp.phone.RdpViewActivity;
import com.garsadex.vpn.client.service.utils.logger.Log;

class OomReceiver extends BroadcastReceiver {
	final SvpnActivity activity;

	OomReceiver(SvpnActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.info("SvpnActivity", "Recive oom broadcast message.");
		if (activity.getClass().isAssignableFrom(RdpViewActivity.class)) {
			activity.showToast(R.string.error_oom, true);
			activity.onLogoutCleanup();
			RdpSessionManager.getInstance().shutdown();
			activity.finish();
		}
	}
}
