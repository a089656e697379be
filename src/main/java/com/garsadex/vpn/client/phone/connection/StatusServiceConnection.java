/*
 * Binding callback for one status query. It signals the ConditionVariable that the manager is
 * waiting on, asks the service to check the profile's status, and unbinds. A failed call or the
 * service's death is reported as an IDLE broadcast.
 */
package com.garsadex.vpn.client.phone.connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.net.vpn.IVpnService;
import android.net.vpn.VpnState;
import android.os.ConditionVariable;
import android.os.IBinder;

import com.garsadex.vpn.client.service.utils.logger.Log;

/**
 * VPN链接状态查询的ServiceConnection
 */
class StatusServiceConnection implements ServiceConnection {
	final VpnConnectionManager manager;
	final ConditionVariable opened;

	StatusServiceConnection(VpnConnectionManager manager,
			ConditionVariable opened) {
		this.manager = manager;
		this.opened = opened;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// Opened before the remote call, so the manager's one-second wait ends as soon as the
		// service is bound, not when checkStatus returns.
		opened.open();
		try {
			IVpnService.Stub.asInterface(service).checkStatus(manager.profile);
		} catch (Throwable e) {
			Log.error(VpnConnectionManager.TAG, "checkStatus()", e);
			manager.vpnManager.broadcastConnectivity(manager.profile.getName(),
					VpnState.IDLE);
		} finally {
			manager.context.unbindService(this);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		opened.open();
		manager.vpnManager.broadcastConnectivity(manager.profile.getName(),
				VpnState.IDLE);
		manager.context.unbindService(this);
	}
}
