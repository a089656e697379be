package com.garsadex.vpn.client.service.appstore;

/**
 * One app of the store list. Status: 0 not installed, 1 installed, 2 update available, 3
 * downloading, 4 downloaded, 6 installed with another signature (install over it). The previous
 * status is the one a cancelled download or a removal goes back to.
 */
public class AppInfo {
    private final String appId;
    private final String name;
    private final String description;
    private final String version;
    final int versionCode;
    private final String size;
    private final String packageName;
    private final String signature;
    private final String iconUrl;
    private final String iconVersion;
    private final String downloadUrl;

    private int status = 0;
    private int previousStatus = 0;
    private long downloadId = -1L;
    private String apkPath;
    private float progress;

    AppInfo(String appId, String name, String description, String version, int versionCode,
            String size, String packageName, String signature, String iconUrl, String iconVersion,
            String downloadUrl) {
        this.appId = appId;
        this.name = name;
        this.description = description;
        this.version = version;
        this.versionCode = versionCode;
        this.size = size;
        this.packageName = packageName;
        this.signature = signature;
        this.iconUrl = iconUrl;
        this.iconVersion = iconVersion;
        this.downloadUrl = downloadUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    /** Display text of the download size, as the store gives it. */
    public String getSize() {
        return size;
    }

    public String getPackageName() {
        return packageName;
    }

    /** See AppManager.getSignature. */
    public String getSignature() {
        return signature;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getIconVersion() {
        return iconVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPreviousStatus() {
        return previousStatus;
    }

    public void setPreviousStatus(int previousStatus) {
        this.previousStatus = previousStatus;
    }

    /** -1 while no download runs. */
    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    /** Download progress from 0 to 1. */
    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
