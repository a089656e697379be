/*
 * Dialog click listener whose click does nothing beyond what the dialog itself does when a button
 * is pressed.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.DialogInterface;

class NoOpDialogClickListener implements DialogInterface.OnClickListener
{
    final RdpViewActivity activity;

    NoOpDialogClickListener(RdpViewActivity activityInt)
    {
        activity = activityInt;
    }

    public void onClick(DialogInterface dialog, int arg1)
    {
        // 不做任何操作
    }
}
