/*
 * Reports whether a hook framework is present, checking two ways in turn. First it asks the
 * package manager for launch intents of two known installer packages; then it reads this process's
 * memory map and looks for known library names among the mapped files. Any hit returns true at
 * once. Any exception while reading the map is logged and treated as "not found".
 */
package com.garsadex.vpn.client.phone.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Set;

/**
 * 简单Hook框架检测
 * 检查是否安装了 Xposed / Substrate，以及本进程是否加载了它们的库
 */
public class HookDetector {

    public static boolean isHookFrameworkPresent(Context context) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, so a non-null intent counts as present.
        Intent xposedIntent = pm.getLaunchIntentForPackage("de.robv.android.xposed.installer");
        if (xposedIntent != null) {
            return true;
        }
        Intent substrateIntent = pm.getLaunchIntentForPackage("com.saurik.substrate");
        if (substrateIntent != null) {
            return true;
        }

        Set<String> libraries = new HashSet<String>();
        // Each maps line ends with the mapped file path. For example, in "7f00-7f10 r-xp 0 fd:01
        // 12 /system/lib/libc.so" the text after the last space is "/system/lib/libc.so". The set
        // collapses the many lines that map the same file into one entry.
        String mapsFilename = "/proc/" + android.os.Process.myPid() + "/maps";

        BufferedReader reader;
        try {
            reader = new BufferedReader(new FileReader(mapsFilename));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.endsWith(".so") || line.endsWith(".jar")) {
                    int n = line.lastIndexOf(" ");
                    libraries.add(line.substring(n + 1));
                }
            }
            reader.close();

            for (String library : libraries) {
                if (library.contains("com.saurik.substrate")) {
                    return true;
                }
                if (library.contains("XposedBridge.jar")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
