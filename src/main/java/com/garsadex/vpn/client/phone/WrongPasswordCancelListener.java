package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

/**
 * Gives up the file whose password was wrong.
 */
class WrongPasswordCancelListener implements DialogInterface.OnClickListener
{
    final ImportCertActivity activity;

    WrongPasswordCancelListener(ImportCertActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.selectedFile = null;
    }
}
