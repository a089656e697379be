package com.garsadex.vpn.client.phone;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garsadex.vpn.client.service.mdm.IMdmManager;
import com.garsadex.vpn.client.service.utils.logger.Log;

/**
 * Connects ResourceTabActivity to the MDM service: it shows the unread count on the More tab, then
 * registers the unread callback.
 */
class MdmServiceConnection implements ServiceConnection {

	final ResourceTabActivity activity;

	MdmServiceConnection(ResourceTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.mdmManager = IMdmManager.Stub.asInterface(service);
		if (activity.mdmManager == null) {
			return;
		}
		try {
			activity.uiHandler.obtainMessage(2, activity.mdmManager.getUnread(), 0).sendToTarget();
			activity.mdmManager.registerUnreadCallback(activity.mdmUnreadCallback);
		} catch (Exception e) {
			activity.mdmManager = null;
			Log.warn("ResourceTabActivity", "get unread count fail", e);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.mdmManager = null;
	}
}
