package com.garsadex.vpn.client.phone.easyfile;

import java.util.TimerTask;

class RefreshTimerTask2 extends TimerTask {


    /**
     * the activity which extend this task
     */
    final EsBaseFileActivity activity;


    /**
     * Constructor
     *
     * @param activity the activity
     */
    RefreshTimerTask2(EsBaseFileActivity activity) {

        this.activity = activity;
    }


    @Override
    public void run() {
        // Timer threads must not touch views, so the refresh is posted to the UI thread.
        activity.runOnUiThread(new RefreshRunnable(this));
    }
}
