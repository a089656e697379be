/*
 * Confirm handler for certificate deletion: it reloads the list and sets RESULT_OK only when
 * deleteSelectedCert reports success, so a failed delete leaves both unchanged.
 */
package com.garsadex.vpn.client.phone;

import android.app.Activity;
import android.content.DialogInterface;

// 证书删除确认事件处理
class CertConfirmListener implements DialogInterface.OnClickListener
{
    final CertManageActivity activity;

    CertConfirmListener(CertManageActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (this.activity.deleteSelectedCert())
        {
            this.activity.loadCertList();
            this.activity.setResult(Activity.RESULT_OK);
        }
    }

}
