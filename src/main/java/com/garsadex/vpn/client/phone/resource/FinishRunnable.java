/*
 * Runnable that finishes the program list activity whenever it is run or posted.
 */
package com.garsadex.vpn.client.phone.resource;

class FinishRunnable implements Runnable {
	
	final ProgramListActivity activity;
	FinishRunnable(ProgramListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.finish();
	}

}
