package com.garsadex.vpn.client.phone;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

/**
 * A folder is opened; a file is chosen and its password asked (dialog 1).
 */
class CertItemClickListener implements AdapterView.OnItemClickListener
{
    final ImportCertActivity activity;

    CertItemClickListener(ImportCertActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        File file = (File) parent.getItemAtPosition(position);
        if (file.isDirectory())
        {
            activity.openDirectory(file);
        }
        else
        {
            activity.selectedFile = file;
            activity.showDialog(1);
        }
    }
}
