/*
 * Splits the installed-apps list into pages of itemsPerPage and gives each page an
 * InstalledFragment. The page count stays 0 until the activity sets itemsPerPage after layout.
 * Each time a page is instantiated, the fragment is refilled with its slice, and taps are
 * forwarded to the activity.
 */
package com.garsadex.vpn.client.phone.appstore;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.garsadex.vpn.client.service.appstore.InstalledApp;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief 已安装应用的Tab页所使用的PagerAdapter，用以使Tab内的应用以多页显示
 */
public class InstalledPageAdapter extends FragmentPagerAdapter
        implements AppSelectListener {

    private List items = new ArrayList();
    private int itemsPerPage = 0;
    private AppItemClickListener itemClickListener = null;

    public InstalledPageAdapter(FragmentManager fm, List items) {
        super(fm);
        if (null != items) {
            this.items.addAll(items);
        }
    }

    /** 清空app应用列表 */
    public void clearItems() {
        items.clear();
    }

    /** 设置每页item数目 */
    public void setItemsPerPage(int itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
    }

    /**
     * The index within the page is dropped; only the app is passed on.
     */
    @Override
    public void onAppSelected(int index, InstalledApp app) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(app);
        }
    }

    /** 设置App item点击监听器 */
    public void setItemClickListener(AppItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void addItems(List apps) {
        this.items.addAll(apps);
    }

    /**
     * Rounds up: 13 apps at 12 per page gives (13+11)/12 = 2 pages.
     */
    @Override
    public int getCount() {
        if (itemsPerPage > 0) {
            return (items.size() + itemsPerPage - 1) / itemsPerPage;
        }
        return 0;
    }

    @Override
    public Fragment getItem(int position) {
        InstalledFragment fragment = new InstalledFragment();
        fragment.setItemClickListener(this);
        return fragment;
    }

    /**
     * POSITION_NONE makes the ViewPager rebuild every page on notifyDataSetChanged, so
     * instantiateItem runs again and fragments pick up the new list.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.d("AppStore.InstalledPageAdapter", "instantiateItem: " + position);
        // The superclass may return an existing fragment from the FragmentManager instead of
        // calling getItem, so the fragment is cleared before being refilled.
        InstalledFragment frag = (InstalledFragment) super.instantiateItem(container, position);
        if (itemsPerPage > 0) {
            int startIndex = position * itemsPerPage;
            // The end index is clipped to the list size: page 1 at 12 per page with 13 apps covers
            // only index 12.
            int endIndex = startIndex + itemsPerPage;
            if (endIndex > items.size()) {
                endIndex = items.size();
            }
            frag.clearItems();
            for (int i = startIndex; i < endIndex; ++i) {
                frag.addItems((InstalledApp) items.get(i));
            }
            frag.refreshGrid();
        }
        return frag;
    }

}
