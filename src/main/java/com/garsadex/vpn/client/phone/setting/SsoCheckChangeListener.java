/*
 * Copies a row checkbox's state into its SsoItem's selected flag, so the selection lives on the
 * data and survives SsoListAdapter reusing row views.
 */
package com.garsadex.vpn.client.phone.setting;

import android.widget.CompoundButton;

import com.garsadex.vpn.client.service.config.SsoItem;

class SsoCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    final SsoListAdapter adapter;

    final SsoItem ssoItem;

    SsoCheckChangeListener(SsoListAdapter adapter, SsoItem ssoItem) {
        this.adapter = adapter;
        this.ssoItem = ssoItem;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ssoItem.selected = isChecked;
    }

}
