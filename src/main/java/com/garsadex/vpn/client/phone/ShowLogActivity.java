/*
 * Displays the app's log files from internal storage in one text view. Creation shows
 * AndroidClient.log, and the two log buttons switch between the current and the old log.
 * readLogFile loads a whole file into memory before it is shown. After a crash or cipher failure,
 * launches go to the welcome screen unless the from_menu setting is true.
 */
package com.garsadex.vpn.client.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.utils.ProcessUtils;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ShowLogActivity extends Activity implements View.OnClickListener {

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Any other id, including the logcat button registered in onCreate, leaves conStr null and
        // so empties the text view. A read error also leaves it null.
        String conStr = null;
        try {
            switch (v.getId()) {
            case R.id.log_now_log:
                conStr = this.readLogFile("AndroidClient.log");
                break;
            case R.id.log_old_log:
                conStr = this.readLogFile("AndroidClient.old.log");
                break;
            default:
                break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        TextView tv = (TextView) this.findViewById(R.id.log_showLogTV);
        tv.setText(conStr);
    }

    /**
     * Field-level buffer and count, reused by every readLogFile call on this activity.
     */
    byte[] readBuffer = new byte[1024 * 8];

    int readCount = 0;

    /**
     * Returns null when the file does not exist. IOException is passed to the caller. Chunks
     * of up to 8 KB are collected and the whole file is decoded as UTF-8 at once.
     */
    private String readLogFile(String logName) throws IOException {
        File logFile = getFileStreamPath(logName);
        if (!logFile.exists()) {
            return null;
        }
        ByteArrayOutputStream logStr = new ByteArrayOutputStream();
        FileInputStream fis = this.openFileInput(logName);
        // The loop ends when read returns -1 at end of file.
        while ((readCount = fis.read(readBuffer)) > 0) {
            logStr.write(readBuffer, 0, readCount);
        }
        fis.close();
        return logStr.toString("utf-8");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Defaults to false when the setting has never been stored.
        Boolean fromMenu = (Boolean) SettingsStore.getInstance().get("from_menu", Boolean.valueOf(false));
        if (!fromMenu && (PasswordCipher.hasFailed() || ClientService.getInstance().isCrashed())) {
            super.onCreate(null);
            Log.error("ShowLogActivity", "EC has crash. so restart");
            ProcessUtils.openWelcomeActivity(this);
            return;
        }
        super.onCreate(savedInstanceState);

        if (fromMenu || !ClientService.getInstance().isCrashed()) {

            this.setContentView(R.layout.show_log);
            TextView tv = (TextView) this.findViewById(R.id.log_showLogTV);
            String allLog = "";

            try {
                // A missing file returns null, which shows an empty view. A read error keeps the
                // empty string.
                allLog = readLogFile("AndroidClient.log");
            } catch (IOException e) {
                e.printStackTrace();
            }

            tv.setText(allLog);
            Button logNowBtn = (Button) this.findViewById(R.id.log_now_log);
            Button logOldBtn = (Button) this.findViewById(R.id.log_old_log);
            Button logCatLogBtn = (Button) this.findViewById(R.id.log_logcat_log);
            logNowBtn.setOnClickListener(this);
            logOldBtn.setOnClickListener(this);
            logCatLogBtn.setOnClickListener(this);
        } else {

            Intent connIntent = new Intent(this, ConnectActivity.class);
            connIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(connIntent);

        }
    }

}
