package com.garsadex.vpn.rdp.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

/**
 * A light spot flashed where the remote side reports a touch, then faded out.
 */
public class LightImageView extends ImageView {

	public LightImageView(Context context) {
		super(context);
	}

	public LightImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Centres the spot on (x, y) and fades it out over 500 ms; false hides it at once.
	 */
	public void show(boolean show, int x, int y) {
		clearAnimation();
		if (!show) {
			setVisibility(View.INVISIBLE);
			return;
		}
		setTranslationX(x - getWidth() / 2 - getLeft());
		setTranslationY(y - getHeight() / 2 - getTop());
		setVisibility(View.VISIBLE);
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(500);
		anim.setFillAfter(true);
		startAnimation(anim);
	}
}
