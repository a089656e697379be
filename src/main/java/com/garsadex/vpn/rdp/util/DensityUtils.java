package com.garsadex.vpn.rdp.util;

import android.content.Context;

public class DensityUtils {

	/**
	 * Converts density-independent pixels to pixels, rounded to the nearest pixel.
	 */
	public static int dpToPx(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
