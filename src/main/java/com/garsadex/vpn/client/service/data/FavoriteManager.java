/*
 * Keeps two kinds of state behind one lazily created instance. The first is the resource list
 * parsed from the gateway's XML, which each successful loadResources replaces whole. The second is
 * the per-user favourites, history and recent files, stored as JSON strings in private
 * SharedPreferences. ensureLoaded reloads the user lists whenever the logged-in user name differs
 * from the one last loaded, and the mutators write all three lists back through saveLists.
 * getGroups, getHostIpMap, getFavorites and getHistory hand out the live collections, while
 * getRecentFiles returns a copy.
 */
package com.garsadex.vpn.client.service.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.settings.SettingsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The user's resource groups and resources as the gateway lists them, and the user's favourites,
 * visit history and recent files (kept per user name across restarts).
 * <p>
 * The gateway's resource list: {@code <Resource><Other globalsearch="1"/><Notice .../>
 * <Group id name show_note/>... <Rc id name type svc host note rc_grp_id rc_logo app_path
 * enable_disguise><Ip host_from host_to/>...<Port port_from port_to/>...</Rc>...</Resource>}.
 */
public class FavoriteManager {
    /** Most favourites a user can keep. */
    private static final int MAX_FAVORITES = 64;
    /** Most entries kept in the history and the recent files. */
    private static final int MAX_ENTRIES = 64;
    /**
     * SharedPreferences file name; inside it each user has the keys "favorites.<user>",
     * "history.<user>" and "recent.<user>".
     */
    private static final String PREFS = "FavoriteManager";

    /**
     * Static, so it outlives the instance: it is true until a parse succeeds and is set back to
     * true by release.
     */
    public static boolean needInit = true;

    private static FavoriteManager instance;

    private final ArrayList<Map<String, String>> groups = new ArrayList<Map<String, String>>();
    /**
     * Each entry holds the Rc element's attributes as strings plus "ips" and "ports", which are
     * lists of attribute maps of the nested Ip and Port elements.
     */
    private final ArrayList<Map<String, Object>> resources = new ArrayList<Map<String, Object>>();
    private final HashMap<String, String> hostIpMap = new HashMap<String, String>();
    private Map<String, String> noticeParams = null;
    private boolean globalSearch = false;

    /**
     * contains and remove compare maps by their entries, not by identity, so a resource map
     * rebuilt by a later load still matches a stored favourite when its attributes are unchanged.
     */
    private final ArrayList<Map> favorites = new ArrayList<Map>();
    private final ArrayList<Map> history = new ArrayList<Map>();
    /**
     * Matched by path only (see removeRecent), not by ESFile equality.
     */
    private final ArrayList<ESFile> recentFiles = new ArrayList<ESFile>();
    /** The user whose favourites, history and recent files are loaded. */
    private String loadedUser = null;

    public static synchronized FavoriteManager getInstance() {
        if (instance == null) {
            instance = new FavoriteManager();
        }
        return instance;
    }

    /**
     * Forgets the resources; the next getInstance starts empty.
     */
    public static synchronized void release() {
        instance = null;
        needInit = true;
    }

