/*
 * Lets the D-pad center key or the Enter key inside a dialog act as its positive button.
 */
package com.garsadex.vpn.client.phone.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

class SettingListKeyListener implements View.OnKeyListener {
    
    final SettingListActivity activity;
    final AlertDialog dialog;
    
    SettingListKeyListener(SettingListActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    
    @Override
    public boolean onKey(View arg0, int keyCode, KeyEvent event) {
        // Only the press is handled, so one keystroke clicks once, and the release returns false.
        // The dialog must already be shown, because getButton returns null before its buttons
        // exist.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return true;
        }
        return false;
    }

}
