/*
 * Accept handler for the disclaimer popup: it stores the agreed flag as true, closes the popup and
 * clears the field, starts TaskScheduler, then runs the startup checks.
 */
package com.garsadex.vpn.client.phone;

import android.view.View;

import com.garsadex.vpn.client.phone.utils.ProcessUtils;

// 接受事件处理
class DisclaimerAcceptListener implements View.OnClickListener
{
    final ConnectActivity activity;

    DisclaimerAcceptListener(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        ProcessUtils.saveDisclaimerFlag(this.activity, "AgreeDisclaimerValue", true);
        activity.dismissPopup(activity.popupWindow);
        this.activity.popupWindow = null;

        com.garsadex.vpn.client.service.work.TaskScheduler.getInstance(this.activity.getApplicationContext()).start(); 
        
        // The startup checks run last, after the scheduler has been started.
        this.activity.runStartupChecks();
    }
}
