/*
 * Launches remote desktop sessions. visit throttles repeated calls, gathers connection and display
 * options from the resource map, SettingsStore and ClientService into a Bundle, and passes it with
 * the registered RdpCallback to RdpSessionManager. It builds three kinds of request: a saved
 * desktop looked up by id, a remote-open document using storageid and filepath, and
 * application-style resources whose rctype comes from svc. The throttle state in callCount and
 * lastCallTime belongs to each instance, so the limit applies per RdpResource object.
 */
package com.garsadex.vpn.client.service.resource;

import android.content.Context;
import android.os.Bundle;

import com.garsadex.vpn.client.rdp.RdpCallback;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.config.RdpDesktopItem;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.SrapOptions;

import java.util.Map;

public class RdpResource extends BaseResource {
    private static final String TAG = "f";
    /**
     * Counts calls made since the current 15-second window opened; it is reset to zero when a new
     * window opens.
     */
    private int callCount;
    /**
     * Start time of the current window. Its initial zero means the first call always opens a new
     * window.
     */
    private long lastCallTime;
    private RdpCallback rdpCallback;

    public RdpResource() {
        this.rdpCallback = null;
        this.lastCallTime = 0;
        this.callCount = 0;
    }

    // Builds the RDP performance flags from the user's display settings.
    private void applyRdpPerformance(Bundle params) {
        SettingsStore settings = SettingsStore.getInstance();
        boolean smoothFont = settings.getBoolean("settings.rdpSmoothFont", false);
        boolean dragWindow = settings.getBoolean("settings.rdpDragWindow", false);
        boolean animation = settings.getBoolean("settings.rdpAnimation", false);
        boolean theming = settings.getBoolean("settings.rdpTheming", false);
        int performance;
        if (smoothFont) {
            // Example: smooth font off, drag window off, animation on and theming off give 96 | 2
            // = 98, then 98 | 9 = 107.
            performance = 224;
        } else {
            performance = 96;
        }
        if (!dragWindow) {
            performance |= 2;
        }
        if (!animation) {
            performance |= 4;
        }
        // Flags are added only for features the user turned off, and the theming value 9 is ORed
        // in last.
        params.putInt("rdpPerformance", !theming ? performance | 9 : performance);
    }

    // More than four requests within 15 seconds are rejected.
    private boolean isRequestTooFrequent() {
        // Trace: the first call opens a window and passes. The next four calls within 15 s raise
        // callCount to 4 and pass, and the sixth raises it to 5 and is rejected. Rejected calls
        // keep counting and do not move the window, so calls stay blocked until 15 s after the
        // window started.
        long currentTime = System.currentTimeMillis();
        if (currentTime - this.lastCallTime < 15000) {
            this.callCount++;
            if (this.callCount > 4) {
                // Every rejected call also fires onVisitThrottled on the registered callback.
                if (this.rdpCallback != null) {
                    this.rdpCallback.onVisitThrottled();
                }
                return true;
            }
        } else {
            this.callCount = 0;
            this.lastCallTime = currentTime;
        }
        return false;
    }

    @Override
    public boolean isSupported(Map resource) {
        // svc must be present. The remote app, shared desktop and virtual desktop services are
        // reported as unsupported here, but visit still sets an rctype for them when it is called
        // directly.
        String elementService = resource.get("svc").toString().toLowerCase();
        if (elementService == null) {
            return false;
        }
        if (elementService.equals("REMOTEAPP".toLowerCase())) {
            return false;
        }
        if (elementService.equals("SHAREDESK".toLowerCase())) {
            return false;
        }
        if (elementService.equals("VIRTUALDESK".toLowerCase())) {
            return false;
        }
        return true;
    }

