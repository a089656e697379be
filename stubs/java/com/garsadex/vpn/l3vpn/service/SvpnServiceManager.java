// Stand-in for com.garsadex.vpn.l3vpn.service.SvpnServiceManager, the manager of the L3VPN tunnel
// library, which cannot be had. No tunnel is built: it asks for the platform's VPN consent as the
// library did, keeps whether the service was started, and reports each start to the handler given
// to init.
package com.garsadex.vpn.l3vpn.service;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;

public class SvpnServiceManager {
    /** Message codes sent to the handler given to init. */
    public static final int MSG_START_SUCCESS = 0;
    public static final int MSG_START_FAILED = 1;
    public static final int MSG_IP_CONFIG_ERROR = 2;
    public static final int MSG_IP_KICKED = 3;
    public static final int MSG_IP_SHORTAGE = 4;
    public static final int MSG_IP_OTHER_ERROR = 5;
    public static final int MSG_SERVICE_QUIT = 6;
    public static final int MSG_DEVICE_UNSUPPORTED = 7;

    private static SvpnServiceManager instance = null;

    private Handler handler = null;
    private boolean running = false;

    private SvpnServiceManager() {
    }

    public static synchronized SvpnServiceManager getInstance() {
        if (instance == null) {
            instance = new SvpnServiceManager();
        }
        return instance;
    }

    public synchronized void init(Handler handler) {
        this.handler = handler;
    }

    /**
     * The tunnel needs the platform VPN service, which Android has from API level 14.
     */
    public boolean checkVpnServiceEnv() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Returns the consent intent to start for a result, or null when consent was already given.
     */
    public Intent prepare(Context context) {
        return VpnService.prepare(context);
    }

    public synchronized void startSvpnService(Context context) {
        running = true;
        if (handler != null) {
            handler.sendEmptyMessage(MSG_START_SUCCESS);
        }
    }

    public synchronized boolean isServiceRun() {
        return running;
    }

    public synchronized void stopVpnService(Context context) {
        running = false;
    }

    /**
     * Closes the tunnel for good, as on a restart of the client.
     */
    public synchronized void closeVpnService(Context context) {
        running = false;
        handler = null;
    }
}
