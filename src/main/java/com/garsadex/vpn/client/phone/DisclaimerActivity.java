/*
 * Shows the user agreement or the privacy policy as a bundled HTML asset in a WebView. onCreate
 * reads the DisclaimerType extra first, because both the title and the page URL depend on it. The
 * language of the page is chosen by PasswordCipher.isChineseLocale.
 */
package com.garsadex.vpn.client.phone;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.resource.BaseActivity;
import com.garsadex.vpn.client.phone.utils.ProcessUtils;
import com.garsadex.vpn.client.service.utils.PasswordCipher;

import java.io.Serializable;

public class DisclaimerActivity extends BaseActivity
{
  private WebView webView;
  private TextView titleView;
  private RelativeLayout titleBar;
  /**
   * The user agreement is the fallback when the intent carries no usable type.
   */
  private DisclaimerType loadType = DisclaimerType.USER_AGREENMENT;

  /**
   * Both arrays are indexed by loadType.index, so their entries must stay in the same order as the
   * index values.
   */
  private String[] enUrls = { "file:///android_asset/ec_user_agreenment_en.html", "file:///android_asset/ec_privacy_policy_en.html" };
  private String[] zhUrls = { "file:///android_asset/ec_user_agreenment_zh.html", "file:///android_asset/ec_privacy_policy_zh.html" };

  private String getPageUrl() {
    return 
      PasswordCipher.isChineseLocale() ? 
      this.zhUrls[this.loadType.index] : this.enUrls[this.loadType.index];
  }

  private void loadPage(String url) {
    this.webView.loadUrl(url);
    this.webView.setWebViewClient(new DisclaimerWebViewClient(this));
  }

  private void readLoadType() {
    Serializable obj = getIntent().getSerializableExtra("LOAD_TYPE");
    // An extra that is missing or not a DisclaimerType leaves the default unchanged.
    if ((obj instanceof DisclaimerType))
      this.loadType = ((DisclaimerType)obj);
  }

  private void initViews()
  {
    getWindow().setBackgroundDrawableResource(R.drawable.bg_white);
    setContentView(R.layout.activity_disclaimer);
    this.titleView = ((TextView)findViewById(R.id.titlebar_tv));
    this.titleBar = ((RelativeLayout)findViewById(R.id.titlebar));
    this.webView = ((WebView)findViewById(R.id.webView));
    // Before the disclaimer has been agreed, the screen's own title bar shows the page title.
    // Afterwards the bar is hidden and the window title is set instead.
    if (!ProcessUtils.isDisclaimerAgreed())
    {
      this.titleView.setText(DisclaimerType.titleOf(this.loadType));
    }
    else
    {
      this.titleView.setVisibility(View.GONE);
      this.titleBar.setVisibility(View.GONE);

      setTitle(getTitle());
    }
  }

  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    readLoadType();
    initViews();
    loadPage(getPageUrl());
  }
}
