/*
 * Reopens the checksum dialog with the stored user name and password. The third argument is true
 * whenever pendingAuthType is anything other than -1, the value LogoutTask sets.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

class ReloadClickListener implements DialogInterface.OnClickListener
{
    final AuthActivity activity;

    ReloadClickListener(AuthActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.activity.showChecksumDialog(this.activity.userName, this.activity.password,
                this.activity.pendingAuthType != -1);
    }
}
