/*
 * Gives the host edit screen's user-name field focus and opens the soft keyboard on it.
 */
package com.garsadex.vpn.client.phone.setting;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class RemoteRcConfFocusRunnable implements Runnable{
    
    final RemoteRcConfActivity activity;
    
    RemoteRcConfFocusRunnable(RemoteRcConfActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.userNameField.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
        // The toggle alone would hide a keyboard that is already shown, so this explicit show
        // leaves it visible for the focused field.
        imm.showSoftInput(activity.userNameField, 0);
    }; 
}
