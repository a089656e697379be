/*
 * Shows the list of file transfer tasks and keeps it in step with the transfer service and the
 * stored task records. TransferFM reports to this activity through the DelegateListener callbacks
 * and a handler, and a shared broadcast receiver delivers transfer intents. Both are attached in
 * onResume and detached in onPause. Incoming updates are matched against the adapter's rows and
 * merged with SettingsStore records, then redrawn row by row or by resorting the whole list. Taps
 * pause, resume or open a task, and currentFile holds a task picked for a menu action until the
 * type 20 callback has finished with it.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.ResourceTabActivity;
import com.garsadex.vpn.client.phone.easyfile.data.EsToolView;
import com.garsadex.vpn.client.phone.easyfile.data.EsTransferBroadReciver;
import com.garsadex.vpn.client.phone.easyfile.data.TransferAdapter;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.easyfile.CloudFM;
import com.garsadex.vpn.client.service.easyfile.DelegateListener;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsTransferTask;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.LocalFM;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.resource.RdpResource;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.ui.BadgeDrawable;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

public class EsTransferFileActivity extends Activity implements AdapterView.OnItemClickListener, DelegateListener {
	/**
	 * Created in startRefreshTimer and cancelled in onDestroy; its task runs every second on the
	 * timer's own thread.
	 */
	private Timer refreshTimer = null;
	/**
	 * Session count last compared in updateProgramIcon; -1 makes the first comparison differ for
	 * any non-negative count, so the badge is drawn on that call.
	 */
	private int lastProgramState = -1;
	private ImageView backButton = null;
	private ListView fileListView = null;
	TransferAdapter adapter = null;
	private CloudFM cloudFM = null;
	private LocalFM localFM = null;
	private ImageButton cleanButton = null;
	private ImageView programButton;
	private BadgeDrawable badgeDrawable;
	private final String logTag = "EsTransferFile";

	private EsToolView toolView;
	/**
	 * Task picked for a tool menu in onItemAction; the type 20 success or failure callback reads
	 * its user data and then sets it back to null.
	 */
	private ESFile currentFile = null;
	/**
	 * Read once when the activity object is built; handleTransferIntent strips this prefix from
	 * destination paths.
	 */
	private String localHomeDir = ESCommon.getInstance().getUserLocalHomeDir();
	private EsTransferBroadReciver broadcastReceiver;
	
	/**
	 * Built in initViews, handed to TransferFM in onResume, and emptied of queued messages in
	 * onDestroy.
	 */
	private Handler handler = null;

	/**
	 * Codes from 100 up index the local error array after subtracting 100, and lower codes index
	 * the general array; an index that is out of range or not positive falls back to a fixed
	 * entry. Example: 105 shows local entry 5, while 100 becomes 0 and shows local entry 28.
	 */
	private void showErrorToast(int error) {
		String tip = null;
		if (error >= 100) {
			error = error - 100;
			if (error >= getResources().getStringArray(R.array.es_local_error_type).length || error <= 0)
				error = 28;
			tip = getResources().getStringArray(R.array.es_local_error_type)[error];
		} else {
			if (error >= getResources().getStringArray(R.array.es_error_type).length || error <= 0)
				error = 23;
			tip = getResources().getStringArray(R.array.es_error_type)[error];
		}
		Toast.makeText(EsTransferFileActivity.this, tip, Toast.LENGTH_SHORT).show();
	}


	
	/**
	 * Merges a broadcast about one transfer into the list. The task is looked up twice: in
	 * SettingsStore, by a probe built from the extras, and among the adapter rows, by path pair.
	 * With both found, the row takes the stored progress. With only a row, the row is dropped;
	 * with only a stored record, it is added; with neither, nothing changes.
	 */
	void handleTransferIntent(Intent intent) {
		if(intent == null){
			return;
		}
		String src = intent.getStringExtra("file_path");
		String dst = intent.getStringExtra("file_dst_path");
		// Both extras are needed to build the probe and to match rows.
		if (src == null || dst == null)
			return;
		
		ESFile esfile = new ESFile();
		esfile.setPath(src);
		esfile.getEsTransferTask().setDstAbsolutePath(dst);
		ArrayList<ESFile> list = adapter.getTasks();
		ESFile listedTask = null;
		ESFile storedTask = SettingsStore.getInstance().findTask(esfile);
		int storedStatus = -1;
		if (storedTask != null) {
			storedStatus = storedTask.getEsTransferTask().getStatus();
		}
		// a stored task in status 3 has its source and destination swapped
		boolean isUpToDown = false;
		if (storedStatus == 3) {
			isUpToDown = true;
		}
		Log.info("test","test1 esfile src:"+src+" dst:"+dst+" status:"+storedStatus);
		for (int i = 0; i < list.size(); i++) {
			ESFile host = list.get(i);
			String path = host.getPath();
			String absolutePath = host.getAbsolutePath();
			// Rows in status 3 display their paths swapped, so they are compared using their
			// destination as the path and the absolute path of a swapped clone, which leaves the
			// row itself as displayed.
			if (host.getEsTransferTask().getStatus() == 3) {
				path = host.getEsTransferTask().getDstAbsolutePath();
				absolutePath = EsUtil.changeDstToSrc(host.clone()).getAbsolutePath();
			} 
			if (path.equals(src) && absolutePath.equals(dst)) {
				listedTask = list.get(i);
				break;
			}
		}


		if (listedTask != null && storedTask != null) {
			
	
			EsTransferTask esTransferTask = listedTask.getEsTransferTask();
			EsTransferTask esTransferTask2 = storedTask.getEsTransferTask();
			
			int status = esTransferTask.getStatus();
			Log.info("test","test1 esfile status:"+status+" storedStatus:"+storedStatus);
			esTransferTask.setTaskType(esTransferTask2.getTaskType());
			esTransferTask.setCompltedSize(esTransferTask2.getCompltedSize());
			esTransferTask.setErrorNo(esTransferTask2.getErrorNo());
			esTransferTask.setStatus(esTransferTask2.getStatus());
		
			listedTask.setModifyTime(storedTask.getModifyTime());
			// Puts the row back in display form: the intent's source becomes its destination, and
			// the destination without the local home prefix becomes its path. Example: with home
			// "/h", dst "/h/doc/a.txt" gives path "/doc/a.txt".
			if(isUpToDown){
				String path2 ;
				if (dst.startsWith(localHomeDir)) {
					path2 = dst.substring(localHomeDir.length());
				}else{
					path2 = dst;
				}
				esTransferTask.setDstAbsolutePath(src);
				listedTask.setPath(path2);
			}
			
			// Progress-only merges skip the resort and full redraw.
			if (status != esTransferTask2.getStatus()) {
				refreshList();
			}
	
		} else {
			if (listedTask != null) {
				adapter.removeTask(listedTask);
			} else if (storedTask != null) {
				// Converted to display form the same way handleTransferDone converts finished
				// rows, before it joins the list.
				EsUtil.changeSrcToDsp(storedTask);
						
				adapter.addTask(storedTask);
				refreshList();
			}
		}

	}

	

	/**
	 * 
	 * @param file
	 *            从它得到errorno等数据
	 */
	void handleUpdateProgress(ESFile file) {
		ESFile esfile1 = file.clone();
		ArrayList<ESFile> list = adapter.getTasks();
		for (int i = 0; i < list.size(); i++) {
			ESFile esfile = list.get(i);
			if(esfile1.equals(esfile)){
				ESFile host = esfile;
				
				if (esfile1 == null || esfile1.getEsTransferTask() == null) {
					Log.warn(logTag, "handleUpdateProgress not find json file, file name:" + esfile1.getName());
					return;
				}
				// Progress is copied only while both the row and the update are in status 1. A row
				// the user just paused (set to status 2 in onItemClick) is therefore not switched
				// back by a progress update that arrives afterwards.
				if (host.getEsTransferTask().getStatus() == 1
						&& esfile1.getEsTransferTask().getStatus() == 1) {
					host.getEsTransferTask().setCompltedSize(esfile1.getEsTransferTask().getCompltedSize());
					host.getEsTransferTask().setTaskType(esfile1.getEsTransferTask().getTaskType());
					host.getEsTransferTask().setErrorNo(esfile1.getEsTransferTask().getErrorNo());
					host.getEsTransferTask().setStatus(esfile1.getEsTransferTask().getStatus());
					host.setModifyTime(esfile1.getModifyTime());
					// Redraws just this row rather than notifying the whole adapter.
					refreshItemView(esfile1, i);
				}
			}
		}

	}

	/**
	 * Only rows on screen have a child view, and the child index counts from the first visible
	 * row. Example: with first visible 5, pos 7 updates child 2; pos 12 with last visible 10 does
	 * nothing.
	 */
	private void refreshItemView(ESFile esfile, int pos) {
		

		if (fileListView.getFirstVisiblePosition() <= pos
				&& pos <= fileListView.getLastVisiblePosition()) {
			View view = fileListView.getChildAt(pos
					- fileListView.getFirstVisiblePosition());
			adapter.updateProgress(view, esfile);
		}


	}

	/**
	 * Asks before clearing the list; the work is left to the two button listeners, which receive
	 * this activity.
	 */
	final void showCleanDialog() {
		Dialog dlg = new AlertDialog.Builder(EsTransferFileActivity.this)
		.setTitle(getString(R.string.clean_transfer_hint))
		.setNegativeButton(R.string.cancel, new TransferDismissDialogListener(this))
		.setPositiveButton(R.string.ok, new TransferDeleteConfirmListener(this))
		.create();
			dlg.show();
	}

	/**
	 * Reloads the finished row's status and sizes from SettingsStore and resorts the list. When no
	 * row matches, or the matching row has no stored record, the whole adapter is reloaded
	 * instead.
	 */
	final void handleTransferDone(ESFile file) {
		ESFile esfile = file.clone();
		ArrayList<ESFile> list = adapter.getTasks();
		for (int i = 0; i < list.size(); i++) {
			ESFile obj = list.get(i);
			if(esfile.equals(obj)){
				ESFile esfile1 = SettingsStore.getInstance().findTask(obj);
				if (esfile1 != null) {
					obj.getEsTransferTask().setCompltedSize(esfile1.getEsTransferTask().getCompltedSize());
					obj.getEsTransferTask().setTaskType(esfile1.getEsTransferTask().getTaskType());
					obj.getEsTransferTask().setStatus(esfile1.getEsTransferTask().getStatus());
					obj.setModifyTime(esfile1.getModifyTime());
					// a finished task is shown from its destination, as handleTransferIntent shows it
					EsUtil.changeSrcToDsp(obj);
					refreshList();
					return;
				}
			}


		}
		adapter.reload();
	}

	/**
	 * Resetting lastProgramState first makes the immediate updateProgramIcon call redraw; the
	 * timer then runs TransferRefreshTimerTask after one second and every second after that.
	 */
	private void startRefreshTimer() {
		lastProgramState = -1;
		updateProgramIcon();
		refreshTimer = new Timer("Program Counter Refresh Timer");
		refreshTimer.schedule(new TransferRefreshTimerTask(this), 1000, 1000);
	}

	/**
	 * Zero sessions hide the program button, and any other count shows the badge with that number.
	 * Nothing is redrawn when the count equals lastProgramState.
	 */
	final void updateProgramIcon() {
		int counter = RdpSessionManager.getInstance().countSessions();

		if (counter != lastProgramState) {
			if (counter == 0) {
				badgeDrawable.setBadgeVisible(false);
				programButton.setVisibility(View.INVISIBLE);
			} else {
				badgeDrawable.setBadgeVisible(true);
				badgeDrawable.setBadgeCount(counter);
				programButton.setVisibility(View.VISIBLE);
			}
			programButton.invalidate();
		}
	}

	/**
	 * Sorting before notifying makes the ListView redraw its rows in the new order.
	 */
	private void refreshList() {
		adapter.sortTasks();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Order matters here. The file managers and handler are created before the adapter and
	 * listeners, and startRefreshTimer runs only after badgeDrawable and programButton are set,
	 * because updateProgramIcon touches both. The last step casts getParent() to
	 * ResourceTabActivity, so this activity must be hosted in one.
	 */
	public void initViews() {

		toolView = new EsToolView(this);

		cloudFM = new CloudFM(this, this);
		localFM = new LocalFM(this, this);
		// Must exist before onResume hands it to TransferFM.
		handler = new TransferHandler(this);
		localFM.init();
		cloudFM.init();
		fileListView = (ListView) findViewById(R.id.file_tranction);
		fileListView.setSelector(R.drawable.rcgrp_indicator);
		backButton = (ImageView) findViewById(R.id.tranction_back);
		cleanButton = (ImageButton) findViewById(R.id.btn_clean);
		cleanButton.setVisibility(View.VISIBLE);
		adapter = new TransferAdapter(EsTransferFileActivity.this);
		fileListView.setOnItemClickListener(this);
		fileListView.setAdapter(adapter);
		backButton.setOnClickListener(new TransferFinishClickListener(this));
		cleanButton.setOnClickListener(new TransferCancelCheckClickListener(this));
		final Resources resources = getResources();
		programButton = (ImageView) findViewById(R.id.btn_program_list);
		badgeDrawable = new BadgeDrawable(this,
				resources.getDrawable(R.drawable.btn_session_home),
				resources.getDrawable(R.drawable.redpoint));
		badgeDrawable.setBadgeOffset(7, 7);
		badgeDrawable.setBadgeVisible(false);
		programButton.setImageDrawable(badgeDrawable);
		startRefreshTimer();
		programButton.setOnClickListener(new TransferOpenProgramListClickListener(this));
		((ResourceTabActivity) this.getParent()).setPendingFileActivity(EsTransferFileActivity.class.getName());
	}



	/**
	 * Task type picks the menu: type 1 uses the local manager's transfer menu, type 0 the cloud
	 * one, and type 2 a tool menu whose manager follows the /__local or /__cloud path prefix.
	 * Other types show nothing.
	 */
	public void onItemAction(View view, ESFile file) {

		if (file.getEsTransferTask().getTaskType() == 1) {

			toolView.showTransferMenu(fileListView, view, localFM, file);
		} else if (file.getEsTransferTask().getTaskType() == 0) {
			toolView.showTransferMenu(fileListView, view, cloudFM, file);
		} else if (file.getEsTransferTask().getTaskType() == 2) {
			// Kept for the type 20 callback, which deletes the stored task when this file's user
			// data is "delete".
			currentFile = file;
			if(file.getPath().startsWith("/__local")){
				toolView.showToolMenu(fileListView, view, localFM, file);
				
			}else if(file.getPath().startsWith("/__cloud")){
				toolView.showToolMenu(fileListView, view, cloudFM, file);
				
			}else{
				Toast.makeText(this, R.string.err_location, Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Every type other than 20 just closes the progress and shows the mapped error. A failed type
	 * 20 still drops a file marked for deletion from the store and the list, then clears
	 * currentFile.
	 */
	public void didFailedWithOperationType(int type, int err) {

		Log.info(logTag, "did fail msg type=" + type + "error=" + err);

		
		// Callbacks can arrive while the activity is closing, and then views and toasts are left
		// alone.
		if(this.isFinishing()){
			return;
		}
		
		if (type == 0 || type == 3 || type != 20) {

			toolView.dismissLoadingProgress();
			showErrorToast(err);

		} else {

			if (currentFile != null) {
				if (null != currentFile.getUserData() && currentFile.getUserData().toString().equals("delete")) {
					// deleteTask gets the changeDstToSrc form of the row, while the adapter
					// removes the row as displayed.
					ESFile esfile2 = EsUtil.changeDstToSrc(currentFile);
					SettingsStore.getInstance().deleteTask(esfile2, null);
					adapter.removeTask(currentFile);
				}
				currentFile = null;
			}
			toolView.dismissLoadingProgress();
		}
	}

	/**
	 * Type 3 opens the result: an Intent is launched, and anything else is taken as a Map and
	 * opened through an RdpResource using the parent tab's callback; any failure becomes a toast.
	 * Type 20 completes a pending delete, and type 0 does nothing.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void didSuccessWithOperationType(int type, Object obj) {

		Log.info(logTag, "did sucess msg type=" + type);
		if(this.isFinishing()){
			return;
		}
		if (type == 0) {

		} else if (type == 3) {


			if (obj instanceof Intent) {
				// Intent
				try {
					
					startActivity((Intent) obj);
				} catch (Exception e) {
					Toast.makeText(this, R.string.no_application, Toast.LENGTH_SHORT).show();
				}

			}else{
				try {
					 // A parent that is not a ResourceTabActivity throws here; the exception is
					 // caught and shown as open_fail.
					 ResourceTabActivity tab = (ResourceTabActivity)getParent();

					 RdpResource rc = new RdpResource();
					 rc.setRdpCallback(tab.getRdpCallback());

					rc.visit(EsTransferFileActivity.this, (Map) obj);
				} catch (Exception e2) {
					Toast.makeText(this, R.string.open_fail, Toast.LENGTH_SHORT).show();
				}
			
			}
			
		} else if (type == 20) {

			if (currentFile != null) {
				if (null != currentFile.getUserData() && currentFile.getUserData().toString().equals("delete")) {
					EsUtil.changeDstToSrc(currentFile);
					SettingsStore.getInstance().deleteTask(currentFile, null);
					adapter.removeTask(currentFile);

					Toast.makeText(this, R.string.delete_sucess, Toast.LENGTH_SHORT).show();
				}
				currentFile = null;
			}

			toolView.dismissLoadingProgress();

			
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.es_file_transfer);
		initViews();
	}

	/**
	 * Stops the timer thread and drops queued handler messages, so neither reaches the activity
	 * after it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}
		if(handler != null){
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		super.onDestroy();
	}

	/**
	 * Time of the last accepted item click, used for the 300 ms check in onItemClick.
	 */
	private long lastClickTime = 0;
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// ignore clicks within 300 ms of the previous one
		if(System.currentTimeMillis() - lastClickTime<300){
			Log.warn("efs","click to fast###################");
			return;
		}
		
		lastClickTime = System.currentTimeMillis();

		boolean ret = false;
		boolean refresh = false;
		ESFile esfile = adapter.getTasks().get(pos);

		if (esfile == null) {
			Log.info(logTag, "return-->item is null");

			return;
		}

		// A task in status 1 or 0 is paused unless it is complete (completed size equals file
		// size) or of type 2; a task in status 2 is resumed. The local status is set to match, so
		// the redraw below shows the change before the service reports back.
		if(esfile.getEsTransferTask().getStatus() == 1
				|| esfile.getEsTransferTask().getStatus() == 0){
			if (esfile.getEsTransferTask().getCompltedSize() == esfile.getSize()||esfile.getEsTransferTask().getTaskType() == 2) {
				Log.info(logTag, "file has completed, file:" + esfile.getName());
				return;
			}
			esfile.getEsTransferTask().setStatus(2);
			TransferFM.getInstance().initContext(this).pauseTask(esfile, null);
			ret = true;
			refresh = true;
			
		}else if(esfile.getEsTransferTask().getStatus() == 2){
			
			TransferFM.getInstance().initContext(this).resumeTask(esfile, null);
			ret = true;
			refresh = true;
			esfile.getEsTransferTask().setStatus(0);
		}
		

		
		// When no pause or resume happened, a type 2 row opens its file; cloud files open only
		// outside offline mode.
		if(!ret){
			if (esfile.getEsTransferTask().getTaskType() == 2) {
				if(esfile.getPath().startsWith("/__local")){
					localFM.openFile(esfile);
					ret = true;
				}else if(esfile.getPath().startsWith("/__cloud") && !SettingsStore.getInstance().isOfflineMode()){
					cloudFM.openFile(esfile);
					ret = true;
				}
			} 
		}
		// Only pause and resume redraw the row; opening a file leaves it unchanged.
		if(refresh && ret){
			refreshItemView(esfile, pos);
			return;
		}

	}

	/**
	 * Detaches everything onResume attached, so no broadcast or service callback reaches a paused
	 * activity. The receiver must already have been registered by onResume.
	 */
	@Override
	protected void onPause() {
		unregisterReceiver(broadcastReceiver);
		TransferFM.getInstance().setListener(null);
		TransferFM.getInstance().setHandler(null);

		super.onPause();
	}

	/**
	 * Reattaches listener, handler and receiver each time the screen returns, and reloads the
	 * adapter to pick up changes made while it was hidden.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setTitle(null);
		TransferFM.getInstance().setListener(this);
		TransferFM.getInstance().setHandler(handler);
		// The receiver is a shared instance, so its listener is replaced each time with one bound
		// to this activity.
		broadcastReceiver = EsTransferBroadReciver.getInstance();
		broadcastReceiver.setListener(new TransferIntentCallback(this));
		

		IntentFilter intentFilter = new IntentFilter("com.garsadex.efs.transfer");
		registerReceiver(broadcastReceiver,intentFilter);
	
		

		adapter.reload();
	}
}
