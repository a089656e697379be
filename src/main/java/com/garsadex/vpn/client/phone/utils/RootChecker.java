/*
 * Reports whether a file named "su" exists in any of a fixed set of system and data directories.
 * It returns true at the first match.
 */
package com.garsadex.vpn.client.phone.utils;

import java.io.File;

/**
 * 简单做一下获取root权限检测
 */
public class RootChecker {

    private static final String[] SU_PATHS = {
        "/system/bin",
        "/system/xbin",
        "/system/sbin",
        "/vendor/bin",
        "/sbin",
        "/data/local/xbin/",
        "/data/local/bin/"
    };

    public static boolean hasSuBinary() {
        for (String path: SU_PATHS) {
            // File(parent, child) normalizes the trailing slash, so "/data/local/xbin/" and
            // "/data/local/xbin" resolve the same way.
            File suFile = new File(path, "su");
            if (suFile.exists()) {
                return true;
            }
        }
        return false;
    }
}
