/*
 * On each unread-update broadcast, reads the current unread count from MdmDb and pushes that one
 * number to every callback in the manager's unread callback list.
 */
package com.garsadex.vpn.client.service.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.garsadex.vpn.client.service.mdm.operation.MdmDb;
import com.garsadex.vpn.client.service.utils.logger.Log;

/**
 * On the UNREAD_UPDATE broadcast, reads the unread count and gives it to every unread callback.
 */
class MdmManager$UnreadUpdateReceiver extends BroadcastReceiver {
    private final MdmManager manager;

    MdmManager$UnreadUpdateReceiver(MdmManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The count comes from the database when the broadcast arrives, not from the intent. It is
        // read once before the loop, so every callback gets the same value.
        int unread = MdmDb.getUnread(context);
        int count = manager.mUnreadCallbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                ((IMdmUnreadCallback) manager.mUnreadCallbacks.getBroadcastItem(i)).onUnreadCountChanged(unread);
            } catch (RemoteException e) {
                // One failing callback is logged and the rest are still told.
                Log.warn("MdmManager", "unread callback fail", e);
            }
        }
        manager.mUnreadCallbacks.finishBroadcast();
    }
}
