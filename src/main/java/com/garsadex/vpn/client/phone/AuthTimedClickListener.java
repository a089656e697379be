/*
 * Limits reloads: a click starts a new ChecksumImageTask on taskView only when more than 5000 ms
 * have passed since the timestamp kept as imageView's tag, and stores that task as retryView's
 * tag.
 */
package com.garsadex.vpn.client.phone;

import android.view.View;
import android.widget.ImageView;

class AuthTimedClickListener implements View.OnClickListener {
	final AuthActivity activity;
	final ImageView imageView;
	final View taskView;
	final View retryView;

	AuthTimedClickListener(AuthActivity activity, ImageView imageView,
			View taskView, View retryView) {
		this.activity = activity;
		this.imageView = imageView;
		this.taskView = taskView;
		this.retryView = retryView;
	}

	@Override
	public void onClick(View v) {
		// Precondition: the tag holds a Long. With tag 10000 and the clock at 15000 the gap is
		// exactly 5000, not above the limit, so nothing starts.
		long tag = (Long) imageView.getTag();
		if ((System.currentTimeMillis() - tag) > 5000L) {
			ChecksumImageTask task = new ChecksumImageTask(taskView);
			retryView.setTag(task);
			task.execute();
		}
	}
}
