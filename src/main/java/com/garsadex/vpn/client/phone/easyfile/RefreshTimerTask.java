/*
 * Timer task that moves to the UI thread with runOnUiThread, so RefreshUiRunnable updates the
 * indicator there.
 */
package com.garsadex.vpn.client.phone.easyfile;

import java.util.TimerTask;

class RefreshTimerTask extends TimerTask {

	final EsFileManagerActivity activity;

	RefreshTimerTask(EsFileManagerActivity aThis) {
		this.activity = aThis;
	}

	@Override
	public void run() {
		this.activity.runOnUiThread(new RefreshUiRunnable(this));
	}
}
