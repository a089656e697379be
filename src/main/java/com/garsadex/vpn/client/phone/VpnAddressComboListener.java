package com.garsadex.vpn.client.phone;

import android.view.View;

/**
 * Opens the list of saved gateway addresses.
 */
class VpnAddressComboListener implements View.OnClickListener
{
    final ConnectActivity activity;

    VpnAddressComboListener(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        // 8: SELECT_CONVENIENT_ADDRESS_DIALOG
        activity.showDialog(8);
    }
}
