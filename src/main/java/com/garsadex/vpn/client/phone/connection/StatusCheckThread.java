/*
 * Runs one status query on its own thread, so refresh() returns without waiting for the query's
 * wait of up to one second.
 */
package com.garsadex.vpn.client.phone.connection;

/**
 * 状态查询在线程内
 */
class StatusCheckThread extends Thread {
    final VpnConnectionManager manager;

    StatusCheckThread(VpnConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.statusChecker.resetConnectivity();
    }
}
