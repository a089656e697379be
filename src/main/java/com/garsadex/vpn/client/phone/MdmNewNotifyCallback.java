/*
 * Binder callback stub: each new-notification call from the service makes the notification
 * activity reload its list.
 */
package com.garsadex.vpn.client.phone;

import com.garsadex.vpn.client.service.mdm.IMdmNewNotifyCallback;

class MdmNewNotifyCallback extends IMdmNewNotifyCallback.Stub {
    final MdmNotificationActivity activity;
    
    MdmNewNotifyCallback(MdmNotificationActivity activity) {
        this.activity = activity;
    }
    
	@Override
	public void onNewNotify() {
		activity.loadNotifications();
	}
}
