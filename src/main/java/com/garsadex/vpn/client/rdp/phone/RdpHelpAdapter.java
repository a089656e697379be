/*
 * Adapter that supplies the help guide pages as image views: five guide drawables, then one extra
 * blank page. Each call creates a new view and does not reuse convertView, so a guide bitmap is
 * decoded again whenever its page is requested.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garsadex.vpn.client.phone.R;

class RdpHelpAdapter extends BaseAdapter
{
    final RdpHelpLayout helpLayout;
    int[] guideImages = {R.drawable.guide_01, R.drawable.guide_02, R.drawable.guide_03,
                         R.drawable.guide_04, R.drawable.guide_05,
                        };

    RdpHelpAdapter(RdpHelpLayout act)
    {
        helpLayout = act;
    }

    @Override
    public int getCount()
    {
        // The count is one more than the images, six for five drawables, which leaves room for the
        // trailing blank page.
        return guideImages.length + 1;
    }

    @Override
    public Object getItem(int arg0)
    {
        return arg0;
    }

    @Override
    public long getItemId(int arg0)
    {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ImageView imageView = new ImageView(helpLayout.context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        if (position < guideImages.length) {
            imageView.setImageBitmap(helpLayout.decodeImage(guideImages[position]));
        } else {
            // 最后一页为空白页，宽度与屏幕相同
            imageView.setPadding(((RdpViewActivity) helpLayout.context).getWindowManager().getDefaultDisplay()
                                 .getWidth(), 0, 0, 0);
        }

        return imageView;
    }
}
