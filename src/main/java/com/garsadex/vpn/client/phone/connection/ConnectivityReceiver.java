/*
 * Handles connectivity broadcasts from the VPN service. It reads the profile name, state and error
 * from the intent extras and ignores other profiles. It notifies the listener only when the state
 * differs from the one stored, then stores the new state and error on the manager.
 */
package com.garsadex.vpn.client.phone.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.vpn.VpnState;

import com.garsadex.vpn.client.service.utils.logger.Log;

/**
 * @ignore
 * 接收内核的状态变更消息
 */
class ConnectivityReceiver extends BroadcastReceiver {
    final VpnConnectionManager manager;

    ConnectivityReceiver(VpnConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String profileName = intent.getStringExtra("profile_name");
        VpnState state = (VpnState) intent.getSerializableExtra("connection_state");
        // A broadcast without an error extra counts as error 0.
        int error = intent.getIntExtra("err", 0);
        Log.d(VpnConnectionManager.TAG, String.format("[BROADCAST] profileName=%s; state=%s; error=%d", profileName, state.toString(), error));

        if (profileName.equals(manager.profile.getName())) {
            synchronized (manager) {
                if (manager.listener != null && manager.state != state) {
                    Log.d(VpnConnectionManager.TAG, "Processing listener: " + manager.listener.toString());
                    manager.listener.onStateChanged(state, error);
                }
            }

            // Stored after the callback and outside the lock, so getState() called inside
            // onStateChanged still returns the previous state.
            manager.state = state;
            manager.error = error;
        }
    }
}
