/*
 * Validates the number typed in the phone edit dialog. An invalid number shows an error whose
 * button reopens dialog 3; a valid one shows dialog 2 and goes to StrategyCheckThread.
 */
package com.garsadex.vpn.client.phone.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.garsadex.vpn.client.phone.R;

class TelephoneEditClickListener implements DialogInterface.OnClickListener {
    
    final SettingListActivity activity;
    
    TelephoneEditClickListener(SettingListActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        
        AlertDialog alert = (AlertDialog) dialog;
        EditText tf = (EditText) alert.findViewById(R.id.telEditText);
        
        // The value is trimmed before matching. After an optional prefix, 8 to 20 digits must
        // follow: "(12)12345678" and "12-123456789" pass, while "1234567", with seven digits,
        // fails.
        String newValue = tf.getText().toString().trim();
        
        /*
         * 手机号格式的前缀必须只能为如下的一种：
         *       ①带括号的运营商编号，如 (000)00000000
         *       ②国际冠码，如 +0000000000000
         *       ③区号，如 000-00000000
         *       ④删除所有的格式只剩串连的数字
         */
        if (!newValue.matches("^((\\(\\d{1,9}\\))|(\\+\\d{1,9})|(\\d{1,9}\\-))?\\d{8,20}$")) {
            
            activity.showMessageDialog(activity.getString(R.string.user_tel_edit_error_invalid),
                    new TelephoneInvalidRetryListener(this));
            return;
        }
        
        activity.showDialog(2);
        new StrategyCheckThread(this, newValue).start();
    }
}
