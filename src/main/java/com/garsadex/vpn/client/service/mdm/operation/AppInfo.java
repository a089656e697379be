package com.garsadex.vpn.client.service.mdm.operation;

/**
 * What the app policy and the installed-app report know of one installed package. Sizes are in
 * bytes; invalid marks an app the app policy forbids.
 */
class AppInfo {
    String appName;
    String packageName;
    boolean isSystemApp;
    String versionName;
    long appSize;
    long dataSize;
    boolean invalid;
}
