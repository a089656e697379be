package com.garsadex.vpn.client.service.appstore;

/**
 * Told of package installs and removals. The argument is the broadcast's data, "package:" followed
 * by the package name.
 */
public interface AppInstallListener {

    void onInstallComplete(String packageName);

    void onAppRemoved(String packageName);
}
