/*
 * Decline handler for the disclaimer popup: it stores the flag as false, closes and clears the
 * popup, then exits the app through the activity.
 */
package com.garsadex.vpn.client.phone;

import android.view.View;

import com.garsadex.vpn.client.phone.utils.ProcessUtils;

// 拒绝事件处理
class DisclaimerDeclineListener implements View.OnClickListener
{
    final ConnectActivity activity;

    DisclaimerDeclineListener(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        ProcessUtils.saveDisclaimerFlag(this.activity, "AgreeDisclaimerValue", false);
        activity.dismissPopup(activity.popupWindow);
        this.activity.popupWindow = null;

        // The flag is written before exitApp runs.
        this.activity.exitApp();
    }
    
}
