/*
 * Sorts by the activity's sortType on a worker thread.
 */
package com.garsadex.vpn.client.phone.easyfile;

class SortThread extends Thread {


    /**
     * the activity which extend this thread
     */
    private final EsBaseFileActivity activity;


    /**
     * Constructor
     *
     * @param activity the activity
     */
    SortThread(EsBaseFileActivity activity) {
        this.activity = activity;
    }


    @Override
    public void run() {
        // pendingFiles are sorted as a search list only when showingSearchResults and searching
        // are both true; otherwise the current directory is sorted.
        if (activity.showingSearchResults && activity.searching) {
            activity.fileManager.sortSearchList(activity.pendingFiles,
                    activity.sortType);
        } else {
            activity.fileManager.sortDirectory(activity.sortType);
        }
    }
}
