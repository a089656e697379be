/*
 * Lists the SSO entries from SsoManager and edits their account and password. In single mode a tap
 * opens the edit dialog for that row. In batch mode taps toggle a row's checkbox and its selected
 * flag, and editSelectedItems then opens one dialog for all selected rows. The edit dialog passes
 * list positions to SsoConfirmClickListener, which index the same ssoItems list the adapter shows.
 * enterBatchMode and exitBatchMode switch batchMode, the selected flags and the two button frames
 * together.
 */
package com.garsadex.vpn.client.phone.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.resource.BaseActivity;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.config.SsoItem;
import com.garsadex.vpn.client.service.config.SsoManager;

import java.util.ArrayList;
import java.util.Iterator;

public class SsoSettingListActivity extends BaseActivity
  implements AdapterView.OnItemClickListener
{
  static final String TAG = "SsoSettingListActivity";

  SsoListAdapter adapter = null;
  /**
   * True while taps select rows instead of opening the edit dialog.
   */
  boolean batchMode = false;

  private ArrayList ssoItems = null;
  Handler handler = new SsoConfigResultHandler(this);

  /**
   * Takes positions in ssoItems. With one position, the title adds that entry's rcName and the
   * account field is prefilled. With several, a common title is used and both fields start empty.
   * The password field is never prefilled, and the dialog is shown directly rather than through
   * onCreateDialog.
   */
  private void showEditDialog(ArrayList paramArrayList) {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
    String str1;
    if (paramArrayList.size() == 1)
      str1 = getResources().getString(R.string.sso_title) + " - " + ((SsoItem)this.ssoItems.get(((Integer)paramArrayList.get(0)).intValue())).rcName;
    else {
      str1 = getResources().getString(R.string.sso_multi_setting);
    }
    localBuilder.setTitle(str1);

    LayoutInflater localLayoutInflater = LayoutInflater.from(this);
    View localView = localLayoutInflater.inflate(R.layout.sso_setting, null);

    EditText localEditText1 = (EditText)localView.findViewById(R.id.ssoUserEditText);
    EditText localEditText2 = (EditText)localView.findViewById(R.id.ssoPassEditText);
    if (paramArrayList.size() == 1) {
      SsoItem localSsoEntry = (SsoItem)this.ssoItems.get(((Integer)paramArrayList.get(0)).intValue());
      String str2 = localSsoEntry.account;
      localEditText1.setText(str2);
    }
    localBuilder.setView(localView);
    localBuilder.setPositiveButton(getString(R.string.save), new SsoConfirmClickListener(this, localEditText1, localEditText2, paramArrayList));
    localBuilder.setNegativeButton(getString(R.string.cancel), null);
    AlertDialog localAlertDialog = localBuilder.create();
    localAlertDialog.show();
  }

  /**
   * Invalidating the adapter redraws every checkbox unchecked to match the cleared flags.
   */
  final void clearSelection() {
    Iterator localIterator = this.ssoItems.iterator();
    while (localIterator.hasNext())
      ((SsoItem)localIterator.next()).selected = false;
    this.adapter.notifyDataSetInvalidated();
  }

  /**
   * Selection starts empty each time batch mode is entered.
   */
  final void enterBatchMode() {
    this.batchMode = true;
    clearSelection();

    findViewById(R.id.frame_single).setVisibility(View.GONE);
    findViewById(R.id.frame_multiple).setVisibility(View.VISIBLE);
  }

  final void exitBatchMode() {
    this.batchMode = false;
    clearSelection();

    findViewById(R.id.frame_single).setVisibility(View.VISIBLE);
    findViewById(R.id.frame_multiple).setVisibility(View.GONE);
  }

  /**
   * Collects selected positions in list order. With entries 0 to 3 and entries 1 and 3 selected,
   * it passes [1, 3]; with none selected, it shows a toast instead of a dialog.
   */
  final void editSelectedItems() {
    ArrayList localArrayList = new ArrayList();
    int i = this.ssoItems.size();
    for (int j = 0; j < i; j++) {
      SsoItem localSsoEntry = (SsoItem)this.ssoItems.get(j);
      if (localSsoEntry.selected) {
        localArrayList.add(Integer.valueOf(j));
      }
    }

    if (localArrayList.size() > 0)
      showEditDialog(localArrayList);
    else
      Toast.makeText(this, R.string.sso_selection_empty, 0).show();
  }

  /**
   * Must run after setContentView, because it looks views up by id. The closing exitBatchMode call
   * starts the screen in single mode with nothing selected.
   */
  protected void initViews()
  {
    this.ssoItems = SsoManager.getInstance().getEntries();
    this.adapter = new SsoListAdapter(this, this.ssoItems);
    ListView localListView = (ListView)findViewById(R.id.settingListView);
    localListView.setAdapter(this.adapter);
    localListView.setOnItemClickListener(this);

    findViewById(R.id.btn_batch).setOnClickListener(new SsoBatchClickListener(this));

    findViewById(R.id.btn_edit).setOnClickListener(new SsoSettingAddClickListener(this));

    findViewById(R.id.btn_cancel).setOnClickListener(new SsoSettingRefreshClickListener(this));

    exitBatchMode();
  }

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // The layout and views are set up only when the client has not crashed.
    if (!ClientService.getInstance().isCrashed()) {
      setContentView(R.layout.sso_setting_list);
      setTitle(R.string.setting_item_sso);
      initViews();
    }
  }

  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
    int i = R.string.sso_dlg_save_fail;
    Dialog localObject;
    // Ids 1 and 2 are indeterminate progress dialogs, 3 is an information dialog, and 4 and 5
    // share the same save-failure text. Other ids go to the superclass, and any dialog returned is
    // made non-cancelable.
    switch (paramInt)
    {
    case 1:
      localObject = new ProgressDialog(this);
      ((ProgressDialog)localObject).setMessage(getString(R.string.waiting));
      ((ProgressDialog)localObject).setIndeterminate(true);
      break;
    case 2:
      localObject = new ProgressDialog(this);
      ((ProgressDialog)localObject).setMessage(getString(R.string.saving));
      ((ProgressDialog)localObject).setIndeterminate(true);
      break;
    case 3:
      localBuilder.setTitle(R.string.sso_about_title).setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.sso_about_text).setPositiveButton(getString(R.string.ok), null);

      localObject = localBuilder.create();
      break;
    case 4:
    case 5:
      localBuilder.setTitle(R.string.setting_edit_fail).setIcon(android.R.drawable.ic_dialog_alert).setMessage(i).setPositiveButton(getString(R.string.ok), null);

      localObject = localBuilder.create();
      break;
    default:
      localObject = super.onCreateDialog(paramInt);
    }
    if (localObject != null) {
      localObject.setCancelable(false);
    }
    return localObject;
  }

  @Override
  public void onItemClick(AdapterView paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    if (this.batchMode) {
      // The row's checkbox is flipped first, and its new state is then copied to the entry at the
      // same position.
      CheckBox localCheckBox = (CheckBox)paramView.findViewById(R.id.ssoCheckBox);
      localCheckBox.setChecked(!localCheckBox.isChecked());
      SsoItem localSsoEntry = (SsoItem)this.ssoItems.get(paramInt);
      localSsoEntry.selected = localCheckBox.isChecked();
    }
    else {
      // Outside batch mode, only the tapped position is edited.
      ArrayList localArrayList = new ArrayList();
      localArrayList.add(Integer.valueOf(paramInt));
      showEditDialog(localArrayList);
    }
  }
}
