package com.garsadex.vpn.client.service.mdm.register;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's device administrator. Password events are passed on as broadcasts to PasswordPolicy.
 * The two-argument callbacks are the ones every API level calls.
 */
public class AdminReceiver extends DeviceAdminReceiver {

    public static final String ACTION_PASSWORD_EXPIRATION = "com.garsadex.vpn.client.service.action.PASSWORD_EXPIRATION";
    public static final String ACTION_PASSWORD_CHANGED = "com.garsadex.vpn.client.service.action.PASSWORD_CHANGED";

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        context.sendBroadcast(new Intent(ACTION_PASSWORD_CHANGED).setPackage(context.getPackageName()));
    }

    @Override
    public void onPasswordExpiring(Context context, Intent intent) {
        context.sendBroadcast(new Intent(ACTION_PASSWORD_EXPIRATION).setPackage(context.getPackageName()));
    }
}
