/*
 * Turns horizontal flings on the resource grid into page changes. A leftward fling longer than a
 * tenth of the screen width moves scrollLayout to the next page, and a rightward one moves it to
 * the previous page. After the move, the adapter of the page now showing is told to redraw. Down
 * and scroll events go straight to the default handling.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;

/**
 * 资源界面翻页监听
 * @see {@link RcListActivity}
 */
class ResourcePageFlingListener extends GestureDetector.SimpleOnGestureListener {

	final RcListActivity activity;

	/**
	 * 资源界面翻页监听构建函数
	 */
	ResourcePageFlingListener(RcListActivity param_activity) {
		this.activity = param_activity;
	}

	/**
	 * 手势按下监听响应处理
	 */
	@Override
	public boolean onDown(MotionEvent param_motionEvent) {
		return super.onDown(param_motionEvent);
	}

	/**
	 * 屏幕滑动监听响应处理
	 */
	@Override
	public boolean onFling(MotionEvent param_motionEvent1, MotionEvent param_motionEvent2, float param_velocityX,
			float param_velocityY) {

		// 水平滑动距离超过屏幕宽度的十分之一时翻页
		int i = ((WindowManager) activity.getSystemService("window")).getDefaultDisplay().getWidth() / 10;
		// Without a scroll layout or a start event, no paging can happen, so the fling is reported
		// as unhandled.
		if ((activity.scrollLayout != null) && (param_motionEvent1 != null)) {
			int j;
			// On a 720-pixel-wide display the threshold is 72: a fling from x=400 to x=300 (−100)
			// goes to the next page, while −50 changes nothing.
			if (param_motionEvent2.getX() - param_motionEvent1.getX() < -i) {
				activity.scrollLayout.scrollToNext((View) null);
				j = activity.scrollLayout.getCurrentScreen();
				// The guard keeps get from throwing when pageAdapters has fewer entries than the
				// layout has screens.
				if (j >= activity.pageAdapters.size()) {
					return false;
				}
				((BaseAdapter)activity.pageAdapters.get(j)).notifyDataSetChanged();
			} else if (param_motionEvent2.getX() - param_motionEvent1.getX() > i) {
				activity.scrollLayout.scrollToPrevious(null);
				j = activity.scrollLayout.getCurrentScreen();
				if (j >= activity.pageAdapters.size()) {
					return false;
				}
				((BaseAdapter)activity.pageAdapters.get(j)).notifyDataSetChanged();
			}
			// After a page change, or a fling too short to page, the base class result is
			// returned.
			return super.onFling(param_motionEvent1, param_motionEvent2, param_velocityX, param_velocityY);
		}
		else
			return false;
	}

	/**
	 * 屏幕滚动监听响应处理
	 */
	@Override
	public boolean onScroll(MotionEvent param_motionEvent1, MotionEvent param_motionEvent2, float param_distanceX,
			float param_distanceY) {
		return super.onScroll(param_motionEvent1, param_motionEvent2, param_distanceX, param_distanceY);
	}

}
