/*
 * getIcon answers from memory and, on a miss, starts one background thread per key. load reads the
 * key's PNG file or fetches url through AppListManager.openConnection, saves a PNG, and posts the
 * result to the UI thread, which stores it and notifies the listener. The maps are plain HashMaps
 * used by getIcon, clear and the posted runnable, so all three must run on the UI thread.
 */
package com.garsadex.vpn.client.service.appstore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Store app icons by key, kept in memory and as files in the app's cache directory. A key not yet
 * loaded gives the default icon while the file or the URL is read on a background thread; the
 * listener is told when it is there.
 */
public class IconCache {
    private static final String TAG = "AppStore.IconCache";

    private final Context context;
    private final Drawable defaultIcon;
    private final Map<String, Drawable> icons = new HashMap<String, Drawable>();
    /**
     * Keys with a load in flight; a key leaves when its load ends, success or not, so a failed key
     * is retried on the next getIcon.
     */
    private final Set<String> loading = new HashSet<String>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final File dir;
    private IconCacheListener listener = null;

    public IconCache(Context context, Drawable defaultIcon) {
        this.context = context;
        this.defaultIcon = defaultIcon;
        this.dir = new File(context.getCacheDir(), "appstore_icons");
    }

    public void setListener(IconCacheListener listener) {
        this.listener = listener;
    }

    /**
     * Call on the UI thread. An empty url gives the default icon.
     */
    public Drawable getIcon(final String key, final String url) {
        Drawable icon = icons.get(key);
        if (icon != null) {
            return icon;
        }
        // add returns false for a key already loading, so repeated calls while rows redraw start
        // one thread.
        if (url != null && url.length() > 0 && loading.add(key)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    load(key, url);
                }
            }, "IconLoad").start();
        }
        return defaultIcon;
    }

    /**
     * Drops the icons held in memory; the files stay.
     */
    public void clear() {
        icons.clear();
        loading.clear();
    }

    private void load(final String key, final String url) {
        // Characters other than letters, digits, dot, underscore and hyphen become _, so key
        // com.a/b:1 is stored as com.a_b_1.png.
        File file = new File(dir, key.replaceAll("[^A-Za-z0-9._-]", "_") + ".png");
        // A file that decodes is used and url is not contacted; a missing or undecodable file
        // falls through to the download.
        Bitmap bitmap = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap == null) {
            HttpURLConnection conn = null;
            try {
                conn = AppListManager.openConnection(url);
                InputStream in = conn.getInputStream();
                // A body that is not an image decodes to null, so nothing is written and the
                // listener is not told.
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                if (bitmap != null) {
                    dir.mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    // Saved as PNG whatever the source format; PNG is lossless, so the quality
                    // argument has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                }
            } catch (Exception e) {
                Log.error(TAG, "load icon " + url + " fail", e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        final Drawable icon = bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener gets url, not key.
                loading.remove(key);
                if (icon != null) {
                    icons.put(key, icon);
                    if (listener != null) {
                        listener.onIconUpdated(url);
                    }
                }
            }
        });
    }
}
