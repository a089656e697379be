/*
 * Click listener whose onClick does nothing; SettingListActivity uses it for the password dialog's
 * Cancel button. It keeps the activity reference but never reads it.
 */
package com.garsadex.vpn.client.phone.setting;

import android.content.DialogInterface;

class NoOpClickListener
  implements DialogInterface.OnClickListener
{
  final SettingListActivity activity;

  NoOpClickListener(SettingListActivity paramSettingListActivity)
  {
    this.activity = paramSettingListActivity;
  }

  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
  }
}
