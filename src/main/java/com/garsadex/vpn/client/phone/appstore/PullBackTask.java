/*
 * Animates the pull-to-refresh header back to hidden. doInBackground lowers the shared top margin
 * by 20 pixels every 10 ms and publishes each value. onProgressUpdate applies each value on the UI
 * thread, and onPostExecute sets the final hidden margin and marks the view idle (state 3).
 */
package com.garsadex.vpn.client.phone.appstore;

import android.os.AsyncTask;

class PullBackTask extends  AsyncTask<Void,Integer,Integer> {

	final RefreshableView refreshView;
	
	PullBackTask(RefreshableView rv) {
		refreshView = rv;
	}

	protected Integer animateBack(Void[] params)
	{
		int nextMargin;
	    for (int margin = refreshView.headerParams.topMargin; ; margin = nextMargin)
	    {
	      nextMargin = margin - 20;
	      // Stops before overshooting: from 30 with hidden -100 it publishes 10 down to -90, then
	      // returns -100 for onPostExecute.
	      if (nextMargin <= refreshView.hiddenTopMargin)
	        return Integer.valueOf(refreshView.hiddenTopMargin);
	      Integer[] values = new Integer[1];
	      values[0] = Integer.valueOf(nextMargin);
	      publishProgress(values);
	      refreshView.pause(10);
	    }
	  }

	  protected void finishBack(Integer integer)
	  {
	    refreshView.headerParams.topMargin = integer.intValue();
	    refreshView.headerView.setLayoutParams(refreshView.headerParams);
	    refreshView.refreshState = 3;
	  }

	  protected void setHeaderMargin(Integer[] values)
	  {
	    refreshView.headerParams.topMargin = values[0].intValue();
	    refreshView.headerView.setLayoutParams(refreshView.headerParams);
	  }

	  @Override
	  protected Integer doInBackground(Void... params)
	  {
	    return animateBack(params);
	  }

	  @Override
	  protected void onPostExecute(Integer result)
	  {
	    finishBack(result);
	  }

	  @Override
	  protected void onProgressUpdate(Integer... values)
	  {
	    setHeaderMargin(values);
	  }
}
