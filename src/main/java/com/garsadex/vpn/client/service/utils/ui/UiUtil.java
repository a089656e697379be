/*
 * Hides the soft keyboard through the window token of the view that has focus in the activity;
 * with no focused view or no input manager it does nothing.
 */
package com.garsadex.vpn.client.service.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class UiUtil {

	/**
	 * Hides the soft keyboard of the activity's focused view, if any.
	 */
	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
