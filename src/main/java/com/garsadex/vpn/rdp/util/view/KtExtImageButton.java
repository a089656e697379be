package com.garsadex.vpn.rdp.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button with an on/off state; the image follows the state.
 */
public class KtExtImageButton extends ImageButton {
	public boolean on = false;

	public KtExtImageButton(Context context) {
		super(context);
	}

	public KtExtImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setState(boolean on, int drawable) {
		this.on = on;
		setImageResource(drawable);
	}
}
