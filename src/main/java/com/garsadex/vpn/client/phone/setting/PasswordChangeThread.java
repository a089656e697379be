/*
 * Runs the password change on a worker thread and reports back to the settings activity's handler
 * as message 5. The result code goes in arg1 and the new password in obj, which
 * SettingMessageHandler passes to handlePasswordEditResult.
 */
package com.garsadex.vpn.client.phone.setting;

import android.os.Message;

import com.garsadex.vpn.client.service.config.PasswordChanger;

class PasswordChangeThread extends Thread {
    
    final String newPassword;
    
    final String currentPassword;
    
    final PasswordChangeClickListener owner;
    
    PasswordChangeThread(
            PasswordChangeClickListener owner, String newPassword, String currentPassword) {
        
        this.owner = owner;
        this.newPassword = newPassword;
        this.currentPassword = currentPassword;
    }
    
    @Override
    public void run() {
        PasswordChanger changePasswordAction = new PasswordChanger();
        // This call blocks only this worker thread, so the UI stays responsive while the change is
        // made.
        int result = changePasswordAction.changePassword(newPassword, currentPassword);
        
        Message msg = Message.obtain();
        msg.what = 5;
        msg.arg1 = result;
        msg.obj = newPassword;
        owner.activity.handler.sendMessage(msg);
    }
}
