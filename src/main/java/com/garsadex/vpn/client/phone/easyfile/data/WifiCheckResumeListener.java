/*
 * Dialog button handler that saves the check_wifi setting from the checkbox, clears the receiver's
 * mayTransfer flag and resumes all last transfer tasks through TransferFM before closing the
 * dialog.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.TransferFM;

class WifiCheckResumeListener implements DialogInterface.OnClickListener {
    final EsTransferBroadReciver transferReceiver;
    final CheckBox checkBox;

    WifiCheckResumeListener(EsTransferBroadReciver receiver, CheckBox checkBox) {
        transferReceiver = receiver;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int value = checkBox.isChecked() ? 0 : 1;
        EsUtil.putConfig(transferReceiver.context, "check_wifi",
                                value);//0 disable, 1 enable
        transferReceiver.mayTransfer = false;
        // initContext is chained before resumeLastAllTask, so the manager gets the receiver's
        // context first.
        TransferFM.getInstance().initContext(transferReceiver.context).resumeLastAllTask();
        dialog.dismiss();
    }
}
