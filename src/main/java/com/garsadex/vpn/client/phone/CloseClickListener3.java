/*
 * Calls requestPreAuth on the activity for every button click of the dialog it is attached to,
 * ignoring which.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

class CloseClickListener3 implements DialogInterface.OnClickListener
{
    final AuthActivity activity;

    CloseClickListener3(AuthActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.activity.requestPreAuth();
    }
}
