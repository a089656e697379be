/*
 * Shows one page of the installed-apps pager as a grid. The pager adapter fills items with its
 * slice of the app list and then calls refreshGrid. Taps on the grid go back to the adapter
 * through itemClickListener. The static sizing helper gives the pager its page size.
 */
package com.garsadex.vpn.client.phone.appstore;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.appstore.InstalledApp;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief AppStore页面中已安装应用Tab的一个页面对应的Fragment，一个Fragment含多个Item
 */
public class InstalledFragment extends Fragment {

    private GridView             gridView    = null;
    /**
     * Filled by InstalledPageAdapter before or after the view exists; the grid adapter is built
     * with this fragment as its source.
     */
    List<InstalledApp>     items       = new ArrayList<InstalledApp>();
    InstalledListAdapter         adapter     = null;
    AppSelectListener            itemClickListener = null;

    /**
     * Counts how many grid cells fit on a page. A null context or a zero width or height returns
     * 0, which callers treat as "not measured yet".
     */
    public static int getMaxItemsPerPage(Context context, int pageWidth, int pageHeight) {
        if (context == null || pageWidth == 0 || pageHeight == 0) {
            return 0;
        }
        Resources res = context.getResources();

        int itemWidth = res.getDimensionPixelSize(R.dimen.installed_item_width);
        int itemHeight = res.getDimensionPixelSize(R.dimen.installed_item_height);
        int gridViewPaddingT = res.getDimensionPixelSize(R.dimen.installed_gridview_tpadding);
        int gridViewPaddingH = res.getDimensionPixelSize(R.dimen.installed_gridview_hpadding);
        int gridHSpacing = res.getDimensionPixelSize(R.dimen.installed_grid_hspacing);
        int gridVSpacing = res.getDimensionPixelSize(R.dimen.installed_grid_vspacing);
        // One spacing is added because n cells need only n-1 gaps. With height 600, top padding
        // 20, vertical spacing 10 and item height 140, (600-20+10)/150 gives 3 rows. With width
        // 480, side padding 10, horizontal spacing 10 and item width 100, (480-20+10)/110 gives 4
        // columns, so 12 items.
        int rows = (pageHeight - gridViewPaddingT + gridVSpacing)
                / (itemHeight + gridVSpacing);
        int columns = (pageWidth - gridViewPaddingH * 2 + gridHSpacing)
                / (itemWidth + gridHSpacing);
        return columns * rows;
    }

    public void clearItems() {
        items.clear();
    }

    public void setItemClickListener(AppSelectListener listener) {
        this.itemClickListener = listener;
    }

    public void addItems(InstalledApp... apps) {
        for (int i = 0; i < apps.length; i++) {
            items.add(apps[i]);
        }
    }

    /**
     * Does nothing before onCreateView; items added earlier show once the adapter is created.
     */
    public void refreshGrid() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.installed_page, container, false);
        gridView = (GridView) view.findViewById(R.id.installed_grid);
        adapter = new InstalledListAdapter(this, getActivity());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new InstalledItemClickListener(this));
        return view;
    }

}
