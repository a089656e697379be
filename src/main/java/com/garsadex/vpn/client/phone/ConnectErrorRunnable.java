/*
 * Runs on the UI thread to close progress dialog 10 and react to a connect error code: -1, -2 and
 * -3 each pick a response, and any other code only closes the dialog.
 */
package com.garsadex.vpn.client.phone;

import android.widget.Toast;

// 连接错误处理
class ConnectErrorRunnable implements Runnable
{
    final int code;
    final ConnectActivity activity;

    ConnectErrorRunnable(ConnectActivity activity, int code)
    {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void run()
    {
        // 关闭对话框
        this.activity.dismissDialog(10);

        switch (this.code)
        {
        case -1:
        {
            // For -1, dialog 11 appears while AutologinActivity.autoLogin is true; otherwise a
            // long toast shows instead.
            if (AutologinActivity.autoLogin)
            {
                this.activity.showDialog(11);
            }
            else
            {
                Toast.makeText(this.activity, R.string.connect_error_empty_addr, Toast.LENGTH_LONG).show();
            }
            break;
        }
        case -3:
        {
            this.activity.showDialog(3);
            break;
        }
        case -2:
        {
            this.activity.showDialog(2);
            break;
        }
        default:
        {
            break;
        }
        }

    }
}
