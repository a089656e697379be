/*
 * Runnable that reports success to the activity with operation type 0 and a null second argument.
 */
package com.garsadex.vpn.client.phone.easyfile;

class SuccessCallbackRunnable implements Runnable {

	final EsBaseFileActivity activity;

	SuccessCallbackRunnable(EsBaseFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.didSuccessWithOperationType(0, null);
	}
}
