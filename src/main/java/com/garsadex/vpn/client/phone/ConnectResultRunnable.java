/*
 * Applies a ConnectThread's mode on the UI thread after removing dialog 10: mode 2 shows the
 * update dialog, 3 shows dialog 4, and 4 shows dialog 5.
 */
package com.garsadex.vpn.client.phone;

// 登录连接结果处理
class ConnectResultRunnable implements Runnable
{
    final ConnectThread thread;

    ConnectResultRunnable(ConnectThread thread)
    {
        this.thread = thread;
    }

    @Override
    public void run()
    {
        // 关闭对话框
        this.thread.activity.removeDialog(10);

        switch (this.thread.mode)
        {

        case 2:
        {
            this.thread.activity.showUpdateDialog();
            break;
        }

        case 3:
        {
            this.thread.activity.showDialog(4);
            break;
        }

        case 4:
        {
            this.thread.activity.showDialog(5);
            break;
        }

        // Any other mode, such as 1, goes on to startAuthActivity.
        default:
        {
            this.thread.activity.startAuthActivity();
            break;
        }
        }
    }

}
