/*
 * Serializes status queries: its synchronized method lets only one thread at a time run the
 * manager's resetConnectivity.
 */
package com.garsadex.vpn.client.phone.connection;

/**
 * VPN链接状态探测
 */
class StatusChecker {
    final VpnConnectionManager manager;

    StatusChecker(VpnConnectionManager manager) {
        this.manager = manager;
    }

    synchronized void resetConnectivity() {
        manager.resetConnectivity();
    }
}
