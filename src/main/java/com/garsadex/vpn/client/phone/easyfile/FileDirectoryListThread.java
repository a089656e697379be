package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.ESFile;

/**
 * Lists the given file's path through the activity's shared cloudFM, unlike
 * CloudDirectoryListThread, which builds its own.
 */
class FileDirectoryListThread extends Thread {


    /**
     * the activity
     */
    private final EsUpLoadActivity activity;


    /**
     * the file
     */
    private final ESFile file;


    /**
     * Constructor
     *
     * @param activity the activity
     * @param file the file
     */
    FileDirectoryListThread(EsUpLoadActivity activity, ESFile file) {
        this.activity = activity;
        this.file = file;
    }


    @Override
    public void run() {
        activity.cloudFM.listDirectory(file.getPath(), true);
    }
}
