package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

/**
 * Closes the invalid-certificate message and drops the choice.
 */
class InvalidCertOkListener implements DialogInterface.OnClickListener
{
    final ImportCertActivity activity;

    InvalidCertOkListener(ImportCertActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.selectedFile = null;
    }
}
