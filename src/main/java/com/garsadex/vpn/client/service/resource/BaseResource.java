/*
 * Shared base for resource launchers: subclasses implement isSupported and visit, and use the
 * helpers here to read a resource map's host, port and disguise flag. Resource maps keep addresses
 * as parallel lists under "ips" (host_from/host_to) and "ports" (port_from/port_to), and entry i
 * of each list forms one rule that resolveAccess and the range checks walk. ipToLong turns dotted
 * IPv4 text into a number so ranges can be compared. checkPptpState uses ClientService and
 * FavoriteManager state to decide whether to start a background PptpTestThread probe.
 */
package com.garsadex.vpn.client.service.resource;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.ArrayList;
import java.util.Map;

public abstract class BaseResource {
    public abstract VisitResult visit(Context context, Map map);

    public abstract boolean isSupported(Map map);

    public static long ipToLong(String strIp) {
        long[] ip = new long[4];
        int position1 = strIp.indexOf(".");
        int position2 = strIp.indexOf(".", position1 + 1);
        int position3 = strIp.indexOf(".", position2 + 1);
        ip[0] = Long.parseLong(strIp.substring(0, position1));
        ip[1] = Long.parseLong(strIp.substring(position1 + 1, position2));
        ip[2] = Long.parseLong(strIp.substring(position2 + 1, position3));
        ip[3] = Long.parseLong(strIp.substring(position3 + 1));
        return (ip[3]) + ((ip[2]) << 8) + ((ip[1]) << 16) + ((ip[0]) << 24);
    }

    /**
     * Starts from a deny result and scans the paired ips/ports entries. The first entry whose host
     * range and port range both contain the target returns allowed. An entry that matches only the
     * host clears hostUnmatched but keeps denied, so callers can tell a known host on a wrong port
     * from no host match. Missing, empty or unequal-length lists return the default deny.
     */
    public static ConnectCheckResult resolveAccess(Map hostMap, String host, int port) {
        ConnectCheckResult rst = new ConnectCheckResult();
        rst.setHostUnmatched(true);
        rst.setDenied(true);
        rst.setAllowed(false);
        // This is parsed outside the try below, so a malformed target host throws to the caller
        // instead of being skipped.
        long hostLong = ipToLong(host);
        ArrayList<Map<String, String>> ips = (ArrayList) hostMap.get("ips");
        if (ips == null || ips.size() == 0) {
            return rst;
        }
        ArrayList<Map<String, String>> ports = (ArrayList) hostMap.get("ports");
        if (ports == null || ports.size() == 0) {
            return rst;
        }
        if (ips.size() != ports.size()) {
            return rst;
        }
        int size = ips.size();
        for (int i = 0; i < size; i++) {
            Map<String, String> ipMap = (Map) ips.get(i);
            Map<String, String> portMap = (Map) ports.get(i);
            // Only NumberFormatException is caught, so an entry with non-numeric octets or ports
            // is skipped and the scan continues with the next entry.
            try {
                long ipFrom = ipToLong((String) ipMap.get("host_from"));
                long ipTo = ipToLong((String) ipMap.get("host_to"));
                int portFrom = Integer.parseInt((String) portMap.get("port_from"));
                int portTo = Integer.parseInt((String) portMap.get("port_to"));
                if (hostLong >= ipFrom && hostLong <= ipTo) {
                    if (port >= portFrom && port <= portTo) {
                        rst.setDenied(false);
                        rst.setAllowed(true);
                        return rst;
                    }
                    rst.setHostUnmatched(false);
                    rst.setDenied(true);
                }
            } catch (NumberFormatException e) {
            }
        }
        return rst;
    }

    /**
     * Drops one trailing slash and lowercases the domain, so callers can append paths that start
     * with a slash.
     */
    protected String getGlobalHostDomain() {
        String host = (String) SettingsStore.getInstance().get("global_host_domain");
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host.toLowerCase();
    }

