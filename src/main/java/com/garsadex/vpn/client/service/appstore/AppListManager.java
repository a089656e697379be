package com.garsadex.vpn.client.service.appstore;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.logger.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The store's app list, requested from the gateway with GET {global_host}/por/appstore/list.csp
 * and the session's TWFID header. The reply is JSON:
 * {"apps":[{"id","name","description","version","versionCode","size","packageName","signature",
 * "iconUrl","iconVersion","downloadUrl"}]}; URLs starting with "/" are on the gateway. The list
 * object handed out by getAppList() stays the same and is refilled on the UI thread.
 */
public class AppListManager {
    private static final String TAG = "AppStore.AppListManager";
    private static final String LIST_PATH = "/por/appstore/list.csp";
    private static final int TIMEOUT_MILLIS = 30000;

    private static AppListManager instance = null;

    private final List appList = new ArrayList();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AppListUpdateListener listener = null;

    public static synchronized AppListManager getInstance() {
        if (instance == null) {
            instance = new AppListManager();
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        if (instance != null) {
            instance.listener = null;
            instance = null;
        }
    }

    public List getAppList() {
        return appList;
    }

    public void setListener(AppListUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Requests the list on a background thread.
     */
    public void requestAppList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        }, "AppListRequest").start();
    }

    /**
     * Requests the list on the calling thread, which must not be the UI thread. The listener is
     * told in either case; the list keeps its apps when the request fails. Returns whether it
     * succeeded.
     */
    public boolean refresh() {
        final List<AppInfo> apps = fetch();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (apps != null) {
                    update(apps);
                }
                if (listener != null) {
                    listener.onAppListUpdate(AppListManager.this);
                }
            }
        });
        return apps != null;
    }

    /**
     * Whether an installed app has a newer version in the store.
     */
    public boolean hasUpdate() {
        for (AppInfo app : (List<AppInfo>) appList) {
            if (app.getStatus() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Apps being downloaded or waiting for install keep their item, so their download goes on.
     */
    private void update(List<AppInfo> apps) {
        for (int i = 0; i < apps.size(); i++) {
            for (AppInfo old : (List<AppInfo>) appList) {
                if (old.getAppId().equals(apps.get(i).getAppId())
                        && (old.getStatus() == 3 || old.getStatus() == 4)) {
                    apps.set(i, old);
                }
            }
        }
        appList.clear();
        appList.addAll(apps);
    }

    private List<AppInfo> fetch() {
        try {
            HttpURLConnection conn = openConnection(LIST_PATH);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.error(TAG, "app list request fail: HTTP " + conn.getResponseCode());
                    return null;
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0;) {
                    buf.write(chunk, 0, n);
                }
                in.close();
                return parse(buf.toString("UTF-8"));
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.error(TAG, "app list request fail", e);
            return null;
        }
    }

    private List<AppInfo> parse(String json) throws Exception {
        Context context = SFApplication.getAppContext();
        PackageManager pm = context.getPackageManager();
        AppManager appManager = new AppManager(context);
        JSONArray array = new JSONObject(json).getJSONArray("apps");
        List<AppInfo> apps = new ArrayList<AppInfo>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            AppInfo app = new AppInfo(o.getString("id"), o.getString("name"),
                    o.optString("description"), o.optString("version"), o.optInt("versionCode"),
                    o.optString("size"), o.getString("packageName"), o.optString("signature"),
                    o.optString("iconUrl"), o.optString("iconVersion"), o.getString("downloadUrl"));
            app.setStatus(getInstallStatus(pm, appManager, app));
            apps.add(app);
        }
        return apps;
    }

    private static int getInstallStatus(PackageManager pm, AppManager appManager, AppInfo app) {
        PackageInfo info;
        try {
            info = pm.getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
        if (!app.getSignature().equals(appManager.getSignature(app.getPackageName()))) {
            return 6;
        }
        return info.versionCode < app.versionCode ? 2 : 1;
    }

    /**
     * Opens a request to the store; a URL starting with "/" is taken as a path on the gateway.
     * The session id goes along as the TWFID header.
     */
    static HttpURLConnection openConnection(String url) throws IOException {
        SettingsStore settings = SettingsStore.getInstance();
        if (url.startsWith("/")) {
            url = (String) settings.getGlobal("global_host") + url;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        String twfid = (String) settings.get("twfid.twfid");
        if (twfid != null) {
            conn.setRequestProperty("TWFID", twfid);
        }
        return conn;
    }
}
