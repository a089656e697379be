/*
 * Connects an AboutActivity to the MDM manager service. When the service connects, the binder is
 * wrapped as an IMdmManager and stored on the activity. The current unread count is then pushed to
 * the activity, and the activity's unread callback is registered with the service. If any of those
 * calls fails, the stored manager is dropped and a warning is logged; disconnection is ignored.
 */
package com.garsadex.vpn.client.phone;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garsadex.vpn.client.service.mdm.IMdmManager;
import com.garsadex.vpn.client.service.utils.logger.Log;

class AboutServiceConnection implements ServiceConnection {

    final AboutActivity activity;

    AboutServiceConnection(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.mdmManager = IMdmManager.Stub.asInterface(service);
        if (activity.mdmManager != null)
        {
            try
            {
                int unreadCount = activity.mdmManager.getUnread();
                activity.sendUnreadCount(unreadCount);
                activity.mdmManager.registerUnreadCallback(activity.unreadCallback);
            }
            catch (Exception e)
            {
                // Nulling the field after a failure means the activity holds no manager, even if
                // the unread count was already sent before the failing call.
                activity.mdmManager = null;
                Log.warn("AboutActivity", "get unread count fail", e);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
