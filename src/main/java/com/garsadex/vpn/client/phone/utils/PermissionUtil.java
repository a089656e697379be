/*
 * Checks and requests the runtime permissions for storage and microphone, and shows the related
 * dialogs. Before Android M, or when the app targets a level below M, no permission is ever
 * reported as denied. Otherwise the denied subset is computed by filterDeniedPermissions and
 * passed to requestPermissions with request code 6. The answer arrives in the activity's
 * permission-result callback. Flags that must outlive the process, such as "asked before", are
 * kept as strings in the private "request_permision" preferences file.
 */
package com.garsadex.vpn.client.phone.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: permission utils
 */
public class PermissionUtil {

    /**
     * 描述：从偏好设置读取权限标记
     * @param context 上下文参数
     * @param loadKey 标记的键
     */
    public static String loadPermissionFlag(Context context, String loadKey) {
        // Returns an empty string when the key was never saved; shouldExplainStoragePermission
        // relies on this to detect its first call.
        SharedPreferences sharedPreferences = context.getSharedPreferences("request_permision",
                Activity.MODE_PRIVATE);
        return sharedPreferences.getString(loadKey, "");
    }

    /**
     * 描述：过滤所有禁用权限
     * @param permissions 权限参数列表  
     */
    @SuppressLint("NewApi")
    public static List filterDeniedPermissions(List permissions, Context context) {
        List deniedPermission = new ArrayList();
        // Below M, permissions are granted at install time, so nothing can be denied at run time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return deniedPermission;
        }

        // An app targeting below M runs in the legacy model even on newer devices, so an empty
        // list is returned here too.
        if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) {
            return deniedPermission;
        }

        for (int i = 0; i < permissions.size(); i++) {
            if (context.checkSelfPermission((String)permissions.get(i)) != PackageManager.PERMISSION_GRANTED) {
                deniedPermission.add(permissions.get(i));
            }
        }
        return deniedPermission;
    }

    /**
     * 显示文件权限对话框
     * @param act contxt上下文参数
     * @param msg 显示的消息
     */
    public static void showFileAccessPermissionDialog(Activity act, String msg) {
        if (act == null) {
            Log.w("PermissionUtil", "showFileAccessPermissionDialog failed, invalid activity");
            return;
        }

        AlertDialog.Builder dlg = new AlertDialog.Builder(act);
        dlg.setMessage(msg);
        dlg.setTitle(R.string.access_all_file_permission_dialog_title);
        dlg.setPositiveButton(R.string.access_all_file_permission_dialog_positive_button_text,
                new FileAccessPermissionPositiveListener(act));

        dlg.setNegativeButton(R.string.access_all_file_permission_dialog_negative_button_text,
                new DismissClickListener());

        dlg.create().show();
    }

    /**
     * Opens this app's system details page. FLAG_ACTIVITY_NEW_TASK is needed because the context
     * may not be an Activity.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 保存权限标记
     * @param ctx 上下文参数
     * @param saveKey 标记的键
     */
    public static void savePermissionFlag(Context ctx, String saveKey, String saveValue) {
        SharedPreferences.Editor sharedPreferencesEditor = ctx.getSharedPreferences("request_permision",
                Activity.MODE_PRIVATE).edit();
        sharedPreferencesEditor.putString(saveKey, saveValue);
        sharedPreferencesEditor.commit();
    }

    @SuppressLint("NewApi")
    public static void requestPermissions(List permissions, Activity topActivity) {
        String[] permissionTemp = new String[permissions.size()];
        permissions.toArray(permissionTemp);
        topActivity.requestPermissions(permissionTemp, 6);
    }

    /**
     * On the first call ever, the flag is empty: "1" is stored and true is returned, so an
     * explanation shows before the first request. Later calls return the system's rationale answer
     * for WRITE_EXTERNAL_STORAGE.
     */
    public static boolean shouldExplainStoragePermission(Activity topActivity) {
        String saveKey = "request_camera_first";
        boolean shouldShowRequest = false;
        String requestFlag = loadPermissionFlag(topActivity, saveKey);
        if (requestFlag.isEmpty()) {
            savePermissionFlag(topActivity, saveKey, "1");
            shouldShowRequest = true;
        } else {
            shouldShowRequest = shouldShowStorageRationale(topActivity);
        }
        return shouldShowRequest;
    }

    /**
     * Stops at the first denied permission whose rationale is no longer shown. For example, with
     * [storage (rationale true), audio (rationale false)], storage is logged and skipped, then
     * audio returns true.
     */
    public static boolean isPermanentlyDenied(Activity activity, List deniedPermissions) {
        // 如果没有需要申请的权限，则所有权限均没有被永久拒绝
        if ((deniedPermissions == null) || deniedPermissions.isEmpty()) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        // 只要有一个权限不再需要显示申请说明（已勾选“never ask again”），就算永久拒绝
        for (int i = 0; i < deniedPermissions.size(); i++) {
            String permission = (String) deniedPermissions.get(i);

            if (activity.shouldShowRequestPermissionRationale(permission)) {
                Log.i("PermissionUtil", "permission: " + permission + " should show again");
            } else {
                Log.i("PermissionUtil", "permission: " + permission + " no show again");
                return true;
            }
        }
        return false;
    }

    /**
     * The permissions of the permission list (storage, microphone) that are still denied.
     */
    public static List checkPermissions(Activity activity) {
        List permissions = new ArrayList();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        return filterDeniedPermissions(permissions, activity);
    }

    /**
     * True when the single-item list filters to empty, meaning granted, or when running in the
     * legacy model.
     */
    public static boolean hasStoragePermission(Context context) {
        List permissions = new ArrayList();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return filterDeniedPermissions(permissions, context).isEmpty();
    }

    public static boolean hasRecordAudioPermission(Context context) {
        List permissions = new ArrayList();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        return filterDeniedPermissions(permissions, context).isEmpty();
    }

    /**
     * Asks for the denied permissions of the permission list; nothing is asked when all are
     * granted.
     */
    public static void requestPermissions(Activity activity) {
        // Only the denied subset is asked for, so the system dialog never lists permissions that
        // are already granted.
        List denied = checkPermissions(activity);
        if (!denied.isEmpty()) {
            requestPermissions(denied, activity);
        }
    }

    /**
     * Returns false when below M or when topActivity is null, logging which case applied.
     */
    private static boolean shouldShowStorageRationale(Activity topActivity) {
        boolean shouldShow = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (topActivity != null) {
                shouldShow = topActivity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.i("PermissionUtil", "shouldShowRequestPermissionRationale result:" + shouldShow);
            } else {
                Log.i("PermissionUtil", "shouldShowRequestPermissionRationale topActivity is null");
            }
        } else {
            Log.i("PermissionUtil", "shouldShowRequestPermissionRationale SDK_INI:" + Build.VERSION.SDK_INT);
        }
        return shouldShow;
    }
}
