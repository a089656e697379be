/*
 * Posts to a service address in the background, loads the returned body as config, and on the UI
 * thread turns the outcome into a code passed to startBackgroundCheck. While it runs, the
 * activity's pendingTask points to it; completion or cancellation sets it back to null.
 */
package com.garsadex.vpn.client.phone;

import android.os.AsyncTask;
import android.util.Log;

// 服务版本检测类
class ServiceVersionCheckTask extends AsyncTask<Void, Integer, Integer>
{
    final ConnectActivity activity;
    final String address;
    final int version;

    ServiceVersionCheckTask(ConnectActivity activity, String address)
    {
        this.activity = activity;
        this.address = address;
        // Always 1; it is used both as the config version to load and as the returned success
        // value.
        this.version = 1;
    }

    protected Integer queryVersion(Void... params)
    {
        Integer ver = null;

        com.garsadex.vpn.client.service.utils.network.HttpConnect connector = new com.garsadex.vpn.client.service.utils.network.HttpConnect();
        String body = null;

        try
        {
            body = connector.requestStringWithURL(this.address, null, "POST", null);
            Log.i("ConnectActivity", "XXXXXX");

        }
        catch (Exception e)
        {
            // A failed request is logged and leaves body null, which then counts as a failed
            // query.
            com.garsadex.vpn.client.service.utils.logger.Log.error("ConnectActivity", String.format("request service exception:%s", this.address), e);
        }

        // A null or empty body, or a config that fails to load, makes the result null.
        if ((null != body) && !body.equals(""))
        {
            if (com.garsadex.vpn.client.service.config.ClientService.getInstance().loadConfig(this.version, body))
            {
                ver = this.version;
            }
        }
        else
        {
            com.garsadex.vpn.client.service.utils.logger.Log.error("ConnectActivity", "fail to get service version.");
        }

        return ver;
    }

    @Override
    protected Integer doInBackground(Void... params)
    {
        return this.queryVersion(params);
    }

    protected void handleVersion(Integer result)
    {

        // Code 3 stays when the service version is null; a null result gives 4; otherwise
        // checkServiceVersion decides.
        int r = 3;
        // Cleared before reporting, so pendingTask is already null when startBackgroundCheck runs.
        this.activity.pendingTask = null;

        if (null != result)
        {
            String sdkVer = "7.6.9.2103";
            String miniSDKver = "5.2.1.0";
            String serviceVer2 = com.garsadex.vpn.client.service.config.ClientService.getInstance().getServiceVersion();

            com.garsadex.vpn.client.service.utils.logger.Log.info("ConnectActivity", String.format("current version:%s, suport min version:%s, Service version:%s.", sdkVer, miniSDKver, serviceVer2));

            if (null != serviceVer2)
            {
                r = com.garsadex.vpn.client.service.utils.PasswordCipher.checkServiceVersion(sdkVer, miniSDKver, serviceVer2);
            }
        }
        else
        {
            r = 4;
        }

        // 传送结果
        this.activity.startBackgroundCheck(r);
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        this.handleVersion(result);
    }

    @Override
    protected void onCancelled()
    {
        // Cancellation clears pendingTask but never calls startBackgroundCheck.
        this.activity.pendingTask = null;
    }

    @Override
    protected void onPreExecute()
    {
        this.activity.pendingTask = this;
    }
}
