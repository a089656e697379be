/*
 * Timer task that posts a ConnectRefreshUpdater to the UI thread on each run, so the refresh never
 * runs on the timer thread.
 */
package com.garsadex.vpn.client.phone;

import java.util.TimerTask;

// 登录界面定期刷新
class ConnectRefreshTask extends TimerTask
{
    final ConnectActivity activity;

    ConnectRefreshTask(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        this.activity.runOnUiThread(new ConnectRefreshUpdater(this));
    }

}
