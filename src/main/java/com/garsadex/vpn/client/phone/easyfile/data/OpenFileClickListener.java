/*
 * Binds one ESFile and its BaseFM at construction, so the tool popup's click needs no lookup.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.view.View;

import com.garsadex.vpn.client.service.easyfile.BaseFM;
import com.garsadex.vpn.client.service.easyfile.ESFile;

/**
 * Opens the file through the file manager, then calls dismissToolPopup.
 */
class OpenFileClickListener implements View.OnClickListener {
    final EsToolView toolView;
    final BaseFM fileManager;
    final ESFile file;

    OpenFileClickListener(EsToolView view, BaseFM baseFM, ESFile file) {
        toolView = view;
        fileManager = baseFM;
        this.file = file;
    }

    @Override
    public void onClick(View view) {
        fileManager.openFile(file);
        // Runs only after openFile returns, so an exception thrown there leaves the popup shown.
        toolView.dismissToolPopup();
    }
}
