/*
 * Sets up shared static state and starts the client's subsystems when the process starts.
 * attachBaseContext records the instance. onCreate then stores the context, initializes app
 * components and the file log, and records the current version number in default preferences. It
 * initializes the service worker and core, starts the work controller when the client type is
 * enabled, and starts the event bus helper last. System memory-trim callbacks are forwarded to an
 * optional callback.
 */
package com.garsadex.vpn.client.service.manager;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garsadex.vpn.client.phone.eventbus.EventBusHelper;
import com.garsadex.vpn.client.service.core.CoreInitializer;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.work.ClientTypeHolder;
import com.garsadex.vpn.client.service.work.ServiceWorker;
import com.garsadex.vpn.client.service.work.WorkController;

import java.io.FileNotFoundException;

/**
 * 这是业务中的Application类，需要继承安卓的Application， 在Application的onCreate方法中，需要执行一些必要的初始化操作
 *
 */

public class SFApplication extends Application {

    /**
     * Set in onCreate, so getAppContext returns null to any caller that runs before onCreate.
     */
    private static Context appContext;
    private static SFApplication instance;
    private static BluetoothAdapter bluetoothAdapter;
    private MemoryTrimCallback memoryTrimCallback = null;

    public static Context getAppContext() {
        return appContext;
    }

    public static void setBluetoothAdapter(BluetoothAdapter adapter) {
        bluetoothAdapter = adapter;
    }

    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(base);

        // attachBaseContext runs before onCreate, so instance is set earlier than appContext.
        instance = this;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.info("SFApplication", "EasyConn application onCreate...");
        // Assigned before the component, worker and controller setup below, so code they run can
        // already read getAppContext.
        appContext = this;
        AppComponents.getInstance().init();
        // A missing log file only prints the stack trace, and startup goes on without a file log.
        try {
            Log.initLogFile(getApplicationContext());
            Log.setLogLevel(getApplicationContext(), 2);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // On a first run the key is absent and the default 1376 is read. That differs from 38, so
        // 38 is written, and later launches read 38 and write nothing.
        int lastVersionInt = preferences.getInt("lastVersionInt", 1376);

        int versionInt = 38;
        if (lastVersionInt != versionInt) {
            preferences.edit().putInt("lastVersionInt", versionInt).apply();

        }

        ServiceWorker.init(this.getApplicationContext());

        CoreInitializer.init(this);

        if (ClientTypeHolder.getInstance().isEnabled()) {
            WorkController.getInstance(appContext).start();
        }

        EventBusHelper.getInstance().start();

    }

    /**
     *  系统回调，提醒APP整理内存。
     *
     * @param level 内存状况级别
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if (memoryTrimCallback != null) {
            memoryTrimCallback.onTrimMemory(level);
        }

    }
}
