/*
 * Runs one countdown tick on the UI thread, using the button's tag as the count of remaining
 * seconds.
 */
package com.garsadex.vpn.client.phone;

import java.util.Locale;

// 短信验证按钮计时器执行延时更新
class ButtonCountdownUpdater implements Runnable
{

    final ButtonCountdownTask task;
    
    ButtonCountdownUpdater(ButtonCountdownTask task)
    {
        this.task = task;
    }
    
    @Override
    public void run()
    {
        // 递减剩余时间
        int s = (Integer)this.task.button.getTag() - 1;
        if (s > 0)
        {
            this.task.button.setText(String.format(Locale.getDefault(), "%s(%d)", this.task.activity.getString(R.string.sms_auth_obtain_again), s));    
        }
        else
        {
            this.task.button.setText(R.string.sms_auth_obtain_again);
            this.task.button.setEnabled(true);
            this.task.cancel();
        }
       
        this.task.button.setTag(s);
    }

}
