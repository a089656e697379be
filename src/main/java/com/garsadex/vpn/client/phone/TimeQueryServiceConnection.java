/*
 * Links SvpnActivity to the time query service: on connect it stores the service from the binder,
 * enables it and calls onPrepareLogout; on disconnect it clears the reference, so callers see null
 * until the next connect.
 */
package com.garsadex.vpn.client.phone;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garsadex.vpn.client.service.timeqry.TimeQueryBinder;
import com.garsadex.vpn.client.service.utils.logger.Log;

class TimeQueryServiceConnection implements ServiceConnection {
	final SvpnActivity activity;

	TimeQueryServiceConnection(SvpnActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The bound service must return a TimeQueryBinder; this assignment must come first because
		// the enabling call below reads the stored field.
		activity.timeQryService = ((TimeQueryBinder) service).getService();
		Log.debug("SvpnActivity", "TimeQuery Service onServiceConnected");
		activity.timeQryService.setEnabled(true);

		activity.onPrepareLogout();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.timeQryService = null;
		Log.debug("SvpnActivity", "TimeQuery Service onServiceDisconnected");
	}
}
