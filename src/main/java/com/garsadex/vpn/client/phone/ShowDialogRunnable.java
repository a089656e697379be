/*
 * UI thread step that dismisses dialog 10 first, then shows dialog 3, the same pair
 * ConnectErrorRunnable uses for code -3.
 */
package com.garsadex.vpn.client.phone;

// 关闭进度对话框并显示提示对话框
class ShowDialogRunnable implements Runnable
{
    final ConnectActivity activity;

    ShowDialogRunnable(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        this.activity.dismissDialog(10);
        
        this.activity.showDialog(3);
        
    }
}
