/*
 * Reacts to connectivity broadcasts by checking mobile first, then Wi-Fi, reporting true to
 * onEthStateChanged if either is connected and false otherwise, then logging the outcome.
 */
package com.garsadex.vpn.client.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garsadex.vpn.client.service.utils.logger.Log;

class NetworkStateReceiver extends BroadcastReceiver {
    final SvpnActivity activity;

    NetworkStateReceiver(SvpnActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobileNI = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNI = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        String msg;
        // Mobile wins when both are up, so the log names only the mobile network; getNetworkInfo
        // can return null for a network type the device lacks, hence the null checks.
        if (mobileNI != null && mobileNI.isConnected()) {
            activity.onEthStateChanged(true);
            msg = "Network " + mobileNI.getTypeName() + " is connected.";
        } else if (wifiNI != null && wifiNI.isConnected()) {
            activity.onEthStateChanged(true);
            msg = "Network " + wifiNI.getTypeName() + " is connected.";
        } else {
            activity.onEthStateChanged(false);
            // The disconnected message appends the intent's string form to the log text.
            msg = "Network is disconnected." + intent;
        }

        Log.info("SvpnActivity", msg);
    }
}
