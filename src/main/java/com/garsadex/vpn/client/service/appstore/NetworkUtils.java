/*
 * Reads the active network through the application context; both checks count a missing service or
 * no active network as not connected.
 */
package com.garsadex.vpn.client.service.appstore;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garsadex.vpn.client.service.manager.SFApplication;

/**
 * State of the phone's active network connection.
 */
public class NetworkUtils {

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) SFApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        // False when Wi-Fi is up but another network, such as mobile data, is the active one.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
