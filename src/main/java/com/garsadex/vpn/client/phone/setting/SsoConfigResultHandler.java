/*
 * Turns SsoConfigUpdateThread's messages into UI updates. Both cases first dismiss dialog 2, which
 * SsoConfirmClickListener showed before starting the thread.
 */
package com.garsadex.vpn.client.phone.setting;

import android.os.Handler;
import android.os.Message;

class SsoConfigResultHandler extends Handler {
    
    final SsoSettingListActivity activity;
    
    SsoConfigResultHandler(SsoSettingListActivity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void handleMessage(Message msg) {
        switch(msg.what) {
        case 1:
            activity.dismissDialog(2);
            activity.clearSelection();
            // A non-zero result from updateSsoConfig opens dialog 4, and zero redraws the list.
            // The selection is cleared either way, but message 2 below keeps it.
            if (msg.arg1 != 0) {
                //错误弹窗
                activity.showDialog(4);
            } else {
                activity.adapter.notifyDataSetInvalidated();
            }
            break;
            
        case 2:
            activity.dismissDialog(2);
            activity.showDialog(5);
            break;
        }
    }
}
