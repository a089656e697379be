/*
 * Reads and writes the device id under the device_id key of a private preferences file. read
 * returns null when nothing has been stored.
 */
package com.garsadex.vpn.client.service.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The device id in the app's private preferences.
 */
public class PrivateDeviceIdStorage
{
    private final SharedPreferences prefs;

    public PrivateDeviceIdStorage(Context context)
    {
        prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
    }

    String read()
    {
        return prefs.getString("device_id", null);
    }

    void write(String id)
    {
        prefs.edit().putString("device_id", id).apply();
    }
}
