/*
 * Runs MdmService's control messages on the looper the handler was created on. It holds the
 * service only weakly, so messages for a collected service are skipped. A failed start or resume
 * becomes a close message (code 2), sent back through the service's static handler.
 */
package com.garsadex.vpn.client.service.mdm;

import android.os.Handler;
import android.os.Message;

import com.garsadex.vpn.client.service.mdm.operation.MdmOperation;
import com.garsadex.vpn.client.service.utils.plist.PlistDict;

import java.lang.ref.WeakReference;

class MdmHandler extends Handler {
    private WeakReference mdmServiceRef;

    public MdmHandler(MdmService service) {
        this.mdmServiceRef = new WeakReference(service);
    }

    @Override
    public void handleMessage(Message message) {
        MdmService service = (MdmService) this.mdmServiceRef.get();
        if (service == null) {
            return;
        }
        switch (message.what) {
            // Code 0 falls through to the plain return, so a device-policy request does nothing
            // else. Codes 5 and 6, and any unlisted code, are ignored.
            case 0:
                MdmOperation.requestDevicePolicyNoActivity(service.getApplicationContext());
            case 5:
            case 6:
            default:
                return;
            case 1:
                if (!service.doService()) {
                    Message closeMessage = new Message();
                    closeMessage.what = 2;
                    MdmService.getHandler().sendMessage(closeMessage);
                }
                return;
            case 2:
                service.closeService();
                return;
            case 3:
                service.pauseService();
                return;
            case 4:
                if (!service.resumeService()) {
                    Message closeMessage = new Message();
                    closeMessage.what = 2;
                    MdmService.getHandler().sendMessage(closeMessage);
                }
                return;
            case 7:
                service.onUpdatePolicy(message.obj);
                return;
            case 8:
                service.onDeleteDevice((PlistDict) message.obj);
                return;
            // Code 9 leaves the switch and reaches the notification call below; every other case
            // returns first.
            case 9:
        }
        service.onNotification(message.obj);
    }
}
