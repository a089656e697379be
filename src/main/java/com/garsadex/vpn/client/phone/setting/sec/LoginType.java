/*
 * Maps login client codes 1 to 5 to constants and fixed display names. fromCode throws
 * IllegalArgumentException for any other code, and getDisplayNameByCode chains the two methods.
 */
package com.garsadex.vpn.client.phone.setting.sec;

public enum LoginType {

	LOGIN_TYPE_WEB(1), LOGIN_TYPE_EC(2), LOGIN_TYPE_AWORK(3), LOGIN_TYPE_EASYAPP(4), LOGIN_TYPE_INVALID(5);

	private int code;

	private LoginType(int code) {
		this.code = code;
	}

	public static LoginType fromCode(int code) {
		switch (code) {
		case 1:
			return LOGIN_TYPE_WEB;
		case 2:
			return LOGIN_TYPE_EC;
		case 3:
			return LOGIN_TYPE_AWORK;
		case 4:
			return LOGIN_TYPE_EASYAPP;
		case 5:
			return LOGIN_TYPE_INVALID;
		default:
			throw new IllegalArgumentException("LoginType invalid, value is " + code);
		}
	}

	/**
	 * LOGIN_TYPE_INVALID reaches the default branch, so code 5 displays as empty text instead of
	 * throwing as unknown codes do.
	 */
	public static String getDisplayName(LoginType loginType) {
		switch (loginType) {
		case LOGIN_TYPE_WEB:
			return "WEB";

		case LOGIN_TYPE_EC:
			return "EasyConnect";

		case LOGIN_TYPE_AWORK:
			return "aWork";

		case LOGIN_TYPE_EASYAPP:
			return "EasyApp";

		default:
			return "";
		}
	}

	public static String getDisplayNameByCode(int code) {
		return getDisplayName(fromCode(code));
	}

	public int getCode() {
		return this.code;
	}
}
