/*
 * Screen with three buttons: export the app log to a zip file on external storage, upload it, or
 * open ShowLogActivity to view it. Export and upload each show the shared progressDialog and run
 * an AsyncTask, LogPrepareTask or LogUploadTask, that receives this activity. Result messages are
 * managed dialogs keyed 1 to 6, two of which read packedLogName and submitId. The last submission
 * id and time are kept in this activity's preferences and shown under the log tip, and a debug
 * checkbox reflects the current log level.
 */
package com.garsadex.vpn.client.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.utils.ProcessUtils;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogActivity extends Activity implements View.OnClickListener
{
    /**
     * Static, so every instance of this activity shares it; each start method replaces it before
     * showing a new spinner.
     */
    static ProgressDialog progressDialog;
    String packedLogName = null;
    /**
     * Shown in the submit-success message; startSendLog resets it to empty before each upload.
     */
    String submitId = "";
    /**
     * Status codes that exportLogFile writes into status[0]: -2 when creating or exporting the
     * file fails, -1 when storage is not mounted, and 0 on success.
     */
    int failCode = -2;
    int noStorageCode = -1;
    private int successCode = 0;

    /**
     * Returns the text after the first "[BUGID] " marker, or null when the marker is absent or
     * nothing follows it. For "ok [BUGID] 123" the marker is at index 3, and 3 < 14 - 8, so "123"
     * is returned. For "[BUGID] " alone the test 0 < 0 fails and null comes back.
     */
    String extractBugId(String s)
    {
        int i = s.indexOf("[BUGID] ");
        if (-1 != i && i < s.length() - "[BUGID] ".length())
        {

            return s.substring(i + "[BUGID] ".length());

        }
        return null;
    }

    /**
     * Writes the log to a new zip named androidLog_ plus the current time to the second, and
     * returns its path, or null on any failure. The outcome code goes into status[0], so the
     * caller must pass an array with at least one element.
     */
    String exportLogFile(int[] status)
    {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        Calendar c = Calendar.getInstance();
        String datestr = dateFormatter.format(c.getTime());
        String filename = String.format("androidLog_%s.zip", datestr);
        String extendPath = "";
        File logFile = null;
        String logPath = "";
        String extendState = Environment.getExternalStorageState();
        Log.d("Log", String.format("external storage state:%s.", extendState));
        if (extendState.equals(Environment.MEDIA_MOUNTED))
        {
            Log.d("Log", "begin to export log.");
            // Prefers the app's own external files directory and falls back to the storage root
            // only when that path string is empty.
            extendPath = getExternalFilesDir(null).toString();

            if ((extendPath.isEmpty()))
            {
                extendPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            logFile = new File(extendPath + File.separator + filename);
            // A file of the same name, as when two exports land in the same second, is not created
            // again; Log.exportTo is simply given the existing file.
            if (!logFile.exists())
            {
                try
                {
                    if (!logFile.createNewFile())
                    {
                        status[0] = failCode;
                        return null;
                    }
                }
                catch (IOException e)
                {
                    status[0] = failCode;
                    e.printStackTrace();
                    return null;
                }

            }
            logPath = logFile.toString();
            Log.d("Log", String.format("export path name:%s.", logPath));
            try
            {
                Log.exportTo(logFile);
            }
            catch (IOException e)
            {
                Log.w("Log", "fail to export log:IOException.", e);
                e.printStackTrace();
                status[0] = failCode;
                return null;
            }
            // status[0] is set to success only after exportTo returns without error.
            status[0] = successCode;
        }
        else
        {
            Log.w("Log", "can not opration sdcard");
            status[0] = noStorageCode;
            logPath = null;
        }
        return logPath;
    }

    /**
     * Builds an info dialog that cannot be cancelled and has one OK button; the null listener
     * means OK just dismisses it.
     */
    private Dialog createMessageDialog(String message)
    {
        AlertDialog.Builder builder;
        AlertDialog alert;
        builder = new AlertDialog.Builder(this);

        alert = builder.setTitle(R.string.log_dialog_title).setIcon(android.R.drawable.ic_dialog_info).setMessage(message).setCancelable(false).setPositiveButton(R.string.ok, null).create();

        return alert;
    }

    /**
     * The spinner cannot be cancelled, so it stays up while the export runs.
     */
    private void startExportLog()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("");
        progressDialog.setMessage(this.getString(R.string.log_exporting));
        progressDialog.setCancelable(false);
        progressDialog.show();

        new LogPrepareTask(this).execute(new Void[0]);
    }

    /**
     * Checks the storage state before doing any work and shows dialog 5 if storage is not mounted.
     * Unlike export, this spinner can be cancelled, and its TaskCancelListener is given the upload
     * task.
     */
    private void startSendLog()
    {
        submitId = "";

        String state = Environment.getExternalStorageState();
        Log.d("Log", String.format("external storage state:%s.", state));
        if (!state.equals(Environment.MEDIA_MOUNTED))
        {
            showDialog(5);
            Log.w("Log", "can not opration sdcard");
            return;
        }

        AsyncTask task = new LogUploadTask(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("");
        progressDialog.setMessage(this.getString(R.string.log_submiting));
        progressDialog.setOnCancelListener(new TaskCancelListener(this, task));
        progressDialog.show();

        task.execute(new Void[0]);
    }

    /**
     * Stores the trimmed id and today's date, in DateFormat style 2 (MEDIUM), under the keys that
     * showLastSubmitInfo reads. commit writes synchronously.
     */
    final void saveLastSubmitId(String submitId)
    {
        DateFormat dateFormat = DateFormat.getDateInstance(2);
        String submitTime = dateFormat.format(new Date());

        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putString("Log.lastId", submitId.trim());
        editor.putString("Log.lastTime", submitTime);
        editor.commit();
    }

    /**
     * Resets the text to the log tip, then appends either the first-time note, when no id was ever
     * saved, or "id / time".
     */
    final void showLastSubmitInfo()
    {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        String submitId = pref.getString("Log.lastId", null);
        String time = pref.getString("Log.lastTime", "");

        TextView txtAbout = (TextView) findViewById(R.id.about_aboutTV);
        txtAbout.setText(R.string.log_tip);

        CharSequence cs = null;
        if (null == submitId)
        {
            cs = getText(R.string.log_first_time);
        }
        else
        {
            cs = String.format("%s / %s\n", submitId, time);
        }
        txtAbout.append(cs);
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.log_btnExportLog:
                startExportLog();
                break;
            case R.id.log_btnSendLog:
                startSendLog();
                break;
            case R.id.log_btnShowLog:
                startActivity(new Intent(this, ShowLogActivity.class));
                break;
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {

        // The from_menu setting skips the restart check. The screen hands off to the welcome
        // activity without building its layout only when from_menu is false and either the cipher
        // needs a restart or the service has crashed.
        Boolean bFromMenu = (Boolean) SettingsStore.getInstance().get("from_menu", false);
        if ((!bFromMenu) && ((PasswordCipher.needsRestart()) || (ClientService.getInstance().isCrashed())))
        {
            super.onCreate(null);
            Log.w("LogActivity", "EC has crash. so restart");
            ProcessUtils.openWelcomeActivity(this);

        }
        else
        {

            super.onCreate(savedInstanceState);

            if ((!bFromMenu) && (ClientService.getInstance().isCrashed()))
            {

                Intent intent = new Intent(this, ConnectActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
            else
            {

                // isChild is true when this activity is embedded in a parent such as a tab host.
                // The parent then shows the title, so the fake title view is hidden. Standalone,
                // the window title is removed before setContentView and the fake title stays.
                boolean TabActivityChild = isChild();

                if (!TabActivityChild)
                {
                    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    getWindow().setBackgroundDrawableResource(R.drawable.bg_white);
                    setTitle(null);
                    setContentView(R.layout.log);
                }
                else
                {
                    setContentView(R.layout.log);
                    findViewById(R.id.fake_title).setVisibility(View.GONE);

                    setTitle(R.string.log_title);
                }

                Button btnExport = (Button) findViewById(R.id.log_btnExportLog);
                Button btnSend = (Button) findViewById(R.id.log_btnSendLog);
                Button btnShow = (Button) findViewById(R.id.log_btnShowLog);

                btnExport.setOnClickListener(this);
                btnSend.setOnClickListener(this);
                btnShow.setOnClickListener(this);

                CheckBox cbDebug = (CheckBox) findViewById(R.id.bt_debug);

                // The box starts checked only when Log.getLogLevel returns 1; DebugCheckedListener
                // handles later changes.
                int i = Log.getLogLevel(getApplicationContext());
                cbDebug.setChecked(i == 1);

                cbDebug.setOnCheckedChangeListener(new DebugCheckedListener(this));

                showLastSubmitInfo();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Ids 1 and 2 report upload failure and success, 3 and 4 packing success and failure, 5 an
        // unmounted card and 6 a missing log file; other ids give null. Only dialog 2 has a
        // listener on its OK button.
        Dialog dialog = null;
        switch (id)
        {
            case 6:
                dialog = createMessageDialog(getString(R.string.log_no_log_file));
                break;
            case 5:
                dialog = createMessageDialog(getString(R.string.log_write_sdcard_fail));
                break;
            case 4:
                dialog = createMessageDialog(getString(R.string.log_pack_fail));
                break;
            case 3:
                dialog = createMessageDialog(String.format(getString(R.string.log_pack_success), new Object[]{packedLogName}));
                break;
            case 1:
                dialog = createMessageDialog(getString(R.string.log_submit_fail));
                break;
            case 2:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.log_dialog_title).setIcon(android.R.drawable.ic_dialog_info).setMessage(getString(R.string.log_submit_success, new Object[]{submitId})).setCancelable(false).setPositiveButton(R.string.ok, new LogDialogListener(this)).create();
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Managed dialogs are built once per id and reused, so dialog 2's message is rebuilt here
        // each time to show the current submitId.
        switch (id)
        {
            case 2:
                ((AlertDialog) dialog).setMessage(getString(R.string.log_submit_success, new Object[]{submitId}));
        }
    }
}
