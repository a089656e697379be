/*
 * Used by VpnConnectionManager.connect() as a one-shot binding to the VPN service. When the
 * binding completes, it asks the service to connect with the manager's profile, username and
 * password, then unbinds. The boolean result is only logged; state changes reach the manager
 * through ConnectivityReceiver.
 */
package com.garsadex.vpn.client.phone.connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.net.vpn.IVpnService;
import android.net.vpn.VpnState;
import android.os.IBinder;

import com.garsadex.vpn.client.service.utils.logger.Log;

/**
 * VPN链接的ServiceConnection
 */
class ConnectServiceConnection implements ServiceConnection {
    final VpnConnectionManager manager;

    ConnectServiceConnection(VpnConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        try {
            // The credentials are read from the manager when the binding completes, not when
            // connect() was called.
            boolean ret = IVpnService.Stub.asInterface(service).connect(
                    manager.profile, manager.username, manager.password);
            if (ret) {
                Log.d(VpnConnectionManager.TAG, "IVpnService.connect() succeeded.");
            } else {
                Log.d(VpnConnectionManager.TAG, "IVpnService.connect() failed!!");
            }
        } catch (Throwable t) {
            Log.error(VpnConnectionManager.TAG, "connect()", t);
            // Any exception, including a failed remote call, is reported as an IDLE broadcast with
            // error 101, so a listener sees the attempt end.
            manager.vpnManager.broadcastConnectivity(
                    manager.profile.getName(), VpnState.IDLE, 101);
        } finally {
            // Runs in finally, so the binding is released whether connect succeeded or threw.
            manager.context.unbindService(this);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        manager.resetConnectivity();
    }
}
