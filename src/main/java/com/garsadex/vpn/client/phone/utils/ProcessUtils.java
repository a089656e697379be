/*
 * Process-level helpers for the app. They read and write the disclaimer-agreed flag in the private
 * "Disclaimer" preferences file and open WelcomeActivity. They shut the app down and decide
 * whether the running package passes the root and hook checks. Closing runs in a fixed order:
 * cancel the notification, release the ClientTypeHolder instance, finish every tracked activity,
 * and only then call PasswordCipher.exit(0).
 */
package com.garsadex.vpn.client.phone.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.garsadex.vpn.client.phone.WelcomeActivity;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.ui.SvpnNotification;
import com.garsadex.vpn.client.service.work.ActivityTracker;
import com.garsadex.vpn.client.service.work.ClientTypeHolder;

import java.util.List;

/**
 * @Description: 应用进程工具类
 */
public class ProcessUtils {

    public static Boolean isDisclaimerAgreed() {
        boolean isAgreed = false;
        SharedPreferences sharedPreferences = SFApplication.getAppContext()
                .getSharedPreferences("Disclaimer", Activity.MODE_PRIVATE);
        // Defaults to false when the flag was never saved. The shared app context lets this be
        // called without an Activity.
        isAgreed = sharedPreferences.getBoolean("AgreeDisclaimerValue", false);
        return isAgreed;
    }

    public static void openWelcomeActivity(Context ctx) {
        PasswordCipher.startActivity(ctx, WelcomeActivity.class);
    }

    /**
     * isDisclaimerAgreed only reads the key "AgreeDisclaimerValue", so callers must save under
     * that key for the agreement to be seen.
     */
    public static void saveDisclaimerFlag(Context ctx, String saveKey, Boolean saveValue) {
        SharedPreferences.Editor sharedPreferencesEditor = ctx.getSharedPreferences("Disclaimer",
                Activity.MODE_PRIVATE).edit();
        sharedPreferencesEditor.putBoolean(saveKey, saveValue);
        sharedPreferencesEditor.commit();
    }

    /**
     * Synchronized so that two concurrent exit calls cannot interleave the teardown steps. The
     * tracked list is cast to Activity elements without a check.
     */
    public static synchronized void exitApp(Context ctx) {
        SvpnNotification svpnNotification = new SvpnNotification(ctx.getApplicationContext());
        svpnNotification.cancel();
        ClientTypeHolder.getInstance().release();
        List topActivityTemp = ActivityTracker.getInstance().getActivities();
        for (Activity topActivity: (List<Activity>)topActivityTemp) {
            if ((topActivity != null) && !topActivity.isFinishing()) {
                Log.i("ProcessUtils", "Finish: " + topActivity.getClass().getSimpleName());
                topActivity.finish();
            }
        }
        PasswordCipher.exit(0);
    }

    public static boolean isPackageValid(Context ctx) {
        // The su lookup runs first and short-circuits, so the slower hook scan runs only on
        // devices where no su file is found.
        if (RootChecker.hasSuBinary()) {
            return false;
        }
        return !HookDetector.isHookFrameworkPresent(ctx);
    }
}
