/*
 * Runs each APK download on its own thread, writing to a new file named with the download id and
 * start time. Progress and completion reach the listener through the main looper. download
 * registers a Task in the shared map under the object lock. cancelDownload and stopAll set the
 * task's volatile cancelled flag; the worker checks it between reads, and the main-thread callback
 * checks it again before reporting. Each run ends by posting one completion, and delivering it
 * removes the task from the map.
 */
package com.garsadex.vpn.client.service.appstore;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads APKs into Download/appstore on the shared storage, each on its own thread. Progress
 * and completion reach the listener on the UI thread; a cancelled download reports nothing.
 */
public class AppDownloader {
    private static final String TAG = "AppStore.AppDownloader";
    /** Progress is reported at most this often. */
    private static final long PROGRESS_INTERVAL_MILLIS = 200;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Running tasks by id. Entries leave through cancelDownload, stopAll, or finished when the
     * completion runs on the main thread.
     */
    private final Map<Long, Task> tasks = new HashMap<Long, Task>();
    private AppDownloadListener listener = null;
    /**
     * Ids count up from 1 for each instance of this class.
     */
    private long nextId = 1;

    public void setListener(AppDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the download and returns its id.
     */
    public synchronized long download(String url) {
        long id = nextId++;
        Task task = new Task(id, url);
        tasks.put(id, task);
        new Thread(task, "AppDownload-" + id).start();
        return id;
    }

    public synchronized void cancelDownload(long id) {
        Task task = tasks.remove(id);
        if (task != null) {
            task.cancelled = true;
        }
    }

    public synchronized void stopAll() {
        for (Task task : tasks.values()) {
            task.cancelled = true;
        }
        tasks.clear();
    }

    /** The task stays listed, and so can be cancelled, until its completion is delivered. */
    private synchronized void finished(long id) {
        tasks.remove(id);
    }

    private void post(final long id, final String path, final long current, final long total,
            final boolean done, final Task task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (done) {
                    finished(id);
                }
                // A cancelled task reports nothing, including progress queued before the cancel.
                // With no listener the downloaded file is kept but never reported.
                if (task.cancelled || listener == null) {
                    // Deletes a finished file whose cancel came after the worker set its path. For
                    // a cancel during the transfer, the worker has already deleted the partial
                    // file.
                    if (task.cancelled && path != null) {
                        new File(path).delete();
                    }
                    return;
                }
                if (done) {
                    listener.onDownloadComplete(id, path);
                } else {
                    listener.onProgressUpdate(id, current, total);
                }
            }
        });
    }

    private class Task implements Runnable {
        final long id;
        final String url;
        volatile boolean cancelled = false;

        Task(long id, String url) {
            this.id = id;
            this.url = url;
        }

        @Override
        public void run() {
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "appstore");
            File file = new File(dir, "app_" + id + "_" + System.currentTimeMillis() + ".apk");
            String path = null;
            HttpURLConnection conn = null;
            try {
                dir.mkdirs();
                conn = AppListManager.openConnection(url);
                // A non-200 reply goes to the catch below like any I/O error, so an uncancelled
                // download reports onDownloadComplete with a null path.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new java.io.IOException("HTTP " + conn.getResponseCode());
                }
                // This is -1 when the server sends no length. Progress then uses the bytes read so
                // far as the total, e.g. 49152 of 49152 after 49152 bytes.
                long total = conn.getContentLength();
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(file);
                byte[] buf = new byte[16384];
                long current = 0;
                long lastReport = 0;
                try {
                    // cancelled is checked before each read, so a cancel stops the transfer once
                    // the current read returns.
                    for (int n; !cancelled && (n = in.read(buf)) > 0;) {
                        out.write(buf, 0, n);
                        current += n;
                        long now = System.currentTimeMillis();
                        // lastReport starts at 0, so the first chunk is always reported and later
                        // ones at most every 200 ms.
                        if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                            lastReport = now;
                            post(id, null, current, total > 0 ? total : current, false, this);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (!cancelled) {
                    // A final full-progress update, because the throttle may have skipped the last
                    // chunks.
                    post(id, null, current, current, false, this);
                    path = file.getAbsolutePath();
                }
            } catch (Exception e) {
                Log.error(TAG, "download " + url + " fail", e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Removes the partial file after a cancel or error. The completion is still posted so
            // that finished drops the task from the map.
            if (path == null) {
                file.delete();
            }
            post(id, path, 0, 0, true, this);
        }
    }
}
