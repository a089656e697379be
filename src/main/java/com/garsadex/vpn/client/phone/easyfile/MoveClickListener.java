/*
 * Puts the activity into move mode when move is tapped. It closes morePopup, copies the adapter's
 * selection into selectedFiles, switches to mode 3, and labels the operation bar with move texts
 * and the current directory. It then sets that directory as the destination and operationType 2.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;

class MoveClickListener implements View.OnClickListener {


    /**
     * activity
     */
    private final EsBaseFileActivity activity;


    /**
     * Constructor
     *
     * @param activity activity
     */
    MoveClickListener(EsBaseFileActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(View view) {

        if(activity.morePopup != null && activity.morePopup.isShowing()) {
            activity.morePopup.dismiss();
        }

        // Clearing first keeps files from an earlier operation out of the list being moved.
        activity.selectedFiles.clear();

        activity.selectedFiles.addAll(activity.fileListAdapter.getSelectedFiles());

        activity.switchMode(3);

        activity.operationName.setText(R.string.move_file);
        // Requires at least one selected file; the first file's name fills the operater_info
        // format.
        String operationInfo = activity.getString(R.string.operater_info,
                ((ESFile) activity.fileListAdapter.getSelectedFiles().get(0)).getName());
        // The selection size is appended after the formatted text, e.g. prefix + 2 + move_action
        // text.
        operationInfo = operationInfo + activity.fileListAdapter.getSelectedFiles().size() +
                activity.getString(R.string.move_action);
        activity.fileName.setText(operationInfo);
        activity.operationOk.setText(R.string.move_opeater);

        activity.fileDir.setText(ESCommon.getInstance().displayPathFromAbsolutePath(
                activity, activity.fileManager.getCurrentAbsoluteDir(), R.string.file_local,
                R.string.file_private, R.string.file_public));
        // The destination starts at the source directory until the user navigates elsewhere.
        activity.savedPath = activity.fileManager.getCurrentAbsoluteDir();
        activity.destinationDir = activity.savedPath;
        activity.operationType = 2;
    }
}
