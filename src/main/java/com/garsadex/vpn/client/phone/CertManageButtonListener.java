package com.garsadex.vpn.client.phone;

import android.view.View;

// 导入证书按钮事件处理
class CertManageButtonListener implements View.OnClickListener
{
    final CertManageActivity activity;

    CertManageButtonListener(CertManageActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Any click on the button starts the certificate import flow.
     */
    @Override
    public void onClick(View view)
    {
        this.activity.startImportCert();
    }

}
