/*
 * Turns the extras of the policy status broadcast into one reportPolicyStatus call. The call goes
 * to the single callback field of the owning MdmManager, not to a list. Nothing is sent when that
 * field is null.
 */
package com.garsadex.vpn.client.service.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.garsadex.vpn.client.service.mdm.operation.MdmOperation;
import com.garsadex.vpn.client.service.utils.logger.Log;

/**
 * Hands the extras of the POLICY_STATUS broadcast to the policy status callback, if one is held.
 */
class MdmManager$PoicyStatusReceiver extends BroadcastReceiver {
    private final MdmManager manager;

    MdmManager$PoicyStatusReceiver(MdmManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The field is read once into a local, so the null check and the call below see the same
        // object even if the field changes in between.
        IPolicyStatusCallback callback = manager.mPolicyStatusCallback;
        if (callback == null) {
            return;
        }
        // Absent extras default to false and 0. A bare broadcast therefore reports a device and
        // app that are not invalid, no root, password format 0 and a last connection time of 0.
        try {
            // MdmOperation puts the password format as a long.
            callback.reportPolicyStatus(
                    intent.getBooleanExtra(MdmOperation.EXTRA_DEVICE_STATUS, false),
                    intent.getBooleanExtra(MdmOperation.EXTRA_ROOT_STATUS, false),
                    intent.getBooleanExtra(MdmOperation.EXTRA_APP_STATUS, false),
                    (int) intent.getLongExtra(MdmOperation.EXTRA_PASSWORD_FORMAT, 0L),
                    intent.getLongExtra(MdmOperation.EXTRA_LATEST_CONNECT, 0L));
        } catch (RemoteException e) {
            // A failing callback is only logged. The receiver does not clear the manager's field,
            // so the same callback is tried on the next broadcast.
            Log.warn("MdmManager", "policy status callback fail", e);
        }
    }
}
