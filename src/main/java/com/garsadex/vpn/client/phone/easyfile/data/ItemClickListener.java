/*
 * Row click handler that reads the position tag and passes that ESFile and its position to the
 * activity's onFileItemClick; null entries are skipped.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.view.View;

import com.garsadex.vpn.client.service.easyfile.ESFile;

class ItemClickListener implements View.OnClickListener {
    final FileListAdapter adapter;

    ItemClickListener(FileListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        int position = (Integer) view.getTag();
        ESFile file = (ESFile) adapter.files.get(position);
        if (file != null) {
            adapter.activity.onFileItemClick(file, position);
        }
    }
}
