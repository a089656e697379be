/*
 * Parses the gateway's XML configurations into flat path-to-text maps keyed 1 to 3. It answers the
 * client's questions from those maps or from SettingsStore. loadConfig fills the maps, and getters
 * that read config 3 give null, 0 or off until the user's configuration has loaded.
 * getConnectState and isCrashed depend only on which maps exist, and release drops the instance so
 * the next getInstance starts empty.
 */
package com.garsadex.vpn.client.service.config;

import com.garsadex.vpn.client.service.core.ServerEndpoint;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.PasswordHelper;
import com.garsadex.vpn.client.service.work.ClientType;
import com.garsadex.vpn.client.service.work.ClientTypeHolder;
import com.garsadex.vpn.rdp.proto.SrapOptions;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The gateway's configuration. Each loaded XML (1 the phone module description, 2 the login
 * options, 3 the user's configuration after login) is kept as a map of element paths below the
 * root ("Other.vpntype") to their text; attributes add "path.attribute". Config 3's Storage
 * elements make the storage folders list.
 */
public class ClientService {
    public static final String TRUE_VALUE = "1";
    public static final String PPTP_POLICY_ON = "on";
    public static final String PPTP_POLICY_OFF = "off";
    public static final String PPTP_POLICY_NONE = "none";
    public static final String VPN_TYPE_PPTP = "pptp";
    public static final String VPN_TYPE_L2TP = "l2tp";
    public static final String VPN_TYPE_NONE = "none";

    /**
     * needInit is true until a loadConfig succeeds, and becomes true again after release. Being
     * static, it outlives any instance.
     */
    public static boolean needInit = true;

    private static ClientService instance;

    /**
     * Maps a config index to its flattened values. An index is absent until its XML has loaded.
     */
    private final HashMap<Integer, HashMap<String, String>> configs =
            new HashMap<Integer, HashMap<String, String>>();
    /**
     * Rebuilt only when config 3 loads, with one map per Storage element.
     */
    private final ArrayList<Map<String, String>> storageFolders = new ArrayList<Map<String, String>>();

    public static synchronized ClientService getInstance() {
        if (instance == null) {
            instance = new ClientService();
        }
        return instance;
    }

    /**
     * Forgets the loaded configuration.
     */
    public static synchronized void release() {
        // Code still holding the old instance keeps its data. Only later getInstance calls get a
        // fresh, empty one.
        instance = null;
        needInit = true;
    }

    /**
     * Parses a configuration XML of the gateway; false when it is not XML or has no values.
     */
    public synchronized boolean loadConfig(int index, String xml) {
        Document doc;
        try {
            // Any parse failure gives false and leaves earlier configs untouched.
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return false;
        }
        HashMap<String, String> values = new HashMap<String, String>();
        Element root = doc.getDocumentElement();
        // Root attributes get no prefix, and paths start below the root. For example,
        // <Cfg><Other><vpntype>l2tp</vpntype></Other></Cfg> gives Other.vpntype = l2tp.
        addAttributes(root, "", values);
        addChildren(root, "", values);
        // An XML with only an empty root is rejected and not stored, so any earlier config for
        // this index remains.
        if (values.isEmpty()) {
            return false;
        }
        // A successful load replaces any earlier map for this index as a whole.
        configs.put(index, values);
        if (index == 3) {
            storageFolders.clear();
            // getElementsByTagName finds Storage elements at any depth, and each folder's keys are
            // relative to its own Storage element. In the config 3 map, repeated Storage paths
            // overwrite each other, so only this list keeps every storage.
            NodeList storages = doc.getElementsByTagName("Storage");
            for (int i = 0; i < storages.getLength(); i++) {
                HashMap<String, String> folder = new HashMap<String, String>();
                addAttributes((Element) storages.item(i), "", folder);
                addChildren((Element) storages.item(i), "", folder);
                storageFolders.add(folder);
            }
        }
        needInit = false;
        return true;
    }

