package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

/**
 * Back on the password prompt: the choice is dropped.
 */
class PasswordDialogCancelListener implements DialogInterface.OnCancelListener
{
    final ImportCertActivity activity;

    PasswordDialogCancelListener(ImportCertActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        activity.selectedFile = null;
    }
}
