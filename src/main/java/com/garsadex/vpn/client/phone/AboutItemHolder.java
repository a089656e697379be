package com.garsadex.vpn.client.phone;

import android.widget.TextView;

// 关于界面项
public final class AboutItemHolder
{

    public int iconRes;
    public int titleRes;
    public int badgeCount;
    public int itemType;
    public TextView textView;
    final AboutActivity activity;

    /**
     * The values are kept in the order given. textView is not set here.
     */
    public AboutItemHolder(AboutActivity activity, int iconRes, int titleRes, int badgeCount, int itemType)
    {
        this.activity = activity;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.badgeCount = badgeCount;
        this.itemType = itemType;
    }

}
