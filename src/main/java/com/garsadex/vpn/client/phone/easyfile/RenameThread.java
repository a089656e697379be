package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.ESFile;

class RenameThread extends Thread {


    /**
     * the listener which belongs to
     */
    private final RenameDialogListener listener;


    /**
     * the new file name
     */
    private final String newName;


    /**
     * Constructor
     *
     * @param listener the listener this belongs to
     * @param newName the new file name
     */
    RenameThread(RenameDialogListener listener, String newName) {
        this.listener = listener;
        this.newName = newName;
    }


    @Override
    public void run() {
        // Only the first selected file is renamed, and it is looked up by name alone, so
        // fileManager must be in that file's directory.
        listener.activity.fileManager.rename(((ESFile)listener.activity.fileListAdapter.getSelectedFiles().get(0))
                .getName(), newName);
    }
}
