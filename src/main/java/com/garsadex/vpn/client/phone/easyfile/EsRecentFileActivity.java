/*
 * Lists recently used files from the RecentFM singleton and opens or acts on them through LocalFM
 * or CloudFM, picking one by the "/__local" or "/__cloud" path prefix. CloudFM is created only
 * when SettingsStore is not in offline mode, and every cloud branch checks that mode again before
 * using it. A Timer also keeps the program-list button's badge in line with RdpSessionManager's
 * session count. Operation results arrive through the DelegateListener callbacks; delete results
 * remove lastFile from FavoriteManager's recent files and reload the list.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.ResourceTabActivity;
import com.garsadex.vpn.client.phone.easyfile.data.EsToolView;
import com.garsadex.vpn.client.phone.easyfile.data.RecentFileAdapter;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.easyfile.CloudFM;
import com.garsadex.vpn.client.service.easyfile.DelegateListener;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.LocalFM;
import com.garsadex.vpn.client.service.easyfile.RecentFM;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.resource.RdpResource;
import com.garsadex.vpn.client.service.utils.ui.BadgeDrawable;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

public class EsRecentFileActivity extends Activity implements OnClickListener, OnItemClickListener, DelegateListener {

	private ImageView backButton = null;

	public ListView fileListView = null;

	protected ImageView programListButton = null;

	private EsToolView toolView;

	private BadgeDrawable badgeDrawable;
	private int lastCounter = -1;
	private Timer refreshTimer = null;

	RecentFileAdapter recentAdapter = null;

	private CloudFM cloudFM = null;

	private LocalFM localFM = null;

	private ImageButton cleanButton = null;
	private ESFile lastFile = null;

	private View tipsView = null;

	/**
	 * Same mapping as elsewhere: codes of 100 and up index the local error array after subtracting
	 * 100, and indices of 0 or less or past the end fall back to a fixed entry.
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

	private void initViews() {

		// Registers this activity with RecentFM, so RecentFM's callbacks reach this activity's
		// DelegateListener methods.
		RecentFM.getInstance().setListener(this);

		backButton = (ImageView) findViewById(R.id.recent_back);
		backButton.setOnClickListener(this);

		fileListView = (ListView) findViewById(R.id.file_list);
		programListButton = (ImageView) findViewById(R.id.btn_program_list);

		cleanButton = (ImageButton) findViewById(R.id.btn_clean);
		tipsView = findViewById(R.id.recent_tips);

		cleanButton.setVisibility(View.VISIBLE);

		recentAdapter = new RecentFileAdapter(this);
		fileListView.setOnItemClickListener(this);

		final Resources rs = getResources();
		programListButton = (ImageView) findViewById(R.id.btn_program_list);
		badgeDrawable = new BadgeDrawable(this, rs.getDrawable(R.drawable.btn_session_home), rs.getDrawable(R.drawable.redpoint));
		badgeDrawable.setBadgeOffset(7, 7);
		badgeDrawable.setBadgeVisible(false);
		programListButton.setImageDrawable(badgeDrawable);
		// Must run after badgeDrawable and programListButton are set up, because refreshCounter
		// uses both immediately.
		startCounterTimer();
		programListButton.setOnClickListener(new RecentOpenProgramListClickListener(this));

		backButton.setOnClickListener(new RecentFinishClickListener(this));

		cleanButton.setOnClickListener(new RecentSelectionClickListener(this));

		ResourceTabActivity tm = (ResourceTabActivity) getParent();
		tm.setPendingFileActivity(EsRecentFileActivity.class.getName());
	}

	final void showCleanDialog() {

		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.clean_recent_hint))
				.setNegativeButton(R.string.cancel, new RecentDismissDialogListener(this))
				.setPositiveButton(R.string.ok, new RecentConfirmDialogListener(this)).create();
		dialog.show();

	}

	private void startCounterTimer() {

		lastCounter = -1;
		refreshCounter();

		refreshTimer = new Timer("Program Counter Refresh Timer");
		// The first timed run comes after one second and then every second. The direct
		// refreshCounter call before it sets the badge without waiting.
		refreshTimer.schedule(new RecentRefreshTimerTask(this), 1000, 1000);
	}

	final void refreshCounter() {

		int tmpCounter = RdpSessionManager.getInstance().countSessions();
		// Only a count that differs from lastCounter changes the views. A count of 0 hides the
		// button, and e.g. 3 shows it with a badge of 3.
		if (tmpCounter != lastCounter) {
			if (tmpCounter == 0) {
				badgeDrawable.setBadgeVisible(false);
				programListButton.setVisibility(View.GONE);
			} else {
				badgeDrawable.setBadgeVisible(true);
				badgeDrawable.setBadgeCount(tmpCounter);
				programListButton.setVisibility(View.VISIBLE);
			}
			programListButton.invalidate();
		}
	}

	final void refreshList() {
		ArrayList<ESFile> files = RecentFM.getInstance().getRecentFileList();
		// An empty or null list hides the list view and shows the tips view instead.
		if (files == null || files.size() == 0) {
			fileListView.setVisibility(View.GONE);
			tipsView.setVisibility(View.VISIBLE);
		} else {
			fileListView.setVisibility(View.VISIBLE);
			tipsView.setVisibility(View.GONE);
			recentAdapter.setItems(files);
			fileListView.setAdapter(recentAdapter);
		}
	}

	public void exitToParent() {

		ResourceTabActivity tm = (ResourceTabActivity) getParent();
		tm.setPendingFileActivity(null);
		finish();
	}

	public void showFileOptions(View v, ESFile file) {

		// Kept so the delete callbacks know which entry to drop from FavoriteManager's recent
		// files.
		lastFile = file;
		if (file.getPath().startsWith("/__local")) {
			toolView.showToolMenu(fileListView, v, localFM, file);
		} else if (file.getPath().startsWith("/__cloud")) {
			// cloudFM is null in offline mode, so cloud files get no menu then.
			if (!SettingsStore.getInstance().isOfflineMode())
				toolView.showToolMenu(fileListView, v, cloudFM, file);
		}
	}

	@Override
	public void didFailedWithOperationType(int type, int errorType) {

		if (isFinishing()) {
			return;
		}

		// Each failure first hides the progress indicator. A delete failure still removes lastFile
		// from the recents without an error toast; other types show the mapped error.
		toolView.dismissLoadingProgress();
		switch (type) {
		case 20:
			toolView.dismissLoadingProgress();
			if (lastFile != null)
				FavoriteManager.getInstance().removeRecentFile(lastFile);
			refreshList();
			break;
		default:
			showErrorToast(errorType);
			break;
		}
	}

	@Override
	public void didSuccessWithOperationType(int type, Object info) {

		if (isFinishing()) {
			return;
		}

		toolView.dismissLoadingProgress();
		switch (type) {
		case 3:
			// An Intent result is started directly and returns without reloading the list; a
			// missing handler gives a no-application toast.
			if (info instanceof Intent) {
				try {
					startActivity((Intent) info);
				} catch (Exception e) {
					Toast.makeText(this, R.string.no_application, Toast.LENGTH_SHORT).show();
				}
				return;
			} else {
				try {
					ResourceTabActivity tm = (ResourceTabActivity) this.getParent();
					RdpResource r = new RdpResource();
					r.setRdpCallback(tm.getRdpCallback());
					r.visit(this, (Map<String, Object>) info);
				} catch (Exception e) {
					Toast.makeText(this, R.string.open_fail, Toast.LENGTH_SHORT).show();
				}
			}
			refreshList();
			break;
		case 20:
			// After a delete succeeds, the entry is removed from the recents before the list
			// reloads, so it disappears at once.
			if (lastFile != null)
				FavoriteManager.getInstance().removeRecentFile(lastFile);
			Toast.makeText(this, R.string.delete_sucess, Toast.LENGTH_SHORT).show();
			toolView.dismissLoadingProgress();
			refreshList();
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {

		exitToParent();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.file_parent_back:
			exitToParent();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.es_file_recent);
		// LocalFM is always available; CloudFM exists only outside offline mode, which is why each
		// cloud path checks that mode again.
		localFM = new LocalFM(this, this);
		localFM.init();
		if (!SettingsStore.getInstance().isOfflineMode()) {
			cloudFM = new CloudFM(this, this);
			cloudFM.init();
		}

		toolView = new EsToolView(this);
		initViews();
	}

	@Override
	protected void onDestroy() {

		// Cancelling and purging stops the one-second badge task once the activity is destroyed.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		ArrayList<ESFile> files = recentAdapter.getItems();
		// Unlike the cloud file list, rows map directly to adapter indices. Paths with neither
		// prefix are ignored, and cloud files are skipped in offline mode.
		if (files.get(position).getPath().startsWith("/__local")) {
			localFM.openFile(files.get(position));
		} else if (files.get(position).getPath().startsWith("/__cloud")) {
			if (!SettingsStore.getInstance().isOfflineMode())
				cloudFM.openFile(files.get(position));
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Takes back the shared TransferFM listener and reloads the list, so changes made
		// elsewhere appear when returning.
		TransferFM.getInstance().setListener(this);
		setTitle(null);
		refreshList();
	}

}
