package com.garsadex.vpn.client.phone.easyfile;

class NewFolderThread extends Thread {


    /**
     * the listener which belongs to
     */
    private final NewFolderDialogListener listener;


    /**
     * the folder name
     */
    private final String folderName;


    /**
     * Constructor
     *
     * @param listener  the listener
     * @param folderName the name
     */
    NewFolderThread(NewFolderDialogListener listener, String folderName) {
        this.listener = listener;
        this.folderName = folderName;
    }


    @Override
    public void run() {
        // Creates the folder wherever the activity's fileManager currently points, because no path
        // is set here.
        listener.activity.fileManager.newFolder(folderName);
    }
}
