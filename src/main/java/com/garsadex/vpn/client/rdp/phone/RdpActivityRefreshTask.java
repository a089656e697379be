/*
 * Runnable that asks the RDP view activity to rotate automatically if it needs to.
 */
package com.garsadex.vpn.client.rdp.phone;

class RdpActivityRefreshTask implements Runnable
{
    final RdpViewActivity activity;

    RdpActivityRefreshTask(RdpViewActivity acvitityInt)
    {
        this.activity = acvitityInt;
    }

    @Override
    public void run()
    {
        activity.autoRotateIfNeeded();
    }
}
