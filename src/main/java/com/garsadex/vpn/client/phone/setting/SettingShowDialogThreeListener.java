/*
 * Dialog button listener that opens dialog 3 on the settings activity, the same dialog
 * TelephoneInvalidRetryListener reopens after a rejected number.
 */
package com.garsadex.vpn.client.phone.setting;

import android.content.DialogInterface;

class SettingShowDialogThreeListener implements DialogInterface.OnClickListener {

    final SettingListActivity activity;

    SettingShowDialogThreeListener(SettingListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showDialog(3);
    }

}
