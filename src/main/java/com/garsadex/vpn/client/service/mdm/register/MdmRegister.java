/*
 * Registers the device with the MDM server through the VPN gateway and keeps the results in
 * MdmConfig. getRegisterStatus must come first: it asks the gateway's reg-check page, using the
 * session id and any stored uqid, and stores the register server's base URL, the uqid and the
 * version before it returns the numeric Result code. requestRegister then sets up the device id
 * and IMEI and downloads the register plist from that server. It has MdmConfig parse the plist,
 * posts device info to the check-in URL for a token, and saves the plist file along with the
 * server address, uqid and token. checkLicense asks the same server's license page. Several
 * failures call MdmConfig.clearMdm, and all the network work blocks, which is why startMdmService
 * runs it on its own thread.
 */
package com.garsadex.vpn.client.service.mdm.register;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.auth.AuthManager;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.mdm.MdmService;
import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.garsadex.vpn.client.service.mdm.operation.MdmOperation;
import com.garsadex.vpn.client.service.utils.plist.PlistDict;
import com.garsadex.vpn.client.service.utils.plist.PlistException;
import com.garsadex.vpn.client.service.utils.plist.PlistParser;
import com.garsadex.vpn.client.service.utils.plist.PlistString;
import com.garsadex.vpn.client.service.utils.xml.XmlMapParser;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.service.utils.network.HttpRequest;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class MdmRegister {

    public static final int STATUS_FORBID_REGISTER = 2;

    public static final int STATUS_NOTNEED_REGISTER = 0;

    public static final String REGISTER_FAILED = "MDM register failed";

    private static final String TAG = "MDM";

    private static final String VALUE_TRUE = "true";

    private static final String REGISTER_URL_SUFFIX = "/por/mdm_reg_check.csp?type=cs&dev=android";

    private static final String CONF_URL_SUFFIX = "/por/req_mdm_conf.mdm";

    private static final String LICENSE_URL_SUFFIX = "/por/mdm_license.mdm";

    private static final String KEY_LICENSE = "license";

    /**
     * Returns a three-way result: true when the plist's license value is "true", false for any
     * other value, and null when there is no response or any step throws.
     */
    public static Boolean checkLicense() {
        String url = getMdmRegisterUrl(LICENSE_URL_SUFFIX);
        String twfid = (String) SettingsStore.getInstance().get(
                "twfid.twfid");
        String licenseResponse = null;
        String errorString = "check license fail";
        try {
            url += "?mobileid=" + MdmConfig.getProperty("device_id") + "&authid=" + twfid;
            new HttpConnect();
            licenseResponse = new HttpRequest().requestString(url, null, null, "UTF-8", null);
            if (licenseResponse == null) {
                return null;
            }
            
            // errorString is changed here so the log shows whether the request or the parsing
            // failed.
            errorString = "parse license reponse fail";
            PlistDict dict = (PlistDict) PlistParser.parse(licenseResponse
                    .getBytes("UTF-8"));
            Object licenseNode = dict.get(
                    KEY_LICENSE, PlistString.TYPE);
            if (licenseNode.toString().equals(VALUE_TRUE)) {
                return true;
            }
            
            return false;
        } catch (Exception e) {
            Log.e(TAG, errorString, e.getCause());
        } 

        return null;
    }

    /**
     * Returns the MdmReg section of the gateway's XML reply, or null if the request throws, gives
     * no reply, or the reply lacks that section.
     */
    private static Map getDownloadXmlMap(Map headerMap,
            String urlString) {
        String resultPlistFileXmlString;
        try {
            HttpRequest httpRequest = new HttpRequest();
            // Uses "&" because the reg-check URL already carries a query string.
            resultPlistFileXmlString = httpRequest.requestString(urlString
                    + "&mobileid=" + MdmConfig.getProperty("device_id") + "&uqid="
                    + (String) headerMap.get("uqid"), headerMap, null,
                    "UTF-8", null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (resultPlistFileXmlString == null) {
            return null;
        }
        
        Log.d(TAG, "get mdm register status info ******:"
                + resultPlistFileXmlString);
        Map xmlMap = XmlMapParser
                .parse(resultPlistFileXmlString);
        if (xmlMap != null) {
            Map mdmReg = (HashMap) xmlMap
                    .get("MdmReg");
            if (mdmReg != null) {
                return mdmReg;
            }
        }
        return null;
    }

    /**
     * The stored base is the server address without its "/por/..." path, as saved by
     * getRegisterStatus.
     */
    private static String getMdmRegisterUrl(String suffix) {
        return MdmConfig.getProperty("mdm_server_register") + suffix;
    }

    /**
     * A null reply clears the MDM config, but a thrown exception returns null without clearing it.
     */
    private static String getRegisterPlist(String url, String authId) {
        String ret = null;
        try {
            url += "?mobileid=" + MdmConfig.getProperty("device_id") + "&type=android&authid=" + authId;

            HttpConnect connect = new HttpConnect();

            ret = connect.requestStringWithURL(url, null, null, "GET",
                    "");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (ret == null) {
            MdmConfig.clearMdm();
            return null;
        }
        return ret;
    }

    /**
     * Returns null when the gateway gives no usable MdmReg section or Result is not a whole
     * number.
     */
    public static Integer getRegisterStatus() {
        String uqid = MdmConfig.getProperty("uqid");
        if (uqid == null) {
            uqid = "";
        }
        Log.i(TAG, "uqid ==============" + uqid);
        Map headerMap = new HashMap();
        String twfid = (String) SettingsStore.getInstance().get(
                "twfid.twfid");
        // the session id itself is a secret, so only its presence is logged
        Log.i(TAG, "session ================" + (twfid == null ? "null" : "******"));
        headerMap.put("TWFID", twfid);
        headerMap.put("uqid", uqid);
        Map infoMap = getDownloadXmlMap(headerMap, getVPNUrl());
        if (infoMap == null) {
            return null;
        }
        
        String registerUrl = (String) infoMap.get("RegUrl");
        int index = registerUrl.indexOf("/por/");
        if (index != -1) {
            registerUrl = registerUrl.subSequence(0, index).toString();
        }
        MdmConfig.setProperty("mdm_server_register", registerUrl);

        MdmConfig.setProperty("uqid", (String) infoMap.get("UqId"));
        String version = (String) infoMap.get("Version");
        if (version == null) {
            version = "";
        }
        MdmConfig.setProperty("version", version);

        String code = (String) infoMap.get("Result");
        try {
            return Integer.parseInt(code);
        } catch (Exception e) {
            Log.e(TAG, "parse result fail", e.getCause());
        }
        return null;
    }

    private static String getVPNUrl() {
        return (String) SettingsStore.getInstance().getGlobal(
                "global_host")
                + REGISTER_URL_SUFFIX;
    }

    /**
     * Returns the string form of the value stored under key, or null for null input or when
     * parsing or reading throws.
     */
    private static String getValueFromPlist(String plistFileXmlString, String key) {
        if (plistFileXmlString == null) {
            return null;
        }
        PlistDict dict;
        try {
            dict = (PlistDict) PlistParser.parse(plistFileXmlString
                    .getBytes());
            String ret = dict.get(key).toString();
            return ret;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PlistException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the exact value "yes" counts; a missing or different value means no support.
     */
    public static boolean isSupportMDM() {
        String supportMdm = MdmConfig
                .getProperty("supportMDM");
        if ((supportMdm != null) && ("yes".equals(supportMdm))) {
            return true;
        }
        return false;
    }

    public static boolean mdmRegister(Context context) {
        return requestRegister(context);
    }

    /**
     * Registers the device (off the caller's thread: it talks to the gateway), then starts
     * MdmService to work. Called once the user has granted the device admin.
     */
    public static void startMdmService(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!mdmRegister(context)) {
                    Log.e(TAG, REGISTER_FAILED);
                    return;
                }
                context.startService(new Intent(context, MdmService.class).putExtra(
                        MdmService.EXTRA_START_WORK, true));
            }
        }).start();
    }

    /**
     * Posts the device-info plist as the request body over MdmConfig's SSL context and returns the
     * "token" value from the reply. A null reply clears the MDM config; a thrown exception leaves
     * the reply null, so null is returned.
     */
    private static String reportDeviceInfo(String checkInURL,
            Map headerMap) {
        String deviceInfo = reportRegInfo();
        if (deviceInfo == null) {
            return null;
        }
        String resultPlistFileXmlString = null;
        try {
            new HttpConnect();
            resultPlistFileXmlString = new HttpRequest().requestString(checkInURL,
                    headerMap, deviceInfo, "UTF-8",
                    MdmConfig.getSSLContext());
            Log.d(TAG, "checkin reply received: " + (resultPlistFileXmlString != null));
            if (resultPlistFileXmlString == null) {
                MdmConfig.clearMdm();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resultPlistFileXmlString = getValueFromPlist(resultPlistFileXmlString,
                "token");
        if (resultPlistFileXmlString == null) {
            return null;
        }
        return resultPlistFileXmlString;
    }

    private static String reportRegInfo() {
        // The device info is the same dictionary MdmOperation builds, with CommandUUID set to "0".
        PlistDict dict = MdmOperation.getDeviceInfo(null);
        dict.put("CommandUUID",
                "0");
        String deviceInfo = dict.toPlistString();
        Log.d(TAG, deviceInfo);
        return deviceInfo;
    }

    private static boolean requestRegister(Context context) {
        Map headerMap = new HashMap();
        String twfid = (String) SettingsStore.getInstance().get(
                "twfid.twfid");

        headerMap.put("TWFID", twfid);
        // The uqid header is empty here, unlike the reg-check request, which sends the stored
        // uqid.
        headerMap.put("uqid", "");
        String deviceId = MdmConfig
                .getProperty("device_id");
        // The device id is saved once it is first obtained, so later registrations reuse the
        // stored value.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = AuthManager.getInstance().getDeviceId();
            if ((deviceId == null) || (deviceId.length() <= 0)) {
                Log.e(TAG, "get device id fail");
                return false;
            }
            MdmConfig.setProperty("device_id",
                    deviceId);
        }
        String imei = AuthManager.getInstance().getImei();
        if ((imei == null) || (imei.length() <= 0)) {
            imei = "unknown";
        }
        MdmConfig.setProperty("imei",imei);

        String mdmUrl = getMdmRegisterUrl(CONF_URL_SUFFIX);
        String uqid = MdmConfig.getProperty("uqid");
        // The uqid is stored by getRegisterStatus, so registration fails if that step has not run.
        if(null == uqid) {
            Log.e(TAG, "uqid is null");
            return false;
        }

        String resultPlistFileXmlString = getRegisterPlist(mdmUrl, twfid);
        if (resultPlistFileXmlString == null) {
            Log.e(TAG, "get register plist fail");
            return false;
        }
        Log.d(TAG, "get register plist *****");
        MdmConfig
                .setProperty("mdm_register_plist_file_string", resultPlistFileXmlString);
        // Parsing reads the plist string stored just above, so the setProperty call must come
        // first.
        if (!MdmConfig.parseMdmCfgFile()) {
            Log.e(TAG, "parse plist file failed");
            return false;
        }
        // Falls back to the server URL when the plist has no check-in URL.
        String checkInURL = MdmConfig.getCheckInURL();
        if (checkInURL == null) {
            checkInURL = MdmConfig.getServerURL();
        }

        if (checkInURL == null) {
            Log.e(TAG, "get checkin url fail");
            MdmConfig.clearMdm();
            return false;
        }

        Log.d(TAG, "mdm checkin url *** :" + checkInURL);
        String token = reportDeviceInfo(checkInURL, headerMap);
        if (token == null) {
            Log.e(TAG, "get token fail");
            return false;
        }

        // the token itself is a secret and is not written to the log
        Log.d(TAG, "get token ******");
        String mdmPlistFile = MdmConfig
                .getProperty("mdm_register_plist_file_path");
        // The plist is saved only after a token has been received, so a failed check-in leaves no
        // saved file.
        if (!MdmConfig.saveFile(mdmPlistFile,
                resultPlistFileXmlString)) {
            Log.e(TAG, "save mdm plist fail");
            return false;
        }
        try {
            URL serverURL = new URL(checkInURL);
            String serverIP = serverURL.getProtocol() + "://" + serverURL.getHost() + ":"
                    + (serverURL.getPort() != -1 ? serverURL.getPort() : serverURL.getDefaultPort());
            boolean ret = MdmConfig.saveMdmCfg(serverIP, uqid, token);
            if (!ret) {
                Log.e(TAG, "save mdm config fail");
                return false;
            }
            return true;
        } catch (java.net.MalformedURLException e) {
            Log.e(TAG, "save mdm config exception", e);
            return false;
        } 
    }
}
