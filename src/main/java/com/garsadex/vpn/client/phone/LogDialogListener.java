/*
 * Dialog button handler that, for any button, asks the LogActivity to show details of the last log
 * submission.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

class LogDialogListener implements DialogInterface.OnClickListener
{
    final LogActivity activity;
    
    LogDialogListener(LogActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) 
    {
        activity.showLastSubmitInfo();
    }
}
