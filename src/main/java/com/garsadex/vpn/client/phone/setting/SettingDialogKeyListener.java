/*
 * Key listener for settings dialogs that swallows the Search and Menu keys, on both press and
 * release, so the dialog ignores them. Every other key goes on to default handling.
 */
package com.garsadex.vpn.client.phone.setting;

import android.content.DialogInterface;
import android.view.KeyEvent;

class SettingDialogKeyListener implements DialogInterface.OnKeyListener {

    final SettingListActivity activity;

    SettingDialogKeyListener(SettingListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return false;
        }
    }
}
