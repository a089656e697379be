package com.garsadex.vpn.client.phone;

import android.os.Handler;
import android.os.Message;

/**
 * Brings unread counts from the MDM callback thread to the UI thread. Message 0 carries the
 * count in arg1.
 */
class AboutMessageHandler extends Handler {
    final AboutActivity activity;

    AboutMessageHandler(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            activity.updateNotificationCount(msg.arg1);
        }
    }
}