    private static void addAttributes(Element element, String prefix, Map<String, String> values) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            values.put(prefix + attribute.getNodeName(), attribute.getNodeValue());
        }
    }

    private static void addChildren(Element element, String prefix, Map<String, String> values) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (!(children.item(i) instanceof Element)) {
                continue;
            }
            Element child = (Element) children.item(i);
            String path = prefix + child.getTagName();
            addAttributes(child, path + ".", values);
            // An element is a leaf when it has no element children. Its trimmed text is stored
            // even if empty. An element with children stores only its descendants, while its
            // attributes are stored either way.
            boolean leaf = true;
            for (Node n = child.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    leaf = false;
                }
            }
            if (leaf) {
                values.put(path, child.getTextContent().trim());
            } else {
                addChildren(child, path + ".", values);
            }
        }
    }

    /**
     * A missing config or key gives null. The three-argument form substitutes the default only
     * then, so an empty value stays empty.
     */
    public synchronized Object getValue(int index, String key) {
        HashMap<String, String> values = configs.get(index);
        return values == null ? null : values.get(key);
    }

    public Object getValue(int index, String key, String defaultValue) {
        Object value = getValue(index, key);
        return value == null ? defaultValue : value;
    }

    /**
     * Only the exact text "1" counts as on. "true", "yes" or a missing key are all off.
     */
    private boolean isOn(int index, String key) {
        return TRUE_VALUE.equals(getValue(index, key));
    }

    /**
     * The phone module version the gateway offers (config 1).
     */
    public String getServiceVersion() {
        return (String) getValue(1, "Version");
    }

    /**
     * The request body that names this client's session to the gateway.
     */
    public String getRequestData() {
        SettingsStore settings = SettingsStore.getInstance();
        // The user name and TWFID are XML-escaped, and missing settings become empty elements.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Request><Client>android</Client><User>"
                + escape(settings.getString("settings.userName", "")) + "</User><TWFID>"
                + escape(settings.getString("twfid.twfid", "")) + "</TWFID></Request>";
    }

    /**
     * & is replaced first so that the ampersands of the entities added afterwards are not escaped
     * again.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * The process has neither loaded the gateway's configuration nor gone offline: it was
     * restarted behind a screen that needs them.
     */
    public synchronized boolean isCrashed() {
        return configs.isEmpty() && !SettingsStore.getInstance().isOfflineMode();
    }

    /**
     * Gives the same answer as isCrashed, as does isExiting.
     */
    public boolean isProcessRestarted() {
        return isCrashed();
    }

    public boolean isExiting() {
        return isCrashed();
    }

    public boolean isOffline() {
        return SettingsStore.getInstance().isOfflineMode();
    }

    public boolean isRestricted() {
        return ClientTypeHolder.getInstance().isRestrictedClient();
    }

    /**
     * The login screen offers only the password login.
     */
    public boolean isPasswordAuthOnly() {
        return isOn(2, "PasswordOnly");
    }

    /**
     * 3 for a VDI client, which opens a desktop posing as a remote app as a plain desktop.
     */
    public int getClientMode() {
        return ClientTypeHolder.getInstance().getClientType() == ClientType.VDI ? 3 : 0;
    }

    /**
     * 0 not connected, 2 gateway reached, 4 logged in (the user's configuration is loaded).
     */
    public synchronized int getConnectState() {
        // Config 3 alone decides "logged in", even if 1 and 2 are missing. Any other loaded config
        // gives 2; for example, only config 2 loaded gives 2.
        if (configs.containsKey(3)) {
            return 4;
        }
        return configs.isEmpty() ? 0 : 2;
    }

    /**
     * The gateway address in use (the "global_host" setting, https://ip:port).
     */
    public ServerEndpoint getServerEndpoint() {
        Object host = SettingsStore.getInstance().get("global_host");
        if (host == null) {
            return null;
        }
        try {
            URL url = new URL(host.toString());
            return new ServerEndpoint(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public ServerEndpoint getServerInfo() {
        return getServerEndpoint();
    }

    /**
     * The gateway's domain name.
     */
    public String getServerName() {
        Object domain = SettingsStore.getInstance().get("global_host_domain");
        if (domain == null) {
            return null;
        }
        try {
            // Only the host part of the domain URL is returned, without scheme or port.
            return new URL(domain.toString()).getHost();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * The session token (TWFID).
     */
    public String getSessionToken() {
        return SettingsStore.getInstance().getString("twfid.twfid", null);
    }

    /**
     * The tunnel password derived from the session token.
     */
    public String getTunnelPassword() {
        return PasswordHelper.fromToken(getSessionToken());
    }

    /**
     * The certificate file of the last certificate login, or null.
     */
    public byte[] getCertificate() {
        String path = SettingsStore.getInstance().getString("settings.certPath", "");
        File file = new File(path);
        if (path.length() == 0 || !file.isFile()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int offset = 0;
            // One read call may return fewer bytes than asked for, so reading repeats until the
            // array is full or the stream ends.
            while (offset < data.length) {
                int count = in.read(data, offset, data.length - offset);
                if (count < 0) {
                    break;
                }
                offset += count;
            }
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    public String getTipMessage() {
        return (String) getValue(3, "Other.tip_msg");
    }

    public boolean hasTipMessage() {
        String tip = getTipMessage();
        // An empty tip counts as none.
        return tip != null && tip.length() > 0;
    }

    public String getLogReportUrl() {
        return (String) getValue(3, "Other.log_report_url");
    }

    public boolean isPptpPolicyEnabled() {
        // Only the exact value "on" enables the policy. "off", "none" or no value do not.
        return PPTP_POLICY_ON.equals(getValue(3, "Other.pptp_grpolicy"));
    }

    /**
     * How long (s) a closed remote app session is kept for reuse.
     */
    public long getRetainTime() {
        try {
            // A missing, empty or non-numeric retaintime gives 0. For example, "300" gives 300
            // seconds and "5m" gives 0.
            return Long.parseLong((String) getValue(3, "Rdp.retaintime", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isReuseEnabled() {
        return isOn(3, "Rdp.reuse");
    }

    public boolean isClipboardIncomingAllowed() {
        return isOn(3, "Rdp.clipboard_in");
    }

    public boolean isClipboardOutgoingAllowed() {
        return isOn(3, "Rdp.clipboard_out");
    }

    public boolean isSdcardEnabled() {
        return isOn(3, "Rdp.sdcard");
    }

    public boolean isSdcardW2CEnabled() {
        return isOn(3, "Rdp.sdcard_w2c");
    }

    /**
     * The gateway's remote app display options, with the user's own lossy compression and stream
     * merge choices where the gateway lets them be configured; null when the gateway gives none.
     */
    public SrapOptions getSrapOptions() {
        // The options exist when either the lossy type or the merge type is set. Unset numbers
        // among them become 0 through toInt.
        if (getValue(3, "Srap.lossy_type") == null && getValue(3, "Srap.merge_type") == null) {
            return null;
        }
        SrapOptions options = new SrapOptions();
        options.lossyCompressType = toInt(getValue(3, "Srap.lossy_type"));
        options.lossyCompressQuality = toInt(getValue(3, "Srap.lossy_quality"));
        options.lossyCompressConfiguable = isOn(3, "Srap.lossy_configurable");
        options.streamMergeType = toInt(getValue(3, "Srap.merge_type"));
        options.streamMergeConfigurable = isOn(3, "Srap.merge_configurable");
        SettingsStore settings = SettingsStore.getInstance();
        Object lossy = settings.get("settings.lossCompressor");
        // The user's saved choice replaces the gateway's values only when the gateway marks them
        // configurable and the saved JSONObject has clientCfg true. A saved value of any other
        // kind is ignored. A missing type becomes 0, while a missing quality keeps the gateway's
        // value.
        if (options.lossyCompressConfiguable && lossy instanceof JSONObject
                && ((JSONObject) lossy).optBoolean("clientCfg")) {
            options.lossyCompressType = ((JSONObject) lossy).optInt("type");
            options.lossyCompressQuality = ((JSONObject) lossy).optInt("quality",
                    options.lossyCompressQuality);
        }
        Object merge = settings.get("settings.streamMerge");
        if (options.streamMergeConfigurable && merge instanceof JSONObject
                && ((JSONObject) merge).optBoolean("clientCfg")) {
            // Merge follows the same rule, and a missing type becomes 0.
            options.streamMergeType = ((JSONObject) merge).optInt("type");
        }
        return options;
    }

    private static int toInt(Object value) {
        try {
            // Null or non-integer text gives 0. For example, "75" gives 75 and "high" gives 0.
            return value == null ? 0 : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The file storages: maps of storage_id, text, isPrivatePath ("true"/"false"),
     * storage_control.
     */
    public synchronized ArrayList getStorageFolders() {
        // Callers get a copy of the list, so they cannot change the stored list, but the folder
        // maps inside are the same objects.
        return new ArrayList<Map<String, String>>(storageFolders);
    }

    public boolean isFileShareEnabled() {
        return isOn(3, "Other.fileshare");
    }
}
