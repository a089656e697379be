package com.garsadex.vpn.client.service.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.garsadex.vpn.client.service.auth.PKCS12Cert;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords and PINs the user chose to save (AES with a key made from
 * PKCS12Cert.getCryptKey, which each installation makes once and keeps private), and
 * holds the small app-wide helpers the screens share.
 * <p>
 * The same text always encrypts to the same result, because offline login compares the stored
 * value with a fresh encryption. When the cipher cannot be set up at all, the stored secrets
 * cannot be read: hasFailed() (and its other names) then tells the screens to start over.
 */
public class PasswordCipher {

	private static final String TAG = "PasswordCipher";

	private static SecretKeySpec key = null;
	private static IvParameterSpec iv = null;
	private static volatile boolean failed = false;
	private static volatile boolean busy = false;

	private static synchronized boolean initKey() {
		if (key != null) {
			return true;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(PKCS12Cert.getCryptKey().getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES");
			iv = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));
			Cipher.getInstance("AES/CBC/PKCS5Padding").init(Cipher.ENCRYPT_MODE, key, iv);
			return true;
		} catch (GeneralSecurityException e) {
			Log.error(TAG, "init cipher fail", e);
			key = null;
			failed = true;
			return false;
		}
	}

	/**
	 * Base64 of the encrypted text; null for null or when the cipher is not available.
	 */
	public static synchronized String encrypt(String text) {
		if (text == null || !initKey()) {
			return null;
		}
		busy = true;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			Log.error(TAG, "encrypt fail", e);
			failed = true;
			return null;
		} finally {
			busy = false;
		}
	}

	/**
	 * The text encrypted by encrypt; null for null, an empty or a malformed value.
	 */
	public static synchronized String decrypt(String text) {
		if (text == null || text.length() == 0 || !initKey()) {
			return null;
		}
		busy = true;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			Log.warn(TAG, "decrypt fail, not an encrypted value");
			return null;
		} catch (GeneralSecurityException e) {
			Log.warn(TAG, "decrypt fail", e);
			return null;
		} finally {
			busy = false;
		}
	}

	/** True while an encryption or decryption runs. */
	public static boolean isBusy() {
		return busy;
	}

	/** The cipher could not be used: saved secrets cannot be read or written. */
	public static boolean hasFailed() {
		return failed;
	}

	public static boolean hasCipherError() {
		return hasFailed();
	}

	public static boolean hasCrashed() {
		return hasFailed();
	}

	public static boolean needsRestart() {
		return hasFailed();
	}

	public static boolean isProcessRestarted() {
		return hasFailed();
	}

	/**
	 * Compares dotted versions part by part as numbers (a missing part is 0); negative, 0 or
	 * positive as first is lower than, equal to or higher than second.
	 */
	public static int compareVersion(String first, String second) {
		String[] a = first.trim().split("\\.");
		String[] b = second.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length ? parsePart(a[i]) : 0;
			long y = i < b.length ? parsePart(b[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private static long parsePart(String part) {
		try {
			return Long.parseLong(part.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Checks the gateway's version against this client: 3 when it is below the lowest version
	 * the client supports, 2 when it is newer than the client (an update is offered), else 0.
	 */
	public static int checkServiceVersion(String clientVersion, String minVersion, String serviceVersion) {
		if (compareVersion(serviceVersion, minVersion) < 0) {
			return 3;
		}
		if (compareVersion(serviceVersion, clientVersion) > 0) {
			return 2;
		}
		return 0;
	}

	/**
	 * Stores the auto-login switch; with a URL, hands back to the app that started the login.
	 */
	public static void setAutoLogin(Context context, boolean autoLogin, String returnUrl) {
		SettingsStore settings = SettingsStore.getInstance();
		settings.put("settings.autoLogin", Boolean.valueOf(autoLogin));
		settings.save();
		if (returnUrl != null) {
			linkLogin(context, true, returnUrl);
		}
	}

	/**
	 * Opens the page of the app that asked for the login (its callback URL) once logged in.
	 */
	public static void linkLogin(Context context, boolean loggedIn, String url) {
		if (!loggedIn || url == null || url.length() == 0) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Log.error(TAG, "open link login url fail: " + url, e);
		}
	}

	/**
	 * Starts the app again from the given screen (the launcher's when null) in a fresh task; with
	 * killProcess the current process ends afterwards.
	 */
	public static void restartApp(Context context, boolean killProcess, Class<?> target) {
		Intent intent = target != null ? new Intent(context, target)
				: context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}
		if (killProcess) {
			exit(0);
		}
	}

	/**
	 * Starts the screen on top of a cleared stack.
	 */
	public static void startActivity(Context context, Class<?> target) {
		Intent intent = new Intent(context, target);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static void exit(int code) {
		System.exit(code);
	}

	public static boolean isChineseLocale() {
		return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
	}

	/** The flat (material) look of Android 5.0 and later: links without underline or bold. */
	public static boolean isFlatStyle() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isPlainStyle() {
		return isFlatStyle();
	}

	public static boolean isLargeScreen() {
		Configuration config = Resources.getSystem().getConfiguration();
		return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The package information of an APK file, or null when it is not a readable package.
	 */
	public static PackageInfo getArchivePackageInfo(Context context, File file) {
		return context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
	}
}
