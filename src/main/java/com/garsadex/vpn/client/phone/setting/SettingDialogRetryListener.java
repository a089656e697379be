/*
 * Dialog button listener that reopens dialog 4 on the settings activity, the same step the
 * password mismatch message takes.
 */
package com.garsadex.vpn.client.phone.setting;

import android.content.DialogInterface;

class SettingDialogRetryListener implements DialogInterface.OnClickListener {

    final SettingListActivity activity;

    SettingDialogRetryListener(SettingListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showDialog(4);
    }

}
