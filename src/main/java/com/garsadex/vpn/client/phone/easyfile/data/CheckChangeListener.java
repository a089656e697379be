/*
 * Mirrors a row checkbox into the adapter's selectedFiles and selectedPositions, taking the row
 * index from the checkbox tag, then reports selected count and total to the selection listener.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.widget.CompoundButton;

//Check button click listener
class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    final FileListAdapter adapter;

    CheckChangeListener(FileListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int position = (Integer) buttonView.getTag();
    
        if (isChecked) {
            adapter.selectedFiles.add(adapter.files.get(position));
            adapter.selectedPositions.add(position);
        } else {
            adapter.selectedFiles.remove(adapter.files.get(position));
            // Integer.valueOf makes this remove the position by value instead of by list index.
            adapter.selectedPositions.remove(Integer.valueOf(position));
        }
        adapter.selectionListener.onSelectionChanged(adapter.selectedPositions.size(), adapter.files.size());
    }
}
