/*
 * Lets the user edit remote desktop settings held in SettingsStore and in the service's
 * SrapOptions. onCreate loads the two auto-size labels and the options, then buildSettingList
 * fills a ListView of PreferenceItems whose ids drive onItemClick. Boolean items are flipped and
 * saved through settingKeys. Choice items open one of four single-choice dialogs through
 * showDialog and onCreateDialog, whose listeners receive this activity and the label or value
 * arrays. The save methods then write the choice back and re-read srapOptions. Turning sound
 * recording on goes through a RECORD_AUDIO permission check, and the result is handled in
 * onRequestPermissionsResult.
 */
package com.garsadex.vpn.client.phone.setting;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garsadex.vpn.client.phone.PreferenceAdapter;
import com.garsadex.vpn.client.phone.PreferenceItem;
import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.ResourceTabActivity;
import com.garsadex.vpn.client.phone.resource.BaseActivity;
import com.garsadex.vpn.client.phone.utils.PermissionUtil;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.SrapOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteComSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private static final String logTag = RemoteComSettingActivity.class
			.getSimpleName();
	private String largeResolutionLabel;
	private String smallResolutionLabel;
    public PreferenceItem sndRecordItem;
    PreferenceAdapter adapter;
    private SrapOptions srapOptions;
    private ArrayList displayList;
    
    PreferenceItem qualityItem;
    PreferenceItem resolutionItem;
    PreferenceItem streamMergeItem;
    PreferenceItem lossyItem;
    
    // indexed by PreferenceItem.id; null for items without a boolean setting
    private static final String[] settingKeys = { null, null, null, null,
        null, null, "settings.rdpSmoothFont", "settings.rdpDragWindow",
        "settings.rdpAnimation", "settings.rdpTheming", null,
        "settings.rdpReconnect", "settings.rdpAutoShowKeyBoard",
        "settings.rdpAutoRotate", "settings.rdpSndPlay",
        "settings.rdpSndRecord", "settings.openRDP" };


	private int findBppIndex(int[] bpps) {
		// Bit depth defaults to 16 when unset. A stored value not found in bpps falls back to
		// index 0, while a stored 24 with {16, 24} gives 1.
		int bpp = (Integer) SettingsStore.getInstance().get("settings.rdpBpp", Integer.valueOf(16));
		for (int i = 0; i < bpps.length; i++) {
			if (bpp == bpps[i]) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * The index refers to the label order built by getResolutionLabel and createResolutionDialog:
	 * large auto-size, small auto-size, then fixed "W x H" strings.
	 */
	private int findResolutionIndex(String[] resolutions) {
		SettingsStore store = SettingsStore.getInstance();
		Integer width = (Integer) store.get("settings.rdpWidth");
		Integer height = (Integer) store.get("settings.rdpHeight");
		Boolean autoResolution = (Boolean) store.get("settings.rdpAutoResolution");
		int arSize = store.getInt("settings.rdpARSize", 1);

		if (null != autoResolution && autoResolution) {
			// Auto mode ignores the stored width and height: arSize 2 selects the large auto-size
			// label (0), and any other value selects the small one (1).
			return (2 == arSize) ? 0 : 1;
		} else if (null != width && null != height) {
			for (int i = 0; i < resolutions.length; i++) {
				// Fixed sizes match by text, so stored 1024 and 768 find "1024 x 768" at index 3.
				// An unlisted size, or missing width or height, falls back to 0.
				if (resolutions[i].equals(width + " x " + height))
					return i;
			}
		}
		return 0;
	}

	void saveBpp(int bits) {
		SettingsStore store = SettingsStore.getInstance();
		store.put("settings.rdpBpp", Integer.valueOf(bits));
		store.save();
	}

	private void toggleItem(PreferenceItem item, PreferenceAdapter adapter) {
		SettingsStore store = SettingsStore.getInstance();
		// The checked flag flips even when no key exists, but it is only persisted for items that
		// have a settingKeys entry.
		item.checked = !item.checked;
		String key = settingKeys[item.id];
		if (null != key) {
			store.put(key, Boolean.valueOf(item.checked));
			adapter.refresh();
			store.save();
		}
	}

	/**
	 * This is the inverse of findResolutionIndex. Both auto-size labels also store 800 x 600 as
	 * width and height, and only arSize (2 for large, 1 for small) tells them apart.
	 */
	void saveResolution(String label) {
		int w, h, autoResolution, arSize;
		if (label.equals(largeResolutionLabel)) {
			autoResolution = 1;
			arSize = 2;
			w = 800;
			h = 600;
		} else if (label.equals(smallResolutionLabel)) {
			autoResolution = 1;
			arSize = 1;
			w = 800;
			h = 600;
		} else {
			autoResolution = 0;
			arSize = 1;

			// Any other label must be in the form "<int> x <int>", or parseInt throws.
			String[] s = label.split(" x ");
			w = Integer.parseInt(s[0]);
			h = Integer.parseInt(s[1]);
		}

		SettingsStore store = SettingsStore.getInstance();
		store.put("settings.rdpAutoResolution", Boolean.valueOf(1 == autoResolution));
		store.put("settings.rdpARSize", Integer.valueOf(arSize));
		store.put("settings.rdpWidth", Integer.valueOf(w));
		store.put("settings.rdpHeight", Integer.valueOf(h));
		store.save();
	}

	final void saveLossyCompression(int selected) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("clientCfg", true);
			// Indexes follow getLossyIndex: 0, 1 and 2 store quality 80, 50 and 30, and 3 stores
			// type 0 with no quality. Any index other than 0, 1 or 3 also gets quality 30.
			if (selected == 3) { // not
				jsonObject.put("type", 0);
			} else {
				jsonObject.put("type", 1); // 1-lossy
			
				int quality;
				if (selected == 0) { // high
					quality = 80;
				} else if (selected == 1) { // normal
					quality = 50;
				} else { // low
					quality = 30;
				}
				jsonObject.put("quality", quality);
			}
			
			SettingsStore store = SettingsStore.getInstance();
			store.put("settings.lossCompressor", jsonObject);
			store.save();
			// srapOptions is re-read after saving, so the next getLossyIndex or
			// getStreamMergeIndex call uses the service's current options instead of the ones
			// loaded in onCreate.
			srapOptions = ClientService.getInstance().getSrapOptions();
		} catch (JSONException e) {
			Log.error(logTag, "Failed saving settings.", e);
		}
	}

	final void saveStreamMerge(int selected) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("clientCfg", true);
			int type;
			// This is the inverse of getStreamMergeIndex: index 0 saves type 2, index 1 saves type
			// 1, and anything else saves type 0.
			if (selected == 1) {
				type = 1;
			} else if (selected == 0) {
				type = 2;
			} else {
				type = 0;
			}
			jsonObject.put("type", type);
			
			SettingsStore store = SettingsStore.getInstance();
			store.put("settings.streamMerge", jsonObject);
			store.save();
			srapOptions = ClientService.getInstance().getSrapOptions();
		} catch (JSONException e) {
			Log.error(logTag, "Failed saving settings.", e);
		}
	}
	
	final String getBppLabel() {
		int[] bpps = new int[] {16, 24};
		
		// labels must stay parallel to bpps, because findBppIndex returns a position in bpps.
		String[] labels = new String[] {16 + getString(R.string.bits), 24 + getString(R.string.bits)};
		int index = findBppIndex(bpps);
		return labels[index];
	}

	final String getResolutionLabel() {
		String[] labels = new String[] { largeResolutionLabel, smallResolutionLabel, "800 x 600", "1024 x 768", "1920 x 1080" };
		int index = findResolutionIndex(labels);
		return labels[index];
	}
	
	/*
	0 - high 
	1 - normal 
	2 - low
	3 - not
	*/
	private int getLossyIndex() {
		if (null == srapOptions) {
			return 3;
		}
		
		if (srapOptions.lossyCompressType == 0) {
			// no compression
			return 3;
		}
		
		int quality = srapOptions.lossyCompressQuality;
		// Quality below 40 maps to low, 40 to 60 to normal, and above 60 to high. The values 80,
		// 50 and 30 written by saveLossyCompression land back on indexes 0, 1 and 2.
		if (quality < 40) {
			return 2;
		}
		
		if (quality <= 60) {
			return 1;
		}
		
		return 0;
	}
	
	final String getLossyLabel() {
		String[] labels = getResources().getStringArray(
				R.array.rdp_setting_lossy_options);
		int index = getLossyIndex();
		return labels[index];
	}
	
	/*
	index 0 - stream merge type 2
	index 1 - stream merge type 1
	index 2 - stream merge type 0
	*/
	private int getStreamMergeIndex() {
		if (null == srapOptions) {
			return 2;
		}
		
		int type = srapOptions.streamMergeType;
		if (type == 0) {
			return 2;
		}
		if (type == 2) {
			return 0;
		}
		// Any type other than 0 and 2 is shown as index 1.
		return 1;
	}
	
	final String getStreamMergeLabel() {
		String[] labels = getResources().getStringArray(
				R.array.rdp_setting_merge_options);
		int index = getStreamMergeIndex();
		return labels[index];
	}
	
	private Dialog createBppDialog() {
		int[] bpps = new int[] {16, 24};
		
		String[] labels = new String[] {16 + getString(R.string.bits), 24 + getString(R.string.bits)};
		int index = findBppIndex(bpps);

		// The listener gets the same bpps array, so a position chosen in the dialog lines up with
		// a bit depth. Dialogs opened through showDialog are created once and then reused by
		// Android, so the checked index is computed when the dialog is first shown.
		return new AlertDialog.Builder(this).setTitle(R.string.rdp_setting_quality)
				.setSingleChoiceItems(labels, index, new RemoteComIndexClickListener(this, bpps))
				.create();
	}

	private Dialog createResolutionDialog() {
		// This order must match getResolutionLabel, because findResolutionIndex returns a position
		// in it and the listener gets these same label strings.
		String[] labels = new String[] { largeResolutionLabel,
				smallResolutionLabel, "800 x 600", "1024 x 768", "1920 x 1080" };

		int index = findResolutionIndex(labels);
		return new AlertDialog.Builder(this)
				.setTitle(R.string.rdp_setting_resolution)
				.setSingleChoiceItems(labels, index, new RemoteComNameClickListener(this, labels))
				.create();
	}

	private Dialog createLossyDialog() {
		String[] labels = getResources().getStringArray(
				R.array.rdp_setting_lossy_options);
		
		int index = getLossyIndex();

		return new AlertDialog.Builder(this)
				.setTitle(R.string.rdp_setting_lossy_compression)
				.setSingleChoiceItems(labels, index, new RemoteComStateClickListener(this))
				.create();
	}
	
	private Dialog createStreamMergeDialog() {
		String[] labels = getResources().getStringArray(
				R.array.rdp_setting_merge_options);
		
		int index = getStreamMergeIndex();

		return new AlertDialog.Builder(this)
				.setTitle(R.string.rdp_setting_stream_merge)
				.setSingleChoiceItems(labels, index, new RemoteComTypeClickListener(this))
				.create();
	}

    private void requestRecordPermission() {
		List<String> List = new ArrayList<String>();

		List.add(Manifest.permission.RECORD_AUDIO);

		// An empty result means the permission is already granted, and the setting flips
		// immediately.
		List = PermissionUtil.filterDeniedPermissions(List, RemoteComSettingActivity.this);

		if (List.isEmpty()) {
			toggleItem(sndRecordItem, adapter);
		} else {
			Log.info(logTag, "shouldRequestPermissions: " + true);
			// A ResourceTabActivity parent forwards the result; opened from the settings list the
			// screen has no parent and gets it itself. The setting stays unchanged until then.
			PermissionUtil.requestPermissions(List, getParent() instanceof ResourceTabActivity ? getParent() : this);
		}
    }
    
    /**
     * Runs at startup so a stored "record on" setting cannot stay on while RECORD_AUDIO is not
     * granted.
     */
    private void disableRecordIfDenied() {
    	
        List<String> List = new ArrayList<String>();
		List.add(Manifest.permission.RECORD_AUDIO);
		List = PermissionUtil.filterDeniedPermissions(List, RemoteComSettingActivity.this);
		boolean shouldRequestPermissions = !List.isEmpty();
		
		if (shouldRequestPermissions) {
			disableSndRecord();
		}
    }
    
	private void disableSndRecord() {
		SettingsStore store = SettingsStore.getInstance();
		// Unlike toggleItem, this always forces the item off instead of flipping it.
		sndRecordItem.checked = false;
		String key = settingKeys[sndRecordItem.id];
		if (null != key) {
			store.put(key, Boolean.valueOf(sndRecordItem.checked));
			adapter.refresh();
			store.save();
		}
	}

	private void showPermissionDeniedDialog() {
		// The dialog cannot be cancelled, so the user must pick either the settings launch button
		// or the acknowledge button.
		new AlertDialog.Builder(this)
				.setTitle(R.string.request_permission_title)
				.setMessage(R.string.request_record_permission_failed_text)
				.setPositiveButton(R.string.request_permission_launch_manager,
						new RemoteComResetClickListener(this))
				.setNegativeButton(R.string.request_permission_i_known,
						new DialogDismissClickListener(this)).setCancelable(false).show();
	}

	
    protected void buildSettingList(){
		ClientService.getInstance().getSrapOptions();
		SettingsStore store = SettingsStore.getInstance();
		
        displayList = new ArrayList();
        // The last constructor argument is the item id that onItemClick switches on and that
        // indexes settingKeys. Headers use ids 0, 3 and 10, which have no key and no action.
        displayList.add(new PreferenceItem(3, 4,
                getString(R.string.rdp_display_setting_title), false, 0));
        
        String qualityLabel = getBppLabel();
        
        qualityItem = new PreferenceItem(
                3,
                2,
                getString(R.string.rdp_setting_quality),
                qualityLabel,
                false, 1);
        
        displayList.add(qualityItem);
        
        String resolutionLabel = getResolutionLabel();
        
        resolutionItem = new PreferenceItem(
        		3, 
                2,
                getString(R.string.rdp_setting_resolution),
                resolutionLabel,
                false, 2);
        
        displayList.add(resolutionItem);

        displayList.add(new PreferenceItem(3, 4,
                getString(R.string.rdp_performance_setting_title), false, 3));
        

        // Lossy compression and stream merge rows appear only when srapOptions exists and marks
        // them configurable. Otherwise their item fields stay null.
        if (srapOptions != null) {
        	if (srapOptions.lossyCompressConfiguable) {
				 String label = getLossyLabel();

				lossyItem = new PreferenceItem(
						3,
						2, getString(R.string.rdp_setting_lossy_compression),
						label, false, 4);

				displayList.add(lossyItem);
			}
			
	        if (srapOptions.streamMergeConfigurable) {
	        	String label = getStreamMergeLabel();
	        	
	        	streamMergeItem = new PreferenceItem(
	        			3, 
	        			2, getString(R.string.rdp_setting_stream_merge),
	        			label, false, 5);
	        	
	        	displayList.add(streamMergeItem);
			}
		}
        
        displayList.add(new PreferenceItem(3, 1, getString(R.string.rdp_setting_smooth_font), store.getBoolean("settings.rdpSmoothFont", false),
                6));
        displayList.add(new PreferenceItem(3, 1, getString(R.string.rdp_setting_drag_window), store.getBoolean("settings.rdpDragWindow", false),7));
        displayList.add(new PreferenceItem(3, 1, getString(R.string.rdp_setting_animation), store.getBoolean("settings.rdpAnimation", false),
                8));
        displayList.add(new PreferenceItem(3, 1, getString(R.string.rdp_setting_theming), store.getBoolean("settings.rdpTheming", false),
                9));
        displayList.add(new PreferenceItem(3, 4,
                getString(R.string.rdp_service_setting_title), false, 10));
        // Display order differs from id order: id 16 comes before 11 and 12, and id 13 comes last.
        // Auto-open, reconnect and sound playback default to on when unset.
        displayList.add(new PreferenceItem(3, 1,
                getString(R.string.rdp_setting_open_rdp), store.getBoolean("settings.openRDP", true), 16));
        displayList.add(new PreferenceItem(3, 1,
                getString(R.string.rdp_setting_auto_reconnect), store.getBoolean("settings.rdpReconnect", true), 11));
        displayList.add(new PreferenceItem(3, 1,
                getString(R.string.rdp_setting_auto_keyboard), store.getBoolean("settings.rdpAutoShowKeyBoard", false), 12));
        

        displayList.add(new PreferenceItem(3, 1,
                getString(R.string.rdp_setting_snd_play), store.getBoolean("settings.rdpSndPlay", true), 14));
		// Kept in a field because the permission flow, disableRecordIfDenied and disableSndRecord
		// all change this item outside onItemClick.
		sndRecordItem = new PreferenceItem(3, 1,
                getString(R.string.rdp_setting_snd_record), store.getBoolean("settings.rdpSndRecord", false), 15);
		displayList.add(sndRecordItem);

		displayList.add(new PreferenceItem(3, 1,
                getString(R.string.rdp_setting_auto_rotate), store.getBoolean("settings.rdpAutoRotate", false), 13));
        
        adapter = new PreferenceAdapter(displayList);
        ListView lv = (ListView) findViewById(R.id.settingListView);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
    }
    
    public void toggleSoundRecord(){
		// Turning recording on needs the permission first, but turning it off flips at once.
		if (!sndRecordItem.checked) {
			requestRecordPermission();
		} else {
			toggleItem(sndRecordItem, adapter);
		}
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// On a restricted service, no layout or list is set up, and the screen stays empty.
		if(!ClientService.getInstance().isRestricted()){
			setContentView(R.layout.setting_list);
			setTitle(R.string.setting_item_rdp);
			// The labels and srapOptions must be loaded before buildSettingList, which reads them.
			// disableRecordIfDenied must run after it, because it needs sndRecordItem and adapter.
			largeResolutionLabel = getString(R.string.rdp_resolution_autosize_large);
			smallResolutionLabel = getString(R.string.rdp_resolution_autosize_small);
			srapOptions = ClientService.getInstance().getSrapOptions();

    		buildSettingList();
    		disableRecordIfDenied();
		}
    }


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// These ids match the dialogType values set in onItemClick: item 1 opens dialog 1, item 2
		// opens 2, item 4 (lossy) opens 3, and item 5 (stream merge) opens 4.
		switch (id) {
		case 1:
			dialog = createBppDialog();
			break;
		case 2:
			dialog = createResolutionDialog();
			break;
		case 3:
			dialog = createLossyDialog();
			break;
		case 4:
			dialog = createStreamMergeDialog();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
     	SettingsStore store = SettingsStore.getInstance();
         boolean needShowDialog = false;
         int dialogType = -1;
         boolean simpleToggle = false;
         PreferenceAdapter adapter = (PreferenceAdapter) parent.getAdapter();
         PreferenceItem item = (PreferenceItem) parent.getItemAtPosition(position);

         // Header ids 0, 3 and 10 fall to default and do nothing.
         switch (item.id) {
             // bpp
             case 1:
                 needShowDialog = true;
                 dialogType = 1;
                 break;
             // resolution
             case 2:
                 needShowDialog = true;
                 dialogType = 2;
                 break;

            case 4:
            	 needShowDialog = true;
            	 dialogType = 3;
            	 break;
            	 
            case 5:
            	 needShowDialog = true;
            	 dialogType = 4;
            	 break;

            case 15:
                toggleSoundRecord();
                break; 

             // simple switch
             case 6:
             case 7:
             case 8:
             case 9:
             case 11:
             case 12:
             case 13:
             case 14:
             case 16:
                 simpleToggle = true;
                 break;
             default:
                 break;
		 }

         if (simpleToggle) {
			 // This repeats toggleItem, but uses the adapter taken from the clicked list.
			 item.checked = !item.checked;
 			String key = settingKeys[item.id];
			if (null != key) {
				store.put(key, Boolean.valueOf(item.checked));
				adapter.refresh();
				store.save();
			}

         }

         if (needShowDialog) {
             this.showDialog(dialogType);
         }
     }

    @Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// A grant calls toggleSoundRecord again. With checked still false, it calls
		// requestRecordPermission, which now finds nothing denied and switches recording on.
		case 6: {
			boolean result = false;
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED
						&& Manifest.permission.RECORD_AUDIO
								.equals(permissions[i])) {
					result = true;
					break;
				}
			}

			if (result) {
				toggleSoundRecord();
			} else {
				List<String> List = new ArrayList<String>();
				List.add(Manifest.permission.RECORD_AUDIO);
				// A plain denial leaves the setting off without a message. Only a permanent denial
				// shows the dialog that points to the system settings.
				if (PermissionUtil.isPermanentlyDenied(RemoteComSettingActivity.this, List)) {
					showPermissionDeniedDialog();
				}
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		}
	}
    
   

}
