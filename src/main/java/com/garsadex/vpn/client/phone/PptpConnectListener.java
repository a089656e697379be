/*
 * ActionCallback that reports the result of starting PPTP as a long toast on the given
 * ResourceTabActivity, with one string for success and another for failure.
 */
package com.garsadex.vpn.client.phone;

import android.widget.Toast;

class PptpConnectListener implements ActionCallback 
{
	final ResourceTabActivity activity;
	
	PptpConnectListener(ResourceTabActivity activity) {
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

}
