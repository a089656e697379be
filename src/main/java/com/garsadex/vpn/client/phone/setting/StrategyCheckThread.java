package com.garsadex.vpn.client.phone.setting;

import android.os.Message;

import com.garsadex.vpn.client.service.config.UserStore;

/**
 * Runs changeTelephone on its own thread when started, and posts the integer result to the activity
 * handler as message 4.
 */
class StrategyCheckThread extends Thread
{
  final TelephoneEditClickListener host;
  final String telephone;

  StrategyCheckThread(TelephoneEditClickListener paramTelephoneEditClickListener, String paramString)
  {
    this.host = paramTelephoneEditClickListener;
    this.telephone = paramString;
  }

  @Override
  public void run() {
    int i = new UserStore().changeTelephone(this.telephone);
    Message localMessage = Message.obtain();
    localMessage.what = 4;
    localMessage.obj = i;
    this.host.activity.handler.sendMessage(localMessage);
  }
}
