/*
 * Handles the choice made in the selected host's options list. Row 0 starts editing the host; any
 * other value, including a negative button constant, deletes the selected host.
 */
package com.garsadex.vpn.client.phone.setting;

import android.content.DialogInterface;

class RemoteRcConfListClickListener implements DialogInterface.OnClickListener{
    
    final RemoteRcConfListActivity activity;
    
    RemoteRcConfListClickListener(RemoteRcConfListActivity activity) {
        this.activity = activity;
    }
      
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == 0) {
            activity.startEditHost();
        } else {
            activity.deleteSelectedHost();
        }
    }

}
