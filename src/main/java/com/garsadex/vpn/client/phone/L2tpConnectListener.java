/*
 * ActionCallback that reports the result of starting L2TP as a long toast on the given
 * ResourceTabActivity, using one string for success and another for failure.
 */
package com.garsadex.vpn.client.phone;

import android.widget.Toast;

class L2tpConnectListener implements ActionCallback 
{
	final ResourceTabActivity activity;
	
	L2tpConnectListener(ResourceTabActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onVpnReady() {
		Toast.makeText(activity, activity.getText(R.string.rcnav_start_l2tp_success), 
				Toast.LENGTH_LONG)
				.show();
	}

	@Override
	public void onVpnFailed() {
		Toast.makeText(activity, activity.getText(R.string.rcnav_start_l2tp_fail), 
				Toast.LENGTH_LONG)
				.show();
	}

}
