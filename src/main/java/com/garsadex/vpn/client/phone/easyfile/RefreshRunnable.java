package com.garsadex.vpn.client.phone.easyfile;

class RefreshRunnable implements Runnable {


    /**
     * the timer task which belongs to
     */
    private final RefreshTimerTask2 timerTask;


    /**
     * Constructor
     *
     * @param timerTask the task
     */
    RefreshRunnable(RefreshTimerTask2 timerTask) {
        this.timerTask = timerTask;
    }


    @Override
    public void run() {
        // Runs on the UI thread, where RefreshTimerTask2 posts it.
        timerTask.activity.updateProgramIcon();
    }
}
