/*
 * Listener for the button on the password mismatch message: it reopens dialog 4 on the activity of
 * the PasswordChangeClickListener that built it, so the user can retry.
 */
package com.garsadex.vpn.client.phone.setting;

import android.content.DialogInterface;

class PasswordChangeCancelListener  implements DialogInterface.OnClickListener {
    
    final PasswordChangeClickListener parent;
    
    PasswordChangeCancelListener(PasswordChangeClickListener parent) {
        this.parent = parent;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.activity.showDialog(4);
    }

}
