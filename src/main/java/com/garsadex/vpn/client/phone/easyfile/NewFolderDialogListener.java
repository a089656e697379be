/*
 * Handles the new-folder dialog's button. It checks the typed name, shows the loading dialog and
 * starts one of three worker threads, picked by activity type and viewMode, to create the folder.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;
import android.widget.EditText;

import com.garsadex.vpn.client.service.easyfile.EsUtil;

class NewFolderDialogListener implements DialogInterface.OnClickListener {


    /**
     * the activity which extend this listener
     */
    final EsBaseFileActivity activity;


    /**
     * the edit text
     */
    private final EditText editText;


    /**
     * Constructor
     *
     * @param activity the activity
     * @param editText the edit text
     */
    NewFolderDialogListener(EsBaseFileActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }


    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        // An empty field passes false to setDialogShowing and stops there.
        if(editText.getEditableText().toString().equals("")) {
            activity.setDialogShowing(dialogInterface, false);
        } else {

            activity.setDialogShowing(dialogInterface, true);

            String text = editText.getEditableText().toString();
            // Blanks are stripped only after the emptiness check. A name made only of spaces
            // passes that check, passes true, then returns here without creating a folder.
            text = EsUtil.removeBlankString(text);

            if(text.equals("")) {
                return;
            }
            // EsShareActivity is tested before viewMode; TypedNewFolderThread picks a cloud or
            // local manager from the destinationDir prefix.
            if(activity instanceof EsShareActivity) {
                activity.showLoadingDialog();
                new TypedNewFolderThread(NewFolderDialogListener.this, text).start();
            } else {
                // viewMode 4 always uses the cloud. viewMode 3 uses the cloud unless the activity
                // is an EsLocalFileActivity. Every other case goes to NewFolderThread and the
                // activity's own fileManager.
                if (activity.viewMode == 4 || (activity.viewMode == 3
                        && !(activity instanceof EsLocalFileActivity))) {

                    // An empty destinationDir returns here before the loading dialog is shown.
                    if(activity.destinationDir.equals("")) {
                        return;
                    }

                    activity.showLoadingDialog();
                    new CloudNewFolderThread(NewFolderDialogListener.this, text).start();
                } else {
                    activity.showLoadingDialog();
                    new NewFolderThread(NewFolderDialogListener.this, text).start();
                }
            }
        }
    }
}
