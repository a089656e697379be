/*
 * Holds one grid row's root view and finds its name, icon, config and favorite child views on
 * first use, caching each after the first findViewById. RcPcViewAdapter stores the holder as the
 * row's tag, so a recycled row skips these lookups.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;

/**
 * 资源单项视图Holder类
 * @see {@link RcPcViewAdapter}
 */
public class ResourceItemHolder {
	private TextView nameView;
	private ImageButton configButton;
	private ImageButton favorButton;
	private ImageView iconView;
	/**
	 * Root of the inflated rc_pcview_listitem layout, under which every child lookup searches.
	 */
	private View itemView;
	final RcListActivity activity;

	/**
	 * 资源单项视图Holder类构造函数
	 */
	public ResourceItemHolder(RcListActivity param_activity, View param_view) {
		this.activity = param_activity;
		this.itemView = param_view;
	}

	/**
	 * 取得Name视图View
	 * @return TextView类型name View
	 */
	public TextView getNameView() {
		// The lookup runs once per holder. Since a holder belongs to one inflated row, the cached
		// view stays valid when that row is recycled.
		if (this.nameView == null) {
			this.nameView = ((TextView) this.itemView.findViewById(R.id.pcview_appname));
		}
		return this.nameView;
	}

	/**
	 * 取得Icon视图View
	 * @return ImageView类型icon View
	 */
	public ImageView getIconView() {
		// If the id is absent from the layout, the field stays null, so the lookup repeats on
		// every call and returns null.
		if (this.iconView == null) {
			this.iconView = ((ImageView) this.itemView.findViewById(R.id.pcview_app_image));
		}
		return this.iconView;
	}

	/**
	 * 取得配置按钮视图View
	 * @return ImageButton类型configButton View
	 */
	public ImageButton getConfigButton() {
		if (this.configButton == null) {
			this.configButton = ((ImageButton) this.itemView.findViewById(R.id.pcview_config));
		}
		return this.configButton;
	}

	/**
	 * 取得收藏按钮视图View
	 * @return ImageButton类型favorButton View
	 */
	public ImageButton getFavorButton() {
		if (this.favorButton == null) {
			this.favorButton = ((ImageButton) this.itemView.findViewById(R.id.pcview_favor_start));
		}
		return this.favorButton;
	}

}
