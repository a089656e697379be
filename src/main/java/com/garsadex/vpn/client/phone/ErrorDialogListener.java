/*
 * Handles the OK button of an SMS send error alert. When finishOnClick is set, the activity's SMS
 * dialog is cancelled. SmsSendTask clears the flag only for an SMS sending error, where the alert
 * just closes.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;

class ErrorDialogListener implements DialogInterface.OnClickListener
{
    final SmsSendTask parentTask;

    final boolean finishOnClick;

    ErrorDialogListener(SmsSendTask parentTask, boolean finishOnClick)
    {
        this.parentTask = parentTask;
        this.finishOnClick = finishOnClick;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (this.finishOnClick)
        {
            this.parentTask.parent.activity.cancelSmsDialog();
        }
    }
}
