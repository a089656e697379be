package com.garsadex.vpn.client.phone.resource;

import android.view.View;
import android.widget.BaseAdapter;

/**
 * 资源界面收藏按钮响应功能回调实现类
 * @see {@link RcPcViewAdapter}
 * @see {@link RcListActivity}
 */
class FavoriteOnListener implements View.OnClickListener {

	final RcListActivity activity;

	/**
	 * 资源界面收藏按钮响应功能回调实现类构建函数
	 */
	FavoriteOnListener(RcListActivity param_activity) {
		this.activity = param_activity;
	}

	@Override
	public void onClick(View param_view) {
		activity.setMode(1);
		// With this flag set, RcPcViewAdapter shows and binds each favorite button on its next
		// redraw.
		activity.contextMenuDisabled = true;

		// While the grid is shown, only the current page's adapter is refreshed.
		if (activity.gridLayout.getVisibility() != View.GONE) {
			int i = activity.scrollLayout.getCurrentScreen();
			// A group without resources has no pages, so there is no adapter to refresh.
			if (i < activity.pageAdapters.size()) {
				((BaseAdapter)activity.pageAdapters.get(i)).notifyDataSetChanged();
			}
		} else {
			activity.refreshListView();
		}
		return;
	}

}
