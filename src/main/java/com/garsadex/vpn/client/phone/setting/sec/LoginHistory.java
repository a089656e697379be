/*
 * Holds the raw strings of a most-recent-login record and turns them into display text when they
 * are read. Setters return this so all seven fields can be set in one chain. Each getter trims its
 * field and, except for the fail count, writes the trimmed value back. It then maps numeric codes
 * through LoginResult, LoginType or OsType and formats seconds-since-epoch values as dates, while
 * toString prints the raw fields unchanged.
 */
package com.garsadex.vpn.client.phone.setting.sec;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LoginHistory {
	private String loginResult; // 失败或成功
	private String loginTime; // 登录时间
	private String loginType; // 最近一次登陆客户端类型
	private String osType; // 用户设备所使用的操作系统类型
	private String loginIp; // 最近一次客户端登录的IP地址
	private String failCount; // 最近一次访问失败的次数
	private String successTime; // 最近一次登录成功时间

	public LoginHistory() {
	}

	public LoginHistory setLoginResult(String loginResult) {
		this.loginResult = loginResult;
		return this;
	}

	/**
	 * Empty or null gives the LOGIN_NONE name, which is empty text. A non-numeric value such as
	 * "ok" keeps the code -1 and also yields empty text, while a number outside -1 to 1 lets the
	 * IllegalArgumentException from fromCode reach the caller.
	 */
	public String getLoginResult() {
		if (null != loginResult) {
			loginResult = loginResult.trim();
		}
		if (TextUtils.isEmpty(loginResult)) {
			return LoginResult.getDisplayName(LoginResult.LOGIN_NONE);
		}

		int result = LoginResult.LOGIN_NONE.getCode();
		try {
			result = Integer.parseInt(loginResult);
		} catch (Exception exception) {
		}

		return LoginResult.getDisplayNameByCode(result);
	}

	public LoginHistory setLoginTime(String loginTime) {
		this.loginTime = loginTime;
		return this;
	}

	public String getLoginTime() {
		if (null != loginTime) {
			loginTime = loginTime.trim();
		}
		if (TextUtils.isEmpty(loginTime)) {
			return "";
		}

		// Values are seconds: "90" becomes 90000 ms before it is formatted in the device's time
		// zone. Unparseable text leaves 0, so the epoch instant is shown rather than empty text.
		long time = 0;
		try {
			time = Long.parseLong(loginTime);
		} catch (Exception exception) {
		}
		Date date = new Date(time * 1000);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return format.format(date);
	}

	public LoginHistory setLoginType(String loginType) {
		this.loginType = loginType;
		return this;
	}

	public String getLoginType() {
		if (null != loginType) {
			loginType = loginType.trim();
		}
		if (TextUtils.isEmpty(loginType)) {
			return LoginType.getDisplayName(LoginType.LOGIN_TYPE_INVALID);
		}

		// Non-numeric text keeps code 5, the invalid type, whose name is empty; numbers outside 1
		// to 5 make fromCode throw.
		int type = LoginType.LOGIN_TYPE_INVALID.getCode();
		try {
			type = Integer.parseInt(loginType);
		} catch (Exception exception) {
		}

		return LoginType.getDisplayNameByCode(type);
	}

	public LoginHistory setOsType(String osType) {
		this.osType = osType;
		return this;
	}

	public String getOsType() {
		if (null != osType) {
			osType = osType.trim();
		}
		if (TextUtils.isEmpty(osType)) {
			return OsType.getDisplayName(OsType.OS_TYPE_INVALID);
		}

		int type = OsType.OS_TYPE_INVALID.getCode();
		try {
			type = Integer.parseInt(osType);
		} catch (Exception exception) {
		}

		return OsType.getDisplayNameByCode(type);
	}

	public LoginHistory setLoginIp(String loginIp) {
		this.loginIp = loginIp;
		return this;
	}

	public String getLoginIp() {
		if (null != loginIp) {
			loginIp = loginIp.trim();
		}
		if (TextUtils.isEmpty(loginIp)) {
			return "";
		}

		return loginIp;
	}

	public LoginHistory setFailCount(String failCount) {
		this.failCount = failCount;
		return this;
	}

	/**
	 * Unlike the other getters, this one neither writes the trimmed value back nor maps empty
	 * text; callers parse the result themselves.
	 */
	public String getFailCount() {
		if (null == failCount) {
			return "";
		}

		return failCount.trim();
	}

	public LoginHistory setSuccessTime(String successTime) {
		this.successTime = successTime;
		return this;
	}

	public String getSuccessTime() {
		if (null != successTime) {
			successTime = successTime.trim();
		}
		if (TextUtils.isEmpty(successTime)) {
			return "";
		}

		long time = 0;
		try {
			time = Long.parseLong(successTime);
		} catch (Exception exception) {
		}
		Date date = new Date(time * 1000);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return format.format(date);
	}

	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "%s:%s, %s:%s, %s:%s, %s:%s, %s:%s, %s:%s, %s:%s",
				"LastLoginRes", loginResult, "LastLoginTime", loginTime, "LastLoginType", loginType,
				"LastOsType", osType, "LastLoginIp", loginIp, "LastLoginFails", failCount,
				"LastLoginSuccTime", successTime);
	}
}
