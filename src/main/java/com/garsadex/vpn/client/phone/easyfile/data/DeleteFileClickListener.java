package com.garsadex.vpn.client.phone.easyfile.data;

import android.view.View;

import com.garsadex.vpn.client.service.easyfile.BaseFM;
import com.garsadex.vpn.client.service.easyfile.ESFile;

import java.util.ArrayList;

/**
 * Deletes one file through confirmDelete using a one-element list. The "delete" marker is set only
 * after confirmDelete and dismissToolPopup return.
 */
class DeleteFileClickListener implements View.OnClickListener {
    final EsToolView toolView;
    final ESFile file;
    final BaseFM fileManager;

    DeleteFileClickListener(EsToolView view, ESFile file, BaseFM baseFM) {
        toolView = view;
        this.file = file;
        fileManager = baseFM;
    }

    @Override
    public void onClick(View view) {
        ArrayList tempFiles = new ArrayList();
        tempFiles.add(file);
        toolView.confirmDelete(fileManager, tempFiles);
        toolView.dismissToolPopup();
        file.setUserData(new String("delete"));
    }
}
