/*
 * Tool-popup handler that makes its file the only selection and sets operation type 3 before
 * calling executeOperation(false), then dismisses the popup.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.view.View;

import com.garsadex.vpn.client.service.easyfile.ESFile;

class SelectFileClickListener implements View.OnClickListener {
    final EsToolView toolView;
    final ESFile file;

    SelectFileClickListener(EsToolView view, ESFile file) {
        toolView = view;
        this.file = file;
    }

    @Override
    public void onClick(View view) {
        toolView.selectedFiles.clear();
        toolView.selectedFiles.add(file);
        toolView.operationType = 3;
        toolView.executeOperation(false);
        toolView.dismissToolPopup();
    }
}
