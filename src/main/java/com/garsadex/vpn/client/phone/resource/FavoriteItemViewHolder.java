/*
 * Caches the child views of one favorite grid cell, so getView can refill a recycled cell without
 * searching its view tree again. The holder is stored as the cell's tag. Each getter looks up its
 * view by id on the first call and returns the cached view afterwards.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;

/**
 * 获取相关需要显示在界面上的信息
 */
public class FavoriteItemViewHolder {

    final FavoriteActivity activity;
    /**
     * view
     */
    private View rootView;

    /**
     * 应用名字
     */
    private TextView appName;

    private ImageView appImage;

    private ImageButton configButton;

    /**
     * 设置Favor图标
     */
    private ImageButton favorButton;

    /**
     * 建立FavoriteItemViewHolder
     * 
     * @param rootView
     *            列表项根视图
     */
    public FavoriteItemViewHolder(FavoriteActivity activity, View rootView) {
        this.activity = activity;
        // The root view is the inflated list item layout, and every lookup is scoped to it.
        this.rootView = rootView;
    }

    /**
     * 资源名字
     * 
     * @return 返回资源名字
     */
    public TextView getAppName() {
        // The lookup happens once; if the layout lacks this id, findViewById yields null and the
        // lookup repeats on each call.
        if (null == appName) {
            appName = (TextView) this.rootView
                    .findViewById(R.id.pcview_appname);
        }
        return appName;
    }

    public ImageView getAppImage() {
        if (null == appImage) {
            appImage = (ImageView) this.rootView
                    .findViewById(R.id.pcview_app_image);
        }
        return appImage;
    }

    public ImageButton getConfigButton() {
        if (null == configButton) {
            configButton = (ImageButton) this.rootView
                    .findViewById(R.id.pcview_config);
        }
        return configButton;
    }

    /**
     * 获取喜爱磁贴
     */
    public ImageButton getFavorButton() {
        if (null == favorButton) {
            favorButton = (ImageButton) this.rootView
                    .findViewById(R.id.pcview_favor_start);
        }

        return favorButton;
    }

}
