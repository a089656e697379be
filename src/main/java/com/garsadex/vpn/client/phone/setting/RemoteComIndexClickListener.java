/*
 * Saves the quality picked in a single-choice dialog, refreshes its list row and closes the
 * dialog.
 */
package com.garsadex.vpn.client.phone.setting;

import android.content.DialogInterface;

class RemoteComIndexClickListener implements DialogInterface.OnClickListener {
    
    final RemoteComSettingActivity activity;
    final int[] indexes;
    
    RemoteComIndexClickListener(RemoteComSettingActivity activity, int[] indexes) {
        this.activity = activity;
        this.indexes = indexes;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        // The clicked position indexes the parallel array, so clicking row 2 saves indexes[2]; the
        // array must be at least as long as the displayed choices.
        activity.saveBpp(indexes[arg1]);
        activity.qualityItem.summary = activity.getBppLabel();
        activity.adapter.notifyDataSetChanged();
        dialog.dismiss();
    }

}
