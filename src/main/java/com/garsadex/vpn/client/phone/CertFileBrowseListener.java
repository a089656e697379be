/*
 * Opens the certificate manager screen once file access is granted and external storage is
 * mounted. On Android 11 and later it needs all-files access and otherwise shows a permission
 * dialog. Below that it requests the storage write permission, showing an explanation first when
 * the platform says one is due. In every permission case this handler returns after asking, so the
 * user must click again.
 */
package com.garsadex.vpn.client.phone;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import com.garsadex.vpn.client.phone.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

class CertFileBrowseListener implements View.OnClickListener
{
    final AuthActivity activity;

    CertFileBrowseListener(AuthActivity activity)
    {
        this.activity = activity;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onClick(View view)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            if (!Environment.isExternalStorageManager())
            {
                PermissionUtil.showFileAccessPermissionDialog(this.activity, this.activity.getString(R.string.certificate_sd_permission_tip));
                return;
            }
        }
        else
        {
            if (!this.activity.hasStoragePermission())
            {
                if(PermissionUtil.shouldExplainStoragePermission(activity))
                {
                    activity.showCertPermissionTip();
                }

                List<String> neededPermissions = new ArrayList<>();
                neededPermissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                String[] permissionsArray = new String[neededPermissions.size()];
                neededPermissions.toArray(permissionsArray);
                // Request code 7 identifies this request in the activity's permission result
                // callback.
                this.activity.requestPermissions(permissionsArray, 7);
                return;
            }
        }

        String sdState = Environment.getExternalStorageState();
        // Read-only mounted media also passes; any other state shows the need-SD-card alert
        // instead.
        if (sdState.equals(Environment.MEDIA_MOUNTED) || sdState.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
        {
            Intent intent = new Intent(this.activity, CertManageActivity.class);
            // Request code 1 marks the result returned by the certificate manager.
            this.activity.startActivityForResult(intent, 1);
        }
        else
        {
            this.activity.showAlert(this.activity.getString(R.string.info), this.activity.getString(R.string.cert_auth_need_sdcard),
                    android.R.drawable.ic_dialog_alert, null);
        }
    }
}
