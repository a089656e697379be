/*
 * Holds the SSO edit dialog's two inputs and the entries to update. On confirm it shows dialog 2
 * and then starts SsoConfigUpdateThread, which reads the inputs through this object.
 */
package com.garsadex.vpn.client.phone.setting;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

class SsoConfirmClickListener implements DialogInterface.OnClickListener {
    
    final SsoSettingListActivity activity;
    
    final EditText nameInput;
    
    final EditText valueInput;
    
    final ArrayList entries;
    
    SsoConfirmClickListener(SsoSettingListActivity activity, EditText nameInput,
            EditText valueInput, ArrayList entries) {
        this.activity = activity;
        this.nameInput = nameInput;
        this.valueInput = valueInput;
        this.entries = entries;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Dialog 2 must be shown first, because SsoConfigResultHandler dismisses it for both of
        // its message types.
        activity.showDialog(2);
        new SsoConfigUpdateThread(this).start();
    }
}
