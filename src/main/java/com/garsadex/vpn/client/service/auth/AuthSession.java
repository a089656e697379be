package com.garsadex.vpn.client.service.auth;

import android.os.Bundle;

import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.service.utils.xml.XmlMapParser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One authentication request to the gateway. The type says which: -1 pre-auth (the login options,
 * also sent to cancel a pending login), 0 certificate, 1 password, 2/3 SMS code, 4 hardware id,
 * 5 USB-key PIN, 6 challenge, 7 token, 10 user name only, 11 login code.
 * <p>
 * The Bundle's strings are POSTed form-encoded to {global_host}/por/login_*.csp. The gateway
 * answers with XML whose root holds ErrorCode (1 ok, 2 next factor in NextAuth, 0 failure with
 * Message, 100 bad PIN), Message, NextAuth, Challenge, SmsStillValid, for pre-auth the flags
 * enableautologin, enablesavepwd, RndImg, Anonymous, forceAnonymous (1/0; kept as config 2), Authorization
 * (the authorization re-check code, 0 ok) and a Settings element whose children become runtime
 * settings "settings." + name (sms.phone.num, token.subtype, ...). No answer gives code -1.
 */
public class AuthSession
{
    private static final String TAG = "AuthSession";

    private static AuthSession preAuth = null;

    private final int authType;
    private int resultCode = -1;
    private String message = "";
    private int nextAuthType = -1;
    private String challenge = null;
    private boolean smsStillValid = false;
    private Bundle result = null;

    protected AuthSession(int authType)
    {
        this.authType = authType;
    }

    public static AuthSession create(int type)
    {
        return new AuthSession(type);
    }

    /**
     * The pre-auth session of the gateway connected to; mode 1 requests it anew.
     */
    public static synchronized AuthSession getInstance(int mode)
    {
        if (preAuth == null || mode == 1)
        {
            preAuth = create(-1);
            preAuth.execute();
        }
        return preAuth;
    }

    static String pathOf(int type)
    {
        switch (type)
        {
        case -1: return "/por/login_auth.csp";
        case 0: return "/por/login_cert.csp";
        case 1: return "/por/login_psw.csp";
        case 2:
        case 3: return "/por/login_sms.csp";
        case 4: return "/por/login_hid.csp";
        case 5: return "/por/login_dkey.csp";
        case 6: return "/por/login_chall.csp";
        case 7: return "/por/login_token.csp";
        case 10: return "/por/login_user.csp";
        case 11: return "/por/login_code.csp";
        default: return null;
        }
    }

    public int getAuthType()
    {
        return authType;
    }

    public int getType()
    {
        return authType;
    }

    /** Sends the request with no fields. */
    public void execute()
    {
        authenticate(new Bundle());
    }

    public void authenticate(Bundle props)
    {
        Map<String, String> fields = new HashMap<String, String>();
        for (String key : props.keySet())
        {
            Object value = props.get(key);
            if (value != null)
                fields.put(key, value.toString());
        }
        try
        {
            addFields(props, fields);
        }
        catch (Exception e)
        {
            Log.w(TAG, "auth request not built, type " + authType, e);
            resultCode = 0;
            message = e.getMessage() == null ? e.toString() : e.getMessage();
            return;
        }
        Map reply = post(pathOf(authType), fields);
        if (reply == null)
        {
            resultCode = -1;
            return;
        }
        readReply(reply);
    }

    /**
     * Fields beyond the Bundle's own: the certificate login sends the stored certificate.
     */
    protected void addFields(Bundle props, Map<String, String> fields) throws Exception
    {
        if (authType == 0)
        {
            String fileName = props.getString("fileName");
            PKCS12Cert cert = new PKCS12Cert(new File(fileName), PKCS12Cert.getCryptKey());
            fields.remove("fileName");
            fields.put("certUser", cert.getCertUserName());
            fields.put("cert", cert.getEncodedCertificate());
        }
        else if (authType == 10 && !fields.containsKey("userName") && AuthManager.getInstance().userName != null)
        {
            fields.put("userName", AuthManager.getInstance().userName);
        }
    }

    /**
     * POSTs the fields to the gateway path; the root element's map of the reply, or null when
     * the gateway is not reached or answers no XML.
     */
    static Map post(String path, Map<String, String> fields)
    {
        String host = (String) SettingsStore.getInstance().getValue("global_host");
        if (host == null || path == null)
            return null;
        try
        {
            String text = new HttpConnect().requestStringWithURL(host + path + "?rnd=" + Math.random(),
                    fields, "POST", null);
            Map doc = XmlMapParser.parse(text);
            // The pre-auth options are the gateway's config 2 (enablesavepwd, DeviceType...).
            if (path.equals(pathOf(-1)))
                ClientService.getInstance().loadConfig(2, text);
            if (doc == null || doc.isEmpty())
                return null;
            Object root = doc.values().iterator().next();
            return root instanceof Map ? (Map) root : new HashMap();
        }
        catch (Exception e)
        {
            Log.w(TAG, "request " + path + " failed", e);
            return null;
        }
    }

    static int intOf(Object value, int def)
    {
        try
        {
            return value == null ? def : Integer.parseInt(value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    protected void readReply(Map reply)
    {
        resultCode = intOf(reply.get("ErrorCode"), 0);
        message = reply.get("Message") == null ? "" : reply.get("Message").toString();
        nextAuthType = intOf(reply.get("NextAuth"), -1);
        challenge = reply.get("Challenge") == null ? null : reply.get("Challenge").toString();
        smsStillValid = "1".equals(reply.get("SmsStillValid")) || "true".equals(reply.get("SmsStillValid"));

        result = new Bundle();
        for (Object key : reply.keySet())
        {
            Object value = reply.get(key);
            if ("true".equals(value) || "false".equals(value))
                result.putBoolean(key.toString(), Boolean.parseBoolean((String) value));
            else if (authType == -1 && ("1".equals(value) || "0".equals(value)))
                result.putBoolean(key.toString(), "1".equals(value));
            else if (value instanceof String)
                result.putString(key.toString(), (String) value);
        }

        Object settings = reply.get("Settings");
        if (settings instanceof Map)
        {
            for (Object key : ((Map) settings).keySet())
                SettingsStore.getInstance().putRuntime("settings." + key, ((Map) settings).get(key));
        }
        if (resultCode == 1)
            AuthManager.getInstance().setAuthorizationCode(intOf(reply.get("Authorization"), 0));
    }

    /** The reply's values, or null when the gateway gave none. */
    public Bundle getResult()
    {
        return result;
    }

    public int getResultCode()
    {
        return resultCode;
    }

    public String getMessage()
    {
        return message;
    }

    public int getNextAuthType()
    {
        return nextAuthType;
    }

    public String getChallenge()
    {
        return challenge;
    }

    public boolean isSmsStillValid()
    {
        return smsStillValid;
    }
}
