/*
 * Checks an upload before it starts. It sets operationType 3 and requires the chosen file to exist
 * under the user's local home; otherwise it shows a toast and finishes. A selection that is too
 * large also finishes the activity. Otherwise the user is asked about the network or the transfer
 * is confirmed.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.EsUtil;

import java.io.File;

class UploadClickListener2 implements View.OnClickListener {


    /**
     * the activity
     */
    private final EsUpLoadActivity activity;


    /**
     * Constructor
     *
     * @param activity the activity
     */
    UploadClickListener2(EsUpLoadActivity activity) {
        this.activity = activity;
    }


    /**
     * On click
     *
     * @param view the view
     */
    @Override
    public void onClick(View view) {

        activity.operationType = 3;
        // filePath is joined to the home directory by plain string concatenation, with no
        // separator added.
        File selectFile = new File(ESCommon.getInstance().getUserLocalHomeDir()
                + activity.filePath);

        if(selectFile.exists()) {

            // The size check covers all of selectedFiles, not only selectFile.
            if(EsUtil.isFileSizeLarge(activity.selectedFiles)) {
                Toast.makeText(activity, R.string.upload_size, Toast.LENGTH_SHORT).show();
                activity.finish();
            } else {

                // When checkNetworkAllowed is false, the total size is formatted with convertUnit
                // and passed to the no-wifi dialog with "check_wifi".
                if(!activity.checkNetworkAllowed()) {
                    String fileSize = activity.getString(R.string.check_file_size,
                            EsUtil.convertUnit(activity, EsUtil.getFileSize(activity.selectedFiles)));
                    activity.showNoWifiDialog("check_wifi", fileSize);
                } else {
                    activity.confirmTransfer();
                }
            }
        } else {
            Toast.makeText(activity, R.string.misiing_file, Toast.LENGTH_SHORT).show();
            activity.finish();
        }
    }
}
