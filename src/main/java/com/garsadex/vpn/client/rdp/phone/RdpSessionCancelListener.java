/*
 * When the session dialog is cancelled, the activity's session is removed from the session manager
 * and the activity finishes.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.DialogInterface;

import com.garsadex.vpn.client.rdp.RdpSessionManager;

class RdpSessionCancelListener implements DialogInterface.OnCancelListener
{
    final RdpViewActivity activity;

    RdpSessionCancelListener(RdpViewActivity activityInt)
    {
        activity = activityInt;
    }

    public void onCancel(DialogInterface dialog)
    {
        RdpSessionManager.getInstance().removeSession(activity.session);
        activity.finish();
    }
}
