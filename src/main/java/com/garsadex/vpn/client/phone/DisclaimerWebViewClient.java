package com.garsadex.vpn.client.phone;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens the links of an agreement page in the same view.
 */
class DisclaimerWebViewClient extends WebViewClient
{
    final DisclaimerActivity activity;

    DisclaimerWebViewClient(DisclaimerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        view.loadUrl(url);
        return true;
    }
}
