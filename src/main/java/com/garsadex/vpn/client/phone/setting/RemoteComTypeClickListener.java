/*
 * Saves the stream merge choice from a single-choice dialog, refreshes its list row summary and
 * closes the dialog.
 */
package com.garsadex.vpn.client.phone.setting;

import android.content.DialogInterface;

class RemoteComTypeClickListener implements DialogInterface.OnClickListener {
    
    final RemoteComSettingActivity activity;

    RemoteComTypeClickListener(RemoteComSettingActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        // As with lossy compression, the position is saved as it is: row 1 stores 1, so the order
        // of the choices defines the stored values.
        activity.saveStreamMerge(arg1);
        activity.streamMergeItem.summary = activity.getStreamMergeLabel();
        activity.adapter.notifyDataSetChanged();
        dialog.dismiss();
    }

}
