/*
 * Lets the user choose a cloud folder for one local file named in the starting intent, then hands
 * the upload to TransferFM. onCreate builds the file from four extras, or finishes when any is
 * missing, and initScreen shows the top-level upload list. Tapping a folder sets destinationDir
 * and lists it on a worker thread, and back steps up one level. Each listing arrives in
 * didSuccessWithOperationType, which refreshes the list and decides whether OK is enabled. On
 * confirm, a case-insensitive name clash asks before overwriting; otherwise executeOperation
 * starts the upload and closes the screen.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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

import java.util.ArrayList;

public class EsUpLoadActivity extends EsBaseFileActivity implements AdapterView.OnItemClickListener{
	// upload UI
	private TextView dirText = null;
	private Button cancelButton3 = null;
	protected Button backButton3 = null;
	protected Button newButton = null;
	private TextView nameText = null;
	private Button okButton = null;
	private String fileName3 = "";
	String filePath = "";
	private String fileIcon = "";
	private ListView uploadList = null;
	protected EsUploadAdapter uploadAdapter = null;
	private long fileSize = 0;
	/**
	 * Built in onCreate from the intent extras; the only file this screen uploads.
	 */
	private ESFile uploadFile = null;
	CloudFM cloudFM;
	
	
	/**
	 * Codes 100 and up index the local array after subtracting 100, and others index the general
	 * array. Indexes that are out of range or not positive fall back to entries 28 and 23
	 * respectively.
	 */
	private void showErrorToast(int mErrCode) {
		
		String tip = null;
		
		if(mErrCode>=100){
			mErrCode = mErrCode - 100;
			if (mErrCode >= getResources().getStringArray(R.array.es_local_error_type).length || mErrCode<=0)
				mErrCode = 28;
			tip = getResources().getStringArray(R.array.es_local_error_type)[mErrCode];
		}else{
			if (mErrCode >= getResources().getStringArray(R.array.es_error_type).length || mErrCode<=0)
				mErrCode = 23;
			tip = getResources().getStringArray(R.array.es_error_type)[mErrCode];
		}
		Toast.makeText(EsUpLoadActivity.this, tip, Toast.LENGTH_SHORT).show();
	

	}
	
	
	/**
	 * 显示上传界面，需要做特殊处理，包括初始化和回调
	 */
	private void initScreen() {
		
		
		findViewById(R.id.opeater_dir).setVisibility(View.VISIBLE);
		findViewById(R.id.opeater_title).setVisibility(View.VISIBLE);
		findViewById(R.id.fake_title).setVisibility(View.GONE);
			
		dirText = (TextView) findViewById(R.id.file_dir);
		dirText.setText("/");
		
		nameText = (TextView) findViewById(R.id.file_name);
		cancelButton3 = (Button) findViewById(R.id.opeater_cancel);
		okButton = (Button) findViewById(R.id.opeater_ok);

		uploadList = (ListView) findViewById(R.id.upload_list);
		uploadList.setOnItemClickListener(this);
		backButton3 = (Button) findViewById(R.id.opeater_back);
		newButton = (Button) findViewById(R.id.opeater_new);
		backButton3.setVisibility(View.GONE);
		newButton.setVisibility(View.VISIBLE);
		newButton.setEnabled(false);
		okButton.setText(R.string.menu_upload);

		uploadAdapter = new EsUploadAdapter(EsUpLoadActivity.this);
		viewMode = 4;
		String name = getString(R.string.operater_info, fileName3);
		name = name + 1;
		name = name + getString(R.string.upload_action);
		nameText.setText(name);
		// Starts at the top-level list; OK and New stay disabled until a folder is opened and
		// listed.
		uploadAdapter.setFiles(ESCommon.getInstance().getUploadList(this,R.string.file_private,R.string.file_public));
		uploadList.setAdapter(uploadAdapter);

		okButton.setEnabled(false);
		cloudFM = new CloudFM(this, this);
		cloudFM.init();
		
	

		cancelButton3.setOnClickListener(new UploadFinishClickListener(this));

		okButton.setOnClickListener(new UploadClickListener2(this));
		backButton3.setOnClickListener(new FileOperationClickListener(this));
		newButton.setOnClickListener(new ClickActionListener(this));

		
	}
	
	/**
	 * The listing also becomes the adapter's selected files, which confirmTransfer checks for name
	 * clashes.
	 */
	@Override
	protected void updateFileList(ArrayList<ESFile> files) {
		uploadAdapter.setFiles(files);
		uploadAdapter.setSelectedFiles(files);
		keepDirectoriesOnly(files);
		uploadList.setAdapter(uploadAdapter);
		
	}
	/**
	 * 执行上传，只有上传有此动作
	 */
	@Override
	protected void executeOperation(boolean coverValue) {
		LocalFM fm = new LocalFM(this, this);
		fm.init();
		int msg =0;
		// Queues the upload into destinationDir only if the local file still exists; either way a
		// toast reports the result and the screen closes.
		if(EsUtil.localFileExist(uploadFile.getPath())){
			TransferFM.getInstance().uploadFile(uploadFile, destinationDir, 0, coverValue, null);
			msg = R.string.dwonload_hint;
		}else{
			msg = R.string.upload_all_fail;
		}
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		EsUpLoadActivity.this.finish();

	}
	
	@Override
	public void didFailedWithOperationType(int type, int errorCode) {
		
		if(EsUpLoadActivity.this.isFinishing()){
			return;
		}
		
		// Code 3 gets its own folder_exist message; every other code goes through the error
		// arrays.
		if (errorCode == 3) {
			dismissDialogs();
			Toast.makeText(this, R.string.folder_exist, Toast.LENGTH_SHORT).show();
		}else{
			dismissDialogs();
			showErrorToast(errorCode);
			// 其他错误统一弹出toast提示用户
		}
	}
	@SuppressWarnings("unchecked")
	@Override
	public void didSuccessWithOperationType(int type, Object obj) {
		if(EsUpLoadActivity.this.isFinishing()){
			return;
		}
		dismissDialogs();

		// Types 4 and 0 both carry a listing; only type 0 also updates the path text and re-checks
		// whether OK may be enabled for destinationDir.
		if (type == 4) {
			updateFileList((ArrayList<ESFile>) obj);
		}else{
			if(type == 0){
				updateFileList((ArrayList<ESFile>) obj);
				dirText.setText(ESCommon.getInstance()
						.displayPathFromAbsolutePath(this, destinationDir,R.string.file_local,R.string.file_private,R.string.file_public));
				okButton.setEnabled(EsUtil.checkUpLoadFile(selectedFiles, destinationDir));
			}	
		}		
	}
	/**
	 * 返回上一层
	 */
	@Override
	public void onBackAction() {
		
		// An empty destinationDir means the top-level list. Otherwise the last path segment is
		// removed: "/__cloud/a/b" becomes "/__cloud/a" and is listed again, while "/__cloud/a"
		// becomes "/__cloud", which returns to the top-level list with destinationDir reset to
		// empty.
		if(destinationDir.equals("")){
			backButton3.setVisibility(View.GONE);
			newButton.setEnabled(false);
		}else{
			int index = destinationDir.lastIndexOf("/");
			destinationDir = destinationDir.substring(0, index);
						
			if(destinationDir.equals("/__cloud")){
				backButton3.setVisibility(View.GONE);
				uploadAdapter.setFiles(ESCommon.getInstance().getUploadList(this,R.string.file_private,R.string.file_public));
				uploadAdapter.notifyDataSetChanged();
				okButton.setEnabled(false);
				newButton.setEnabled(false);
				destinationDir = "";
				dirText.setText("/");
			}else{
				showLoadingDialog();
				new CloudDirectoryListThread(this).start();
			}
		}
		
	}
	@Override
	public boolean confirmTransfer() {

		// Example: uploading "Report.pdf" into a folder holding "report.PDF" matches and asks
		// before overwriting. Returns true when that question was shown, and false when the upload
		// started at once with overwrite on.
		ArrayList<ESFile> temp = uploadAdapter.getSelectedFiles();
		for (int i = 0; i < temp.size(); i++) {
			for (int j = 0; j < selectedFiles.size(); j++) {
				if (selectedFiles.get(j).getName().equalsIgnoreCase(temp.get(i).getName())) {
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
		// At the top level, back closes the screen; inside a folder it goes up one level.
		if(destinationDir.equals("")){
			finish();
			return;
		}
		onBackAction();

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.es_upload);
		Intent intent = getIntent();
		if (intent != null) {
			fileName3 = intent.getStringExtra("file_name");
			filePath = intent.getStringExtra("file_path");
			fileIcon = intent.getStringExtra("file_icon");
			fileSize = intent.getLongExtra("file_size", -1);
			
			// All four extras are required; a missing size reads as -1, and the screen finishes.
			if (fileName3 != null && filePath != null &&fileIcon != null && fileSize != -1) {
				uploadFile = new ESFile();
				uploadFile.setDirectory(false);
				uploadFile.setImageName(fileIcon);
				uploadFile.setSize(fileSize);
				uploadFile.setName(fileName3);
				uploadFile.setPath(filePath);
				// selectedFiles holds just this file, for the clash check and the OK button check.
				selectedFiles.clear();
				selectedFiles.add(uploadFile);
				initScreen();
			} else {
				finish();
			}

		} else {
			finish();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		ESFile item = uploadAdapter.getFiles().get(pos);

		// 检查用户是否有权进入
		if (!ESCommon.getInstance().getPermissions(ESCommon.getInstance().getStorageControlFromAbsolutePath(item.getPath()), 4)) {
			return;
		}
		// Only folders can be opened. New is enabled only when the folder grants permission flag
		// 1, and the listing arrives later in didSuccessWithOperationType.
		if (item.isDirectory()) {
			backButton3.setVisibility(View.VISIBLE);
			newButton.setVisibility(View.VISIBLE);
			destinationDir = item.getPath();
			newButton.setEnabled(ESCommon.getInstance().getPermissions(
					ESCommon.getInstance().getStorageControlFromAbsolutePath(destinationDir), 1));
			showLoadingDialog();
			new FileDirectoryListThread(this, item).start();
		}
	}
}
