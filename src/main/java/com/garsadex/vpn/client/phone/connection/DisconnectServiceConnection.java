/*
 * Used by VpnConnectionManager.disconnect() as a one-shot binding. It asks the VPN service to
 * disconnect and then unbinds. If the call fails or the service dies, it re-queries the status so
 * the stored state is brought up to date.
 */
package com.garsadex.vpn.client.phone.connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.net.vpn.IVpnService;
import android.os.IBinder;

import com.garsadex.vpn.client.service.utils.logger.Log;

/**
 * VPN断开的ServiceConnection
 */
class DisconnectServiceConnection implements ServiceConnection {
    final VpnConnectionManager manager;

    DisconnectServiceConnection(VpnConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        try {
            IVpnService.Stub.asInterface(service).disconnect();
        } catch (Throwable t) {
            Log.error(VpnConnectionManager.TAG, "disconnect()", t);
            manager.resetConnectivity();
        } finally {
            // Runs in finally, so the binding is released even when disconnect() throws.
            manager.context.unbindService(this);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        manager.resetConnectivity();
    }
}
