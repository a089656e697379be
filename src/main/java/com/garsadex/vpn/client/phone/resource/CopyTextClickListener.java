/*
 * Copies a fixed string to the system clipboard when its view is clicked, then confirms with a
 * short toast.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;

/**
 * @brief 复制文本到剪贴板
 */
class CopyTextClickListener implements View.OnClickListener {

    final L2TPHelpActivity activity;
    final String text;

    CopyTextClickListener(L2TPHelpActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }
    
    @Override
    public void onClick(View v){
        // Uses the older android.text clipboard manager, which holds plain text only; the text
        // given at construction replaces whatever was on the clipboard.
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setText(text);
        Toast toast = Toast.makeText(activity, R.string.pptp_copy_success, Toast.LENGTH_SHORT);
        toast.show();
    }
}
