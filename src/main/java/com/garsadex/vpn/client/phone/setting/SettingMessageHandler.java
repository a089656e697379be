/*
 * Receives worker-thread results on the settings activity's thread. Message 4 carries a phone edit
 * result and message 5 a password change result from PasswordChangeThread.
 */
package com.garsadex.vpn.client.phone.setting;

import android.os.Handler;
import android.os.Message;

class SettingMessageHandler extends Handler {
    
    final SettingListActivity activity;
    
    SettingMessageHandler(SettingListActivity activity) {
        this.activity = activity;
    }
    
    @SuppressWarnings("deprecation")
    public void handleMessage(Message msg) {
        
        /* 在对账户密码或手机号修改前弹出的等待对话框，
           在对修改事项处理结束后需要同步取消掉 */
        activity.dismissDialog(2);
        
        switch(msg.what) {
        case 4:
            // obj must hold the decimal text of the result code, or parseInt throws
            // NumberFormatException.
            activity.showTelEditResult(
                    Integer.parseInt(msg.obj.toString()));
            break;
            
        case 5:
            activity.handlePasswordEditResult(msg.arg1, msg.obj.toString());
            break;
        default:
            break;
        }
    }
}
