/*
 * ActionCallback that shows the same long toasts as PptpConnectListener: the PPTP success string
 * on ready and the PPTP failure string on failure.
 */
package com.garsadex.vpn.client.phone;

import android.widget.Toast;

class PptpConnectResultListener implements ActionCallback {
	
	final ResourceTabActivity activity;
	
	PptpConnectResultListener(ResourceTabActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onVpnReady() {
		Toast.makeText(activity, activity.getText(R.string.rcnav_start_pptp_success), 
				Toast.LENGTH_LONG)
				.show();
	}

	@Override
	public void onVpnFailed() {
		Toast.makeText(activity, activity.getText(R.string.rcnav_start_pptp_fail), 
				Toast.LENGTH_LONG)
				.show();
	}
};
