/*
 * Shows two runtime permissions, each with whether it is currently granted, and routes row taps to
 * a permission request. The activity owns one ArrayList that the PermissionListAdapter reads.
 * loadPermissionItems refills that same list, and onResume then notifies the adapter, so grants
 * made while the screen was away show up.
 */
package com.garsadex.vpn.client.phone.setting.sec;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garsadex.vpn.client.phone.PermissionItem;
import com.garsadex.vpn.client.phone.PermissionListAdapter;
import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.resource.BaseActivity;
import com.garsadex.vpn.client.phone.utils.PermissionUtil;
import com.garsadex.vpn.client.service.config.ClientService;

import java.util.ArrayList;

public class PermissionListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private PermissionListAdapter adapter;

	private ArrayList items;

	/**
	 * Clearing first keeps the list at exactly two rows however often this runs.
	 */
	private void loadPermissionItems() {
		items.clear();
		PermissionUtil.checkPermissions(this);
		boolean stPermission = PermissionUtil.hasStoragePermission(this);
		boolean mPermission = PermissionUtil.hasRecordAudioPermission(this);

		items.add(new PermissionItem(0, "\u5199\u5165\u5916\u90e8\u5b58\u50a8\u6743\u9650\u7533\u8bf7",
				"\u4fdd\u5b58\u8d26\u6237\u4fe1\u606f\u81f3\u8bbe\u5907\u672c\u5730\u65f6\uff0c\u9700\u8981\u5177\u5907\u7a0b\u5e8f\u5199\u5165\u5916\u90e8\u5b58\u50a8\u6743\u9650",
				stPermission, 2));

		items.add(new PermissionItem(0, "\u5f55\u97f3\u6743\u9650\u7533\u8bf7",
				"\u7528\u4e8e\u652f\u6301\u8fdc\u7a0b\u684c\u9762\u7684\u97f3\u9891\u529f\u80fd", mPermission, 3));
	}

	protected void initListView() {
		ListView lv = (ListView) findViewById(R.id.settingListView);
		lv.setAdapter(adapter);
		// PermissionCallback requests permissions for any position it is given.
		adapter.setItemClickListener(new PermissionCallback(this));
		lv.setOnItemClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 当EC有crash时，不启动界面
		if (ClientService.getInstance().isCrashed()) {
			return;
		}

		setContentView(R.layout.permisstion_list);
		setTitle(R.string.setting_permisstion_manager);

		// The list must exist before the adapter is built around it and before initListView
		// attaches that adapter. loadPermissionItems then fills it, and onResume, which follows
		// onCreate, reloads it and notifies the adapter.
		items = new ArrayList();
		adapter = new PermissionListAdapter(items);

		initListView();
		loadPermissionItems();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		PermissionItem item = (PermissionItem) parent.getItemAtPosition(pos);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The list and adapter are null when onCreate returned early for a crashed service.
		if (adapter != null) {
			loadPermissionItems();
			adapter.notifyDataSetChanged();
		}
	}

}
