package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

/**
 * Closes the already-stored message and drops the choice.
 */
class CertExistsOkListener implements DialogInterface.OnClickListener
{
    final ImportCertActivity activity;

    CertExistsOkListener(ImportCertActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.selectedFile = null;
    }
}
