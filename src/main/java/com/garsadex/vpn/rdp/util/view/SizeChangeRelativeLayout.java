package com.garsadex.vpn.rdp.util.view;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that reports its size changes, e.g. when the soft keyboard resizes the window.
 */
public class SizeChangeRelativeLayout extends RelativeLayout {
	private OnViewSizeChangedListener listener = null;

	public SizeChangeRelativeLayout(Context context, OnViewSizeChangedListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null) {
			listener.onViewSizeChanged(w, h, oldw, oldh);
		}
	}
}
