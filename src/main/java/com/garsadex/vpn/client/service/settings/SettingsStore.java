package com.garsadex.vpn.client.service.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsadex.vpn.client.service.config.RdpDesktopItem;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.work.ClientTypeHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The app's key-value store. Values under "settings." and "twfid." keys are written to
 * SharedPreferences by save() and read back at the next start; every other key (global_host,
 * global_url, transfer tasks...) lives as long as the process. Values put with putRuntime are
 * never saved and are read before the stored ones.
 */
public class SettingsStore {
    private static final String PREFS = "SettingsStore";
    private static final String PREFS_JSON = "SettingsStoreJson";
    private static final String KEY_ADDRESSES = "vpn_address_list";
    /** Per resource: a JSONObject of the RDP hosts saved for it, keyed by host id. */
    private static final String HOSTS_PREFIX = "settings.rdphosts.";

    public static boolean needInit = true;
    /** True from a saved login session until logout. */
    public static boolean valid = false;
    /** Set when a new TWFID has been stored. */
    public static boolean twfidUpdated = false;

    private static SettingsStore instance;

    private final HashMap<String, Object> values = new HashMap<String, Object>();
    private final HashMap<String, Object> runtime = new HashMap<String, Object>();
    private final ArrayList<String> addresses = new ArrayList<String>();
    private boolean offlineMode = false;
    private String sharePath = null;
    private String currentResource = null;

    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    /**
     * Drops the store; the next getInstance reads the saved values again.
     */
    public static synchronized void release() {
        instance = null;
        needInit = true;
    }

    private SettingsStore() {
        load();
        needInit = false;
    }

