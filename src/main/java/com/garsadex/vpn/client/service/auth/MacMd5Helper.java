/*
 * Keeps, in one process-wide instance, the lowercase hex MD5 of the upper-cased Wi-Fi MAC address.
 * getMacMd5 returns null until an init has found a MAC, and both methods share the instance lock.
 */
package com.garsadex.vpn.client.service.auth;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.security.MessageDigest;

/**
 * The MD5 (hex) of the Wi-Fi MAC address, sent with the hardware id.
 */
public class MacMd5Helper
{
    private static MacMd5Helper instance = null;

    private String macMd5 = null;

    public static synchronized MacMd5Helper getInstance()
    {
        if (instance == null)
            instance = new MacMd5Helper();
        return instance;
    }

    public synchronized void init(Context context) throws Exception
    {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        // Without Wi-Fi or a MAC, macMd5 keeps its earlier value, or stays null if there was none.
        if (mac == null)
            return;
        byte[] digest = MessageDigest.getInstance("MD5").digest(mac.toUpperCase().getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        // Each of the 16 digest bytes becomes two lowercase hex digits, so the result is always 32
        // characters.
        for (byte b : digest)
            hex.append(String.format("%02x", b & 0xff));
        macMd5 = hex.toString();
    }

    public synchronized String getMacMd5()
    {
        return macMd5;
    }
}
