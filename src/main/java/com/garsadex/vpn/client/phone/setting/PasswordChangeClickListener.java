/*
 * Checks the password change dialog and starts the change off the UI thread. The current password
 * is either typed in the dialog or, under the stored "need_show_psw_strategy" setting, read from
 * saved settings. The new password must equal its confirmation. On a match it shows dialog 2,
 * which SettingMessageHandler later dismisses, and starts PasswordChangeThread.
 */
package com.garsadex.vpn.client.phone.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.logger.Log;

class PasswordChangeClickListener implements DialogInterface.OnClickListener {
    
    final SettingListActivity activity;
    
    PasswordChangeClickListener(SettingListActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        
        AlertDialog alert = (AlertDialog) dialog;
        EditText curTf = (EditText) alert.findViewById(R.id.currentPasswdTextField);
        String curValue = null;
        SettingsStore s = SettingsStore.getInstance();
        
        // Only a stored value equal to Integer 1 takes this branch; when the setting is absent,
        // the default 0 selects the typed field.
        if (s.getValue("need_show_psw_strategy", 0).equals(1)) {
            
            /* 此策略下不使用当前密码输入框，直接使用已保存的密码 */
            curValue = (String) s.getValue("user_password", "");
        } else {
            
            curValue = curTf.getText().toString();
        }
        
        String newValue =
                ((EditText) alert.findViewById(R.id.newPasswdTextField)).getText().toString();
        
        String reconfirmValue =
                ((EditText) alert.findViewById(R.id.confirmPasswdTextField)).getText().toString();
        
        // The comparison is exact, so two empty fields pass. On a mismatch no thread starts, and
        // the message's button reopens dialog 4.
        if (!newValue.equals(reconfirmValue)) {
            
            Log.error(SettingListActivity.TAG, "Failed modifying password.");
            
            activity.showMessageDialog(activity.getText(
                    R.string.user_pswd_edit_error_comfirm_pwd_fail),
                    new PasswordChangeCancelListener(this));
            return;
        }
        
        activity.showDialog(2);
        Thread t = new PasswordChangeThread(this, newValue, curValue);
        t.start();
    }
}
