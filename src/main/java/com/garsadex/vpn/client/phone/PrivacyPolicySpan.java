/*
 * Clickable link text for the privacy policy: a click closes the agreement popup, clears its field
 * and opens the privacy policy disclaimer, and the link is drawn in the agree color.
 */
package com.garsadex.vpn.client.phone;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.garsadex.vpn.client.service.utils.PasswordCipher;

// 隐私政策点击处理
class PrivacyPolicySpan extends ClickableSpan
{
    final ConnectActivity activity;

    PrivacyPolicySpan(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget)
    {
        activity.dismissPopup(activity.popupWindow);
        this.activity.popupWindow = null;

        // 显示隐私政策
        activity.openDisclaimer(DisclaimerType.PRIVACY_POLICY);
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        super.updateDrawState(ds);
        ds.setColor(this.activity.getResources().getColor(R.color.bg_font_agree));
        // Flat style drops the underline and keeps the default typeface; other styles keep the
        // underline and draw the text bold.
        if (PasswordCipher.isFlatStyle())
        {
            ds.setUnderlineText(false);
        }
        else
        {
            ds.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
    }
}
