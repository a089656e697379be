/*
 * Opens the app's system settings page through PermissionUtil, then dismisses the dialog whose
 * button was clicked; no setting is changed here.
 */
package com.garsadex.vpn.client.phone.setting;

import android.content.DialogInterface;

import com.garsadex.vpn.client.phone.utils.PermissionUtil;

class RemoteComResetClickListener implements DialogInterface.OnClickListener{
    
    final RemoteComSettingActivity activity;
    
    RemoteComResetClickListener(RemoteComSettingActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        PermissionUtil.openAppSettings(activity);
        dialog.dismiss();
    }

}
