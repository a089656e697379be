/*
 * Click handler for a row's delete icon: it reads the row position from the view tag that
 * CertListAdapter set, records that entry as selectedCert, then shows dialog 1.
 */
package com.garsadex.vpn.client.phone;

import android.view.View;

// 证书删除图标事件处理
class CertDeleteClickListener implements View.OnClickListener
{
    final CertListAdapter adapter;

    CertDeleteClickListener(CertListAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v)
    {
        int p = (Integer) v.getTag();
        this.adapter.activity.selectedCert = (com.garsadex.vpn.client.service.auth.CertEntry) this.adapter.certs.get(p);
        this.adapter.activity.showDialog(1);
    }

}
