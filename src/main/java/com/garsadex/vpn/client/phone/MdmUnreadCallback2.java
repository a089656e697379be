package com.garsadex.vpn.client.phone;

import com.garsadex.vpn.client.service.mdm.IMdmUnreadCallback;

/**
 * Binder callback that hands each unread count to ResourceTabActivity's UI thread.
 */
class MdmUnreadCallback2 extends IMdmUnreadCallback.Stub {

	final ResourceTabActivity activity;

	MdmUnreadCallback2(ResourceTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onUnreadCountChanged(int unreadCount) {
		activity.uiHandler.obtainMessage(2, unreadCount, 0).sendToTarget();
	}
}
