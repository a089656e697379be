package com.garsadex.vpn.client.phone;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

/**
 * Puts the chosen saved address into the address field and closes the list dialog (the list's
 * tag).
 */
class VpnAddressItemClickListener implements AdapterView.OnItemClickListener
{
    final ConnectActivity activity;

    VpnAddressItemClickListener(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        activity.hostEditor.setText((String) parent.getItemAtPosition(position));
        activity.hostEditor.setSelection(activity.hostEditor.getText().length());
        ((Dialog) parent.getTag()).dismiss();
    }
}
