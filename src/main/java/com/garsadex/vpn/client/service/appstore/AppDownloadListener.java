package com.garsadex.vpn.client.service.appstore;

/**
 * Download events of AppDownloader, delivered on the UI thread.
 */
public interface AppDownloadListener {

    /**
     * path is the downloaded file, or null when the download failed.
     */
    void onDownloadComplete(long downloadId, String path);

    void onProgressUpdate(long downloadId, long current, long total);
}
