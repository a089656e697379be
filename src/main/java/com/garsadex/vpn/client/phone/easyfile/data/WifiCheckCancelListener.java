/*
 * Dialog button handler that clears the receiver's mayTransfer flag and saves the check_wifi
 * setting from the checkbox before closing the dialog.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.garsadex.vpn.client.service.easyfile.EsUtil;

class WifiCheckCancelListener implements DialogInterface.OnClickListener {
    final EsTransferBroadReciver transferReceiver;
    final CheckBox checkBox;

    WifiCheckCancelListener(EsTransferBroadReciver receiver, CheckBox checkBox) {
        transferReceiver = receiver;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        transferReceiver.mayTransfer = false;
        // A checked box stores 0 and an unchecked one stores 1.
        int value = checkBox.isChecked() ? 0 : 1;
        EsUtil.putConfig(transferReceiver.context, "check_wifi" ,
                                value);//0 disable, 1 enable
        dialog.dismiss();
    }
}
