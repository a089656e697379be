/*
 * Refreshes the shown file list when a transfer result intent names a file in the current
 * directory or below it.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.garsadex.vpn.client.phone.easyfile.data.ResultListener;

class IntentRefreshListener implements ResultListener {


    /**
     * the activity who extend this listener
     */
    private final EsBaseFileActivity activity;


    /**
     * Constructor
     *
     * @param activity the activity :this listener belongs to
     */
    IntentRefreshListener(EsBaseFileActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onResult(Intent intent) {
        String filePath = intent.getStringExtra("file_path");
        // A missing transfer_type becomes -1, so no refresh happens; only type 2 is handled.
        int type = intent.getIntExtra("transfer_type", -1);

        if(null != filePath) {
            // refresh the list if the transferred file lies in the shown directory
            if(2 == type) {
                // The parent is the text before the last slash, e.g. "/a/b/c.txt" gives "/a/b".
                // When the only slash is at index 0 or there is none, the index is 0 or -1 and the
                // intent is skipped.
                int dirPosi = filePath.lastIndexOf("/");
                if(dirPosi >0) {
                    filePath = filePath.substring(0, dirPosi);
                    // startsWith also matches subdirectories: with current dir "/a", a parent of
                    // "/a/b" still triggers a refresh.
                    if(null != activity.fileManager &&
                            filePath.startsWith(activity.fileManager.getCurrentAbsoluteDir()) &&
                            null != activity.fileList &&
                            null != activity.fileList.getAdapter()) {
                        // The cast requires the list's adapter to be a HeaderViewListAdapter; the
                        // adapter it wraps is the one notified.
                        ListAdapter listAdapter = ((HeaderViewListAdapter)activity.fileList.getAdapter()).getWrappedAdapter();
                        ((BaseAdapter)listAdapter).notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
