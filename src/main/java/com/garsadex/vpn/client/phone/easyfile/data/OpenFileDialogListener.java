/*
 * Dialog button handler that asks EsUtil.openFileWithApp to fill an empty Intent for the stored
 * path, then starts it or shows a toast chosen by the return code. At most one toast is built, and
 * it is shown at the end.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.easyfile.EsUtil;

class OpenFileDialogListener implements DialogInterface.OnClickListener {
    final EsToolView toolView;
    final Context context;
    final String filePath;

    OpenFileDialogListener(EsToolView view, Context context, String filePath) {
        toolView = view;
        this.context = context;
        this.filePath = filePath;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //open the file manually
        Intent intent = new Intent();
        int ret = EsUtil.openFileWithApp(context, intent, filePath);
        Toast toast = null;
        // Only on 0 is the intent started; any exception from startActivity, such as
        // ActivityNotFoundException, gives the no_application toast.
        if(ret == 0) {
            try {
                // no problem
                context.startActivity(intent);
            } catch (Exception e) {
                // no application to open it
                toast = Toast.makeText(context, R.string.no_application,
                    Toast.LENGTH_SHORT);
    
            }
        } else if(ret == 132){
            // this file is missing
            toast = Toast.makeText(context, R.string.misiing_file, Toast.LENGTH_SHORT);
        } else if(ret == 133){
            // no application installed to open this file
            toast = Toast.makeText(context, R.string.no_application, Toast.LENGTH_SHORT);
        }
        
        // Other return codes fall through with no toast and no activity.
        if(null != toast){
            toast.show();
        }
    }
}
