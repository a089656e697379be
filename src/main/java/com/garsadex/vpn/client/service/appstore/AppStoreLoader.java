package com.garsadex.vpn.client.service.appstore;

import android.os.Handler;
import android.os.Looper;

/**
 * Checks whether the app store can be used, by requesting its app list from the gateway, and runs
 * the unlock or the lock action on the UI thread accordingly. The fetched list stays in
 * AppListManager for the store screen.
 */
public class AppStoreLoader {
    private final Runnable unlockListener;
    private final Runnable lockListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AppStoreLoader(Runnable unlockListener, Runnable lockListener) {
        this.unlockListener = unlockListener;
        this.lockListener = lockListener;
    }

    public void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean available = AppListManager.getInstance().refresh();
                mainHandler.post(available ? unlockListener : lockListener);
            }
        }, "AppStoreLoad").start();
    }
}
