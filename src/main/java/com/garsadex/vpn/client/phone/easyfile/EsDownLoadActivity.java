/*
 * Shows the progress of downloading one file and opens it when the transfer completes. onCreate
 * reads the file's name, path, icon and size from the launching intent, then initViews wires the
 * buttons, registers the shared transfer broadcast receiver and calls startDownload. startDownload
 * either shows progress for an existing download task with the same path or queues a new download
 * through TransferFM. onTaskUpdate and startDownload recompute the shared progress field from
 * completed bytes over fileSize, and handleTransferIntent and updateFromTask display it. The
 * handler is given to TransferFM in onResume and withdrawn in finish.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.easyfile.data.EsTransferBroadReciver;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.RecentFM;
import com.garsadex.vpn.client.service.easyfile.TransferFM;

import java.io.File;
import java.io.IOException;

public class EsDownLoadActivity extends Activity {
	private ProgressBar progressBar = null;
	private TextView nameText = null;
	private TextView infoText = null;
	private ImageView iconView = null;
	private Button cancelButton = null;
	private ImageView backButton = null;

	/**
	 * Percentage from 0 to 100. Only startDownload and onTaskUpdate change it, and
	 * handleTransferIntent shows whatever value they last stored.
	 */
	private int progress = 0;
	private EsTransferBroadReciver broadcastReceiver;
	/**
	 * fileName, filePath and iconName come from the launching intent. handleTransferIntent and
	 * updateFromTask later overwrite fileName and dstPath.
	 */
	String fileName = "", filePath = "", iconName = "", dstPath = "";
	/**
	 * A missing extra leaves -1 here, which makes onCreate finish. Zero or a negative size keeps
	 * progress at 0 instead of dividing by it.
	 */
	long fileSize = 0;
	private Handler handler = null;

	private void initViews() {
		this.backButton = (ImageView) findViewById(R.id.file_parent_back);
		this.findViewById(R.id.file_parent_title).setVisibility(View.GONE);
		this.cancelButton = (Button) findViewById(R.id.down_cancel);
		this.iconView = (ImageView) findViewById(R.id.down_icon);
		this.infoText = (TextView) findViewById(R.id.down_info);
		this.nameText = (TextView) findViewById(R.id.down_name);
		this.progressBar = (ProgressBar) findViewById(R.id.down_progress);

		// listener
		cancelButton.setOnClickListener(new CancelDownloadListener(this));
		backButton.setOnClickListener(new FinishActivityListener(this));

		// A single receiver instance is shared with the file manager screen, so this listener is
		// set on that shared object.
		broadcastReceiver = EsTransferBroadReciver.getInstance();

		broadcastReceiver.setListener(new DownloadStatusReceiver(this));
		IntentFilter intentFilter = new IntentFilter(
				"com.garsadex.efs.transfer");
		// Registration happens only once the views exist, which is why onDestroy checks for null
		// before unregistering.
		this.registerReceiver(broadcastReceiver, intentFilter);

		// Start download task
		startDownload();
	}

	/**
	 * Status 0, 1 and 2 show ready, downloading and paused text with the current progress. Status
	 * 3 tries to open the finished file and closes the screen, status 4 closes it, and any other
	 * value shows failed text.
	 */
	void handleTransferIntent(Intent intent) {
		String info = null;

		int transferStatue = intent.getIntExtra("transfer_statue", 0);
		dstPath = intent.getStringExtra("file_dst_path");
		fileName = intent.getStringExtra("file_name");
		String filePath = intent.getStringExtra("file_path");
		switch (transferStatue) {
		case 0: {
			info = this.getString(R.string.readying);
			break;
		}

		case 1: {
			info = this.getString(R.string.downloading_file);
			break;
		}
		case 2: {
			info = this.getString(R.string.pauseing);
			break;
		}
		case 3: {
			Intent openIntent = new Intent();
			// A destination outside the user's local home directory skips openFileWithApp and gets
			// 132, the same result as a missing file.
			int result = isInLocalHomeDir(dstPath) ? EsUtil.openFileWithApp(
					this, openIntent, dstPath) : 132;
			if (result == 0) {
				try {
					startActivity(openIntent);
					ESFile esFile = new ESFile();
					// The path stored in the recent list is relative to the home directory, e.g.
					// home "/data/home" (10 chars) and dstPath "/data/home/docs/a.txt" give
					// "/docs/a.txt".
					int prefixLen = ESCommon.getInstance()
							.getUserLocalHomeDir().length();
					esFile.setPath(dstPath.substring(prefixLen));
					esFile.setName(fileName);
					esFile.setImageName(iconName);
					esFile.setSize(fileSize);
					esFile.getEsTransferTask().setDstAbsolutePath(dstPath);
					RecentFM.getInstance().recordRecentFile(esFile);
				} catch (Exception e) {
					Toast.makeText(this, R.string.no_application,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				if (result == 132) {
					Toast.makeText(this, R.string.misiing_file,
							Toast.LENGTH_SHORT).show();
				} else if (result == 133) {
					Toast.makeText(this, R.string.no_application,
							Toast.LENGTH_SHORT).show();
				}
			}
			// The screen closes after a completed transfer whether or not the file could be
			// opened.
			finish();
			return;
		}
		case 4: {
			info = this.getString(R.string.transfer_failed);
			finish();
			return;
		}
		default: {
			info = this.getString(R.string.transfer_failed);
			break;
		}
		}
		this.progressBar.setProgress(progress);
		// Bytes done are estimated from the percentage, e.g. fileSize 2,000,000 at 45% shows
		// 900,000 of 2,000,000 in converted units.
		this.infoText.setText(info + "\n(" + progress + "%, "
				+ EsUtil.convertUnit(this, (fileSize * progress) / 100)
				+ "/" + EsUtil.convertUnit(this, fileSize) + ")");
	}

	/**
	 * Both paths are made canonical, so ".." segments and links are resolved before comparing. The
	 * separator is appended so a sibling such as "/home/user2" does not match a base of
	 * "/home/user". A null path or an IOException gives false.
	 */
	private boolean isInLocalHomeDir(String path) {
		if (path == null) {
			return false;
		}
		try {
			String base = new File(ESCommon.getInstance()
					.getUserLocalHomeDir()).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Only status 1 refreshes the view. Other statuses just update dstPath and fileName.
	 */
	private void updateFromTask(ESFile task) {
		int status = task.getEsTransferTask().getStatus();
		dstPath = task.getEsTransferTask().getDstAbsolutePath();
		fileName = task.getName();
		String info = null;
		switch (status) {
		case 1:
			info = this.getString(R.string.downloading_file);
			this.progressBar.setProgress(progress);
			this.infoText.setText(info + "\n(" + progress + "%, "
					+ EsUtil.convertUnit(this, (fileSize * progress) / 100)
					+ "/" + EsUtil.convertUnit(this, fileSize) + ")");
		}
	}

	private void startDownload() {
		ESFile fileObj = new ESFile();
		fileObj.setDirectory(false);
		fileObj.setImageName(iconName);
		fileObj.setSize(fileSize);
		fileObj.setName(fileName);
		fileObj.setPath(filePath);

		// 先看任务队列是否已经存在了，若存在则取出任务状态更新进度显示即可，否则重新添加
		ESFile task = TransferFM.getInstance().getTransferingTaskFromType(0);
		// An in-progress task of type 0 whose path matches, ignoring case, is only displayed, not
		// queued again. For example, 512 of 2048 bytes completed gives progress 25.
		if (task != null && task.getPath().equalsIgnoreCase(fileObj.getPath())) {
			// 从传输任务那里获取进度值
			long completedSize = SettingsStore.getInstance().findTask(task)
					.getEsTransferTask().getCompltedSize();
			// Guards the division below against a zero or unknown size.
			if (this.fileSize <= 0) {
				progress = 0;
			} else {
				progress = (int) (100.0f * ((float) completedSize / this.fileSize));
			}
		} else {
			// 检查下载文件是否超过可用空间
			if (fileObj.getSize() > EsUtil.getAvailaleSize(this)) {
				// Returning here leaves the name, icon and progress text unset while the dialog is
				// shown.
				showLowSpaceDialog();
				return;
			}

			TransferFM transferFM = TransferFM.getInstance();
			// A newly queued download starts at the progress value of 0 shown below.
			transferFM.initContext(this).downloadFile(fileObj, 2, false, null);
		}

		// 更新视图
		this.progressBar.setProgress(progress);
		this.nameText.setText(this.fileName);
		this.iconView.setBackgroundResource(EsUtil.getIcon(this, iconName));
		this.infoText.setText(this.getString(R.string.downloading_file) + "\n("
				+ progress + "%, "
				+ EsUtil.convertUnit(this, (fileSize * progress) / 100) + "/"
				+ EsUtil.convertUnit(this, fileSize) + ")");
	}

	/**
	 * Progress is recomputed and the view refreshed only when the task path exactly equals this
	 * screen's filePath.
	 */
	final void onTaskUpdate(ESFile task) {
		task = task.clone();

		String taskPath = task.getPath();
		if (taskPath != null && this.filePath.equals(taskPath)) {
			// For example, 750 completed bytes of a fileSize of 3000 gives 25.
			progress = (fileSize <= 0) ? 0 : (int) (100.0f * ((float) task
					.getEsTransferTask().getCompltedSize() / this.fileSize));
			updateFromTask(task);
		}
	}

	private void showLowSpaceDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(
				getString(R.string.sdcard_size_low)).setPositiveButton(
				R.string.ok, new CloseDownloadDialogListener(this)).create();
		alertDialog.show();
	}

	@Override
	public void finish() {
		// Clearing the handler stops TransferFM from sending messages to a finished screen.
		// onResume hands it over again.
		TransferFM.getInstance().setHandler(null);
		this.handler = null;
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.es_download);
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		fileName = intent.getStringExtra("file_name");
		filePath = intent.getStringExtra("file_path");
		iconName = intent.getStringExtra("file_icon");
		fileSize = intent.getLongExtra("file_size", -1);

		// The handler is created before validation so finish below can still clear it
		// consistently.
		this.handler = new TransferMessageHandler(this);
		// Any missing extra ends the screen before initViews, so no download starts and the
		// receiver stays null.
		if (fileName == null || filePath == null || iconName == null || fileSize == -1) {
			finish();
			return;
		}

		initViews();
	}

	@Override
	protected void onDestroy() {
		// The receiver is only registered once the views were set up
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The handler is handed over again on every resume because finish clears it.
		TransferFM.getInstance().setHandler(this.handler);
	}
}
