/*
 * Loads resource icons by file path, using a static cache shared by the whole class that holds
 * drawables through SoftReferences the garbage collector may clear. loadIcon returns a cached
 * drawable at once, or starts an IconLoadThread and reports the result later through an
 * IconHandler to this instance's listener. downloadIcon fetches the bytes from the global host,
 * saves them to local storage and decodes them.
 */
package com.garsadex.vpn.client.service.resource;

import android.graphics.drawable.Drawable;

import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.service.utils.storage.FileStore;

import java.io.ByteArrayInputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ResourceIcons {
    static HashMap cache = new HashMap();
    IconListener listener;

    public static Drawable getCachedIcon(String filePath) {
        if (cache.containsKey(filePath)) {
            // Returns null both when the path was never cached and when its drawable has been
            // reclaimed.
            return (Drawable) ((SoftReference) cache.get(filePath)).get();
        }
        return null;
    }

    public static Drawable downloadIcon(String filepath) {
        byte[] buffer;
        HttpConnect conn = new HttpConnect();
        try {
            buffer = conn.requestBytesWithURL(buildIconUrl(filepath), null, "GET", null);
            if (buffer == null) {
                Log.d("resource", "download rc icon error");
                return null;
            }
        } catch (Exception e) {
            Log.d("resource", "download rc icon exception");
            return null;
        }
        try {
            // A failed local save is ignored, and the downloaded drawable is still returned.
            FileStore.write(SFApplication.getAppContext(), filepath, buffer);
        } catch (Exception e2) {
        }
        return Drawable.createFromStream(new ByteArrayInputStream(buffer), "src");
    }

    public static String buildIconUrl(String filePath) {
        String path = (String) SettingsStore.getInstance().get("global_host");
        // Strips one trailing slash so the fixed icon path does not get a doubled slash.
        if (path.lastIndexOf("/") == path.length() - 1) {
            path = path.substring(0, path.length() - 1);
        }
        return path + "/por/svpnrcico/" + filePath;
    }

    public Drawable loadIcon(String filePath, int index, IconListener listener) {
        if (cache.containsKey(filePath)) {
            Drawable drawable = (Drawable) ((SoftReference) cache.get(filePath)).get();
            if (drawable != null) {
                return drawable;
            }
        }
        // There is one listener per instance, so pending loads from earlier calls report to the
        // latest listener, each with the index it was started with.
        this.listener = listener;
        IconHandler handler = new IconHandler(this, index);
        new IconLoadThread(this, filePath, handler).start();
        return null;
    }

    public void clearListener() {
        this.listener = null;
    }
}
