/*
 * Handles the rename dialog's confirm button. An empty field passes false to setDialogShowing;
 * otherwise the stripped name is handed to a RenameThread, which renames the first selected file.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;
import android.widget.EditText;

import com.garsadex.vpn.client.service.easyfile.EsUtil;

class RenameDialogListener implements DialogInterface.OnClickListener {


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
    RenameDialogListener(EsBaseFileActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }


    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        if(editText.getEditableText().toString().equals("")) {
            activity.setDialogShowing(dialogInterface, false);
        }else {
            activity.setDialogShowing(dialogInterface, true);
            String text = editText.getEditableText().toString();
            // removeBlankString runs after the emptiness check, so input made only of blanks
            // returns here with no rename and no loading dialog.
            text = EsUtil.removeBlankString(text);

            if(text.equals("")) {
                return;
            }

            // The loading dialog appears before the thread starts; RenameThread reads the
            // selection when it runs, not here.
            activity.showLoadingDialog();
            new RenameThread(RenameDialogListener.this, text).start();
        }
    }
}
