/*
 * Lists the top-level file areas and opens the matching screen when one is tapped: recent files,
 * local files, storage folders supplied by ClientService, and a transfer entry. loadFolders
 * rebuilds the folders and privateFolders lists on every onResume. onItemClick depends on that
 * order: index 0 is recent, index 1 is local, the last index is transfers when any exist, and the
 * rest are storage folders. A timer started in initViews refreshes a session badge on the program
 * button. onResume registers the shared transfer receiver and onPause unregisters it.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.ResourceTabActivity;
import com.garsadex.vpn.client.phone.easyfile.data.EsTransferBroadReciver;
import com.garsadex.vpn.client.phone.easyfile.data.FolderAdapter;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.ESFolder;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.utils.ui.BadgeDrawable;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

/**
 * 类描述：文件管理器
 */
public class EsFileManagerActivity extends Activity implements
		AdapterView.OnItemClickListener {
	/**
	 * Entries in display order, which onItemClick uses to decide the target screen by position.
	 */
	private ArrayList folders = new ArrayList();

	// Private storage folders added by loadFolders, used by onItemClick to pick the screen.
	private ArrayList privateFolders = new ArrayList();

	private ListView listView = null;
	private BaseAdapter adapter = null;
	
    protected ImageView programButton = null;
    private BadgeDrawable badgeIcon;
    /**
     * The value -1 ensures the first comparison in updateProgramIndicator differs from a real
     * session count, so the badge is drawn at least once.
     */
    private int programState = -1;
    // 刷新的计时器
    private Timer refreshTimer = null;

	// 传输任务广播
	protected EsTransferBroadReciver receiver = null;

    private void startRefreshTimer() {
        programState = -1;
        updateProgramIndicator();
        refreshTimer = new Timer("Program Counter Refresh Timer");
        // Runs RefreshTimerTask on the timer's own background thread, first after one second and
        // then every second.
        refreshTimer.schedule(new RefreshTimerTask(this), 1000, 1000);
    }
    
    final void updateProgramIndicator() {
        int now = RdpSessionManager.getInstance().countSessions();
        if (now != programState) {
                // With no RDP sessions the program button is hidden. Otherwise the badge shows the
                // session count.
                if (now == 0) {
                    badgeIcon.setBadgeVisible(false);
                    this.programButton.setVisibility(View.INVISIBLE);
                } else {
                    badgeIcon.setBadgeVisible(true);
                    badgeIcon.setBadgeCount(now);
                    this.programButton.setVisibility(View.VISIBLE);
                }
                this.programButton.invalidate();
        }
    }

	/**
	 * Recent and local are always added first, so their positions 0 and 1 stay fixed for
	 * onItemClick.
	 */
	final void loadFolders() {
		folders.clear();
		privateFolders.clear();

		// 最近使用的文档
		ESFolder recentFolder = new ESFolder();
		recentFolder.setName(this.getString(R.string.file_recent));
		recentFolder.setImageName("es_recent");
		folders.add(recentFolder);

		// 本地文档
		ESFolder localFolder = new ESFolder();
		localFolder.setName(this.getString(R.string.file_local));
		localFolder.setImageName("es_local");
		folders.add(localFolder);

		// 私有路径和共享路径
		ArrayList esFolders = ClientService.getInstance().getStorageFolders();
		int count = 0;
		// Storage folders are left out while offline or when file sharing is disabled.
		if (esFolders != null && !(SettingsStore.getInstance().isOffline())) {
			if(ClientService.getInstance().isFileShareEnabled()){

				for (int i = 0; i < esFolders.size(); i++) {
					Map searchFolder = (Map) esFolders.get(i);
					// Entries that are null or lack the isPrivatePath flag are skipped.
					if (searchFolder == null || searchFolder.get("isPrivatePath") == null) {
						continue;
					}
					if (searchFolder.get("isPrivatePath").equals("true")) {
						ESFolder privateFolder = new ESFolder();
						privateFolder.setName(this
								.getString(R.string.file_private));
						privateFolder.setImageName("es_prvate");
						privateFolder.setText((String) searchFolder
								.get("text"));
						
						String storage_id = (String) searchFolder.get("storage_id");
						if(storage_id != null && !storage_id.equals("")){
							// Integer.valueOf throws NumberFormatException if the id is not
							// numeric.
							privateFolder.setStorageId(Integer.valueOf(storage_id));
						}
						
						String storage_control = (String) searchFolder.get("storage_control");
						// A private folder is listed only if it has a storage_control value. count
						// then becomes 1 and is subtracted in the public-folder naming below.
						if(storage_control != null && !storage_control.equals("")){
							privateFolder.setStorageControl(Integer.valueOf(storage_control));
							folders.add(privateFolder);
							privateFolders.add(privateFolder);
							count = 1;
						}
					} else if (searchFolder.get("isPrivatePath").equals("false")) {
						ESFolder publicFolder = new ESFolder();
						
						// The text after the last backslash is added to the name unless only one
						// entry is left after subtracting count. For example, 3 entries with one
						// private folder already added give 3 - 1 = 2, so "\\srv\share" is shown
						// with "(share)". With 2 entries the result is 1, so the plain name is
						// used.
						int j = searchFolder.get("text").toString().lastIndexOf("\\");
						if(j != -1 && (esFolders.size() - count) != 1){
							publicFolder.setName(this.getString(R.string.file_public) + "("
													+ searchFolder.get("text").toString().substring(j + 1) + ")");
						} else{
							publicFolder.setName(this.getString(R.string.file_public));
						}
						
						// The stored text is the flag string "false", not the share path.
						publicFolder.setText(searchFolder.get("isPrivatePath")
								.toString());
						publicFolder.setImageName("es_public");
						
						String storage_id = (String) searchFolder.get("storage_id");
						if(storage_id != null && !storage_id.equals("")){
							publicFolder.setStorageId(Integer.valueOf(storage_id));
						}
						
						String storage_control = (String) searchFolder.get("storage_control");
						if(storage_control != null && !storage_control.equals("")){
							publicFolder.setStorageControl(Integer.valueOf(storage_control));
							folders.add(publicFolder);						
						}
					}

				}			
			}
		}
		
		// 传输任务
		ArrayList transferFiles = SettingsStore.getInstance().getTransferFiles();
		if(transferFiles != null && !SettingsStore.getInstance().isOffline()){
			if(ClientService.getInstance().isFileShareEnabled()){
				// Counts tasks whose type is not 2. The transfer folder is still added when that
				// count is 0, as long as the list is non-empty.
				int transferCount =0;
				int i = 0;
				while (i < transferFiles.size()){
					if(((ESFile) transferFiles.get(i)).getEsTransferTask().getTaskType() != 2)
					{
						transferCount++;
					}
					i++;
				}
				if(transferFiles.size() != 0){
					ESFolder transferFolder = new ESFolder();
					transferFolder.setName(this.getString(R.string.file_tranction));
					transferFolder.setImageName("es_transfer");
					transferFolder.setNum(transferCount);
					folders.add(transferFolder);
				}
			}
		}

		// A new adapter is built on each reload so the rebuilt folders list is shown.
		adapter = new FolderAdapter(this, folders);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
	}

	/**
	 * Starts the session badge timer, which onDestroy cancels.
	 */
	public void initViews() {
		listView = (ListView) findViewById(R.id.file_manager);
		adapter = new FolderAdapter(this, folders);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
        Resources res = getResources();
        this.programButton = (ImageView) findViewById(R.id.btn_program_list);
        this.badgeIcon = new BadgeDrawable(this,
                res.getDrawable(R.drawable.btn_session_home),
                res.getDrawable(R.drawable.redpoint));
        badgeIcon.setBadgeOffset(7, 7);
        badgeIcon.setBadgeVisible(false);
        this.programButton.setImageDrawable(badgeIcon);
        startRefreshTimer();
		this.programButton.setOnClickListener(new ManagerProgramListListener(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.es_file_manager);
		// TransferFM gets this context before any view or folder code runs.
		TransferFM.getInstance().initContext(this);
		initViews();
	}

	@Override
	protected void onDestroy() {
    	// cancel stops future runs and purge drops cancelled tasks. Clearing the field prevents a
    	// second cancel.
    	if (this.refreshTimer != null) {
    		this.refreshTimer.cancel();
    		this.refreshTimer.purge();
    		this.refreshTimer = null;
    	}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView adapView, View view, int position,
			long id) {
		((ResourceTabActivity) this.getParent()).setPendingDirectory(null);
		Intent intent = null;
		// The transfer branch is chosen only if the tapped entry is last and transfers exist,
		// matching how loadFolders adds that entry last.
		if (position == 0) {
			intent = new Intent();
			intent.setClass(this, EsRecentFileActivity.class);
		} else if (position == 1) {
			intent = new Intent();
			intent.setClass(this, EsLocalFileActivity.class);
		} else if (position == folders.size() - 1
				&& SettingsStore.getInstance().getTransferFiles().size() > 0) {
			intent = new Intent();
			intent.setClass(this, EsTransferFileActivity.class);
			
		} else {
			// Private folders open the personal screen, all others the public screen.
			if (privateFolders.contains(folders.get(position))) {
				intent = new Intent();
				intent.setClass(this, EsPersonalFileActivity.class);
			}else{
				intent = new Intent();
				intent.setClass(this, EsPublicFileActivity.class);
			}
			
			// The target screen receives the folder's storage id and control values set in
			// loadFolders.
			intent.putExtra("storage_id", ((ESFolder)folders.get(position)).getStorageId());
			intent.putExtra("storage_control", ((ESFolder)folders.get(position)).getStorageControl());
		}
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		((ResourceTabActivity) this.getParent()).setPendingFileActivity(null);
		// Pairs with the registration in onResume, so the receiver is registered only while this
		// screen is in front.
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on each resume keeps storage folders and the transfer count up to date.
		this.loadFolders();
		this.setTitle(null);

	    // 注册广播接收器
		this.receiver = EsTransferBroadReciver.getInstance();
		// The listener is set on the same shared receiver instance the download screen also uses.
		this.receiver.setListener(new TransferTypeReceiver(this));
		IntentFilter intentFilter = new IntentFilter("com.garsadex.efs.transfer");
		this.registerReceiver(receiver, intentFilter);
	}
}
