/*
 * Full-screen activity that blocks one locked app. It reads the locked package and app name from
 * its launch extras, shows the lock layout, and closes itself when a close-lock broadcast names
 * the same package and app. The receiver is registered in onCreate and unregistered in onDestroy,
 * so it listens only while the activity exists. Pressing back goes to the home screen instead of
 * revealing the app underneath.
 */
package com.garsadex.vpn.client.phone.mdm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.utils.logger.Log;

public class AppLock extends Activity {

    private static final String TAG = "AppLock";

    private static final int MSG_CLOSE = 0;

    String mPackageName;

    String mAppName;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread, so finish runs from that thread's message queue.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CLOSE) {
                finish();
            }
        }
    };

    private BroadcastReceiver mPackageLegalReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String str = bundle.getString("AppPolicy.LockPackage");
            String strName  = bundle.getString("AppPolicy.LockApp");
            // Both package and app name must match, so a close broadcast meant for another locked
            // app leaves this one open.
            if (str.equals(mPackageName) && strName.equals(mAppName)) {
                mHandler.sendEmptyMessage(MSG_CLOSE);
            }
        }
    };

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // A home intent replaces the normal back action, which would otherwise uncover the locked
        // app behind this activity.
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.mdm_app_lock);
        Log.debug(TAG, "onCreate");
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The close broadcast is compared against these two fields, so it must use the same extra
        // keys.
        mPackageName = bundle.getString("AppPolicy.LockPackage");
        mAppName = bundle.getString("AppPolicy.LockApp");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garsadex.vpn.client.service.intent.action.CLOSE_APPLOCK");
        // apps targeting Android 14 must say whether a runtime receiver is exported
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(mPackageLegalReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mPackageLegalReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; the receiver must be removed before the
        // activity goes away.
        unregisterReceiver(mPackageLegalReceiver);
        super.onDestroy();
    }

}
