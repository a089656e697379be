package com.garsadex.vpn.client.service.appstore;

/**
 * Told on the UI thread when a request for the store's app list has ended, whether or not the
 * list changed.
 */
public interface AppListUpdateListener {

    void onAppListUpdate(AppListManager manager);
}
