/*
 * A collapsible header: a container inflated from the header layout is added at height 0, and the
 * caller sets its height with setHeaderHeight. setState moves between states 0, 1 and 2, changing
 * the hint text each time. Going from 0 to 1 flips the arrow up and from 1 to 0 flips it back,
 * each in 200 ms, while state 2 swaps the arrow for a progress bar. updateTime writes the current
 * month, day and 24-hour time after a label.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HeaderView extends LinearLayout {
	private LinearLayout headerContainer;
	private TextView tipsText;
	private TextView timeText;
	private ImageView arrowImage;
	private ProgressBar progressBar;
	private RotateAnimation flipUpAnimation;
	private RotateAnimation flipDownAnimation;
	/**
	 * The last state passed to setState, starting at 0; setState compares the new state against it
	 * to decide whether to animate.
	 */
	private byte state;

	public HeaderView(Context context) {
		super(context);
		state = 0;
		initView(context);
	}

	public void initAnimations() {
		// Each rotation turns 180 degrees about the arrow's centre (pivot type 1 is relative to
		// the view itself, at 0.5), and fillAfter keeps the arrow at its final angle.
		flipUpAnimation = new RotateAnimation(0.0F, -180.0F, 1, 0.5F, 1, 0.5F);
		flipDownAnimation = new RotateAnimation(-180.0F, 0.0F, 1, 0.5F, 1, 0.5F);
		flipUpAnimation.setDuration(200L);
		flipDownAnimation.setDuration(200L);
		flipUpAnimation.setFillAfter(true);
		flipDownAnimation.setFillAfter(true);
	}

	public void setState(byte state) {
		switch (state) {
		case 0:
			tipsText.setText(getContext().getString(R.string.pull_down_flush));
			this.arrowImage.setVisibility(View.VISIBLE);
			this.progressBar.setVisibility(View.GONE);
			// The flip back runs only when coming from state 1, so repeated calls with 0 do not
			// restart it.
			if (this.state == 1) {
				this.arrowImage.startAnimation(flipDownAnimation);
			}
			break;
		case 1:
			tipsText.setText(getContext().getString(R.string.release_flush));
			this.arrowImage.setVisibility(View.VISIBLE);
			this.progressBar.setVisibility(View.GONE);
			if (this.state == 0) {
				this.arrowImage.startAnimation(flipUpAnimation);
			}
			break;
		case 2:
			tipsText.setText(getContext().getString(R.string.flushing));
			// Clearing the animation drops the held rotation, so after state 2 the arrow shows
			// unrotated when state 0 returns.
			this.arrowImage.clearAnimation();
			this.arrowImage.setVisibility(View.GONE);
			this.progressBar.setVisibility(View.VISIBLE);
			switch (this.state) {
			case 0:
			case 1:
			}
		}

		this.state = state;
	}

	public void setHeaderHeight(int paramaddHeight) {
		int addHeight = paramaddHeight;
		// Negative heights are clamped to 0, e.g. a value of -30 fully collapses the header.
		if (paramaddHeight < 0) {
			addHeight = 0;
		}

		// The cast holds because initView added the container with LinearLayout parameters.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.headerContainer
				.getLayoutParams();
		params.height = addHeight;
		this.headerContainer.setLayoutParams(params);
	}

	public void initView(Context context) {
		this.headerContainer = ((LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.header, null));

		// Added at height 0, so the header stays hidden until setHeaderHeight enlarges it.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);

		addView(this.headerContainer, params);

		this.tipsText = ((TextView) this.headerContainer
				.findViewById(R.id.tv_tips));
		this.timeText = ((TextView) this.headerContainer
				.findViewById(R.id.tv_time));

		this.arrowImage = ((ImageView) this.headerContainer
				.findViewById(R.id.imageview));
		this.progressBar = ((ProgressBar) this.headerContainer
				.findViewById(R.id.progress));

		initAnimations();
	}

	public void updateTime() {
		Date now = new Date();
		// The pattern gives month and day, then the 24-hour time, in the default locale.
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");

		String timeStr = format.format(now);
		this.timeText.setText(getContext().getString(R.string.flush_time)
				+ timeStr);
	}

	public int getHeaderHeight() {
		// This is the laid-out height, which is 0 until layout has run.
		return this.headerContainer.getHeight();
	}

	public LinearLayout getHeaderContainer() {
		return this.headerContainer;
	}

	public byte getState() {
		return this.state;
	}
}
