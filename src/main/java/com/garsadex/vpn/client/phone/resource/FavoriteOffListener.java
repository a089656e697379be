package com.garsadex.vpn.client.phone.resource;

import android.view.View;
import android.widget.BaseAdapter;

/**
 * 资源界面收藏按钮取消功能回调实现类
 * @see {@link RcPcViewAdapter}
 * @see {@link RcListActivity}
 */
class FavoriteOffListener implements View.OnClickListener {

	final RcListActivity activity;

	/**
	 * 资源界面收藏按钮取消功能回调实现类构建函数
	 */
	FavoriteOffListener(RcListActivity param_activity) {
		this.activity = param_activity;
	}

	@Override
	public void onClick(View param_view) {
		activity.setMode(2);
		// With this flag cleared, RcPcViewAdapter hides each favorite button on its next redraw.
		activity.contextMenuDisabled = false;
		int i;
		// While the grid is shown, only the current page's adapter is refreshed.
		if (activity.gridLayout.getVisibility() != View.GONE) {
			i = activity.scrollLayout.getCurrentScreen();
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
