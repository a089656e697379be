/*
 * Shows a progress screen while an ApkDownloadTask downloads an APK to the path given in the
 * intent, using the url extra. onStart starts a new task only when none exists or the previous one
 * has finished. Back cancels the running task. verifyPackage accepts a downloaded archive only
 * when it parses and has this app's package name.
 */
package com.garsadex.vpn.client.phone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;

public class DownloadApkActivity extends Activity {

	static final String logTag = DownloadApkActivity.class.getSimpleName();
	ProgressBar progressBar;
	TextView statusText;
	private ApkDownloadTask downloadTask;

	public DownloadApkActivity() {
		progressBar = null;
		statusText = null;
		downloadTask = null;
	}

	/**
	 * Returns false when the archive's package info cannot be read, or when its package name
	 * differs from this app's.
	 */
	final boolean verifyPackage(File file) {
		PackageInfo packageInfo = PasswordCipher.getArchivePackageInfo(this, file);
		if (packageInfo == null) {
			Log.error(logTag, "can not parse the download apk\'s package info");
			return false;
		}
		if (!packageInfo.packageName.equals(getPackageName())) {
			Log.error(logTag,
					"the download apk\'s packageName is not same with ec, maybe under the attack!");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * super is not called, so Back only cancels the task and does not close the activity by
	 * itself.
	 */
	public void onBackPressed() {
		if (downloadTask != null)
			downloadTask.cancel(true);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window w = getWindow();
		w.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_apk);

		progressBar = (ProgressBar) findViewById(R.id.progress);
		statusText = (TextView) findViewById(R.id.text);
	}

	protected void onStart() {
		super.onStart();
		// A task that is still running is kept when the activity returns to the foreground, so the
		// download is not started twice.
		if (downloadTask == null || downloadTask.finished) {
			Intent intent = getIntent();
			downloadTask = new ApkDownloadTask(this, intent.getStringExtra("url"),
					intent.getStringExtra("path"));
			downloadTask.execute(new Void[0]);
		}
	}



}
