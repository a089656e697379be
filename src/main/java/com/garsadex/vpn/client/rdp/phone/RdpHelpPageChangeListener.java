/*
 * Page listener for the help pager: it moves the dot indicator to each selected page and closes
 * the help page once scrolling rests on the last page.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.support.v4.view.ViewPager;

class RdpHelpPageChangeListener implements ViewPager.OnPageChangeListener
{
    final RdpHelpPage owner;

    RdpHelpPageChangeListener(RdpHelpPage help)
    {
        owner = help;
    }

    @Override
    public void onPageScrollStateChanged(int arg0)
    {
        // 不做任何处理
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2)
    {
        // 滚动停在最后一页时
        if (arg1 == 0 && arg0 == owner.pageViews.size() - 1) {
            ((RdpViewActivity) owner.context).hideHelpPage();
        }
    }

    @Override
    public void onPageSelected(int arg0)
    {
        owner.dotIndicator.animateToPage(arg0);
    }
}
