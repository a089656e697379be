/*
 * Saves the resolution picked in a single-choice dialog, refreshes its list row and closes the
 * dialog.
 */
package com.garsadex.vpn.client.phone.setting;

import android.content.DialogInterface;

class RemoteComNameClickListener implements DialogInterface.OnClickListener {
    
    final RemoteComSettingActivity activity;
    final String[] names;
    
    RemoteComNameClickListener(RemoteComSettingActivity activity, String[] names) {
        this.activity = activity;
        this.names = names;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        // The clicked position looks up the parallel names array, so names must match the
        // displayed choices in order; clicking row 1 saves names[1].
        activity.saveResolution(names[arg1]);
        activity.resolutionItem.summary = activity.getResolutionLabel();
        activity.adapter.notifyDataSetChanged();
        dialog.dismiss();
    }
    
}
