/*
 * Puts the activity into copy mode when copy is tapped. It closes morePopup if shown, copies the
 * adapter's current selection into selectedFiles, switches to mode 3, and fills the operation bar
 * with copy texts and the current directory. It then records that directory as the paste target
 * and sets operationType 1.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;

class CopyClickListener implements View.OnClickListener {


    /**
     * the activity which listens
     */
    private final EsBaseFileActivity activity;


    /**
     * Constructor
     *
     * @param activity the activity
     */
    CopyClickListener(EsBaseFileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if(activity.morePopup != null && activity.morePopup.isShowing()) {
            activity.morePopup.dismiss();
        }
        // Clearing before addAll makes selectedFiles hold only this selection, not files left from
        // an earlier operation.
        activity.selectedFiles.clear();
        activity.selectedFiles.addAll(activity.fileListAdapter.getSelectedFiles());
        activity.switchMode(3);

        activity.operationName.setText(R.string.copy_file);

        // get(0) requires at least one selected file; the first file's name goes into the
        // operater_info format.
        String operationInfo = activity.getString(R.string.operater_info,
                ((ESFile) activity.fileListAdapter.getSelectedFiles().get(0)).getName());
        // The count is appended after the formatted text, e.g. prefix + 3 + copy_action text for
        // three files.
        operationInfo = operationInfo + activity.fileListAdapter.getSelectedFiles().size() +
                activity.getString(R.string.copy_action);
        activity.fileName.setText(operationInfo);
        activity.operationOk.setText(R.string.paste_opeater);
        activity.fileDir.setText(ESCommon.getInstance().displayPathFromAbsolutePath(
                activity, activity.fileManager.getCurrentAbsoluteDir(), R.string.file_local,
                R.string.file_private, R.string.file_public));
        // savedPath and destinationDir both start at the directory where the copy began.
        activity.savedPath = activity.fileManager.getCurrentAbsoluteDir();
        activity.destinationDir = activity.savedPath;
        activity.operationType = 1;
    }
}
