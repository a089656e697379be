/*
 * Browses one cloud storage area, rooted at /__cloud/<storage_id>, with a CloudFM file manager on
 * top of EsBaseFileActivity. Taps and back presses branch on viewMode and the search flags:
 * selection mode toggles rows, mode 3 picks a destination folder, and other modes browse folders
 * or open files. Listing and file work is started on helper threads, and results come back through
 * the success and failure callbacks, keyed by an operation code. onPause saves the current
 * directory and any active search in the parent ResourceTabActivity, and initScreen reads them
 * back to resume that search.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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
import java.util.Map;

public class EsPersonalFileActivity extends EsBaseFileActivity implements AdapterView.OnItemClickListener
{

	/**
	 * Matches media eject and mount broadcasts on file: URIs; built in onCreate and registered in
	 * onResume.
	 */
	private IntentFilter mediaIntentFilter = null;
	private MediaMountReceiver mediaReceiver = null;
	/**
	 * Read from the storage_id intent extra, 0 if absent; it forms the root path and is passed to
	 * the parent activity.
	 */
	private int storageId = 0;
	/**
	 * Directory held by the parent at startup; restored as the current path only when a saved
	 * search resumes.
	 */
	String savedCurrentDir = null;

	/**
	 * 显示错误码对应的提示
	 * 
	 * @param error
	 */
	private void showErrorToast(int error)
	{
		String str = "";
		// Codes from 100 up index es_local_error_type after subtracting 100; lower codes index
		// es_error_type. An index of 0 or past the end falls back to a fixed entry, e.g. 105 shows
		// local entry 5, while 100 shows local entry 28 and 0 shows entry 23.
		if (error >= 100)
		{
			int index = error - 100;
			if (index >= this.getResources().getStringArray(R.array.es_local_error_type).length
					|| index <= 0)
			{
				index = 28;
			}
			str = this.getResources().getStringArray(R.array.es_local_error_type)[index];
		}
		else
		{
			int index = error;
			if (index >= this.getResources().getStringArray(R.array.es_error_type).length
					|| index <= 0)
			{
				index = 23;
			}
			str = this.getResources().getStringArray(R.array.es_error_type)[index];
		}
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
		return;
	}

	/**
	 * position is already corrected for the list header by onItemClick.
	 */
	@Override
	public void onFileItemClick(ESFile esFile, int postion)
	{
		if (viewMode < 2 && showingSearchResults)
		{
			// 进入搜索结果中的文件夹
			if (esFile.isDirectory())
			{
				// The first folder opened from the results saves them in pendingFiles and records
				// searchPath, so onBackAction can return there; clearing searching makes deeper
				// folders skip this.
				if (searching)
				{
					searching = false;
					pendingFiles.clear();
					pendingFiles.addAll(this.fileListAdapter.getFiles());
					searchPath = esFile.getPath();
				}
				searchEditor.setVisibility(View.VISIBLE);
				showLoadingDialog();
				new PersonalListFileThread(this, esFile).start();
			}
			else
			{
				fileManager.openFile(esFile);
			}
		}
		else if (viewMode == 2)
		{
			this.fileListAdapter.toggleSelection(postion);
		}
		else if (viewMode == 3)
		{
			if (esFile.isDirectory())
			{// 选择文件夹后，才显示返回按钮
				this.operationBack.setVisibility(View.VISIBLE);
				this.fileDir.setText(ESCommon.getInstance().displayPathFromAbsolutePath(this,
						esFile.getPath(),
						R.string.file_local,
						R.string.file_private,
						R.string.file_public));
				destinationDir = esFile.getPath();
				// OK is enabled only when EsUtil.checkUpLoadFile accepts the selection for this
				// destination.
				this.operationOk.setEnabled(EsUtil.checkUpLoadFile(selectedFiles, destinationDir));
				// The New button follows permission 1 on the destination's storage control.
				if (ESCommon.getInstance().getPermissions(ESCommon.getInstance()
						.getStorageControlFromAbsolutePath(destinationDir),
						1))
				{
					this.operationNew.setEnabled(true);
				}
				else
				{
					this.operationNew.setEnabled(false);
				}
				showLoadingDialog();
				new PersonalCloudListThread(this, esFile).start();
			}
		}
		else
		{
			if (esFile.isDirectory())
			{
				showLoadingDialog();
				new PersonalListEntryThread(this, esFile).start();
			}
			else
			{
				fileManager.openFile(esFile);
			}
		}
	}

	@Override
	public void didFailedWithOperationType(int op, int err)
	{
		Log.info("EsPersonalFile", "did fail msg type=" + op + "error=" + err);
		// Late callbacks after finish are ignored.
		if (isFinishing())
		{
			return;
		}
		switch (op)
		{
			case 0:// 列单个文件夹
				((RefreshListView) fileList).finishRefresh(!showingSearchResults);
				this.enableControls();
				break;
			case 4:
				// A duplicate name (err 3) on op 4 or 6 gets its own toast and skips the
				// error-code lookup.
				if (err == 3)
				{
					// 创建文件夹或上传文件时，如果重名
					this.dismissDialogs();
					Toast.makeText(this, R.string.folder_exist, Toast.LENGTH_SHORT).show();
					return;
				}
				break;
			case 6:
				if (err == 3)
				{
					// 创建文件夹或上传文件时，如果重名
					this.dismissDialogs();
					Toast.makeText(this, R.string.cover_file, Toast.LENGTH_SHORT).show();
					return;
				}
				break;
			case 20:
				if (err == 21)
				{
					// The list is reloaded only while a progress view is still showing; otherwise
					// this falls through to the generic error toast.
					if ((this.progressDialog != null && this.progressDialog.isShowing())
							|| toolView.isLoadingProgressShowing())
					{
						// 删除失败，重新获取文件列表
						new PersonalRootReloadThread(this).start();
						Toast.makeText(this, R.string.delete_fail, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				break;
			default:
				break;
		}
		this.dismissDialogs();
		toolView.dismissLoadingProgress();
		showErrorToast(err);
	}

	@Override
	public void didSuccessWithOperationType(int op, Object result)
	{
		// The result holds a list of ESFile for listing ops and a Map for op 3.
		Log.info("EsPersonalFile", "did sucess msg type=" + op);
		if (isFinishing())
		{
			return;
		}
		switch (op)
		{
			case 0:
				// 个人列文件夹成功
				this.dismissDialogs();
				((RefreshListView) fileList).finishRefresh(!showingSearchResults);
				this.enableControls();
				ArrayList<ESFile> resultFiles = new ArrayList<ESFile>();
				// While results are shown with searching set, the listed files are dropped and the
				// saved results are shown instead.
				if (showingSearchResults && searching)
				{// 搜索项进入文件夹后，文件列表要取原来搜索结果
					titleView.setText(R.string.search_result);
					resultFiles.addAll(pendingFiles);
				}
				else
				{
					titleView.setText(ESCommon.getInstance()
							.displayContentName(appContext,
									fileManager.getCurrentAbsoluteDir(),
									R.string.file_local,
									R.string.file_private,
									R.string.file_public));
					resultFiles = (ArrayList<ESFile>) result;
				}
				updateFileList(resultFiles);
				break;
			case 1:
			case 4:
				this.dismissDialogs();
				updateFileList((ArrayList<ESFile>) result);
				break;
			case 2:
				this.dismissDialogs();
				fileList.setEnabled(true);
				// The listed files become both the selection and pendingFiles, so later steps act
				// on all of them.
				ArrayList<ESFile> listedFiles = (ArrayList<ESFile>) result;
				updateFileList(listedFiles);
				selectedFiles.clear();
				selectedFiles.addAll(listedFiles);
				pendingFiles.clear();
				pendingFiles.addAll(listedFiles);
				break;
			case 3:
				// 打开文件
				this.dismissDialogs();
				int errMsg = R.string.open_fail;
				try
				{
					// A failed cast of the parent or the result, or any error while visiting,
					// shows open_fail.
					ResourceTabActivity resActivity = (ResourceTabActivity) getParent();
					RdpResource resource = new RdpResource();
					resource.setRdpCallback(resActivity.getRdpCallback());
					resource.visit(this, (Map) result);
				}
				catch (Exception e)
				{
					// 打开失败
					Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
				}
				break;
			case 5:
				this.dismissDialogs();
				toolView.dismissLoadingProgress();
				updateFileList((ArrayList<ESFile>) result);
				break;
			case 6:
				this.dismissDialogs();
				switchMode(2);
				this.updateFileList((ArrayList<ESFile>) result);
				break;
			case 7:
			case 8:
				this.dismissDialogs();
				viewMode = 2;
				updateFileList((ArrayList<ESFile>) result);
				switchMode(2);
				break;
			case 9:
			case 10:
			case 11:
				// 不处理操作
				break;
			case 20:
				// Delete results are handled only while progress is showing; otherwise only the
				// dialogs are closed.
				if ((this.progressDialog != null && this.progressDialog.isShowing())
						|| toolView.isLoadingProgressShowing())
				{
					if (showingSearchResults && searching)
					{// 在搜索级别删除文件后，文件列表要将删除文件去掉
						// Deleted files are removed from pendingFiles by equals while looping over
						// a copy, so removal never shifts the index. For example, results A,B,C
						// with B deleted leave A,C.
						ArrayList<ESFile> deleteFiles = (ArrayList<ESFile>) result;
						ArrayList<ESFile> files = new ArrayList<ESFile>();
						files.addAll(pendingFiles);
						int size = files.size();
						for (ESFile deleteFile : deleteFiles)
						{
							for (int j = 0; j < size; j++)
							{
								if (files.get(j).equals(deleteFile))
								{
									pendingFiles.remove(files.get(j));
								}
							}
						}
						this.dismissDialogs();
						toolView.dismissLoadingProgress();
						files.clear();
						files.addAll(pendingFiles);
						updateFileList(files);
						return;
					}

					new PersonalRootLoadThread(this).start();
					Toast.makeText(this, R.string.delete_sucess, Toast.LENGTH_SHORT).show();
					return;
				}
				this.dismissDialogs();
				toolView.dismissLoadingProgress();
				return;
			case 18:
				// The reload runs only if the loading dialog is still up; the toast shows either
				// way.
				if (loadingDialog != null && loadingDialog.isShowing())
				{
					new ListRootPersonalThread(this).start();
				}

				Toast.makeText(this, R.string.copy_sucess, Toast.LENGTH_SHORT).show();
				break;
			case 19:
				if (loadingDialog != null && loadingDialog.isShowing())
				{
					new PersonalRootRefreshThread(this).start();
				}
				Toast.makeText(this, R.string.move_sucess, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackAction()
	{
		if (viewMode < 2 && showingSearchResults)
		{
			// Back at the folder entered from the results: show them again, restore the search's
			// start path and clear searchPath, so the next back leaves search.
			if (fileManager.getCurrentAbsoluteDir().equals(searchPath))
			{
				// 返回搜索结果
				((RefreshListView) fileList).setPullEnabled(false);
				this.searchEditor.setVisibility(View.GONE);
				this.searchCancel.setVisibility(View.VISIBLE);
				searching = true;
				titleView.setText(R.string.search_result);
				ArrayList<ESFile> resultFiles = new ArrayList<ESFile>();
				resultFiles.addAll(pendingFiles);
				updateFileList(resultFiles);
				fileManager.setCurrentAbsolutePath(searchOriginDir);
				searchPath = "";
			}
			else if (searchPath.equals(""))
			{
				// 当前是搜索结果所在根目录，返回后，退出搜索项
				pendingFiles.clear();
				// At results level, leaving search resets the flags and lists the directory the
				// search began in.
				showingSearchResults = false;
				searching = false;
				switchMode(0);
				this.searchKey.setText("");
				titleView.setText(ESCommon.getInstance()
						.displayContentName(appContext,
								searchOriginDir,
								R.string.file_local,
								R.string.file_private,
								R.string.file_public));
				showLoadingDialog();
				new PersonalListCurrentThread(this).start();
			}
			else
			{
				// Below searchPath, step up one folder.
				showLoadingDialog();
				new PersonalListParentThread(this).start();
			}
		}
		else if (viewMode == 2)
		{
			switchMode(0);
		}
		else if (viewMode == 3)
		{
			if (!destinationDir.equals(""))
			{
				// 取到文件夹所在路径
				int lastIndex = destinationDir.lastIndexOf("/");
				// Drops the last segment, e.g. /__cloud/3/docs becomes /__cloud/3 and then
				// /__cloud. That shows the cloud roots with OK and New disabled, and the empty
				// destinationDir stops further back steps.
				destinationDir = destinationDir.substring(0, lastIndex);
				if (destinationDir.equals("/__cloud"))
				{
					// 在根路径
					this.updateFileList(ESCommon.getInstance().getRootCloud(this,
							R.string.file_private,
							R.string.file_public));
					this.operationOk.setEnabled(false);
					destinationDir = "";
					fileDir.setText("/");
					this.operationNew.setEnabled(false);
					this.operationBack.setVisibility(View.INVISIBLE);
				}
				else
				{
					showLoadingDialog();
					new ListPersonalPathThread(this).start();
					this.fileDir.setText(ESCommon.getInstance()
							.displayPathFromAbsolutePath(this,
									destinationDir,
									R.string.file_local,
									R.string.file_private,
									R.string.file_public));
					this.operationOk.setEnabled(EsUtil.checkUpLoadFile(selectedFiles,
							destinationDir));
				}
			}

		}
		else
		{
			// 判断是否已在个人存储根目录
			if (fileManager.getCurrentAbsoluteDir() != null
					&& !fileManager.getCurrentAbsoluteDir().equals(currentDir))
			{
				// Not yet at this storage's root, so list the parent through "..".
				showLoadingDialog();
				fileManager.listDirectory("..", true);
			}
			else
			{
				// At the root, clear the parent's pending activity and directory so they are not
				// restored, then finish.
				ResourceTabActivity rt = (ResourceTabActivity) getParent();
				rt.setPendingFileActivity(null);
				rt.setPendingDirectory(null);
				finish();
			}
		}
	}

	@Override
	public void onRefresh()
	{
		super.onRefresh();
	}

	@Override
	public void onBackPressed()
	{
		onBackAction();
	}

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.es_file_local);

		mediaReceiver = new MediaMountReceiver(this);
		mediaIntentFilter = new IntentFilter();
		mediaIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		mediaIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mediaIntentFilter.addDataScheme("file");

		fileManager = new CloudFM(this, this);
		initScreen();
		this.fileList.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id)
	{
		// Taps during a refresh, or the one consumed by a pull-down, are ignored.
		if (((RefreshListView) fileList).isRefreshing())
		{
			return;
		}
		if (((RefreshListView) fileList).consumePullDownFlag())
		{
			return;
		}
		ArrayList<ESFile> arrayList = this.fileListAdapter.getFiles();
		// 减去头部
		onFileItemClick(arrayList.get(position - 1), position - 1);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		ResourceTabActivity resActivity = (ResourceTabActivity) getParent();
		String searchKey = null;
		// A null search key tells initScreen not to resume a search.
		resActivity.setPendingDirectory(fileManager.getCurrentAbsoluteDir());
		if (showingSearchResults && searching)
		{
			searchKey = EsUtil.removeBlankString(this.searchKey.getText().toString());
			resActivity.setPendingSearchOriginDir(searchOriginDir);
		}
		resActivity.setPendingSearchKey(searchKey);
		// Pairs with the registration in onResume.
		this.unregisterReceiver(mediaReceiver);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Transfer events are sent to this activity each time it returns to the front.
		TransferFM.getInstance().setListener(this);
		this.registerReceiver(mediaReceiver, mediaIntentFilter);
		setTitle(null);

	}

	/**
	 * Needs fileManager already made, as onCreate does before calling this.
	 */
	public void initScreen()
	{

		ResourceTabActivity resActivity = (ResourceTabActivity) getParent();

		savedCurrentDir = resActivity.getPendingDirectory();
		storageId = getIntent().getIntExtra("storage_id", 0);

		// For example, storage_id 3 gives /__cloud/3; onBackAction compares against this to decide
		// when to finish.
		currentDir = "/__cloud" + File.separator + storageId;
		String currentDir = "/__cloud" + File.separator + storageId;
		super.initViews("");
		fileManager.init();
		this.downloadMenu.setVisibility(View.VISIBLE);
		uploadMenu.setVisibility(View.GONE);
		downloadMenu.setOnClickListener(new UploadStartListener(this));
		String savedSearchKey = null;
		showLoadingDialog();
		savedSearchKey = resActivity.getPendingSearchKey();
		
		// A key saved by onPause reopens search mode at the saved directory and reruns the search.
		// It is cleared in the parent, so it is used once.
		if (null != savedSearchKey)
		{// 进入搜索结果
			showingSearchResults = true;
			searching = true;
			searchPath = "";
			this.searchEditor.setVisibility(View.GONE);
			this.searchCancel.setVisibility(View.VISIBLE);
			this.searchOriginDir = resActivity.getPendingSearchOriginDir();
			this.searchKey.setText(savedSearchKey);
			viewMode = 1;
			resActivity.setPendingSearchKey(null);
			// 正在显示搜索结果
			fileManager.setCurrentAbsolutePath(savedCurrentDir);
			switchMode(1);
			new PersonalSearchThread(this, savedSearchKey).start();
		}
		else
		{
			new PersonalListPathThread(this, currentDir).start();
		}
		// Lets the parent restore this activity and storage later.
		resActivity.setPendingFileActivity(EsPersonalFileActivity.class.getName());
		resActivity.setPendingStorageId(storageId);
	}

}
