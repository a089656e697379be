/*
 * Animates the released header to margin 0 in 20 pixel steps every 10 ms, then enters refreshing
 * state 2 and calls the RefreshCallback from the background thread; returning the view to idle is
 * left to RefreshableView.startRefresh.
 */
package com.garsadex.vpn.client.phone.appstore;

import android.os.AsyncTask;

class PullRefreshTask extends AsyncTask<Void,Integer,Void> {

	final RefreshableView refreshView;

	PullRefreshTask(RefreshableView rv) {
		refreshView = rv;
	}

	protected Void animateToRefresh(Void[] params) {
		int nextMargin;
		for (int margin = refreshView.headerParams.topMargin;; margin = nextMargin) {
			nextMargin = margin - 20;
			if (nextMargin <= 0) {
				refreshView.refreshState = 2;
				Integer[] values = new Integer[1];
				values[0] = Integer.valueOf(0);
				publishProgress(values);
				if (refreshView.refreshCallback != null)
					refreshView.refreshCallback.onRefresh();
				return null;
			} else {
				Integer[] values = new Integer[1];
				values[0] = Integer.valueOf(nextMargin);
				publishProgress(values);
				refreshView.pause(10);
			}
		}
	}

	protected void setHeaderMargin(Integer[] values) {
		// Runs on the UI thread before each margin change, so the label switches to the refreshing
		// text once state 2 is set.
		refreshView.updateHeaderLabel();
		refreshView.headerParams.topMargin = values[0].intValue();
		refreshView.headerView.setLayoutParams(refreshView.headerParams);
	}

	@Override
	protected Void doInBackground(Void... params) {
		return animateToRefresh(params);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		setHeaderMargin(values);
	}
}