    /**
     * Takes the gateway's resource list; false when it cannot be parsed.
     */
    public synchronized boolean loadResources(String xml) {
        // A parse failure returns false before anything is cleared, so the previous lists stay. A
        // null xml also lands there, because getBytes throws inside the try.
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return false;
        }
        groups.clear();
        resources.clear();
        hostIpMap.clear();
        // getElementsByTagName searches the whole document at any depth, in document order.
        NodeList groupNodes = doc.getElementsByTagName("Group");
        for (int i = 0; i < groupNodes.getLength(); i++) {
            groups.add(attributes((Element) groupNodes.item(i)));
        }
        NodeList rcNodes = doc.getElementsByTagName("Rc");
        for (int i = 0; i < rcNodes.getLength(); i++) {
            Element rc = (Element) rcNodes.item(i);
            // Copied into an Object-valued map so the ip and port lists can sit next to the string
            // attributes.
            HashMap<String, Object> resource = new HashMap<String, Object>(attributes(rc));
            ArrayList<Map<String, String>> ips = new ArrayList<Map<String, String>>();
            ArrayList<Map<String, String>> ports = new ArrayList<Map<String, String>>();
            // Called on the Rc element, so only that resource's own Ip descendants are collected.
            NodeList ipNodes = rc.getElementsByTagName("Ip");
            for (int j = 0; j < ipNodes.getLength(); j++) {
                ips.add(attributes((Element) ipNodes.item(j)));
            }
            NodeList portNodes = rc.getElementsByTagName("Port");
            for (int j = 0; j < portNodes.getLength(); j++) {
                ports.add(attributes((Element) portNodes.item(j)));
            }
            resource.put("ips", ips);
            resource.put("ports", ports);
            resources.add(resource);
            String host = (String) resource.get("host");
            if (host != null && host.length() > 0 && !host.contains(";") && !host.contains("~")
                    && ips.size() > 0 && ips.get(0).get("host_from") != null) {
                hostIpMap.put(host, ips.get(0).get("host_from"));
            }
        }
        NodeList other = doc.getElementsByTagName("Other");
        // Only the first Other element counts. getAttribute gives "" for a missing attribute, so
        // globalsearch must be exactly "1".
        globalSearch = other.getLength() > 0
                && "1".equals(((Element) other.item(0)).getAttribute("globalsearch"));
        NodeList notice = doc.getElementsByTagName("Notice");
        noticeParams = notice.getLength() > 0 ? attributes((Element) notice.item(0)) : null;
        // Cleared only after a complete successful parse.
        needInit = false;
        return true;
    }

    private static HashMap<String, String> attributes(Element element) {
        HashMap<String, String> map = new HashMap<String, String>();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        return map;
    }

    /**
     * The groups (maps of id, name, show_note); the same list, refilled on each load.
     */
    public synchronized ArrayList getGroups() {
        return groups;
    }

    /**
     * A null groupId never matches, since String.equals(null) is false.
     */
    public synchronized Map getGroup(String groupId) {
        for (Map<String, String> group : groups) {
            if (group.get("id") != null && group.get("id").equals(groupId)) {
                return group;
            }
        }
        return null;
    }

    /**
     * The resources of a group, or null when there is no such group.
     */
    public synchronized ArrayList getGroupResources(String groupId) {
        // Returns null for an unknown group but an empty list for a known group with no resources.
        // The null check also keeps a null groupId from reaching groupId.equals.
        if (getGroup(groupId) == null) {
            return null;
        }
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> resource : resources) {
            if (groupId.equals(resource.get("rc_grp_id"))) {
                list.add(resource);
            }
        }
        return list;
    }

    public synchronized Map findResourceById(String id) {
        for (Map<String, Object> resource : resources) {
            if (resource.get("id") != null && resource.get("id").equals(id)) {
                return resource;
            }
        }
        return null;
    }

    public synchronized boolean isGlobalSearchEnabled() {
        return globalSearch;
    }

    public boolean isGlobalSearchOn() {
        return isGlobalSearchEnabled();
    }

    /**
     * A notice the gateway asks to show after login, or null.
     */
    public synchronized Map getNoticeParams() {
        return noticeParams;
    }

    /**
     * Domain names of the resources mapped to their first address.
     */
    public synchronized Map getHostIpMap() {
        // The live map, refilled by each load.
        return hostIpMap;
    }

    /**
     * The remote app resources (type "1"), which the RDP engine reaches through the gateway.
     */
    public synchronized ArrayList getServerList() {
        // A new list on each call, but it holds the same resource maps as the stored list.
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> resource : resources) {
            if ("1".equals(resource.get("type"))) {
                list.add(resource);
            }
        }
        return list;
    }

    public synchronized boolean hasPptpResource() {
        for (Map<String, Object> resource : resources) {
            if ("2".equals(resource.get("type"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a service (lower case) is opened over RDP.
     */
    public boolean isRdpService(String svc) {
        // svc must not be null. The match is exact and case-sensitive, so the caller must
        // lower-case it first.
        return svc.equals("terminal service") || svc.equals("remoteapp") || svc.equals("sharedesk")
                || svc.equals("virtualdesk") || svc.equals("remoteopen");
    }

    /**
     * Whether the PPTP probe found the resources reachable.
     */
    public boolean isPptpEnabled() {
        // Boolean.TRUE.equals gives false when the setting is missing or is not a Boolean.
        return Boolean.TRUE.equals(SettingsStore.getInstance().get("pptp_enable"));
    }

    /**
     * The favourites; the same list, changed in place.
     */
    public synchronized ArrayList getFavorites() {
        ensureLoaded();
        return favorites;
    }

    public synchronized boolean isFavorite(Map resource) {
        ensureLoaded();
        return favorites.contains(resource);
    }

    /**
     * False when the favourites are full.
     */
    public synchronized boolean addFavorite(Map resource) {
        ensureLoaded();
        // An existing favourite returns true without saving. The size check comes before adding,
        // so this method never grows the list past 64.
        if (favorites.contains(resource)) {
            return true;
        }
        if (favorites.size() >= MAX_FAVORITES) {
            return false;
        }
        favorites.add(resource);
        saveLists();
        return true;
    }

    public synchronized void removeFavorite(Map resource) {
        ensureLoaded();
        // Saves even when the resource was not a favourite.
        favorites.remove(resource);
        saveLists();
    }

    /**
     * The visited resources, the latest first.
     */
    public synchronized ArrayList getHistory() {
        ensureLoaded();
        return history;
    }

    public synchronized void recordVisit(Map resource) {
        ensureLoaded();
        // A revisit moves the resource to the front instead of duplicating it. At 64 entries a new
        // visit makes 65, and the loop drops the oldest.
        history.remove(resource);
        history.add(0, resource);
        while (history.size() > MAX_ENTRIES) {
            history.remove(history.size() - 1);
        }
        saveLists();
    }

    /**
     * The files opened lately, the latest first.
     */
    public synchronized ArrayList<ESFile> getRecentFiles() {
        ensureLoaded();
        // A copy, so callers cannot reorder or trim the stored list; the ESFile objects themselves
        // are shared.
        return new ArrayList<ESFile>(recentFiles);
    }

    public synchronized void addRecentFile(ESFile file) {
        ensureLoaded();
        // Reopening a path replaces its old entry, even if size or time changed, and moves it to
        // the front.
        removeRecent(file);
        recentFiles.add(0, file);
        while (recentFiles.size() > MAX_ENTRIES) {
            recentFiles.remove(recentFiles.size() - 1);
        }
        saveLists();
    }

    public synchronized void removeRecentFile(ESFile file) {
        ensureLoaded();
        removeRecent(file);
        saveLists();
    }

    public synchronized void clearRecentFiles() {
        ensureLoaded();
        recentFiles.clear();
        saveLists();
    }

    private void removeRecent(ESFile file) {
        for (Iterator<ESFile> it = recentFiles.iterator(); it.hasNext();) {
            if (it.next().getPath().equals(file.getPath())) {
                it.remove();
            }
        }
    }

    private static SharedPreferences prefs() {
        Context context = SFApplication.getAppContext();
        // Without an application context this is null, and ensureLoaded and saveLists then do
        // nothing.
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Loads the lists of the user now logged in, when another user's are loaded.
     */
    private void ensureLoaded() {
        // The default "" means no logged-in user shares the key suffix "". loadedUser starts as
        // null, so the first call always loads.
        String user = SettingsStore.getInstance().getString("settings.userName", "");
        if (user.equals(loadedUser)) {
            return;
        }
        // Set before the prefs check, so if there is no context the lists stay empty and are not
        // retried until the user name changes.
        loadedUser = user;
        favorites.clear();
        history.clear();
        recentFiles.clear();
        SharedPreferences sp = prefs();
        if (sp == null) {
            return;
        }
        // A JSONException stops loading partway; the lists keep whatever entries were read before
        // it.
        try {
            JSONArray list = new JSONArray(sp.getString("favorites." + user, "[]"));
            for (int i = 0; i < list.length(); i++) {
                favorites.add((Map) fromJson(list.get(i)));
            }
            list = new JSONArray(sp.getString("history." + user, "[]"));
            for (int i = 0; i < list.length(); i++) {
                history.add((Map) fromJson(list.get(i)));
            }
            list = new JSONArray(sp.getString("recent." + user, "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                // Missing keys fall back to "", 0 or false through the opt getters.
                ESFile file = new ESFile();
                file.setName(item.optString("name"));
                file.setPath(item.optString("path"));
                file.setSize(item.optLong("size"));
                file.setModifyTime(item.optLong("mtime"));
                file.setDirectory(item.optBoolean("dir"));
                recentFiles.add(file);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Writes all three lists under loadedUser. Every caller runs ensureLoaded first, so loadedUser
     * is already set.
     */
    private void saveLists() {
        SharedPreferences sp = prefs();
        if (sp == null) {
            return;
        }
        JSONArray recent = new JSONArray();
        try {
            for (ESFile file : recentFiles) {
                recent.put(new JSONObject().put("name", file.getName()).put("path", file.getPath())
                        .put("size", file.getSize()).put("mtime", file.getModifyTime())
                        .put("dir", file.isDirectory()));
            }
        } catch (JSONException e) {
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        sp.edit().putString("favorites." + loadedUser, toJson(favorites).toString())
                .putString("history." + loadedUser, toJson(history).toString())
                .putString("recent." + loadedUser, recent.toString()).apply();
    }

    /**
     * Converts recursively. A Map becomes a JSONObject with stringified keys, a List becomes a
     * JSONArray, null becomes JSONObject.NULL, and other values such as strings pass through. A
     * key whose put throws is skipped.
     */
    private static Object toJson(Object value) {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Object entry : ((Map) value).entrySet()) {
                try {
                    object.put(String.valueOf(((Map.Entry) entry).getKey()),
                            toJson(((Map.Entry) entry).getValue()));
                } catch (JSONException e) {
                }
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List) value) {
                array.put(toJson(item));
            }
            return array;
        }
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * Reverses toJson: objects become HashMaps, arrays become ArrayLists and JSONObject.NULL
     * becomes null. A stored resource map therefore comes back equal to one built by
     * loadResources.
     */
    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> it = object.keys(); it.hasNext();) {
                String key = it.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<Object>();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
