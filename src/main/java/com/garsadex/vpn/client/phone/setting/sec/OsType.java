/*
 * Maps operating system codes 1 to 6 to constants and fixed display names. fromCode throws
 * IllegalArgumentException for any other code, and getDisplayNameByCode chains the two methods.
 */
package com.garsadex.vpn.client.phone.setting.sec;

public enum OsType {

	OS_TYPE_WINDOWS(1), OS_TYPE_MAC(2), OS_TYPE_LINUX(3), OS_TYPE_ANDROID(4), OS_TYPE_IOS(5), OS_TYPE_INVALID(6);

	private int code;

	private OsType(int code) {
		this.code = code;
	}

	public static OsType fromCode(int code) {
		switch (code) {
		case 1:
			return OS_TYPE_WINDOWS;
		case 2:
			return OS_TYPE_MAC;
		case 3:
			return OS_TYPE_LINUX;
		case 4:
			return OS_TYPE_ANDROID;
		case 5:
			return OS_TYPE_IOS;
		case 6:
			return OS_TYPE_INVALID;
		default:
			throw new IllegalArgumentException("OSType invalid, value is " + code);
		}
	}

	/**
	 * OS_TYPE_INVALID reaches the default branch, so code 6 displays as empty text, while a code
	 * such as 7 throws in fromCode first.
	 */
	public static String getDisplayName(OsType osType) {
		switch (osType) {
		case OS_TYPE_WINDOWS:
			return "Windows";

		case OS_TYPE_MAC:
			return "Mac";

		case OS_TYPE_LINUX:
			return "Linux";

		case OS_TYPE_ANDROID:
			return "Android";

		case OS_TYPE_IOS:
			return "iOS";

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
