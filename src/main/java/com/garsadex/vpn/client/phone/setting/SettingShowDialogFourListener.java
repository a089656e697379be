/*
 * Dialog button listener that opens dialog 4 on the settings activity; it acts exactly like
 * SettingDialogRetryListener.
 */
package com.garsadex.vpn.client.phone.setting;

import android.content.DialogInterface;

class SettingShowDialogFourListener implements DialogInterface.OnClickListener {

    final SettingListActivity activity;

    SettingShowDialogFourListener(SettingListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showDialog(4);
    }

}
