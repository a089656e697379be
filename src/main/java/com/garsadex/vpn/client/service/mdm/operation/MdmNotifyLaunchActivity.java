package com.garsadex.vpn.client.service.mdm.operation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of a tapped MDM notification. It brings the app to the front and sends ACTION_NOFITY,
 * which the main screen answers by opening the More tab with the notices; then it closes.
 */
public class MdmNotifyLaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(launch);
        }
        Intent notify = new Intent(MdmNotification.ACTION_NOFITY);
        notify.putExtra(MdmNotification.EXTRA_NOTIFICATION_MORE, true);
        sendBroadcast(notify.setPackage(getPackageName()));
        finish();
    }
}
