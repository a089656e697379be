/*
 * Opens web resources in the device browser. buildResourceUrl turns a resource map's svc, host and
 * port into an http or https URL, and visit hands that URL to openUrl. isSupported always returns
 * false. The help methods open locale-specific PPTP and L2TP help pages under the global host
 * domain.
 */
package com.garsadex.vpn.client.service.resource;

import android.content.Context;

import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.Map;

public class PptpResource extends BaseResource {
    @Override
    public boolean isSupported(Map resource) {
        return false;
    }

    @Override
    public VisitResult visit(Context activity, Map resource) {
        Map map = resource;
        String url = buildResourceUrl(map);
        if (url == null || url.trim().equals("")) {
            return VisitResult.failure;
        }
        Log.d("resource", "visit PPTP resource.");
        openUrl(activity, url);
        return VisitResult.success;
    }

    public void showPptpHelp(Context activity) {
        String url;
        String vtype = (String) ClientService.getInstance().getValue(3, "Other.vpntype");
        // The pptphelp/ subpath is used only when a vpntype value is set; the locale chooses
        // between zh_CN and en_US.
        if (PasswordCipher.isChineseLocale()) {
            if (vtype != null) {
                url = getGlobalHostDomain() + "/com/pptphelp/androidpptp_cs_help.html?language=zh_CN";
            } else {
                url = getGlobalHostDomain() + "/com/androidpptp_cs_help.html?language=zh_CN";
            }
        } else if (vtype != null) {
            url = getGlobalHostDomain() + "/com/pptphelp/androidpptp_cs_help.html?language=en_US";
        } else {
            url = getGlobalHostDomain() + "/com/androidpptp_cs_help.html?language=en_US";
        }
        openUrl(activity, url);
    }

    public void showL2tpHelp(Context activity) {
        String url;
        if (PasswordCipher.isChineseLocale()) {
            url = getGlobalHostDomain() + "/com/l2tphelp/androidl2tp_cs_help.html?language=zh_CN";
        } else {
            url = getGlobalHostDomain() + "/com/l2tphelp/androidl2tp_cs_help.html?language=en_US";
        }
        openUrl(activity, url);
    }

    public boolean isHttpService(Map resource) {
        String lowCaseSvc = resource.get("svc").toString().toLowerCase();
        if (lowCaseSvc.equals("http") || lowCaseSvc.equals("https")) {
            return true;
        }
        return false;
    }

    public String buildResourceUrl(Map resource) {
        String svc = resource.get("svc").toString().toLowerCase();
        String host = getHost(resource);
        String port = getPort(resource);
        String tailUrl = null;
        String url = null;
        String strHead = null;
        String strTail = null;
        int iHead = host.indexOf("://");
        // Both searches start after "://" when it is present, so the scheme's colon is not taken
        // as a port separator.
        int iTail = host.indexOf(":", iHead >= 0 ? "://".length() + iHead : 0);
        int ipath = host.indexOf("/", iHead >= 0 ? "://".length() + iHead : 0);
        if (-1 != ipath) {
            host = host.substring(0, ipath);
        }
        if (svc.equals("http")) {
            strTail = port.equals("80") ? "" : ":" + port;
            strHead = "http://";
        } else if (svc.equals("https")) {
            strTail = port.equals("443") ? "" : ":" + port;
            strHead = "https://";
        } else {
            return null;
        }
        if (-1 == iHead) {
            host = strHead + host;
        }
        // A port is added only when no colon appears before the path, that is, when the host does
        // not already carry its own port.
        if (-1 == iTail || (-1 != ipath && iTail > ipath)) {
            host = host + strTail;
        }
        url = (String) resource.get("host");
        int ips = url.indexOf(";");
        // A multi-value host such as "a;b" is cut to its first value; a ';' at the very start or
        // end is left in place.
        if (ips > 0 && ips < url.length() - 1) {
            url = url.substring(0, url.indexOf(";"));
        }
        if (url != null) {
            int idomain = url.indexOf("://");
            if (idomain != -1) {
                int tailIndex = url.indexOf("/", "://".length() + idomain);
                if (tailIndex != -1) {
                    tailUrl = url.substring(tailIndex);
                }
            } else {
                ipath = url.indexOf("/");
                if (ipath != -1) {
                    tailUrl = url.substring(ipath);
                }
            }
        }
        if (tailUrl == null) {
            return host;
        }
        return host + tailUrl;
    }
}