    @Override
    public VisitResult visit(Context activity, Map resource) {
        // A throttled call returns failure before anything is read or launched.
        if (isRequestTooFrequent()) {
            return VisitResult.failure;
        }
        String svc = resource.get("svc").toString().toLowerCase();
        // In every branch, id must parse as an int; a non-numeric id makes visit throw
        // NumberFormatException.
        String id = resource.get("id").toString();
        String name = resource.get("name").toString();
        SettingsStore settings = SettingsStore.getInstance();
        ClientService clientService = ClientService.getInstance();
        Bundle params = new Bundle();
        params.putString("vpnUser", settings.getString("settings.userName", ""));
        params.putBoolean("showkeyboard", settings.getBoolean("settings.rdpAutoShowKeyBoard", false));
        params.putBoolean("autoreconn", settings.getBoolean("settings.rdpReconnect", false));
        params.putBoolean("autorotate", settings.getBoolean("settings.rdpAutoRotate", false));
        if (svc.equals("Terminal Service".toLowerCase())) {
            Log.d(TAG, "visit rdp desktop resource.");
            // The saved desktop item for this id supplies the address, port and display settings.
            RdpDesktopItem item = settings.getRdpDesktop(id);
            String userName = (String) resource.get("username");
            String password = (String) resource.get("password");
            // Credentials from the resource map take priority. Only when username is absent are
            // both the user name and password taken from the saved desktop, so a map with a
            // username but no password passes a null password.
            if (userName == null) {
                userName = item.getUserName();
                password = item.getPassword();
            }
            params.putInt("rctype", 1);
            params.putInt("rcid", Integer.parseInt(id));
            params.putString("rcname", item.getName());
            params.putString("ip", item.getIp());
            params.putInt("port", item.getPort());
            params.putString("username", userName);
            params.putString("password", password);
            params.putBoolean("autoresolution", item.isAutoResolution());
            params.putInt("arsize", item.getArSize());
            params.putInt("width", item.getWidth());
            params.putInt("height", item.getHeight());
            params.putInt("bpp", item.getBpp());
            params.putBoolean("console", item.isConsole());
            params.putString("domain", item.getDomain());
        } else if (svc.equalsIgnoreCase("REMOTEOPEN")) {
            Log.d(TAG, "visit rdp open documents resource.");
            params.putInt("rcid", Integer.parseInt(id));
            params.putString("rcname", name);
            params.putBoolean("autoresolution", ((Boolean) settings.getValue("settings.rdpAutoResolution", Boolean.valueOf(true))).booleanValue());
            // When the user has not set a scaling size, the default is 2 on large screens and 1
            // otherwise.
            params.putInt("arsize", settings.getInt("settings.rdpARSize", PasswordCipher.isLargeScreen() ? 2 : 1));
            params.putInt("width", ((Integer) settings.getValue("settings.rdpWidth", Integer.valueOf(0))).intValue());
            params.putInt("height", ((Integer) settings.getValue("settings.rdpHeight", Integer.valueOf(0))).intValue());
            params.putInt("bpp", ((Integer) settings.getValue("settings.rdpBpp", Integer.valueOf(16))).intValue());
            params.putInt("retaintime", (int) clientService.getRetainTime());
            params.putBoolean("reuse", clientService.isReuseEnabled());
            params.putInt("rctype", 5);
            // Document resources must carry a numeric storageid and a filepath; a missing key
            // throws.
            params.putInt("storageid", Integer.valueOf(resource.get("storageid").toString()).intValue());
            params.putString("filepath", resource.get("filepath").toString());
            android.util.Log.e(TAG, "SETTING_RDPOPEN = " + settings.getBoolean("settings.openRDP", false));
            params.putBoolean("useRdp", settings.getBoolean("settings.openRDP", false));
        } else {
            Log.d(TAG, "visit rdp application resource.");
            params.putInt("rcid", Integer.parseInt(id));
            params.putString("rcname", name);
            params.putBoolean("autoresolution", ((Boolean) settings.getValue("settings.rdpAutoResolution", Boolean.valueOf(true))).booleanValue());
            params.putInt("arsize", settings.getInt("settings.rdpARSize", PasswordCipher.isLargeScreen() ? 2 : 1));
            params.putInt("width", ((Integer) settings.getValue("settings.rdpWidth", Integer.valueOf(0))).intValue());
            params.putInt("height", ((Integer) settings.getValue("settings.rdpHeight", Integer.valueOf(0))).intValue());
            params.putInt("bpp", ((Integer) settings.getValue("settings.rdpBpp", Integer.valueOf(16))).intValue());
            params.putString("appparam", resource.get("app_path").toString());
            params.putInt("retaintime", (int) clientService.getRetainTime());
            params.putBoolean("reuse", clientService.isReuseEnabled());
            android.util.Log.e(TAG, "SETTING_RDPOPEN = " + settings.getBoolean("settings.openRDP", false));
            params.putBoolean("useRdp", settings.getBoolean("settings.openRDP", false));
            // svc values other than these three get no rctype in the Bundle and are only logged.
            if (svc.equals("SHAREDESK".toLowerCase())) {
                params.putInt("rctype", 3);
            } else if (svc.equals("REMOTEAPP".toLowerCase())) {
                params.putInt("rctype", 2);
            } else if (svc.equals("VIRTUALDESK".toLowerCase())) {
                params.putInt("rctype", 4);
            } else if (3 >= Log.level) {
                Log.log(TAG, "UnSuport RDP RC, svc is " + svc);
            }
        }
        params.putBoolean("clipboardIncoming", clientService.isClipboardIncomingAllowed());
        params.putBoolean("clipboardOutgoing", clientService.isClipboardOutgoingAllowed());
        params.putBoolean("soundplay", ((Boolean) settings.getValue("settings.rdpSndPlay", Boolean.valueOf(true))).booleanValue());
        params.putBoolean("soundrecord", ((Boolean) settings.getValue("settings.rdpSndRecord", Boolean.valueOf(false))).booleanValue());
        params.putBoolean("sdcardEnable", clientService.isSdcardEnabled());
        params.putBoolean("sdcardW2CEnable", clientService.isSdcardW2CEnabled());
        SrapOptions srapOptions = clientService.getSrapOptions();
        if (srapOptions != null) {
            params.putSerializable("srapOptions", srapOptions);
        }
        applyRdpPerformance(params);
        // Success is returned as soon as the request is handed to RdpSessionManager.
        RdpSessionManager.getInstance().visit(params, this.rdpCallback);
        return VisitResult.success;
    }

    /**
     * The same callback also receives onVisitThrottled for throttled visits.
     */
    public void setRdpCallback(RdpCallback rdpCallback) {
        // Null is accepted; visit then passes null on, and throttled calls notify no one.
        this.rdpCallback = rdpCallback;
    }
}
