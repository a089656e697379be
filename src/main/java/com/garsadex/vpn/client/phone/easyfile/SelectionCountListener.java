/*
 * Keeps the selection bar in step with the adapter. It writes the selected/total counter, turns
 * operation controls on or off, and switches the select-all background between clear-all and
 * select-all drawables.
 */
package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.easyfile.data.SelectionChangeListener;
import com.garsadex.vpn.client.service.easyfile.ESFile;

class SelectionCountListener implements SelectionChangeListener{


    /**
     * the activity which extend this listener
     */
    private final EsBaseFileActivity activity;


    /**
     * Constructor
     *
     * @param activity the activity
     */
    SelectionCountListener(EsBaseFileActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onSelectionChanged(int selected, int total) {

        if(total > 0) {

            // E.g. 2 selected of 7 shows "2/7".
            activity.checkCount.setText(selected + "/" + total);
            if(selected > 0) {

                // Operations are enabled first; the loop then turns off download and upload if any
                // selected file is a directory, stopping at the first one found.
                activity.setOperationEnabled(true);
                // directories can be neither downloaded nor uploaded
                for(int i=0; i<activity.fileListAdapter.getSelectedFiles().size(); i++) {
                    if(((ESFile) activity.fileListAdapter.getSelectedFiles().get(i)).isDirectory()) {
                        activity.downloadMenu.setEnabled(false);
                        activity.uploadMenu.setEnabled(false);
                        break;
                    }
                }
                activity.selectAll.setBackgroundResource(R.drawable.es_clean_all);
            } else {

                activity.setOperationEnabled(false);
                activity.selectAll.setBackgroundResource(R.drawable.es_select_all);
            }
        } else {

            // When total is 0 or less, the counter shows "0/0" whatever selected holds.
            activity.checkCount.setText("0/0");
            activity.setOperationEnabled(false);
            activity.selectAll.setBackgroundResource(R.drawable.es_select_all);
        }
    }
}
