/*
 * Pager adapter for the help page. It decodes a page's bitmap when the pager creates that page and
 * recycles it when the page is destroyed, so a bitmap is held only while its page is in the pager.
 * Index 5 is skipped on both sides because it has no image.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.garsadex.vpn.client.phone.R;

class RdpHelpPagerAdapter extends PagerAdapter
{
    final RdpHelpPage owner;

    RdpHelpPagerAdapter(RdpHelpPage help)
    {
        owner = help;
    }

    @Override
    public void destroyItem(View arg0, int arg1, Object arg2)
    {
        ((ViewPager) arg0).removeView((View) owner.pageViews.get(arg1));

        // 第 5 页没有图片
        if (arg1 != 5) {
            // recycle frees the bitmap's pixels at once; the slot is then nulled so a later
            // destroy cannot recycle it twice.
            if (owner.pageBitmaps[arg1] != null) {
                owner.pageBitmaps[arg1].recycle();
            }
            owner.pageBitmaps[arg1] = null;

            // System.gc only requests a collection, and the runtime may ignore the request.
            System.gc();
        }
    }

    @Override
    public int getCount()
    {
        return owner.pageViews.size();
    }

    @Override
    public Object instantiateItem(View arg0, int arg1)
    {
        if (arg1 != 5) {
            // These writes set the owner's currentView and imageView to the most recently created
            // page, which need not be the visible one.
            owner.currentView = (View) owner.pageViews.get(arg1);

            owner.pageBitmaps[arg1] = owner.decodeImage(owner.pageDrawables[arg1]);

            owner.imageView = (ImageView) owner.currentView.findViewById(R.id.page);
            owner.imageView.setImageBitmap(owner.pageBitmaps[arg1]);
        }

        ((ViewPager) arg0).addView((View) owner.pageViews.get(arg1));
        return owner.pageViews.get(arg1);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1)
    {
        // instantiateItem returns the page view itself, so identity comparison matches a view to
        // its page.
        return arg0 == arg1;
    }
}
