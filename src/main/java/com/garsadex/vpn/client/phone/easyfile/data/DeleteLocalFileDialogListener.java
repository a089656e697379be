/*
 * Dialog confirmation that deletes the local copy of the first listed file, then runs the
 * capacity, network-permission and availability checks on the whole list, ending in
 * confirmTransfer, a capacity or no-Wi-Fi dialog, or a toast. Unlike the tool-popup upload
 * handlers it checks no size limit and dismisses no popup.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;

import java.io.File;
import java.util.ArrayList;

class DeleteLocalFileDialogListener implements DialogInterface.OnClickListener {
    final EsToolView toolView;
    final ArrayList files;
    final Context context;

    DeleteLocalFileDialogListener(EsToolView view, ArrayList list, Context context) {
        toolView = view;
        files = list;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //delete local file and start the transfer
       String p = ((ESFile)files.get(0)).getName();
       // Only the name is used, so a file named a.txt maps to <local home>/__local/a.txt whatever
       // its own path is.
       p = ESCommon.getInstance().getUserLocalHomeDir() + "/__local"
                        + File.separator + p;
       // The result of delete is ignored; the checks below run either way.
       new File(p).delete();

       if(EsUtil.capacityEnough(context, files)){
           if(toolView.checkNetworkAllowed()) {
               if(!EsUtil.isAvailable(context)){
                   toolView.showCapacityDialog();
               } else {
                   toolView.confirmTransfer();
               }
           }else {
               String desc = context.getString(R.string.check_file_size, EsUtil.convertUnit(context, EsUtil.getFileSize(files)));
               toolView.showNoWifiDialog("check_wifi", desc);
           }
       } else {
           Toast.makeText(context, R.string.capacity_enough,
                                   Toast.LENGTH_SHORT).show();
       }
    }
}
