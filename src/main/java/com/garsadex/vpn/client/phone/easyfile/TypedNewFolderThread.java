/*
 * Creates a folder in the activity's destinationDir on a worker thread, choosing a cloud or local
 * file manager from the path's prefix.
 */
package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.BaseFM;
import com.garsadex.vpn.client.service.easyfile.CloudFM;
import com.garsadex.vpn.client.service.easyfile.LocalFM;

class TypedNewFolderThread extends Thread {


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
    TypedNewFolderThread(NewFolderDialogListener listener, String folderName) {
        this.listener = listener;
        this.folderName = folderName;
    }


    @Override
    public void run() {
        BaseFM fm;
        // Paths starting with "/__cloud" get a CloudFM and "/__local" a LocalFM; any other path
        // returns without creating anything.
        if(listener.activity.destinationDir.startsWith("/__cloud")) {
            fm = new CloudFM(listener.activity, listener.activity);
        } else if(listener.activity.destinationDir.startsWith("/__local")) {
            fm = new LocalFM(listener.activity, listener.activity);
        } else {
            return;
        }
        // The new manager is initialized and set to destinationDir before newFolder is called.
        fm.init();
        fm.setCurrentAbsolutePath(listener.activity.destinationDir);
        fm.newFolder(folderName);
    }
}
