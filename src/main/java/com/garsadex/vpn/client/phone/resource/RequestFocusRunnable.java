/*
 * Runnable that moves input focus to the activity's groupListView, which lets the focus request be
 * posted and run later.
 */
package com.garsadex.vpn.client.phone.resource;

class RequestFocusRunnable implements Runnable {
	
	final RcGrpActivity activity;
	
	RequestFocusRunnable(RcGrpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.groupListView.requestFocus();
	}

}
