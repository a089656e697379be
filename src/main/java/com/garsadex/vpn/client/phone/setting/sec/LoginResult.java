/*
 * Maps the server's login-result codes -1, 0 and 1 to constants and localized display text;
 * fromCode rejects any other code with an IllegalArgumentException.
 */
package com.garsadex.vpn.client.phone.setting.sec;

import android.content.Context;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.manager.SFApplication;

public enum LoginResult {

	LOGIN_NONE(-1), LOGIN_FAIL(0), LOGIN_SUCCESS(1);

	private int code;

	private LoginResult(int code) {
		this.code = code;
	}

	public static LoginResult fromCode(int code) {
		switch (code) {
		case -1:
			return LOGIN_NONE;
		case 0:
			return LOGIN_FAIL;
		case 1:
			return LOGIN_SUCCESS;
		default:
			throw new IllegalArgumentException("LoginResult invalid, value is " + code);
		}
	}

	/**
	 * Only fail and success read string resources, through the application context. LOGIN_NONE
	 * falls to the default branch and gives empty text, so no context is needed for it.
	 */
	public static String getDisplayName(LoginResult loginResult) {
		Context context;
		int resId;
		switch (loginResult) {
		case LOGIN_FAIL:
			context = SFApplication.getAppContext();
			resId = R.string.fail;
			break;

		case LOGIN_SUCCESS:
			context = SFApplication.getAppContext();
			resId = R.string.success;
			break;

		default:
			return "";
		}
		return context.getString(resId);
	}

	public static String getDisplayNameByCode(int code) {
		return getDisplayName(fromCode(code));
	}

	public int getCode() {
		return this.code;
	}
}