    public boolean isDisguised(Map resource) {
        String flag = (String) resource.get("enable_disguise");
        if (flag != null && flag.equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * Type "1" or "2" resources use their host field directly unless it contains ';' or '~'.
     * Otherwise the method falls back to the first ips entry's host_from, and returns an empty
     * string when there are no ips.
     */
    public String getHost(Map resource) {
        String hostType = (String) resource.get("type");
        if (hostType != null && (hostType.equals("2") || hostType.equals("1"))) {
            String host = (String) resource.get("host");
            if (!(host == null || host.contains(";") || host.contains("~"))) {
                return host;
            }
        }
        ArrayList<Map<String, String>> ips = (ArrayList) resource.get("ips");
        if (ips == null || ips.size() == 0) {
            return "";
        }
        return (String) ((Map) ips.get(0)).get("host_from");
    }

    /**
     * Only the first ports entry's start port is used; an empty string means no port is
     * configured.
     */
    public String getPort(Map resource) {
        ArrayList<Map<String, String>> ports = (ArrayList) resource.get("ports");
        if (ports == null || ports.size() == 0) {
            return "";
        }
        return (String) ((Map) ports.get(0)).get("port_from");
    }

    /**
     * True when there are several ips entries, or when the single entry has different start and
     * end hosts; ports are not considered here.
     */
    public static boolean hasHostRange(Map hostMap) {
        ArrayList<Map<String, String>> ips = (ArrayList) hostMap.get("ips");
        if (ips == null || ips.size() == 0) {
            return false;
        }
        if (ips.size() > 1) {
            return true;
        }
        Map<String, String> ip = (Map) ips.get(0);
        Object ipFrom = ip.get("host_from");
        Object ipTo = ip.get("host_to");
        if (ipFrom == null || ipTo == null || ipFrom.equals(ipTo)) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same host test as hasHostRange, but a single fixed host also counts as ranged when
     * its first ports entry has different port_from and port_to values.
     */
    public static boolean isHostRanged(Map hostMap) {
        ArrayList<Map<String, String>> ips = (ArrayList) hostMap.get("ips");
        if (ips == null || ips.size() == 0) {
            return false;
        }
        if (ips.size() > 1) {
            return true;
        }
        Map<String, String> ip = (Map) ips.get(0);
        Object ipFrom = ip.get("host_from");
        Object ipTo = ip.get("host_to");
        if (ipFrom == null || ipTo == null) {
            return false;
        }
        if (!ipFrom.equals(ipTo)) {
            return true;
        }
        ArrayList<Map<String, String>> ports = (ArrayList) hostMap.get("ports");
        if (ports == null || ports.size() == 0) {
            return false;
        }
        Map<String, String> port = (Map) ports.get(0);
        Object portFrom = port.get("port_from");
        Object portTo = port.get("port_to");
        if (portFrom == null || portTo == null || portFrom.equals(portTo)) {
            return false;
        }
        return true;
    }

    /**
     * Any exception, such as no app handling ACTION_VIEW for the URL, is swallowed, so the caller
     * gets no sign of failure.
     */
    public static void openUrl(Context activity, String url) {
        try {
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } catch (Exception e) {
        }
    }

    /**
     * Returns early unless PPTP applies. With no vpntype set, a pptp_grpolicy other than none is
     * required; with a vpntype set, it must be the PPTP type. The probe thread starts only when
     * the PPTP policy or the favorite's PPTP flag is off.
     */
    public static void checkPptpState() {
        ClientService clientService = ClientService.getInstance();
        FavoriteManager favoriteManager = FavoriteManager.getInstance();
        String vttype = (String) clientService.getValue(3, "Other.vpntype");
        if (vttype == null) {
            String group = (String) clientService.getValue(3, "Other.pptp_grpolicy");
            if (group == null || group.equals(ClientService.PPTP_POLICY_NONE)) {
                Log.d("resource", "no Other.pptp_grpolicy ");
                return;
            }
        } else if (!vttype.equals(ClientService.VPN_TYPE_PPTP)) {
            Log.d("resource", "no Other.pptp_grpolicy ");
            return;
        }
        if (!clientService.isPptpPolicyEnabled() || !favoriteManager.isPptpEnabled()) {
            Log.d("resource", "create thread to test PPTP State.");
            new PptpTestThread(clientService).start();
        }
    }
}
