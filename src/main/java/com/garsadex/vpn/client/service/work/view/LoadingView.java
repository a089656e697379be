package com.garsadex.vpn.client.service.work.view;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * The spinner shown while the work component loads.
 */
public class LoadingView extends ProgressBar {

	public LoadingView(Context context) {
		super(context);
	}
}
