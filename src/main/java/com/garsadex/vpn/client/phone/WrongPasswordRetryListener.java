package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

/**
 * Asks the password of the same file again.
 */
class WrongPasswordRetryListener implements DialogInterface.OnClickListener
{
    final ImportCertActivity activity;

    WrongPasswordRetryListener(ImportCertActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.showDialog(1);
    }
}
