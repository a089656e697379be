package com.garsadex.vpn.client.service.appstore;

/**
 * Told on the UI thread when the icon from url has been loaded into the cache.
 */
public interface IconCacheListener {

    void onIconUpdated(String url);
}
