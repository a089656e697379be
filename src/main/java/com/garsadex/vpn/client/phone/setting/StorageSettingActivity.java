/*
 * Shows two checkbox settings for the file manager, stored through EsUtil as 1 or 0 under
 * check_wifi and check_remote. A missing value reads as 1, so both boxes start checked on first
 * use. Each tap flips the item, writes the new value at once and redraws the list.
 */
package com.garsadex.vpn.client.phone.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garsadex.vpn.client.phone.PreferenceAdapter;
import com.garsadex.vpn.client.phone.PreferenceItem;
import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.resource.BaseActivity;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.config.ClientService;

import java.util.ArrayList;

public class StorageSettingActivity extends BaseActivity
  implements AdapterView.OnItemClickListener
{
  private PreferenceAdapter adapter;
  private ArrayList items;
  /**
   * Item ids 2 and 3 are the values onItemClick switches on.
   */
  protected void buildSettingList()
  {
    this.items = new ArrayList();
    boolean bool1 = EsUtil.getConfig(this, "check_wifi", 1) == 1;
    this.items.add(new PreferenceItem(4, 1, getString(R.string.wifi_hint), bool1, 2));

    boolean bool2 = EsUtil.getConfig(this, "check_remote", 1) == 1;
    this.items.add(new PreferenceItem(4, 1, getString(R.string.remote_hint), bool2, 3));

    this.adapter = new PreferenceAdapter(this.items);
    ListView localListView = (ListView)findViewById(R.id.settingListView);
    localListView.setAdapter(this.adapter);
    localListView.setOnItemClickListener(this);
  }

  @Override
  protected void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);
    if (!ClientService.getInstance().isCrashed()) {
      setContentView(R.layout.setting_list);
      setTitle(R.string.setting_file_manager);
      buildSettingList();
    }
  }

  @Override
  public void onItemClick(AdapterView paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    // The adapter and item are taken from the clicked list, which is the one set up in
    // buildSettingList.
    PreferenceAdapter localPreferenceAdapter = (PreferenceAdapter)paramAdapterView.getAdapter();
    PreferenceItem localPreferenceItem = (PreferenceItem)paramAdapterView.getItemAtPosition(paramInt);
    switch (localPreferenceItem.id) {
    case 2:
      localPreferenceItem.checked = (!localPreferenceItem.checked);
      // Unchecking the Wi-Fi item, for example, stores 0 under check_wifi.
      int j = localPreferenceItem.checked ? 1 : 0;
      EsUtil.putConfig(this, "check_wifi", j);
      break;

    case 3:
      localPreferenceItem.checked = (!localPreferenceItem.checked);
      int i = localPreferenceItem.checked ? 1 : 0;
      EsUtil.putConfig(this, "check_remote", i);
      break;

    // Any other id returns without a redraw.
    default:
      return;
    }

    localPreferenceAdapter.refresh();
  }
}
