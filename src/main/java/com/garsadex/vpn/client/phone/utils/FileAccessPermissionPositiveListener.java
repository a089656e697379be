package com.garsadex.vpn.client.phone.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Positive button of the file-access dialog: opens the system page that grants this app access
 * to all files.
 */
final class FileAccessPermissionPositiveListener implements DialogInterface.OnClickListener {

    private final Activity activity;

    FileAccessPermissionPositiveListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
