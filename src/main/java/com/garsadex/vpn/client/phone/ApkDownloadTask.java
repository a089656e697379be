package com.garsadex.vpn.client.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK to path with progress on DownloadApkActivity, then hands it to the
 * package installer if it is this app's own package.
 */
class ApkDownloadTask extends AsyncTask<Void, Integer, File> {
    final DownloadApkActivity activity;
    final String url;
    final String path;
    /**
     * Set when the task has ended, so the activity starts a new download when shown again.
     */
    public boolean finished = false;

    ApkDownloadTask(DownloadApkActivity activity, String url, String path) {
        this.activity = activity;
        this.url = url;
        this.path = path;
    }

    @Override
    protected void onPreExecute() {
        activity.progressBar.setMax(100);
        onProgressUpdate(0);
    }

    /**
     * Returns the file, or null when the download failed or was cancelled; a partial file is
     * deleted.
     */
    @Override
    protected File doInBackground(Void... params) {
        File file = new File(path);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            int length = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    out.write(buffer, 0, n);
                    done += n;
                    // The size is unknown without Content-Length, so the bar then stays at 0.
                    if (length > 0) {
                        publishProgress((int) (done * 100 / length));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!isCancelled()) {
                return file;
            }
        } catch (IOException e) {
            Log.error(DownloadApkActivity.logTag, "download apk fail: " + url, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        file.delete();
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        activity.progressBar.setProgress(values[0]);
        activity.statusText.setText(activity.getString(R.string.download_apk_progress, values[0]));
    }

    @Override
    protected void onPostExecute(File file) {
        finished = true;
        if (file == null) {
            activity.statusText.setText(R.string.download_apk_fail);
            return;
        }
        if (!activity.verifyPackage(file)) {
            file.delete();
            activity.statusText.setText(R.string.download_apk_invalid);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Back cancels the download and closes the screen.
     */
    @Override
    protected void onCancelled() {
        finished = true;
        activity.finish();
    }
}
