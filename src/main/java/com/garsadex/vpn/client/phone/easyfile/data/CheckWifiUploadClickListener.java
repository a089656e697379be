/*
 * Handles a tool-popup action for one file: sets operation type 4, makes the file the only
 * selection, then checks size limit, free capacity, network permission and EsUtil.isAvailable in
 * that order. Passing every check confirms the transfer; a failed check shows a toast or dialog
 * instead, and the popup is dismissed in all branches.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.view.View;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;

class CheckWifiUploadClickListener implements View.OnClickListener {
    final EsToolView toolView;
    final ESFile file;

    CheckWifiUploadClickListener(EsToolView view, ESFile file) {
        toolView = view;
        this.file = file;
    }

    @Override
    public void onClick(View view) {
        toolView.operationType = 4;
        toolView.selectedFiles.clear();
        toolView.selectedFiles.add(file);
        // Size is checked first, so an oversized file never reaches the capacity check.
        if(EsUtil.isFileSizeLarge(toolView.selectedFiles)){
            Toast.makeText(toolView.appContext, R.string.upload_size, Toast.LENGTH_SHORT).show();
        } else if(EsUtil.capacityEnough(toolView.appContext, toolView.selectedFiles)){
            if(toolView.checkNetworkAllowed()) {
                if(!EsUtil.isAvailable(toolView.appContext)){
                    toolView.showCapacityDialog();
                } else {
                    toolView.confirmTransfer();
                }
            } else {
                // The no-Wi-Fi dialog text includes the selection's total size in readable units.
                String desc = toolView.appContext.getString(R.string.check_file_size, EsUtil.convertUnit(toolView.appContext, EsUtil.getFileSize(toolView.selectedFiles)));
                toolView.showNoWifiDialog("check_wifi", desc);
            }
        } else {
            Toast.makeText(toolView.appContext, R.string.capacity_enough, Toast.LENGTH_SHORT).show();
        }
        toolView.dismissToolPopup();
    }
}
