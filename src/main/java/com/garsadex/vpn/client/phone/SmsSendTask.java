/*
 * Requests an SMS code in the background and updates the obtain button from the result.
 * onPreExecute disables the clicked view, and doInBackground calls the SMS client. On result 0,
 * onPostExecute starts a resend countdown. Any other result maps to an alert message and
 * re-enables the view.
 */
package com.garsadex.vpn.client.phone;

import android.os.AsyncTask;
import android.view.View;

import com.garsadex.vpn.client.service.auth.SmsAuthClient;
import com.garsadex.vpn.client.service.settings.SettingsStore;

class SmsSendTask extends AsyncTask<Void, Void, Integer>
{
    final SmsObtainClickListener parent;

    final View view;

    private SmsAuthClient authHelper;

    SmsSendTask(SmsObtainClickListener parent, View view)
    {
        this.authHelper = new SmsAuthClient();
        this.parent = parent;
        this.view = view;
    }

    @Override
    protected Integer doInBackground(Void... params)
    {
        return this.authHelper.sendSmsCode();
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        if (0 == result)    // SMS code sent.
        {
            // The countdown start comes from settings.sms.countdown, or 30 when unset; parseInt
            // throws NumberFormatException if the value is not a number.
            String str = (String) SettingsStore.getInstance().get("settings.sms.countdown");

            if (null == str)
            {
                this.parent.activity.smsCountdown = 30;
            }
            else
            {
                this.parent.activity.smsCountdown = Integer.parseInt(str);
            }

            // The tag carries the starting count, and the view stays disabled in this branch.
            view.setTag(this.parent.activity.smsCountdown);
            view.setEnabled(false);

            // Change button text style and activate countdown.
            this.parent.button.setText(this.parent.activity.getString(R.string.sms_auth_obtain_again) +
                    "(" + this.parent.activity.smsCountdown + ")");
            ButtonCountdownTask btnTask = new ButtonCountdownTask(this.parent.activity, this.parent.button);
            // The first tick comes after 1000 ms, then one tick every 1000 ms on the shared timer.
            this.parent.timer.schedule(btnTask, 1000, 1000);
            // Send time is recorded in milliseconds since the epoch.
            this.parent.activity.smsSentTime = System.currentTimeMillis();
        }
        else
        {
            // Unrecognised codes keep this generic message and cancel the SMS dialog when the
            // alert is dismissed; for example, result 4 shows the IP-locked message and cancels it
            // too.
            int nMsgId = R.string.sms_auth_obtain_fail;
            boolean cancel = true;

            switch(result)
            {
                case -1:        // Timed out.
                    nMsgId = R.string.auth_error_timeout;
                    break;

                case 1:         // Main authentication missing.
                    nMsgId = R.string.sms_auth_main_auth_miss;
                    break;

                case 2 :        // SMS sending error.
                    nMsgId = R.string.sms_auth_send_error;
                    // Only this case leaves the SMS dialog open after the alert is dismissed.
                    cancel = false;
                    break;

                case 3:         // User name locked.
                    nMsgId = R.string.sms_auth_user_locked;
                    break;

                case 4:         // IP address locked.
                    nMsgId = R.string.sms_auth_ip_locked;
                    break;
            }

            this.parent.activity.showAlert(this.parent.activity.getString(R.string.info),
                    this.parent.activity.getString(nMsgId), android.R.drawable.ic_dialog_alert,
                    new ErrorDialogListener(this, cancel));
            // Re-enabled on every failure, so another send can be requested at once.
            view.setEnabled(true);
        }
    }

    @Override
    protected void onPreExecute()
    {
        view.setEnabled(false);
    }
}
