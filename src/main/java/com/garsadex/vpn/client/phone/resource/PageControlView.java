/*
 * Draws a row of page dots for a ScrollLayout. bindScrollLayout records the layout and its child
 * count, draws the dots for the current page, and registers a page listener so later page changes
 * can redraw them. Each dot carries its page index as a tag and all dots share one click listener
 * for switching pages.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.utils.logger.Log;

/**
 * PageControl是一个简单的View，它的功能是把从ScrollLayout中获得的当前页面信息通过小圆圈
 * 标识的方式展示在页面上。同时PageControl支持点击切换的功能。
 */
public class PageControlView extends LinearLayout
{
	private Context context;
	ScrollLayout scrollLayout;
	/**
	 * Number of pages, taken from the scroll layout's child count when it is bound.
	 */
	private int pageCount;

    private String className = getClass().getSimpleName();

    public PageControlView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    /**
     * 根据页数，创建对应个数的小圆圈. 然后根据当前的页数，设置不同的背景图案
     *
     * @param currentIndex
     */
    void updatePageIndicators(int currentIndex)
    {
        Log.trace();
        // A single page, or none, draws no dots and leaves any existing dots in place.
        if (pageCount <= 1)
        {
            return;
        }
        // An index greater than pageCount is ignored; an index equal to pageCount still redraws
        // but highlights no dot.
        if (currentIndex > pageCount)
        {
            Log.trace();
            return;
        }
        // 清楚当前的屏数计数圆圈
        this.removeAllViews();
        Log.trace();
        // For example, 3 pages with index 1 give dots 0, 1 and 2, where only the middle one uses
        // the selected image and the dark background.
        for (int i = 0; i < pageCount; i++)
        {

            ImageView pageIndicator = new ImageView(context);
            pageIndicator.setTag(i);
            pageIndicator.setOnClickListener(pageClickListener);
            LinearLayout.LayoutParams layoutParams = null;
            if (currentIndex == i)
            {
                Log.trace();
                pageIndicator.setImageResource(R.drawable.es_paging_over);
                pageIndicator.setBackgroundResource(android.R.color.background_dark);
                pageIndicator.setVisibility(View.VISIBLE);
                layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            else
            {
                Log.trace();
                pageIndicator.setImageResource(R.drawable.es_paging);
                pageIndicator.setVisibility(View.VISIBLE);
                layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Left and right margins of 7 pixels space the dots apart.
            layoutParams.setMargins(7, 0, 7, 0);
            pageIndicator.setLayoutParams(layoutParams);
            addView(pageIndicator);// 把小圆圈添加到ViewGroup中

        }
    }

    /**
     * 获得ScrollLayout对象后传递到这里，然后进行Listener的注册，用来当用户滑动界面的时候更新
     * 对应的小圆圈
     *
     * @param scroll
     */
    public void bindScrollLayout(ScrollLayout scroll)
    {
        Log.trace();
        this.scrollLayout = scroll;
        // Must be called after all pages are added, since the count is read only once, here.
        this.pageCount = scroll.getChildCount();
        updatePageIndicators(scroll.getCurrentPage());
        scroll.setPageListener(new PageChangeAdapter(this));

    }

    /**
     * 对小圆圈监听点击事件,点击小圆圈后进行对应的页面切换
     */
    public View.OnClickListener pageClickListener = new PageTabClickListener(this);

}
