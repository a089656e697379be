/*
 * Lists the cloud directory named by the activity's destinationDir on a worker thread, using a new
 * CloudFM that is given the activity as both constructor arguments.
 */
package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.CloudFM;

class CloudDirectoryListThread extends Thread {


    /**
     * the activity which extend this thread
     */
    private final EsUpLoadActivity activity;


    /**
     * Constructor
     *
     * @param activity the activity
     */
    CloudDirectoryListThread(EsUpLoadActivity activity) {
        this.activity = activity;
    }


    @Override
    public void run() {
        CloudFM cloudFM = new CloudFM(activity, activity);
        // init is called on the fresh instance before it lists anything.
        cloudFM.init();

        cloudFM.listDirectory(activity.destinationDir, true);
    }
}
