package com.garsadex.vpn.client.service.auth;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.utils.logger.Log;

/**
 * The login state of the process: whether the session is authenticated, the user name sent by
 * a user-name-only login, and the gateway's authorization re-check code of the last login (0 ok;
 * 1 error, 2 frozen, 3 rank error, 4 illegal, 5 parameter error, 6 random, 7 fake network,
 * others unknown). The messages are set by the login screen.
 */
public class AuthManager
{
    private static final String TAG = "AuthManager";

    public static String timeRecheckErrorMsg;
    public static String timeRecheckFreezeMsg;
    public static String timeRecheckRankErrorMsg;
    public static String timeRecheckIllegalMsg;
    public static String timeRecheckParamErrorMsg;
    public static String timeRecheckUnknownMsg;
    public static String timeRecheckRandomMsg;
    public static String timeRecheckFakeNetErrorMsg;

    private static AuthManager instance = null;

    public String userName = null;
    private boolean authenticated = false;
    private int authorizationCode = 0;

    public static synchronized AuthManager getInstance()
    {
        if (instance == null)
            instance = new AuthManager();
        return instance;
    }

    /** Drops the state of an earlier login before a new connect. */
    public synchronized void resetLoginState()
    {
        authenticated = false;
        authorizationCode = 0;
        userName = null;
    }

    public synchronized void setAuthenticated(boolean authenticated)
    {
        this.authenticated = authenticated;
    }

    synchronized void setAuthorizationCode(int code)
    {
        authorizationCode = code;
    }

    public synchronized boolean isAuthorizationFailed()
    {
        if (authorizationCode == 0)
            return false;
        String[] messages = {timeRecheckErrorMsg, timeRecheckFreezeMsg, timeRecheckRankErrorMsg,
                timeRecheckIllegalMsg, timeRecheckParamErrorMsg, timeRecheckRandomMsg, timeRecheckFakeNetErrorMsg};
        Log.w(TAG, "authorization recheck failed: " + (authorizationCode >= 1 && authorizationCode <= messages.length
                ? messages[authorizationCode - 1] : timeRecheckUnknownMsg));
        return true;
    }

    public String getDeviceId()
    {
        AuthDeviceManager manager = AuthDeviceManager.getInstance();
        return manager.isInitialized() ? manager.getDeviceId() : null;
    }

    /** The phone's IMEI, or null when it may not be read. */
    public String getImei()
    {
        Context context = SFApplication.getAppContext();
        try
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getDeviceId();
        }
        catch (Exception e)
        {
            Log.d(TAG, "IMEI not readable: " + e);
            return null;
        }
    }
}
