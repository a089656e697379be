/*
 * Broadcast receiver that either asks for storage access or switches the tab host to the tab at
 * moreTabIndex. For the need-permission action it checks all-files access on API 30 and above, or
 * the write-storage runtime permission below that, and returns early after prompting. Only when
 * access is already granted, or for any other action, does it click the tab.
 */
package com.garsadex.vpn.client.phone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.garsadex.vpn.client.phone.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

class PermissionRequestReceiver extends BroadcastReceiver{

    final ResourceTabActivity activity;
	
    PermissionRequestReceiver(ResourceTabActivity activity) {
        this.activity = activity;
    }
    
    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context arg0, Intent intent) {
		
		String action = intent.getAction();
		if ("com.garsadex.action.NEEDPERMISSION".equals(action)){
			// On API 30 and above, missing all-files access shows a dialog with the broadcast's
			// message and stops; no runtime permission request is made on this path.
			if (Build.VERSION.SDK_INT >= 30){
				if (!Environment.isExternalStorageManager()){
					String message = intent.getStringExtra("permission_message");
					PermissionUtil.showFileAccessPermissionDialog(activity, message);
					return;
				}
			} else {
				// Below API 30 without storage permission it requests write storage with code
				// 7 and returns; otherwise the tab is switched.
				if (!activity.hasStoragePermission()) {
					// The wait dialog with the message appears only when the system says a
					// rationale should be shown; the permission request is made either way.
					if (PermissionUtil.shouldExplainStoragePermission(activity) == true) {
						String message = intent.getStringExtra("permission_message");
						activity.showWaitDialog(message);
					}
					
					List<String> permissions = new ArrayList<String>();
					permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					String[] permissionCollection = new String[permissions.size()];
					permissions.toArray(permissionCollection);
					activity.requestPermissions(permissionCollection, 7);
					return;
				}
			}
		}

		// permission already available or another action: switch to the tab
		if (activity.tabHost != null) {
			// getChildTabViewAt returns null for an index outside the tab widget, so the click
			// below is guarded.
			android.view.View moreTabView = activity.tabHost.getTabWidget().getChildTabViewAt(activity.moreTabIndex);

			if (moreTabView != null) {
				moreTabView.performClick();
			}
		}
    }
}
