/*
 * Binder callback stub that passes each unread count change from the remote side to the about
 * screen's sendUnreadCount.
 */
package com.garsadex.vpn.client.phone;

import com.garsadex.vpn.client.service.mdm.IMdmUnreadCallback;

class MdmUnreadCallback extends IMdmUnreadCallback.Stub
{
    final AboutActivity activity;

    MdmUnreadCallback(AboutActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onUnreadCountChanged(int unreadCount)
    {
        this.activity.sendUnreadCount(unreadCount);
    }
}
