/*
 * Shows one cloud storage area, chosen by the "storage_id" intent extra, as a browsable file list
 * built on EsBaseFileActivity, with CloudFM doing the listing. Taps, back presses and refreshes
 * start background list, search or navigation threads. Their results come back through
 * didSuccessWithOperationType and didFailedWithOperationType, which update the list, dialogs and
 * toasts. Behaviour is switched on viewMode and on the showingSearchResults and searching flags.
 * The shared pendingFiles list keeps search results while the user browses into a result folder.
 * The current directory and search key are saved to the parent ResourceTabActivity in onPause and
 * restored by initScreen.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.ResourceTabActivity;
import com.garsadex.vpn.client.phone.easyfile.data.RefreshListView;
import com.garsadex.vpn.client.service.easyfile.CloudFM;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.resource.RdpResource;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class EsPublicFileActivity extends EsBaseFileActivity implements OnItemClickListener {
	private IntentFilter localFilter = null;

	private MediaMountReceiver mediaReceiver = null;

	private int storageId = 0;

	String savedCurrentDir = null;

	/**
	 * Picks a message from one of two string arrays and shows it as a short toast. For example,
	 * 105 shows entry 5 of the local array and 7 shows entry 7 of the other array. An index of 0
	 * or less, or one past the end of its array, is replaced by a fixed fallback entry, so entry 0
	 * of either array is never shown.
	 */
	private void showErrorToast(int errorType) {

		String errorString = "";

		// error codes from 100 upwards are local errors, offset by 100
		if (errorType >= 100) {
			int index = errorType - 100;
			if (index >= getResources().getStringArray(R.array.es_local_error_type).length || index <= 0) {
				index = 28;
			}
			errorString = getResources().getStringArray(R.array.es_local_error_type)[index];
		} else {
			int index = errorType;
			if (index >= getResources().getStringArray(R.array.es_error_type).length || index <= 0) {
				index = 23;
			}
			errorString = getResources().getStringArray(R.array.es_error_type)[index];
		}

		Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onFileItemClick(ESFile file, int position) {

		// While search results are listed, a folder tap saves the current results into
		// pendingFiles and records searchPath. That is done only on the first step away from the
		// result list, so onBackAction can later restore the results.
		if (viewMode < 2 && showingSearchResults) {
			if (file.isDirectory()) {
				if (searching) {
					searching = false;
					pendingFiles.clear();
					pendingFiles.addAll(fileListAdapter.getFiles());
					searchPath = file.getPath();
				}
				searchEditor.setVisibility(View.VISIBLE);
				showLoadingDialog();
				new PublicListFileThread(this, file).start();
				return;
			}
		} else if (viewMode == 2) {
			fileListAdapter.toggleSelection(position);
			return;
		} else if (viewMode == 3) {
			// Browsing for a destination folder: the OK button is enabled only if EsUtil accepts
			// selectedFiles for that path, and the new-folder button follows the storage's
			// permission check.
			if (file.isDirectory()) {
				operationBack.setVisibility(View.VISIBLE);
				fileDir.setText(ESCommon.getInstance().displayPathFromAbsolutePath(this,
						file.getPath(), R.string.file_local, R.string.file_private,
						R.string.file_public));
				destinationDir = file.getPath();
				operationOk.setEnabled(EsUtil.checkUpLoadFile(selectedFiles, destinationDir));
				operationNew.setEnabled(ESCommon.getInstance().getPermissions(
						ESCommon.getInstance().getStorageControlFromAbsolutePath(destinationDir),
						1));
				showLoadingDialog();
				new PublicCloudFileThread(this, file).start();
			}
			return;
		} else if (file.isDirectory()) {
			showLoadingDialog();
			new PublicListEntryThread(this, file).start();
			return;
		}
		// Reached for a file tap in the plain browsing branch or in the search branch; directories
		// in those branches have already returned.
		fileManager.openFile(file);
	}

	@Override
	public void didFailedWithOperationType(int type, int errorType) {

		Log.info("EsPublicFile", "did fail msg type=" + type + "error=" + errorType);

		if (isFinishing()) {
			return;
		}

		switch (type) {
		// A failed pull-to-refresh must end the refresh animation and re-enable the controls that
		// onRefresh disabled.
		case 0:
			((RefreshListView) fileList).finishRefresh(false);
			enableControls();
			break;
		case 4:
			// These operation and error pairs get a specific toast and return early, skipping the
			// generic error toast at the end.
			if (errorType == 3) {
				dismissDialogs();
				Toast.makeText(this, R.string.folder_exist, Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		case 6:
			if (errorType == 3) {
				dismissDialogs();
				Toast.makeText(this, R.string.cover_file, Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		case 20:
			// The failed-delete path is handled only while a progress indicator is still up; the
			// list is reloaded and the dialogs are left to that reload.
			if (errorType == 21
					&& ((progressDialog != null && progressDialog.isShowing()) || toolView
							.isLoadingProgressShowing())) {
				new PublicRootListThread5b(this).start();
				Toast.makeText(this, R.string.delete_fail, Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		}
		dismissDialogs();
		toolView.dismissLoadingProgress();
		showErrorToast(errorType);
	}

	@Override
	public void didSuccessWithOperationType(int type, Object info) {

		Log.info("EsPublicFile", "did sucess msg type=" + type);

		if (isFinishing()) {
			return;
		}
		int msg = R.string.open_fail;
		ResourceTabActivity tm;

		switch (type) {
		case 0:
			dismissDialogs();
			((RefreshListView) fileList).finishRefresh(!showingSearchResults);
			enableControls();

			ArrayList<ESFile> list = new ArrayList<ESFile>();
			// Mid-search, the listing result is ignored and a copy of the saved search results is
			// shown instead.
			if (showingSearchResults && searching) {
				titleView.setText(R.string.search_result);
				list.addAll(pendingFiles);
			} else {
				titleView.setText(ESCommon.getInstance().displayContentName(
						appContext, fileManager.getCurrentAbsoluteDir(), R.string.file_local,
						R.string.file_private, R.string.file_public));
				list = (ArrayList<ESFile>) info;
			}
			updateFileList(list);
			return;
		case 1:
			dismissDialogs();
			updateFileList((ArrayList<ESFile>) info);
			return;
		case 4:
			dismissDialogs();
			updateFileList((ArrayList<ESFile>) info);
			return;
		case 2:
			dismissDialogs();
			fileList.setEnabled(true);
			ArrayList<ESFile> listFile = (ArrayList<ESFile>) info;
			updateFileList(listFile);
			// The returned list also becomes both the selection and the pending list, so later
			// steps work on exactly what was listed.
			selectedFiles.clear();
			selectedFiles.addAll(listFile);
			pendingFiles.clear();
			pendingFiles.addAll(listFile);
			return;
		case 3:
			dismissDialogs();
			try {
				// The info object is taken to be a map handed to RdpResource together with the
				// parent tab's RDP callback; any exception, including a failed cast, ends in an
				// open-failure toast.
				tm = (ResourceTabActivity) getParent();
				RdpResource r = new RdpResource();
				r.setRdpCallback(tm.getRdpCallback());
				r.visit(this, (Map<String, Object>) info);
			} catch (Exception e) {
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
			return;
		case 9:
		// These types return without touching dialogs or the list.
		case 10:
		case 11:
			return;
		case 5:
			dismissDialogs();
			toolView.dismissLoadingProgress();
			updateFileList((ArrayList<ESFile>) info);
			return;
		case 6:
			dismissDialogs();
			switchMode(2);
			updateFileList((ArrayList<ESFile>) info);
			return;
		case 18:
			// The list is reloaded only if the loading dialog is still visible, that is, if the
			// operation was not dismissed meanwhile.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				new PublicRootListThread7(this).start();
			}
			msg = R.string.copy_sucess;
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			return;
		case 7:
		case 8:
			dismissDialogs();
			viewMode = 2;
			updateFileList((ArrayList<ESFile>) info);
			switchMode(2);
			return;
		case 19:
			if (loadingDialog != null && loadingDialog.isShowing()) {
				new PublicRootListThread8(this).start();
			}
			msg = R.string.move_sucess;
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			return;
		case 20:

			if ((progressDialog != null && progressDialog.isShowing()) || toolView.isLoadingProgressShowing()) {
				if(showingSearchResults && searching)
				{
					ArrayList<ESFile> listDel = (ArrayList<ESFile>)info;
					
					// Walking a snapshot lets pendingFiles shrink without disturbing the loop's
					// indices. Each deleted file removes every equal entry, so deleting 2 of 10
					// results leaves 8 to show.
					ArrayList<ESFile> listTemp = new ArrayList<ESFile>();
					listTemp.addAll(pendingFiles);
					int size = listTemp.size();
					
					Iterator<ESFile> it = listDel.iterator();
					while(it.hasNext())
					{
						ESFile f = it.next();
						for(int i = 0; i < size; i++)
						{
							if(listTemp.get(i).equals(f))
							{
								pendingFiles.remove(listTemp.get(i));
							}
						}
					}
					
					dismissDialogs();
					toolView.dismissLoadingProgress();
					listTemp.clear();
					listTemp.addAll(pendingFiles);
					updateFileList(listTemp);
				}
				else
				{
					new PublicRootListThread5a(this).start();
					msg = R.string.delete_sucess;
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				}
			} else {
				dismissDialogs();
				toolView.dismissLoadingProgress();
			}
			return;
		default:
			return;
		}
	}

	@Override
	public void onBackAction() {

		// Back during search: in the folder opened from the results it restores the result list;
		// with no searchPath it leaves search and relists the original directory; otherwise it
		// goes up one level.
		if (viewMode < 2 && showingSearchResults) {
			if (fileManager.getCurrentAbsoluteDir().equals(searchPath)) {
				((RefreshListView) fileList).setPullEnabled(false);
				searching = true;
				searchEditor.setVisibility(View.GONE);
				searchCancel.setVisibility(View.VISIBLE);
				titleView.setText(R.string.search_result);
				ArrayList<ESFile> listFile = new ArrayList<ESFile>();
				listFile.addAll(pendingFiles);
				updateFileList(listFile);
				fileManager.setCurrentAbsolutePath(searchOriginDir);
				searchPath = "";
			} else if (searchPath.equals("")) {
				searching = false;
				showingSearchResults = false;
				pendingFiles.clear();
				switchMode(0);
				searchKey.setText("");
				titleView.setText(ESCommon.getInstance().displayContentName(appContext,
						searchOriginDir, R.string.file_local, R.string.file_private,
						R.string.file_public));
				showLoadingDialog();
				new PublicListCurrentThread(this).start();
			} else {
				showLoadingDialog();
				new PublicListParentThread(this).start();
			}
		} else if (viewMode == 2) {
			switchMode(0);
		} else if (viewMode == 3) {
			if (!destinationDir.equals("")) {
				// Drops the last path segment, e.g. "/__cloud/3/docs" becomes "/__cloud/3". At
				// "/__cloud" the cloud root is shown locally with OK, new-folder and back
				// disabled.
				int i = destinationDir.lastIndexOf("/");
				destinationDir = destinationDir.substring(0, i);
				if (destinationDir.equals("/__cloud")) {
					ArrayList<ESFile> list = ESCommon.getInstance().getRootCloud(this,
							R.string.file_private, R.string.file_public);
					updateFileList(list);
					operationOk.setEnabled(false);
					destinationDir = "";
					fileDir.setText("/");
					operationNew.setEnabled(false);
					operationBack.setVisibility(View.INVISIBLE);
				} else {
					showLoadingDialog();
					new PublicCloudListThread(this).start();
					fileDir.setText(ESCommon.getInstance().displayPathFromAbsolutePath(this,
							destinationDir, R.string.file_local, R.string.file_private,
							R.string.file_public));
					operationOk.setEnabled(EsUtil.checkUpLoadFile(selectedFiles,
							destinationDir));
				}
			}
		} else if (fileManager.getCurrentAbsoluteDir() == null
				|| fileManager.getCurrentAbsoluteDir().equals(currentDir)) {
			ResourceTabActivity tm = (ResourceTabActivity) getParent();
			tm.setPendingFileActivity(null);
			tm.setPendingDirectory(null);
			finish();
		} else {
			showLoadingDialog();
			fileManager.listDirectory("..", true);
		}

	}

	@Override
	public void onRefresh() {

		// Controls stay disabled until a success or failure callback for the refresh re-enables
		// them.
		disableControls();
		super.onRefresh();
	}

	@Override
	public void onBackPressed() {

		onBackAction();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.es_file_local);

		mediaReceiver = new MediaMountReceiver(this);
		localFilter = new IntentFilter();
		// Matching media intents carry a file URI, so the filter also needs the "file" data
		// scheme.
		localFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		localFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		localFilter.addDataScheme("file");

		// fileManager must exist before initScreen, which calls fileManager.init().
		fileManager = new CloudFM(this, this);

		initScreen();

		fileList.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Taps during a refresh are ignored, and so is the one tap that ends a pull-down gesture.
		if (((RefreshListView) fileList).isRefreshing()) {
			return;
		}

		if (((RefreshListView) fileList).consumePullDownFlag()) {
			return;
		}

		ArrayList<ESFile> list = fileListAdapter.getFiles();
		// One is subtracted to turn the list row into an adapter index, so row 1 opens the first
		// file.
		onFileItemClick(list.get(position - 1), position - 1);
	}

	@Override
	protected void onPause() {

		super.onPause();
		ResourceTabActivity tm = (ResourceTabActivity) getParent();
		// The directory and search state saved here are read back by initScreen when this activity
		// is created again; the key stays null unless a search result list is showing.
		tm.setPendingDirectory(fileManager.getCurrentAbsoluteDir());
		String key = null;
		if (showingSearchResults && searching) {
			key = EsUtil.removeBlankString(searchKey.getText().toString());
			tm.setPendingSearchOriginDir(searchOriginDir);
		}
		tm.setPendingSearchKey(key);
		// Pairs with registerReceiver in onResume.
		unregisterReceiver(mediaReceiver);

	}

	@Override
	protected void onResume() {

		super.onResume();
		TransferFM.getInstance().setListener(this);
		registerReceiver(mediaReceiver, localFilter);
		setTitle(null);
	}

	public void initScreen() {

		ResourceTabActivity tm = (ResourceTabActivity) getParent();
		savedCurrentDir = tm.getPendingDirectory();

		Intent intent = getIntent();
		storageId = intent.getIntExtra("storage_id", 0);

		// On Android File.separator is "/", so storage_id 5 gives "/__cloud/5". That path is both
		// the listing target and the root at which back finishes the activity.
		currentDir = "/__cloud" + File.separator + storageId;
		String path = "/__cloud" + File.separator + storageId;
		super.initViews("");

		downloadMenu.setVisibility(View.VISIBLE);
		uploadMenu.setVisibility(View.GONE);

		downloadMenu.setOnClickListener(new PublicUploadClickListener(this));

		fileManager.init();

		showLoadingDialog();

		String key = tm.getPendingSearchKey();
		// A saved search key rebuilds the search state and reruns the search. The key is cleared
		// on the parent right away, so a later start without a new pause lists the storage root.
		if (key != null) {
			showingSearchResults = true;
			searching = true;
			searchPath = "";
			searchEditor.setVisibility(View.GONE);
			searchCancel.setVisibility(View.VISIBLE);
			searchOriginDir = tm.getPendingSearchOriginDir();

			searchKey.setText(key);
			viewMode = 1;
			tm.setPendingSearchKey(null);
			fileManager.setCurrentAbsolutePath(savedCurrentDir);
			switchMode(1);
			new PublicSearchThread(this, key).start();
		} else {
			new PublicListPathThread(this, path).start();
		}

		tm.setPendingFileActivity(EsPublicFileActivity.class.getName());
		tm.setPendingStorageId(storageId);
	}
}
