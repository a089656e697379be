/*
 * Runnable that logs the start and then shows the agreement popup, passing the activity as the
 * context.
 */
package com.garsadex.vpn.client.phone;

import android.util.Log;

// 打开浮动窗口
class OpenPopupRunnable implements Runnable
{
    final ConnectActivity activity;

    OpenPopupRunnable(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {

        Log.i("ConnectActivity", "openPopupWindow start");
        this.activity.showAgreementPopup(this.activity);
    }

}
