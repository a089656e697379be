/*
 * Finishes the activity, then kills the app's own process, which ends everything else running in
 * it.
 */
package com.garsadex.vpn.client.phone;

import android.os.Process;

// 退出应用线程
class ExitAppRunnable implements Runnable
{
    final ConnectActivity activity;

    ExitAppRunnable(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        this.activity.finish();
        Process.killProcess(Process.myPid());
    }
}
