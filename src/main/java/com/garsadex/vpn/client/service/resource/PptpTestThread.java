/*
 * Runs in the background to probe the PPTP detection address over HTTPS, using the server
 * endpoint's port and a 2000 ms timeout. Any response sets pptp_enable in SettingsStore.
 */
package com.garsadex.vpn.client.service.resource;

import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

final class PptpTestThread extends Thread {
    final ClientService clientService;

    PptpTestThread(ClientService clientService) {
        this.clientService = clientService;
    }

    @Override
    public void run() {
        try {
            String url = String.format("https://%s:%d", new Object[]{(String) this.clientService.getValue(3, "Other.pptp_detaddr"), Integer.valueOf(this.clientService.getServerEndpoint().getPort())});
            HttpConnect httpInfo = new HttpConnect();
            httpInfo.setTimeOut(2000);
            // A null response or any exception leaves pptp_enable unchanged; failures are only
            // logged.
            if (httpInfo.requestStringWithURL(url, null, "GET", null) != null) {
                Log.d("resource", "pptp test success!");
                SettingsStore.getInstance().put("pptp_enable", Boolean.valueOf(true));
            }
        } catch (Exception e) {
            Log.d("resource", "PPTP test error!" + e.getMessage());
        }
    }
}
