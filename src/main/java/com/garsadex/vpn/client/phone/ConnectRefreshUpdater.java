/*
 * One refresh step on the UI thread: disconnectPptp runs first, then checkNetworkType.
 */
package com.garsadex.vpn.client.phone;

// 登录界面刷新
class ConnectRefreshUpdater implements Runnable
{
    final ConnectRefreshTask task;

    ConnectRefreshUpdater(ConnectRefreshTask task)
    {
        this.task = task;
    }
    
    @Override
    public void run()
    {
        this.task.activity.disconnectPptp();
        this.task.activity.checkNetworkType();
    }

}
