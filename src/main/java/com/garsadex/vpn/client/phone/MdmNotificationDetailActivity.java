/*
 * Shows the date and message of one MDM notification, taken from the "extras.date" and
 * "extras.message" extras that MdmNotificationActivity puts on its intent. As on the other
 * screens, a crashed client service or a cipher needing a restart sends the user to the welcome
 * activity instead.
 */
package com.garsadex.vpn.client.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.utils.ProcessUtils;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.logger.Log;

public class MdmNotificationDetailActivity extends Activity
{
    public void onCreate(Bundle savedInstanceState)
    {
        if ((ClientService.getInstance().isCrashed()) || (PasswordCipher.needsRestart()))
        {
            // super.onCreate(null) is still required, and it discards saved state before the
            // hand-off.
            super.onCreate(null);
            Log.w("MdmNotificationDetailActivity", "EC has crash. so restart");
            ProcessUtils.openWelcomeActivity(this);
        }
        else
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.mdm_notification_detail);
            setTitle(R.string.mdm_notification_detail_title);

            Intent intent = getIntent();
            if (intent != null)
            {
                Bundle bundle = intent.getExtras();
                String date = bundle.getString("extras.date");
                // Each field is filled only when its extra is present; otherwise the layout's own
                // text stays.
                if (date != null)
                {
                    TextView dateTextView = (TextView) findViewById(R.id.notify_detail_date);
                    dateTextView.setText(date);
                }

                String message = bundle.getString("extras.message");

                if (message != null)
                {
                    TextView messageTextView = (TextView) findViewById(R.id.notify_detail_message);
                    messageTextView.setText(message);
                }
            }
        }
    }
}
