package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.CloudFM;

/**
 * Always creates the folder through a new CloudFM, which is initialised and pointed at
 * destinationDir first. It is chosen for view mode 4, or mode 3 off the local screen.
 */
class CloudNewFolderThread extends Thread {


    /**
     * the listener which belongs to
     */
    private final NewFolderDialogListener listener;


    /**
     * the folder name
     */
    private final String folderName;


    /**
     * Constructor
     *
     * @param listener  the listener
     * @param folderName the name
     */
    CloudNewFolderThread(NewFolderDialogListener listener, String folderName) {
        this.listener = listener;
        this.folderName = folderName;
    }


    @Override
    public void run() {
        CloudFM cloudFM = new CloudFM(listener.activity, listener.activity);
        cloudFM.init();
        cloudFM.setCurrentAbsolutePath(listener.activity.destinationDir);
        cloudFM.newFolder(folderName);
    }
}
