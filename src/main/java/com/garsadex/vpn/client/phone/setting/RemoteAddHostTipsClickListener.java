/*
 * Moves the host tips data, operation and settings JSON from RemoteAddHostTipsActivity's static
 * fields into RemoteRcConfActivity's static fields, then closes the tips screen and starts the
 * configuration screen. The copy has to happen before startActivity so that the new screen finds
 * the fields already set.
 */
package com.garsadex.vpn.client.phone.setting;

import android.content.Intent;
import android.view.View;

class RemoteAddHostTipsClickListener
  implements View.OnClickListener
{
  final RemoteAddHostTipsActivity activity;

  RemoteAddHostTipsClickListener(RemoteAddHostTipsActivity paramRemoteAddHostTipsActivity)
  {
    this.activity = paramRemoteAddHostTipsActivity;
  }

  @Override
  public void onClick(View paramView) {
    Intent localIntent = new Intent(this.activity, RemoteRcConfActivity.class);
    RemoteRcConfActivity.hostInfo = RemoteAddHostTipsActivity.hostTipsData;
    RemoteRcConfActivity.operation = RemoteAddHostTipsActivity.operation;
    RemoteRcConfActivity.hostConfig = RemoteAddHostTipsActivity.settingsJson;
    this.activity.finish();
    this.activity.startActivity(localIntent);
  }
}
