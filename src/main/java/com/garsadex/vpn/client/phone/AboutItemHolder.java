package com.garsadex.vpn.client.phone;

import android.widget.TextView;

// 关于界面项
public final class AboutItemHolder
{

    public int left;
    public int top;
    public int right;
    public int bottom;
    public TextView textView;
    final AboutActivity activity;

    /**
     * Bounds are kept in the order given. textView is not set here.
     */
    public AboutItemHolder(AboutActivity activity, int left, int top, int right, int bottom)
    {
        this.activity = activity;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

}
