/*
 * Reads msgType from the broadcast, defaulting to 0: type 1 logs the activity out with mode 2, and
 * any value other than 1 or 2, including a missing extra, is logged as unknown.
 */
package com.garsadex.vpn.client.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsadex.vpn.client.service.utils.logger.Log;

class TimeQueryReceiver extends BroadcastReceiver {
	final SvpnActivity activity;

	TimeQueryReceiver(SvpnActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int msgType = intent.getIntExtra("msgType", 0);
		if (msgType == 1) {
			Log.info("SvpnActivity", "recive the message to logout");
			activity.logout(2);
		} else if (msgType == 2) {
		} else {
			Log.info("SvpnActivity", "Unkown TimeQuery broadcast message.");
		}
	}
}
