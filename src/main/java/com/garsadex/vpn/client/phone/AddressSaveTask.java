/*
 * Background task that hands one address to the activity's lineConnector.selectLine off the UI
 * thread; it reports no result.
 */
package com.garsadex.vpn.client.phone;

import android.os.AsyncTask;

// 保存地址
class AddressSaveTask extends AsyncTask<Void, Integer, Integer>
{
    final ConnectActivity activity;
    final String address;

    AddressSaveTask(ConnectActivity activity, String address)
    {
        this.activity = activity;
        this.address = address;
    }

    protected Integer saveAddress(Void... params)
    {
        this.activity.lineConnector.selectLine(this.address);
        // The result is always null, so no caller can tell success from failure.
        return null;
    }

    @Override
    protected Integer doInBackground(Void... params)
    {
        return this.saveAddress(params);
    }

}
