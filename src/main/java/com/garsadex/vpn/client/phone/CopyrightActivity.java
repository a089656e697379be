/*
 * Shows the current version together with links to the user agreement and privacy policy, which
 * open DisclaimerActivity with a DisclaimerType extra, and a record-number link that opens an
 * external page. onCreate first applies the same crash and restart guard as the other screens. It
 * then lays the screen out one way when running standalone and another way when hosted as a child
 * activity.
 */
package com.garsadex.vpn.client.phone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.utils.ProcessUtils;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.logger.Log;

public class CopyrightActivity extends Activity
  implements View.OnClickListener
{
  private TextView versionView;

  private void openRecordUrl() {
    Intent intentToRecord = new Intent();
    intentToRecord.setAction("android.intent.action.VIEW");
    intentToRecord.setData(Uri.parse("https://beian.miit.gov.cn"));
    startActivity(intentToRecord);
  }

  private void openDisclaimer(DisclaimerType type) {
    Intent intent = new Intent(this, DisclaimerActivity.class);
    // The "LOAD_TYPE" key must match the one DisclaimerActivity reads, or that screen falls back
    // to its default page.
    intent.putExtra("LOAD_TYPE", type);
    startActivity(intent);
  }

  public void onClick(View view) {
    int id = view.getId();
    DisclaimerType type = null;
    // Ids that match no case leave the click with no effect.
    switch (id)
    {
    case R.id.rl_user_agreenment:
      type = DisclaimerType.USER_AGREENMENT;
      openDisclaimer(type);
      break;
    case R.id.rl_privacy_policy:
      type = DisclaimerType.PRIVACY_POLICY;
      openDisclaimer(type);
      break;
    case R.id.tv_recordnumber:
        openRecordUrl();
    }
  }

  public void onCreate(Bundle bundle) {
    boolean fromMenu = ((Boolean)SettingsStore.getInstance().get("from_menu", Boolean.valueOf(false))).booleanValue();
    if ( (!fromMenu) && (PasswordCipher.hasCrashed() || ClientService.getInstance().isProcessRestarted())) {
      super.onCreate(null);
      Log.warn("CopyrightActivity", "EC has crash. so restart");
      ProcessUtils.openWelcomeActivity(this);
      return; }

    super.onCreate(bundle);
    // This forwarding runs only when from_menu is false and the restart check reports true on this
    // second call.
    if ( (!fromMenu) && (ClientService.getInstance().isProcessRestarted())) {
      Intent intent = new Intent(this, ConnectActivity.class);
      intent.setFlags(67108864);
      startActivity(intent);
    } else {
      // Standalone, the screen drops the window title and uses a white background. As a child, it
      // hides its own fake title bar and sets the title for the parent to show.
      if (!isChild()) {
        getWindow().requestFeature(1);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_white);
        setTitle(null);
        setContentView(R.layout.copyright);
      } else {
        setContentView(R.layout.copyright);
        findViewById(R.id.fake_title).setVisibility(View.GONE);
        setTitle(R.string.copyright);
      }

      this.versionView = ((TextView)findViewById(R.id.current_version));
      // The version text is substituted into the current_version format string.
      String currentVersion = String.format(getString(R.string.current_version), new Object[] { "7.6.9.2104" });
      this.versionView.setText(currentVersion);
      findViewById(R.id.rl_privacy_policy).setOnClickListener(this);
      findViewById(R.id.rl_user_agreenment).setOnClickListener(this);
      findViewById(R.id.tv_recordnumber).setOnClickListener(this);
    }
  }
}
