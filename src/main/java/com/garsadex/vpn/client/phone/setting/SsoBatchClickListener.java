package com.garsadex.vpn.client.phone.setting;

import android.view.View;

/**
 * Batch button. It switches the SSO list into batch mode through enterBatchMode.
 */
class SsoBatchClickListener
  implements View.OnClickListener
{
  final SsoSettingListActivity activity;

  SsoBatchClickListener(SsoSettingListActivity paramSsoSettingListActivity)
  {
    this.activity = paramSsoSettingListActivity;
  }

  @Override
  public void onClick(View paramView) {
    this.activity.enterBatchMode();
  }
}
