package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

/**
 * Cancel of the password prompt: the choice is dropped.
 */
class PasswordCancelListener implements DialogInterface.OnClickListener
{
    final ImportCertActivity activity;

    PasswordCancelListener(ImportCertActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.selectedFile = null;
    }
}
