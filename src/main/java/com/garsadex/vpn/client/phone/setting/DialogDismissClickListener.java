/*
 * Dialog button listener for the remote settings screen that only closes the dialog it belongs to;
 * it changes no setting and opens nothing else.
 */
package com.garsadex.vpn.client.phone.setting;

import android.content.DialogInterface;

class DialogDismissClickListener implements DialogInterface.OnClickListener {
    
    final RemoteComSettingActivity activity;
    
    DialogDismissClickListener(RemoteComSettingActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface d, int arg1) {
        d.dismiss();
    }

}
