package com.garsadex.vpn.client.service.config;

import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.service.utils.xml.XmlMapParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The logged-in user's account: what the gateway lets the user change, and the phone number.
 * Changes are sent to the gateway's personal info page with the session's TWFID.
 */
public class UserStore {
    private static final String TAG = "UserStore";

    /**
     * Personal info page of the gateway. It takes the form field "action" and replies
     * &lt;PerInfo&gt;&lt;Result&gt;code&lt;/Result&gt;&lt;/PerInfo&gt;.
     */
    static final String PERINFO_PATH = "/por/perinfo.csp";

    /**
     * Result code when the gateway could not be reached or its reply could not be read. Callers
     * show entry code + 1, so it picks entry 0 of their error arrays.
     */
    static final int RESULT_NO_REPLY = -1;

    private static boolean isOptionOn(String key) {
        return ClientService.TRUE_VALUE.equals(ClientService.getInstance().getValue(3, key));
    }

    /**
     * The number stored at login from Other.mobilephone, or the one saved by the last change.
     */
    public static String getTelephone() {
        String tel = (String) SettingsStore.getInstance().get("twfid.tel");
        return tel == null ? "" : ValueEncoder.decode(tel);
    }

    public static boolean supportsTelephone() {
        return isOptionOn("Other.enable_mod_tel");
    }

    public static boolean supportsPassword() {
        return isOptionOn("Other.enable_mod_psw");
    }

    public static boolean isAdAccount() {
        return isOptionOn("Other.isAdUser");
    }

    /**
     * The password rules the gateway gives AD users, or null.
     */
    public static String getPasswordTips() {
        return (String) ClientService.getInstance().getValue(3, "Other.psw_tips");
    }

    /**
     * Sends a new phone number (form fields action=mod_tel, tel). On result 0 the number is
     * stored so getTelephone returns it. Blocks, so it runs off the UI thread.
     */
    public int changeTelephone(String tel) {
        Map fields = new HashMap();
        fields.put("action", "mod_tel");
        fields.put("tel", tel);
        int result = readResult(request(PERINFO_PATH, fields), "PerInfo");
        if (result == 0) {
            SettingsStore settings = SettingsStore.getInstance();
            settings.put("twfid.tel", ValueEncoder.encode(tel));
            settings.saveTwfid();
        }
        return result;
    }

    /**
     * Posts the form fields (or GETs the path when there are none) on the global host with the
     * session's TWFID cookie. Returns the reply text, or null when the request fails.
     */
    static String request(String path, Map fields) {
        SettingsStore settings = SettingsStore.getInstance();
        String url = (String) settings.get("global_host") + path;
        HttpConnect conn = new HttpConnect();
        Object twfid = settings.get("twfid.twfid");
        // Without a stored session the cookie HttpConnect keeps from the login is sent.
        if (twfid != null) {
            conn.addRequestHeader("Cookie", "TWFID=" + twfid);
        }
        try {
            return conn.requestStringWithURL(url, fields);
        } catch (Exception e) {
            Log.error(TAG, "request fail: " + path, e);
        }
        return null;
    }

    /**
     * Reads the Result element under the root element of the reply. A missing reply, root or
     * non-numeric result gives RESULT_NO_REPLY.
     */
    static int readResult(String reply, String root) {
        if (reply == null) {
            return RESULT_NO_REPLY;
        }
        Map map = XmlMapParser.parse(reply);
        Object info = (map == null) ? null : map.get(root);
        if (!(info instanceof Map)) {
            Log.error(TAG, "unknown reply: " + reply);
            return RESULT_NO_REPLY;
        }
        try {
            return Integer.parseInt(((String) ((Map) info).get("Result")).trim());
        } catch (Exception e) {
            Log.error(TAG, "bad result: " + reply, e);
        }
        return RESULT_NO_REPLY;
    }
}
