/*
 * Applies the typed SSO account and password to the chosen entries on a worker thread. Input over
 * the size limit sends message 2 and stops; otherwise SsoManager's result code goes back as
 * message 1 in arg1.
 */
package com.garsadex.vpn.client.phone.setting;

import android.os.Message;

import com.garsadex.vpn.client.service.config.SsoManager;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.UnsupportedEncodingException;

class SsoConfigUpdateThread extends Thread {
    
    final SsoConfirmClickListener parentClick;
    
    SsoConfigUpdateThread(SsoConfirmClickListener parentClick) {
        this.parentClick = parentClick;
    }

    @Override
    public void run() {
        String newAccount = parentClick.nameInput.getText().toString();
        String newPassword = parentClick.valueInput.getText().toString();
        try {
            // The limit counts UTF-8 bytes, not characters: 48 ASCII letters pass, while 17
            // three-byte characters make 51 bytes and are refused.
            if (newAccount.getBytes("utf-8").length > 48 ||
                    newPassword.getBytes("utf-8").length > 48) {
                parentClick.activity.handler.sendEmptyMessage(2);
                return;
            }
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 were unavailable, the size check would be skipped and the update would
            // still run.
            Log.info(SsoSettingListActivity.TAG, "", e);
        }
        int result = SsoManager.getInstance().updateSsoConfig(newAccount, newPassword, parentClick.entries);
        Log.info(SsoSettingListActivity.TAG, "change sso conf result " + result);
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = result;
        parentClick.activity.handler.sendMessage(msg);
    }
}
