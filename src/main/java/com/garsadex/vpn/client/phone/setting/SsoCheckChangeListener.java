package com.garsadex.vpn.client.phone.setting;

import android.widget.CompoundButton;

import com.garsadex.vpn.client.service.config.SsoItem;

/**
 * Stores the check state on the item itself, so the state outlives the row view.
 */
class SsoCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    final SsoListAdapter adapter;

    final SsoItem sessionItem;

    SsoCheckChangeListener(SsoListAdapter adapter, SsoItem sessionItem) {
        this.adapter = adapter;
        this.sessionItem = sessionItem;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        sessionItem.selected = isChecked;
    }

}
