/*
 * Background connect step that records the pre-auth result for most modes and may stop on a device
 * type check. Otherwise it posts ConnectResultRunnable so the outcome is shown on the UI thread.
 */
package com.garsadex.vpn.client.phone;

// 建立连接处理线程
class ConnectThread extends Thread
{
    final ConnectActivity activity;
    final int mode;

    ConnectThread(ConnectActivity activity, int mode)
    {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run()
    {
        // The thread was built with no Runnable target, so super.run() does nothing.
        super.run();

        // Modes 2 and 3 skip both the pre-auth read and the device type check.
        if ((2 != this.mode) && (3 != this.mode))
        {
            this.activity.preAuthResult = com.garsadex.vpn.client.service.auth.AuthSession.getInstance(1).getResult();

            if ((com.garsadex.vpn.client.service.work.ClientTypeHolder.getInstance().getClientType() == com.garsadex.vpn.client.service.work.ClientType.VDI))
            {
                String devtype = (String) com.garsadex.vpn.client.service.config.ClientService.getInstance().getValue(2, "DeviceType", "0");
                // Example: the default DeviceType "0" has neither substring and stops the flow
                // here, while a null value lets it continue.
                if (null != devtype && !devtype.contains("vdi") && !devtype.contains("vsp"))
                {
                    // 类型不含vdi或vsp时，弹出提示对话框
                    this.activity.removeDialog(10);

                    this.activity.runOnUiThread(new ShowVdiDialogRunnable(this));
                    return;
                }
            }
        }

        this.activity.runOnUiThread(new ConnectResultRunnable(this));
    }
}