    private static SharedPreferences prefs(String name) {
        Context context = SFApplication.getAppContext();
        return context == null ? null : context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static boolean isPersistent(String key) {
        return key.startsWith("settings.") || key.startsWith("twfid.");
    }

    private void load() {
        SharedPreferences sp = prefs(PREFS);
        SharedPreferences json = prefs(PREFS_JSON);
        if (sp == null || json == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
            if (entry.getKey().equals(KEY_ADDRESSES)) {
                try {
                    JSONArray list = new JSONArray((String) entry.getValue());
                    for (int i = 0; i < list.length(); i++) {
                        addresses.add(list.getString(i));
                    }
                } catch (JSONException e) {
                }
            } else {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<String, ?> entry : json.getAll().entrySet()) {
            try {
                values.put(entry.getKey(), new JSONObject((String) entry.getValue()));
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Writes the "settings." and "twfid." values and the saved addresses.
     */
    public synchronized void save() {
        write(null);
    }

    public void commit() {
        save();
    }

    /**
     * Writes the values whose keys start with prefix (all persistent ones for null).
     */
    private void write(String prefix) {
        SharedPreferences sp = prefs(PREFS);
        SharedPreferences json = prefs(PREFS_JSON);
        if (sp == null || json == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        SharedPreferences.Editor jsonEditor = json.edit();
        for (String key : sp.getAll().keySet()) {
            if (prefix == null || key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        for (String key : json.getAll().keySet()) {
            if (prefix == null || key.startsWith(prefix)) {
                jsonEditor.remove(key);
            }
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (!isPersistent(key) || (prefix != null && !key.startsWith(prefix))) {
                continue;
            }
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof JSONObject) {
                jsonEditor.putString(key, value.toString());
            } else if (value != null) {
                editor.putString(key, value.toString());
            }
        }
        if (prefix == null) {
            editor.putString(KEY_ADDRESSES, new JSONArray(addresses).toString());
        }
        editor.apply();
        jsonEditor.apply();
    }

    /**
     * Writes the session values (twfid.*).
     */
    public synchronized void saveTwfid() {
        write("twfid.");
    }

    /**
     * Writes the session after a login; the gateway address in use becomes the first saved
     * address.
     */
    public synchronized void saveSession() {
        Object url = get("global_url");
        if (url != null && url.toString().length() > 0) {
            addresses.remove(url.toString());
            addresses.add(0, url.toString());
        }
        valid = true;
        write("twfid.");
        SharedPreferences sp = prefs(PREFS);
        if (sp != null) {
            sp.edit().putString(KEY_ADDRESSES, new JSONArray(addresses).toString()).apply();
        }
    }

    /**
     * The gateway addresses logged in to, the latest first.
     */
    public synchronized ArrayList getVpnAddressList() {
        return new ArrayList<String>(addresses);
    }

    public synchronized Object get(String key) {
        if (runtime.containsKey(key)) {
            return runtime.get(key);
        }
        return values.get(key);
    }

    public synchronized Object get(String key, Object defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : value;
    }

    public Object getValue(String key) {
        return get(key);
    }

    public Object getValue(String key, Object defaultValue) {
        return get(key, defaultValue);
    }

    public Object getOrDefault(String key, Object defaultValue) {
        return get(key, defaultValue);
    }

    public Object getGlobal(String key) {
        return get(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public String getString(String key, String defaultValue) {
        Object value = get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    /**
     * Stores a value (saved by save() when its key is persistent); null removes the key.
     */
    public synchronized void put(String key, Object value) {
        runtime.remove(key);
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void putValue(String key, Object value) {
        put(key, value);
    }

    /**
     * Stores a value for this process only.
     */
    public synchronized void putRuntime(String key, Object value) {
        runtime.put(key, value);
    }

    /**
     * Removes the key; gives its value, or defaultValue when it had none.
     */
    public synchronized Object removeValue(String key, Object defaultValue) {
        Object value = get(key, defaultValue);
        runtime.remove(key);
        values.remove(key);
        return value;
    }

    public synchronized boolean isOfflineMode() {
        return offlineMode;
    }

    public synchronized void setOfflineMode(boolean offline) {
        offlineMode = offline;
    }

    public boolean isOffline() {
        return isOfflineMode();
    }

    public boolean isRestricted() {
        return isOfflineMode();
    }

    public boolean isSharedTunnel() {
        return ClientTypeHolder.getInstance().isShareTunnelMode();
    }

    /**
     * Without a login session (the About screen opened before login) only the version is shown.
     */
    public boolean isSimpleMode() {
        return !valid;
    }

    /**
     * The PPTP menu is hidden while the user has no PPTP resource.
     */
    public boolean isPptpMenuHidden() {
        return !FavoriteManager.getInstance().hasPptpResource();
    }

    /**
     * A file shared in from another app before login, uploaded once logged in.
     */
    public synchronized String getSharePath() {
        return sharePath;
    }

    public synchronized void setSharePath(String path) {
        sharePath = path;
    }

    /**
     * The transfer tasks (stored under their source path), as copies.
     */
    public synchronized ArrayList<ESFile> getTransferFiles() {
        ArrayList<ESFile> files = new ArrayList<ESFile>();
        for (Object value : values.values()) {
            if (value instanceof ESFile) {
                files.add(((ESFile) value).clone());
            }
        }
        return files;
    }

    /**
     * A copy of the stored transfer task of the same file, or null.
     */
    public synchronized ESFile findTask(ESFile file) {
        for (Object value : values.values()) {
            if (value instanceof ESFile && value.equals(file)) {
                // A copy, as getTransferFiles gives: the transfer screen turns it into the file it produced.
                return ((ESFile) value).clone();
            }
        }
        return null;
    }

    public synchronized void deleteTask(ESFile file, Object userData) {
        for (Iterator<Object> it = values.values().iterator(); it.hasNext();) {
            Object value = it.next();
            if (value instanceof ESFile && value.equals(file)) {
                it.remove();
            }
        }
    }

    /**
     * The RDP hosts saved for a resource, keyed by host id, or null.
     */
    public synchronized JSONObject getHosts(String resourceId) {
        Object hosts = get(HOSTS_PREFIX + resourceId);
        return hosts instanceof JSONObject ? (JSONObject) hosts : null;
    }

    /**
     * Makes sure the resource has a (possibly empty) host table.
     */
    public synchronized void prepare(String resourceId) {
        if (getHosts(resourceId) == null) {
            put(HOSTS_PREFIX + resourceId, new JSONObject());
        }
    }

    /**
     * Stores a host of the resource; a null hostId adds it under a new id.
     */
    public synchronized void putHost(String resourceId, String hostId, JSONObject host) {
        prepare(resourceId);
        JSONObject hosts = getHosts(resourceId);
        if (hostId == null) {
            int next = 1;
            for (Iterator it = hosts.keys(); it.hasNext();) {
                try {
                    next = Math.max(next, Integer.parseInt((String) it.next()) + 1);
                } catch (NumberFormatException e) {
                }
            }
            hostId = String.valueOf(next);
        }
        try {
            hosts.put(hostId, host);
        } catch (JSONException e) {
        }
    }

    public synchronized void removeHost(String resourceId, String hostId) {
        JSONObject hosts = getHosts(resourceId);
        if (hosts != null && hostId != null) {
            hosts.remove(hostId);
        }
    }

    /**
     * The id of the resource's host marked defaultHost, or null.
     */
    public synchronized String getDefaultHostId(String resourceId) {
        JSONObject hosts = getHosts(resourceId);
        if (hosts == null) {
            return null;
        }
        for (Iterator it = hosts.keys(); it.hasNext();) {
            String id = (String) it.next();
            JSONObject host = hosts.optJSONObject(id);
            if (host != null && host.optBoolean("defaultHost")) {
                return id;
            }
        }
        return null;
    }

    public synchronized JSONObject getDefaultConfig(String resourceId) {
        String id = getDefaultHostId(resourceId);
        return id == null ? null : getHosts(resourceId).optJSONObject(id);
    }

    /**
     * The remote desktop of a resource: its default saved host (or its only one), else the
     * resource's own first address with the general RDP settings.
     */
    public RdpDesktopItem getRdpDesktop(String resourceId) {
        JSONObject host;
        synchronized (this) {
            host = getDefaultConfig(resourceId);
            JSONObject hosts = getHosts(resourceId);
            if (host == null && hosts != null && hosts.length() > 0) {
                host = hosts.optJSONObject((String) hosts.keys().next());
            }
        }
        int bpp = getInt("settings.rdpBpp", 16);
        if (host != null) {
            String pass = host.optString("pass", null);
            return new RdpDesktopItem(host.optString("hostName"), host.optString("host"),
                    host.optInt("port", 3389), host.optString("user", null),
                    pass == null ? null : PasswordCipher.decrypt(pass), host.optString("domain"),
                    host.optBoolean("autoResolution", true), host.optInt("arSize", 1),
                    host.optInt("width", 800), host.optInt("height", 600), bpp,
                    host.optBoolean("controlModel"));
        }
        Map resource = FavoriteManager.getInstance().findResourceById(resourceId);
        String name = null;
        String ip = null;
        int port = 3389;
        if (resource != null) {
            name = (String) resource.get("name");
            ArrayList ips = (ArrayList) resource.get("ips");
            ArrayList ports = (ArrayList) resource.get("ports");
            if (ips != null && ips.size() > 0) {
                ip = (String) ((Map) ips.get(0)).get("host_from");
            }
            if (ports != null && ports.size() > 0) {
                try {
                    port = Integer.parseInt((String) ((Map) ports.get(0)).get("port_from"));
                } catch (NumberFormatException e) {
                }
            }
        }
        return new RdpDesktopItem(name, ip, port, null, null, "",
                getBoolean("settings.rdpAutoResolution", true), getInt("settings.rdpARSize", 1),
                getInt("settings.rdpWidth", 800), getInt("settings.rdpHeight", 600), bpp, false);
    }

    /**
     * The resource being opened.
     */
    public synchronized void setCurrentResource(String resourceId) {
        currentResource = resourceId;
    }
}
