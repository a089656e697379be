/*
 * Shows dialog 12 on the UI thread after ConnectThread's device type check stops the connect flow.
 */
package com.garsadex.vpn.client.phone;

// 显示VDI提示对话框
class ShowVdiDialogRunnable implements Runnable
{
    final ConnectThread thread;

    ShowVdiDialogRunnable(ConnectThread thread)
    {
        this.thread = thread;
    }

    @Override
    public void run()
    {
        this.thread.activity.showDialog(12);
    }

}
