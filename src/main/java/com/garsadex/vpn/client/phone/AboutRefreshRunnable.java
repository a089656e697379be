/*
 * Runnable that, when posted to the UI thread, calls returnToTabHost on the activity it holds.
 */
package com.garsadex.vpn.client.phone;

// 在界面线程中执行关于界面的处理
class AboutRefreshRunnable implements Runnable
{
    final AboutActivity activity;

    AboutRefreshRunnable(AboutActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        this.activity.returnToTabHost();
    }

}
