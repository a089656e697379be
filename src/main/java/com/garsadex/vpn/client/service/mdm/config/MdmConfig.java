/*
 * Keeps MDM settings in a static string map plus the parsed registration plist, both filled by
 * initConfig, which must run first because it records the Context and the three file paths every
 * other method reads. Stored files pass through loadFile and saveFile, which use Common.decrypt
 * and Common.encrypt with a key from PublicKeyEntery.getCryptKey(context). The register plist
 * yields the server, check-in and alert URLs, the client certificate and its password, which feed
 * the SSLContext. saveMdmCfg writes the certificate, the plist and an XML config whose fields
 * initConfig reads back into the map on the next start.
 */
package com.garsadex.vpn.client.service.mdm.config;

import android.content.Context;

import com.garsadex.vpn.client.service.utils.plist.PlistArray;
import com.garsadex.vpn.client.service.utils.plist.PlistData;
import com.garsadex.vpn.client.service.utils.plist.PlistDict;
import com.garsadex.vpn.client.service.utils.plist.PlistKey;
import com.garsadex.vpn.client.service.utils.plist.PlistString;
import com.garsadex.vpn.client.service.utils.plist.PlistParser;
import com.garsadex.vpn.client.service.utils.xml.XmlMapParser;
import com.garsadex.vpn.client.service.utils.logger.Log;


