/*
 * Relays MdmDb's new-notice broadcast to the callbacks held by its MdmManager. Each onReceive
 * walks the manager's new-notify callback list from beginBroadcast to finishBroadcast and calls
 * onNewNotify on every item.
 */
package com.garsadex.vpn.client.service.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.garsadex.vpn.client.service.utils.logger.Log;

/**
 * Passes the NEW_NOITFY broadcast on to every registered new-notice callback.
 */
class MdmManager$NewNotifyReceiver extends BroadcastReceiver {
    private final MdmManager manager;

    MdmManager$NewNotifyReceiver(MdmManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The count returned here bounds the loop, and getBroadcastItem is only read between this
        // call and finishBroadcast.
        int count = manager.mNewNotifyCallbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                ((IMdmNewNotifyCallback) manager.mNewNotifyCallbacks.getBroadcastItem(i)).onNewNotify();
            } catch (RemoteException e) {
                Log.warn("MdmManager", "new notify callback fail", e);
            }
        }
        manager.mNewNotifyCallbacks.finishBroadcast();
    }
}
