/*
 * Saves the lossy compression choice from a single-choice dialog, refreshes its list row summary
 * and closes the dialog.
 */
package com.garsadex.vpn.client.phone.setting;

import android.content.DialogInterface;

class RemoteComStateClickListener implements DialogInterface.OnClickListener {
    
    final RemoteComSettingActivity activity;
    
    RemoteComStateClickListener(RemoteComSettingActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        // The row position itself is stored, so the choices must be listed in the order of the
        // stored values; row 0 saves 0.
        activity.saveLossyCompression(arg1);
        activity.lossyItem.summary = activity.getLossyLabel();
        activity.adapter.notifyDataSetChanged();
        dialog.dismiss();
    }

}
