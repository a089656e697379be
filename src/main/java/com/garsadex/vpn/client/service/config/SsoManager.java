package com.garsadex.vpn.client.service.config;

import android.util.Xml;

import com.garsadex.vpn.client.service.utils.logger.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The user's single sign-on accounts, kept by the gateway's SSO page. The list handed out by
 * getEntries is the one updateSsoConfig changes, so a screen showing it only has to redraw.
 */
public class SsoManager {
    private static final String TAG = "SsoManager";

    /**
     * Without form fields it replies the list, &lt;SsoConf&gt;&lt;Sso id="" name=""
     * account=""/&gt;...&lt;/SsoConf&gt;. With action=mod_sso it replies
     * &lt;SsoConf&gt;&lt;Result&gt;code&lt;/Result&gt;&lt;/SsoConf&gt;.
     */
    private static final String SSO_PATH = "/por/sso_conf.csp";

    private static SsoManager instance;

    private ArrayList entries = new ArrayList();

    public static synchronized SsoManager getInstance() {
        if (instance == null) {
            instance = new SsoManager();
        }
        return instance;
    }

    /**
     * True when the gateway lists at least one SSO resource for the user.
     */
    public boolean isSsoEnabled() {
        return !getEntries().isEmpty();
    }

    /**
     * Loads the list from the gateway. The screens call this on the UI thread, which may not open
     * connections, so the request runs on its own thread and this waits for it. A failed request
     * gives an empty list.
     */
    public synchronized ArrayList getEntries() {
        final ArrayList loaded = new ArrayList();
        Thread thread = new Thread() {
            @Override
            public void run() {
                parseEntries(UserStore.request(SSO_PATH, null), loaded);
            }
        };
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Log.error(TAG, "load sso list interrupted", e);
        }
        entries.clear();
        entries.addAll(loaded);
        return entries;
    }

    private void parseEntries(String reply, ArrayList list) {
        if (reply == null) {
            return;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(reply));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "Sso".equals(parser.getName())) {
                    list.add(new SsoItem(parser.getAttributeValue(null, "id"),
                            parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "account")));
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "bad sso list: " + reply, e);
            list.clear();
        }
    }

    /**
     * Sets account and password for the entries at the given indexes of the last loaded list
     * (form fields action=mod_sso, ids comma-separated, account, password). Returns the gateway's
     * result, 0 when done; the entries then show the new account. Blocks, so it runs off the UI
     * thread.
     */
    public synchronized int updateSsoConfig(String account, String password, ArrayList indexes) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < indexes.size(); i++) {
            SsoItem item = (SsoItem) entries.get(((Integer) indexes.get(i)).intValue());
            ids.append(i == 0 ? "" : ",").append(item.id);
        }
        Map fields = new HashMap();
        fields.put("action", "mod_sso");
        fields.put("ids", ids.toString());
        fields.put("account", account);
        fields.put("password", password);
        int result = UserStore.readResult(UserStore.request(SSO_PATH, fields), "SsoConf");
        if (result == 0) {
            for (int i = 0; i < indexes.size(); i++) {
                ((SsoItem) entries.get(((Integer) indexes.get(i)).intValue())).account = account;
            }
        }
        return result;
    }
}
