/*
 * Button listener for the invalid phone number message; it reopens dialog 3 on the activity of the
 * TelephoneEditClickListener that rejected the number.
 */
package com.garsadex.vpn.client.phone.setting;

import android.content.DialogInterface;

class TelephoneInvalidRetryListener implements DialogInterface.OnClickListener {
    
    final TelephoneEditClickListener parent;
    
    TelephoneInvalidRetryListener(TelephoneEditClickListener parent) {
        this.parent = parent;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.activity.showDialog(3);
    }

}
