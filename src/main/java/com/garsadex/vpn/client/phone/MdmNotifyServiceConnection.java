/*
 * Connects the notification screen to the MDM service. On connect it stores the IMdmManager proxy
 * on the activity, loads the notifications once, then registers the new-notify callback so later
 * notices trigger reloads. A null proxy stops before either step. An exception from loading is
 * logged and also skips registration. Disconnect does nothing.
 */
package com.garsadex.vpn.client.phone;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garsadex.vpn.client.service.mdm.IMdmManager;
import com.garsadex.vpn.client.service.utils.logger.Log;

class MdmNotifyServiceConnection implements ServiceConnection {
	final MdmNotificationActivity	activity;
	
	MdmNotifyServiceConnection(MdmNotificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		activity.mdmManager = IMdmManager.Stub.asInterface(service);
		if (activity.mdmManager == null) {
			return;
		}
		
		try {
			activity.loadNotifications();
			activity.mdmManager.registerNewNotifyCallback(activity.newNotifyCallback);
		} catch (Exception e) {
			Log.warn("MdmNotificationActivity", "get notification fail", e);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
}
