/*
 * Takes a file shared from another app through ACTION_SEND or an "upload_path" extra and turns it
 * into a readable local path. It copies the file into a hidden ".share" folder under the user's
 * local home, then lets the user browse to a destination. The browse starts from a root list made
 * of a "/__local" entry plus the upload targets from ESCommon. Opening a directory lists it
 * through LocalFM or a cloud thread, and the results come back through
 * didSuccessWithOperationType, which refreshes the list and enables OK when upload is allowed
 * there. On confirm, a local destination gets the copy renamed into place, while any other
 * destination hands shareFile to TransferFM for upload. When SettingsStore.valid is false, the
 * activity only relaunches the main app with the shared stream.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.easyfile.data.EsUploadAdapter;
import com.garsadex.vpn.client.service.easyfile.CloudFM;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.LocalFM;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.settings.SettingsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class EsShareActivity extends EsBaseFileActivity implements
		OnItemClickListener {

	private TextView currentDirView = null;
	private Button cancelButton2 = null;
	protected Button backButton2 = null;
	protected Button newFolderButton = null;
	private TextView fileNameView = null;
	private TextView operationNameView = null;

	private Button okButton = null;
	/**
	 * fileName2, filePath and fileType stay empty until copyToShareDir succeeds, so onCreate can
	 * tell a failed copy by the empty name.
	 */
	private String fileName2 = "";
	private String filePath = "";
	private String fileType = "";

	private ListView uploadListView = null;
	protected EsUploadAdapter uploadAdapter = null;

	/**
	 * Set from File.length() of the copy once it is written.
	 */
	private long fileSize = 0;

	/**
	 * Built in onCreate from the copy's fields; the cloud branch of executeOperation uploads it.
	 */
	private ESFile shareFile = null;
	private Uri sharedUri = null;
	/**
	 * Hidden copy folder chosen in copyToShareDir; the local branch of executeOperation moves the
	 * file out of it.
	 */
	private String shareDirPath = "";

	/**
	 * A content URI is resolved through the MediaStore DATA column, and a file URI by stripping
	 * its scheme prefix. The decoded path must then be non-empty, exist, be readable and not be
	 * private app data before it is copied.
	 */
	private void resolveSharedFile(Intent intent) {
		String path = "";
		String scheme = sharedUri.getScheme();
		if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
			String[] FILE = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(sharedUri, FILE, null, null, null);
			// The cursor can be null or lack the column; path then stays empty and the empty check
			// below rejects it.
			if (cursor != null && cursor.moveToFirst()) {
				int column_index = cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column_index != -1) {
					path = cursor.getString(column_index);
				}
			}
		} else if (scheme.equals("file")) {
			path = sharedUri.toString().replace("file://", "");
		} else {
			Toast.makeText(EsShareActivity.this, R.string.share_error,
					Toast.LENGTH_SHORT).show();
			// Nothing returns here, so execution goes on with the empty path, which the check
			// below also catches.
			finish();
		}

		String sharedFile = Uri.decode(path);

		if (sharedFile == null || sharedFile.equals("")) {
			Toast.makeText(EsShareActivity.this, R.string.share_error,
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		File f = new File(sharedFile);
		if (f.exists() == false || f.canRead() == false
				|| isPrivateAppFile(f)) {
			Toast.makeText(EsShareActivity.this, R.string.share_error,
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// 将分享的文件拷贝一份到EasyFile的隐藏目录，再进行操作。
		copyToShareDir(f.getPath(), f.getName());
	}

	/**
	 * Canonical paths resolve symlinks and "..", so the comparison uses the real location. With
	 * dataDir "/data/data/pkg" and home "/data/data/pkg/files/home",
	 * "/data/data/pkg/files/home/a.txt" gives false and "/data/data/pkg/shared_prefs/x.xml" gives
	 * true. Any IOException counts as private, so the share is refused.
	 */
	private boolean isPrivateAppFile(File f) {
		try {
			String path = f.getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir)
					.getCanonicalPath();
			// Appending the separator stops "/data/data/pkgX" from matching the prefix
			// "/data/data/pkg".
			if (!path.startsWith(dataDir + File.separator)) {
				return false;
			}
			String homeDir = ESCommon.getInstance().getUserLocalHomeDir();
			if (homeDir != null && !homeDir.equals("")) {
				String home = new File(homeDir).getCanonicalPath();
				if (path.startsWith(home + File.separator)) {
					return false;
				}
			}
			return true;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Codes of 100 or more index es_local_error_type after subtracting 100, and smaller codes
	 * index es_error_type. Out-of-range or non-positive indexes fall back to 28 or 23. For
	 * example, 105 shows local entry 5, while 100 becomes 0 and falls back to 28.
	 */
	private void showErrorToast(int errorCode) {
		// 判断错误id
		String errorMessage;
		if (errorCode >= 100) {
			errorCode = errorCode - 100;
			if (errorCode >= getResources().getStringArray(
					R.array.es_local_error_type).length || errorCode <= 0) {
				errorCode = 28;
			}
			errorMessage = getResources().getStringArray(
					R.array.es_local_error_type)[errorCode];
		} else {
			if (errorCode >= getResources().getStringArray(
					R.array.es_error_type).length || errorCode <= 0) {
				errorCode = 23;
			}
			errorMessage = getResources().getStringArray(R.array.es_error_type)[errorCode];
		}
		// toast;
		Toast.makeText(EsShareActivity.this, errorMessage, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Stores the stream URI string in SettingsStore and restarts this package's launch activity
	 * with the same stream and ACTION_SEND, then closes this activity. With no stream it only
	 * finishes.
	 */
	private void relaunchWithStream(Intent intent) {
		// 登录分享需要的特殊处理
		Uri parcel = (Uri) intent
				.getParcelableExtra(Intent.EXTRA_STREAM);
		if (null == parcel) {
			finish();
			return;
		}
		String shareUri = parcel.toString();
		SettingsStore.getInstance().setSharePath(shareUri);

		Intent relaunchIntent = new Intent();
		PackageManager pm = getPackageManager();
		// Replaces the empty Intent created just above.
		relaunchIntent = pm.getLaunchIntentForPackage(getPackageName());
		relaunchIntent.putExtra(Intent.EXTRA_STREAM, parcel);
		relaunchIntent.setAction(Intent.ACTION_SEND);
		relaunchIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		startActivity(relaunchIntent);
		finish();
	}

	private void initScreen() {
		findViewById(R.id.opeater_dir).setVisibility(View.VISIBLE);
		findViewById(R.id.opeater_title).setVisibility(View.VISIBLE);
		findViewById(R.id.fake_title).setVisibility(View.GONE);
		currentDirView = (TextView) findViewById(R.id.file_dir);
		fileNameView = (TextView) findViewById(R.id.file_name);

		cancelButton2 = (Button) findViewById(R.id.opeater_cancel);

		okButton = (Button) findViewById(R.id.opeater_ok);

		uploadListView = (ListView) findViewById(R.id.upload_list);
		uploadListView.setOnItemClickListener(this);

		backButton2 = (Button) findViewById(R.id.opeater_back);

		newFolderButton = (Button) findViewById(R.id.opeater_new);
		operationNameView = (TextView) findViewById(R.id.opeater_name);
		operationNameView.setText(R.string.save_file);

		backButton2.setVisibility(View.GONE);
		newFolderButton.setVisibility(View.VISIBLE);
		newFolderButton.setEnabled(false);
		okButton.setText(R.string.share_ok);

		// below three is for upload;
		uploadAdapter = new EsUploadAdapter(this);

		viewMode = 4;

		// Reads fileName2, so this must run after copyToShareDir has set it.
		String headInFo = getString(R.string.share_info, fileName2);
		fileNameView.setText(headInFo);

		currentDirView.setText("/");
		uploadAdapter.setFiles(buildRootList());
		uploadListView.setAdapter(uploadAdapter);
		// 同上
		okButton.setEnabled(false);

		fileManager = new CloudFM(this, this);
		fileManager.init();

		cancelButton2.setOnClickListener(new ShareFinishClickListener(this));
		okButton.setOnClickListener(new ShareWifiClickListener(this));
		backButton2.setOnClickListener(new ShareCancelClickListener(this));
		newFolderButton.setOnClickListener(new ShareStartClickListener(this));

	}

	/**
	 * The synthetic "/__local" entry comes first, followed by the upload targets from ESCommon.
	 * onBackAction rebuilds this list on returning to the root.
	 */
	private ArrayList<ESFile> buildRootList() {

		ArrayList<ESFile> dataList = new ArrayList<ESFile>();

		ESFile dataLocal = new ESFile();
		dataLocal.setName(getString(R.string.file_local));
		dataLocal.setImageName("folder");
		dataLocal.setPath("/__local");
		dataLocal.setDirectory(true);

		dataList.add(dataLocal);
		dataList.addAll(ESCommon.getInstance().getUploadList(
				EsShareActivity.this, R.string.file_private,
				R.string.file_public));

		return dataList;
	}

	@Override
	protected void updateFileList(ArrayList<ESFile> fileList) {

		uploadAdapter.setSelectedFiles(fileList);
		uploadAdapter.setFiles(fileList);
		// Runs after the same list has been given to the adapter as both its files and its
		// selection; resetting the adapter afterwards makes the ListView redraw.
		keepDirectoriesOnly(fileList);
		uploadListView.setAdapter(uploadAdapter);

	}

	/**
	 * Always ends with a toast and finish(). isCovered only reaches the cloud upload; the local
	 * branch moves the file with renameTo.
	 */
	@Override
	protected void executeOperation(boolean isCovered) {
		String resultString = "";

		LocalFM localFileManager = new LocalFM(this, this);
		localFileManager.init();
		if (destinationDir.startsWith("/__local")) {
			File srcFile = new File(shareDirPath + File.separator + fileName2);
			if (srcFile.exists()) {
				// With home "/h", destinationDir "/__local/docs" and fileName2 "a.jpg", the target
				// is "/h/__local/docs/a.jpg" and the source is "/h/__local/.share/a.jpg".
				String newFileName = ESCommon.getInstance()
						.getUserLocalHomeDir()
						+ destinationDir
						+ File.separator + fileName2;
				File dstFile = new File(newFileName);

				// 如果原存在相同目录名则先删除
				if (dstFile.isDirectory()) {
					// File.delete removes only an empty directory; if it stays, renameTo fails and
					// the failure text is shown.
					dstFile.delete();
				}
				if (srcFile.renameTo(dstFile)) {
					resultString = getString(R.string.save_now);
				} else {
					resultString = getString(R.string.upload_all_fail);
				}
			} else {
				// 保存失败的处理
				resultString = getString(R.string.upload_all_fail);
			}

		} else {
			// 源文件不存在的处理
			if (EsUtil.localFileExist(shareFile.getPath()) == false) {
				resultString = getString(R.string.upload_all_fail);
			} else {
				TransferFM.getInstance().uploadFile(shareFile, destinationDir,
						0, isCovered, null);
				resultString = getString(R.string.dwonload_hint);
			}
		}
		Toast.makeText(EsShareActivity.this, resultString, Toast.LENGTH_SHORT)
				.show();
		finish();
	}

	/**
	 * Shows the loading dialog for the whole copy and dismisses it on both outcomes. It returns
	 * false on any exception, leaving the name fields unset.
	 */
	protected boolean copyToShareDir(String src, String dstName) {
		showLoadingDialog();
		LocalFM localFileManager = new LocalFM(this, this);

		localFileManager.init();

		InputStream is = null;
		FileOutputStream fos = null;

		shareDirPath = ESCommon.getInstance().getUserLocalHomeDir()
				+ "/__local" + File.separator + ".share";
		File shareDir = new File(shareDirPath);
		if (shareDir.exists() == false) {
			// mkdir creates only the last level, so "home/__local" must already exist.
			shareDir.mkdir();
		}

		// When the name is taken, "(i)" goes before the last dot: "a.jpg" becomes "a(1).jpg". Each
		// try builds on the previous result, so the next attempt is "a(1)(2).jpg". For a name
		// without a dot, substring(0, -1) throws and the catch appends instead: "readme" becomes
		// "readme(1)".
		if (new File(shareDirPath + File.separator + dstName).exists()) {
			int i = 1;
			while (true) {
				try {
					dstName = dstName.substring(0, dstName.lastIndexOf("."))
							+ "(" + i + ")"
							+ dstName.substring(dstName.lastIndexOf("."));

				} catch (StringIndexOutOfBoundsException e) {
					String backName = dstName;
					dstName = backName + "(" + i + ")";
				}
				if (!new File(shareDirPath + File.separator + dstName).exists()) {
					break;
				}
				i = i + 1;
			}
		}

		try {
			is = new FileInputStream(src);

			fos = new FileOutputStream(shareDirPath + File.separator + dstName);

			byte[] buffer = new byte[1024];

			int readCount = 0;

			// Copies in 1 KB chunks; read returns -1 at end of stream, which ends the loop.
			while ((readCount = is.read(buffer)) > 0) {
				fos.write(buffer, 0, readCount);
			}

			// Closing before measuring makes file.length() below include all written bytes. The
			// finally block closes again, which these stream classes tolerate.
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			File file = new File(shareDirPath + File.separator + dstName);
			// Takes the text after the last dot of the full path, so "/h/__local/.share/a.jpg"
			// gives "jpg".
			int i = file.getPath().lastIndexOf(".");
			if (i == -1) {
				fileType = "file";
			} else {
				fileType = file.getPath().substring(i + 1);
			}
			fileSize = file.length();
			fileName2 = file.getName();
			int homePathLen = localFileManager.getUserLocalHomeDir().length();
			// With home "/h", filePath becomes "/__local/.share/a.jpg", the same home-relative
			// form as the browsed paths.
			filePath = file.getPath().substring(homePathLen);
			dismissDialogs();
			return true;
		} catch (Exception e) {
			dismissDialogs();
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void didFailedWithOperationType(int operationType, int errorCode) {
		// Callbacks that arrive after finish() are dropped so no views or toasts are touched.
		if (isFinishing()) {
			return;
		}
		if (errorCode == 3) {
			dismissDialogs();
			Toast.makeText(EsShareActivity.this, R.string.folder_exist,
					Toast.LENGTH_SHORT).show();
		} else {
			dismissDialogs();
			showErrorToast(errorCode);
		}
	}

	/**
	 * Operation 4 only refreshes the list. Operation 0 also updates the path label and sets OK
	 * from EsUtil.checkUpLoadFile for the shared file and destinationDir.
	 */
	@Override
	public void didSuccessWithOperationType(int operationType, Object data) {
		if (isFinishing()) {
			return;
		}
		dismissDialogs();
		switch (operationType) {
		case 4: {
			updateFileList((ArrayList<ESFile>) data);
			break;
		}

		case 0: {
			updateFileList((ArrayList<ESFile>) data);

			// 显示当前目录，并按上传权限设置确定按钮
			currentDirView.setText(ESCommon.getInstance()
					.displayPathFromAbsolutePath(this, destinationDir,
							R.string.file_local, R.string.file_private,
							R.string.file_public));
			okButton.setEnabled(EsUtil.checkUpLoadFile(selectedFiles,
					destinationDir));
			break;
		}

		default:
			break;
		}
	}

	/**
	 * At the root this only hides Back, so the system Back key there does not close the activity.
	 * Leaving "/__local", or stepping up into "/__cloud", restores the root list; any other parent
	 * is listed again.
	 */
	@Override
	public void onBackAction() {
		if (destinationDir.equals("")) {
			backButton2.setVisibility(View.GONE);
			newFolderButton.setEnabled(false);
			return;
		}

		// local share返回根目录
		if (destinationDir.equals("/__local")) {
			backButton2.setVisibility(View.GONE);
			uploadAdapter.setFiles(buildRootList());
			uploadAdapter.notifyDataSetChanged();
			okButton.setEnabled(false);
			newFolderButton.setEnabled(false);
			destinationDir = "";

			currentDirView.setText("/");
			return;
		}

		// Drops the last segment: "/__cloud/team/docs" becomes "/__cloud/team" and is listed by
		// the cloud thread, while "/__cloud/team" becomes "/__cloud" and returns to the root.
		int pos = destinationDir.lastIndexOf("/");
		destinationDir = destinationDir.substring(0, pos);
		// cloud share返回根目录
		if (destinationDir.equals("/__cloud")) {
			backButton2.setVisibility(View.GONE);
			uploadAdapter.setFiles(buildRootList());
			uploadAdapter.notifyDataSetChanged();
			okButton.setEnabled(false);
			newFolderButton.setEnabled(false);
			destinationDir = "";

			currentDirView.setText("/");
			return;
		}

		if (destinationDir.startsWith("/__local")) {
			LocalFM localFileManager = new LocalFM(this, this);
			localFileManager.init();
			localFileManager.listDirectory(destinationDir, false);
		} else {
			showLoadingDialog();
			new ShareCloudListThread(this).start();
		}
	}

	/**
	 * The adapter's selection is the current listing, as set by updateFileList. If any entry's
	 * name matches the shared file's name ignoring case, for example "A.JPG" against "a.jpg", the
	 * cover prompt is shown and true is returned. Otherwise the transfer runs at once with
	 * isCovered true.
	 */
	@Override
	public boolean confirmTransfer() {
		ArrayList<ESFile> targetList = uploadAdapter.getSelectedFiles();
		for (int j = 0; j < targetList.size(); j++) {
			for (int i = 0; i < selectedFiles.size(); i++) {
				if (selectedFiles.get(i).getName()
						.equalsIgnoreCase(targetList.get(j).getName())) {
					showCoverConfirm();
					return true;
				}
			}
		}
		executeOperation(true);
		return false;
	}

	@Override
	public void onBackPressed() {
		onBackAction();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.es_upload);

		Intent intent = getIntent();
		if (null == intent) {
			finish();
			return;
		}
		String action = intent.getAction();
		String type = intent.getType();

		String uploadpath = intent.getStringExtra("upload_path");

		// 如果没登录，重新拉起主程序并带上分享的Uri。
		if (false == SettingsStore.valid) {
			// Only relaunches here; no copy is made and the screen is never built.
			relaunchWithStream(intent);
		} else {
			if (Intent.ACTION_SEND.equals(action)) {
				// A typed send takes the URI from EXTRA_STREAM; an untyped one falls back to
				// parsing "upload_path".
				if (type != null) {
					sharedUri = (Uri) intent
							.getParcelableExtra(Intent.EXTRA_STREAM);
				} else if (uploadpath != null) {
					sharedUri = Uri.parse(uploadpath);
				}
				if (sharedUri != null) {
					resolveSharedFile(intent);

				} else {
					Toast.makeText(EsShareActivity.this, R.string.share_error,
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}

			// 文件字段不完整时取消分享动作。
			if (fileName2 == null || fileName2.equals("") || filePath == null || fileType == null
					|| fileSize == -1) {
				finish();
				return;
			}

			shareFile = new ESFile();
			shareFile.setDirectory(false);
			shareFile.setImageName(fileType);
			shareFile.setSize(fileSize);
			shareFile.setName(fileName2);
			shareFile.setPath(filePath);
			// selectedFiles then holds just the shared file, which confirmTransfer and
			// checkUpLoadFile compare against.
			selectedFiles.clear();
			selectedFiles.add(shareFile);

			initScreen();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Taps on files are ignored. A directory becomes destinationDir, New Folder is enabled
	 * according to getPermissions with type 1, and the listing is requested asynchronously.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		ArrayList<ESFile> data = uploadAdapter.getFiles();

		ESFile dataStruct = data.get(position);

		if (dataStruct.isDirectory()) {
			backButton2.setVisibility(View.VISIBLE);
			newFolderButton.setVisibility(View.VISIBLE);
			destinationDir = dataStruct.getPath();
			// 判断该路径下的权限,如果无权限disable掉新建按钮
			int controlType = ESCommon.getInstance()
					.getStorageControlFromAbsolutePath(destinationDir);
			boolean canWrite = ESCommon.getInstance().getPermissions(controlType, 1);
			newFolderButton.setEnabled(canWrite);
			if (destinationDir.startsWith("/__local")) {
				LocalFM localFileManager = new LocalFM(this, this);
				localFileManager.init();
				localFileManager.listDirectory(dataStruct.getPath(), false);
			} else {
				showLoadingDialog();
				new ShareCloudFileThread(this, dataStruct).start();
			}
		}
	}
}