import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MdmConfig {
    /**
     * Set by initConfig; loadFile and saveFile pass it to PublicKeyEntery.getCryptKey, so those
     * calls need initConfig to have run.
     */
    public static Context context = null;
    public static final String MDM_CERT_PASS = "user_pass";
    /**
     * These public constants are keys into mdmConfigMap, not the values themselves; MDM_CERT_PASS
     * is such a key too.
     */
    public static final String MDM_REGISTER_URL = "mdm_server_register";
    public static final String MDM_REGISTER_PLIST_FILE_PATH = "mdm_register_plist_file_path";
    public static final String MDM_REGISTER_PLIST_FILE_STRING = "mdm_register_plist_file_string";
    public static final String MDM_CFG_FILE_PATH = "mdm_cfg_file_path";
    public static final String MDM_CERT_FILE_PATH = "mdm_cert_file_path";
    public static final String MDM_SERVER_ADDR = "mdm_server_addr";
    public static final String MDM_SERVER_URL = "mdm_server_url";
    public static final String TOKEN = "token";
    public static final String UQID = "uqid";
    public static final String SUPPORT_MDM = "supportMDM";
    public static final String DEVICE_ID = "device_id";
    public static final String IMEI = "imei";
    public static final String MDM_ALERT_URL = "mdm_alert_url";
    /**
     * File names joined to the app files directory by initConfig to form the stored paths.
     */
    private static final String MDM_CFG_FILE = "mdm.cfg";
    private static final String MDM_CERT_FILE_NAME = "cert.p12";
    private static final String MDM_REGISTER_PLIST_FILE_NAME = "mdm_register.plist";
    public static final String VERSION = "version";
    private static final String TAG = "MDM";
    /**
     * Raw map shared by all static methods; setProperty only stores Strings, which is what lets
     * getProperty cast.
     */
    private static final Map mdmConfigMap = new HashMap();
    /**
     * plist 文件数据
     */
    private static PlistDict mdmCfgDict = null;

    /*
     * ----------------------------------初始化配置项-----------------------------
     */
    public static boolean initConfig(final Context context) {
        MdmConfig.context = context;
        final String configPath = context.getFilesDir().getAbsolutePath();
        MdmConfig.setProperty(MDM_REGISTER_PLIST_FILE_PATH, configPath + "/"
                + MDM_REGISTER_PLIST_FILE_NAME);
        MdmConfig.setProperty(MDM_CERT_FILE_PATH, configPath + "/"
                + MDM_CERT_FILE_NAME);
        MdmConfig.setProperty(MDM_CFG_FILE_PATH, configPath + "/"
                + MDM_CFG_FILE);
        // The plist text is cached before parsing so parseMdmCfgFile reuses it; if loadFile
        // returned null, the cached value is null and parseMdmCfgFile reads the file again.
        if (new File(getProperty(MDM_REGISTER_PLIST_FILE_PATH)).exists()) {
            MdmConfig.setProperty(MDM_REGISTER_PLIST_FILE_STRING,
                    loadFile(getProperty(MDM_REGISTER_PLIST_FILE_PATH)));
            if (!parseMdmCfgFile()) {
                return false;
            }
            MdmConfig.setProperty(MDM_SERVER_URL, getServerURL());
            final String serverUrl = getProperty(MDM_SERVER_URL);
            if (null != serverUrl) {
                MdmConfig.setProperty(MDM_ALERT_URL,
                        serverUrl.subSequence(0, serverUrl.indexOf("/por/")) + "/por/" + "mdm_alert.mdm");
            }

        }
        // If the XML config is absent, these properties stay unset and the method still returns
        // true.
        if (new File(getProperty(MDM_CFG_FILE_PATH)).exists()) {
            String xml = loadFile(getProperty(MDM_CFG_FILE_PATH));
            if(xml==null){
                return false;
            }
            Map xmlMap = XmlMapParser.parse(xml);
            // The parsed map must have an "mdm_cfg" root, or the lookups below dereference null.
            final Map root = (Map) xmlMap.get("mdm_cfg");
            MdmConfig.setProperty(MDM_SERVER_ADDR, (String) root.get("vpn_addr"));
            MdmConfig.setProperty(TOKEN, (String) root.get("token"));
            MdmConfig.setProperty(UQID, (String) root.get("uqid"));
            MdmConfig.setProperty(MDM_CERT_PASS, (String) root.get("cert_pass"));
            MdmConfig.setProperty(DEVICE_ID, (String) root.get("device_id"));
            MdmConfig.setProperty(IMEI, (String) root.get("imei"));
            // A missing version is stored as "" rather than null.
            MdmConfig.setProperty(VERSION, root.get("version") == null ? "" : (String) root.get("version"));
        }
        return true;
    }

    public static boolean parseMdmCfgFile() {
        final String devicePlist = getProperty(MDM_REGISTER_PLIST_FILE_PATH);
        // Cleared first so a failed parse leaves it null, which makes getServerURL, getCheckInURL
        // and getSSLContext return null.
        mdmCfgDict = null;
        String buf;
        if (getProperty(MDM_REGISTER_PLIST_FILE_STRING) == null) {
            if (!(new File(devicePlist).exists())) {
                return false;
            }
            buf = loadFile(devicePlist);
            if (buf == null) {
                return false;
            }
        } else {
            buf = getProperty(MDM_REGISTER_PLIST_FILE_STRING);
        }
        try {
            // Uses the platform default charset. A non-dictionary root fails the cast, and that is
            // caught below as a parse failure.
            mdmCfgDict = (PlistDict) PlistParser.parse(buf.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 获取property
     */
    public static String getProperty(String key) {
        // Returns null for any key never set, including every path before initConfig.
        return (String) mdmConfigMap.get(key);
    }

    /**
     * 设置property
     */
    public static void setProperty(String key, String value) {
        // Overwrites any earlier value; null values are accepted.
        mdmConfigMap.put(key, value);
    }


    public static String getServerURL() {
        if (mdmCfgDict == null) {
            return null;
        }
        // Takes the first payload dictionary that has a ServerURL. If none has one, the last
        // lookup left value null, so null is returned. Every array element must be a PlistDict.
        PlistKey[] dicts = ((PlistArray) (mdmCfgDict.get("PayloadContent"))).getArray();
        PlistKey value = null;
        for (PlistKey iter : dicts) {
            PlistDict tmp = (PlistDict) iter;
            value = tmp.get("ServerURL");
            if (value != null) {
                break;
            }

        }
        return value != null ? value.toString() : null;
    }

    public static String getCheckInURL() {
        if (mdmCfgDict == null) {
            return null;
        }
        // Same search as getServerURL, keyed on CheckInURL.
        PlistKey[] dicts = ((PlistArray) (mdmCfgDict.get("PayloadContent"))).getArray();
        PlistKey value = null;
        for (PlistKey iter : dicts) {
            PlistDict tmp = (PlistDict) iter;
            value = tmp.get("CheckInURL");
            if (value != null) {
                break;
            }

        }
        return value != null ? value.toString() : null;
    }

    public static String loadFile(final String fileName) {
        FileInputStream ins = null;
        try {
            ins = new FileInputStream(fileName);
            // Sizes the buffer from available() and reads once. An empty file gives len 0, which
            // is logged and yields null.
            byte[] buf = new byte[ins.available()];
            int len = ins.read(buf);
            if (len > 0) {
                // A null result from Common.decrypt is treated as failure.
                byte[] tmp = Common.decrypt(buf, PublicKeyEntery.getCryptKey(context));
                if (tmp == null) {
                    Log.error(TAG, "Decrypt failed :" + fileName);
                    return null;
                }
                return new String(tmp, Charset.defaultCharset());
            } else {
                Log.error(TAG, "Read use and password  file failed! " + fileName);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on a missing file, a read error or an empty file; the stream is already closed
        // by the finally block.
        return null;
    }

    private static boolean saveCertFilePass() {
        if (mdmCfgDict == null) {
            return false;
        }
        PlistKey[] dicts = ((PlistArray) (mdmCfgDict.get("PayloadContent"))).getArray();

        // Relies on the second PayloadContent entry being the certificate payload whose
        // PayloadContent is PlistData.
        PlistDict tmp = (PlistDict) dicts[1];
        PlistKey value = tmp.get("PayloadContent");

        //save cert file
        PlistData data = (PlistData) value;
        FileOutputStream fout = null;
        try {
            // A failed write is logged and false is returned before the password is stored.
            fout = new FileOutputStream(new File(MdmConfig.getProperty(MDM_CERT_FILE_PATH)));
            fout.write(data.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        //save cert file password
        value = tmp.get("Password", new PlistKey[] { PlistString.DEFAULT });
        MdmConfig.setProperty(MDM_CERT_PASS, value.toString());
        return true;
    }

    public static SSLContext getSSLContext() {
        if (mdmCfgDict == null) {
            return null;
        }
        PlistKey[] dicts = ((PlistArray) (mdmCfgDict.get("PayloadContent"))).getArray();
        // Builds the key store from the plist bytes in memory rather than from the saved cert
        // file, using the same dictionary layout as saveCertFilePass.
        PlistDict tmp = (PlistDict) dicts[1];
        PlistKey value = tmp.get("PayloadContent");
        ByteArrayInputStream cert = new ByteArrayInputStream(
                ((PlistData) value).getBytes());
        SSLContext context = null;
        value = tmp.get("Password", new PlistKey[] { PlistString.DEFAULT });
        String certPass = ((PlistString) value).getContent();

        KeyManagerFactory keyManagerFactory = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(cert, certPass.toCharArray());
            keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory
                    .getDefaultAlgorithm());
            // The same password unlocks both the PKCS12 store and its private key.
            keyManagerFactory.init(keyStore, certPass.toCharArray());
            KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
            context = SSLContext.getInstance("SSL");
            // A null trust manager array leaves server verification to the platform default trust
            // managers.
            context.init(keyManagers, null, new SecureRandom());
        } catch (Exception e) {
            // Any failure in loading or initialising is logged with its cause, and null is
            // returned.
            Log.error(TAG, "init sslContext fail", e.getCause());
            return null;
        }

        return context;
    }

    public static boolean registerConfigExist() {
        final String devicePlist = getProperty(MDM_REGISTER_PLIST_FILE_PATH);
        final String mdmCfg = getProperty(MDM_CFG_FILE_PATH);
        final String cert = getProperty(MDM_CERT_FILE_PATH);
        // True only when all three files exist. The paths come from initConfig, and new File
        // rejects a null path.
        return (new File(devicePlist).exists()) && (new File(mdmCfg).exists()) && (new File(cert).exists());
    }

    public static boolean clearMdm() {
        boolean result = true;
        final String certFile = getProperty(MDM_CERT_FILE_PATH);
        File file = new File(certFile);
        if (file.exists()) {
            // Because && short-circuits, once a delete fails the later existing files are not
            // deleted and false is returned.
            result = result && file.delete();
        }
        final String register_plist = getProperty(MDM_REGISTER_PLIST_FILE_PATH);
        file = new File(register_plist);
        if (file.exists()) {
            result = result && file.delete();
        }
        final String mdm_cfg = getProperty(MDM_CFG_FILE_PATH);
        file = new File(mdm_cfg);
        if (file.exists()) {
            result = result && file.delete();
        }

        return result;
    }

    /**
     * 保存文件
     *
     * @param fileName
     *            文件名
     * @param content
     *            文件内容
     */
    public static boolean saveFile(String fileName, String content) {
        FileOutputStream out = null;
        try {
            // Opens in overwrite mode, not append mode.
            out = new FileOutputStream(fileName,false);
            String key = PublicKeyEntery.getCryptKey(context);
            // Encodes with the platform default charset before encryption, matching the decoding
            // in loadFile.
            byte[] buf = Common.encrypt(content.getBytes(Charset.defaultCharset()), key);
            if (buf == null) {
                Log.error(TAG, "Encrypt failed :" + fileName);
                return false;
            }
            out.write(buf);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public static boolean saveMdmCfg(final String vpnAddress, final String uqid, final String token) {
        // Runs first because it sets MDM_CERT_PASS, which the XML below embeds.
        if (!saveCertFilePass()) {
            return false;
        }
        if(!saveFile(MdmConfig.getProperty(MDM_REGISTER_PLIST_FILE_PATH), MdmConfig
                .getProperty(MDM_REGISTER_PLIST_FILE_STRING))){
            return false;
        }
        // Values are concatenated directly into the XML, and any unset property appears as the
        // text "null". initConfig reads back the same tag names.
        final String mdm_cfg = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<mdm_cfg>\n<vpn_addr>" + vpnAddress + "</vpn_addr>" + "\n"
                + "<uqid>" + uqid + "</uqid>\n<token>" + token + "</token>\n"
                + "<cert_pass>" + MdmConfig.getProperty(MDM_CERT_PASS)
                + "</cert_pass>\n" + "<version>" + MdmConfig.getProperty(VERSION)
                + "</version>\n" + "<device_id>" + MdmConfig.getProperty(DEVICE_ID)
                + "</device_id>\n" + "<imei>" + MdmConfig.getProperty(IMEI)
                + "</imei>" + "\n</mdm_cfg>";
        if(!saveFile(MdmConfig.getProperty(MDM_CFG_FILE_PATH), mdm_cfg)){
            return false;
        }
        // The in-memory token changes only after all three writes succeed; vpnAddress and uqid are
        // not stored as properties here.
        MdmConfig.setProperty(TOKEN, token);
        return true;
    }
}
