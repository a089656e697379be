package com.garsadex.vpn.client.phone.easyfile;

class DirectoryListThread extends Thread {


    /**
     * the activity which extend this thread
     */
    private final EsBaseFileActivity activity;


    /**
     * Constructor
     *
     * @param activity the activity
     */
    DirectoryListThread(EsBaseFileActivity activity) {
        this.activity = activity;
    }


    @Override
    public void run() {
        // Lists searchOriginDir rather than the current directory, with the listing flag set to
        // true.
        activity.fileManager.listDirectory(activity.searchOriginDir, true);
    }
}
