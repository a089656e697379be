/*
 * Builds the main settings list and handles taps on it. The remember-password and auto-login
 * toggles are written to SettingsStore, the telephone and password entries open managed dialogs,
 * and other entries start further setting screens. Dialogs use the Activity showDialog protocol:
 * ids 1 to 4 are built once in onCreateDialog and refreshed in onPrepareDialog before every
 * showing. Error text reaches the message dialog through dialogMessage and dialogClickListener,
 * which showMessageDialog sets and fillMessageDialog consumes. handlePasswordEditResult and
 * showTelEditResult turn edit result codes into a toast or that error dialog.
 */
package com.garsadex.vpn.client.phone.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.AboutActivity;
import com.garsadex.vpn.client.phone.PreferenceAdapter;
import com.garsadex.vpn.client.phone.PreferenceItem;
import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.resource.BaseActivity;
import com.garsadex.vpn.client.phone.setting.sec.PermissionListActivity;
import com.garsadex.vpn.client.phone.setting.sec.SecLoginActivity;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.config.SsoManager;
import com.garsadex.vpn.client.service.config.UserStore;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.work.ClientTypeHolder;

import java.util.ArrayList;

public class SettingListActivity extends BaseActivity
  implements AdapterView.OnItemClickListener
{
  static final String TAG = "SettingListActivity";
  /**
   * Text for the next message dialog. showMessageDialog sets it, and fillMessageDialog resets it
   * to null once applied.
   */
  private CharSequence dialogMessage;
  /**
   * OK-button listener for the next message dialog. It has the same set-then-clear lifetime as
   * dialogMessage.
   */
  private DialogInterface.OnClickListener dialogClickListener;
  private PreferenceAdapter adapter;
  /**
   * Items shown in the list. buildSettingList creates this list anew each time it runs.
   */
  private ArrayList settingItems;
  Handler handler = new SettingMessageHandler(this);

  /**
   * Code 0 shows a long success toast (duration 1). Any other code picks its text from
   * user_tel_edit_error at index code + 1, so code 2 shows entry 3.
   */
  void showTelEditResult(int paramInt) { if (paramInt == 0)
      Toast.makeText(this, getString(R.string.setting_edit_success), 1).show();
    else
      showMessageDialog(getResources().getStringArray(R.array.user_tel_edit_error)[(paramInt + 1)], new SettingShowDialogThreeListener(this)); }

  /**
   * On success the password is stored encrypted and committed at once. If the forced-change flag
   * need_show_psw_strategy is 1, the flag is removed, AboutActivity is marked for refresh and this
   * screen closes. Codes below 20 index user_pswd_edit_error at code + 1, so -1 maps to entry 0
   * and 5 to entry 6. From 20 on, the remainder is a strategy mask: code 23 gives mask 3, which
   * lists rules 0x1 and 0x2.
   */
  void handlePasswordEditResult(int paramInt, String paramString) {
    if (paramInt == 0) {
      SettingsStore localSettingsStore = SettingsStore.getInstance();
      localSettingsStore.putValue("settings.password", PasswordCipher.encrypt(paramString));
      localSettingsStore.commit();
      Toast.makeText(this, getString(R.string.setting_edit_success), 0).show();
      if (localSettingsStore.getValue("need_show_psw_strategy", Integer.valueOf(0)).equals(Integer.valueOf(1))) {
        localSettingsStore.removeValue("need_show_psw_strategy", Integer.valueOf(0));
        AboutActivity.pendingRefresh = true;
        finish();
      }
    }
    else if (paramInt < 20)
      showMessageDialog(getResources().getStringArray(R.array.user_pswd_edit_error)[(paramInt + 1)], new SettingShowDialogFourListener(this));
    else
      // codes from 20 on carry the violated strategy rules as bit flags
      showPasswordStrategyError(paramInt - 20);
  }

  /**
   * Runs from onPrepareDialog for id 1. It applies the pending text and listener to the reused
   * dialog, replacing the OK button set at creation. It then clears both fields so a later showing
   * cannot pick them up again.
   */
  private void fillMessageDialog(Dialog paramDialog)
  {
    AlertDialog localAlertDialog = (AlertDialog)paramDialog;
    localAlertDialog.setMessage(this.dialogMessage);
    localAlertDialog.setButton(-1, getText(R.string.ok), this.dialogClickListener);
    this.dialogMessage = null;
    this.dialogClickListener = null;
  }

  /**
   * The fields must be set before showDialog(1), because showDialog runs onPrepareDialog, and so
   * fillMessageDialog, before the dialog appears. If they were set after the call, the dialog
   * would show without them.
   */
  void showMessageDialog(CharSequence paramCharSequence, DialogInterface.OnClickListener paramOnClickListener)
  {
    this.dialogMessage = paramCharSequence;
    this.dialogClickListener = paramOnClickListener;
    showDialog(1);
  }

  /**
   * Each set bit among 0x1, 0x2, 0x8, 0x10, 0x40, 0x80, 0x100 and 0x200 adds one numbered entry,
   * in that order, after the heading text. For mask 0x11 the message reads the heading, then 1:
   * minimum length with its value, then 2: the need to change the raw password.
   */
  private void showPasswordStrategyError(int paramInt)
  {
    StringBuilder localStringBuilder = new StringBuilder(getString(R.string.user_pswd_edit_error_unfit_strategy));
    // every violated rule is listed with a running number
    int i = 0;
    if ((paramInt & 0x1) != 0) {
      // The minimum length is read from ClientService section 3; when the value is absent it is
      // shown as 0.
      String str = (String)ClientService.getInstance().getValue(3, "Other.psw_minlen");
      if (str == null) str = "0";
      i++;
      localStringBuilder.append(String.format("%d:%s %s. ", new Object[] { Integer.valueOf(1), getString(R.string.user_pswd_edit_error_need_ge_minlen), str }));
    }

    if ((paramInt & 0x2) != 0)
      localStringBuilder.append(String.format("%d:%s. ", new Object[] { Integer.valueOf(++i), getString(R.string.user_pswd_edit_error_overdue) }));
    if ((paramInt & 0x8) != 0)
      localStringBuilder.append(String.format("%d:%s. ", new Object[] { Integer.valueOf(++i), getResources().getStringArray(R.array.user_pswd_edit_error)[9] }));

    if ((paramInt & 0x10) != 0)
      localStringBuilder.append(String.format("%d:%s. ", new Object[] { Integer.valueOf(++i), getString(R.string.user_pswd_edit_error_need_mod_raw_psw) }));

    if ((paramInt & 0x40) != 0)
      localStringBuilder.append(String.format("%d:%s. ", new Object[] { Integer.valueOf(++i), getResources().getStringArray(R.array.user_pswd_edit_error)[10] }));

    if ((paramInt & 0x80) != 0)
      localStringBuilder.append(String.format("%d:%s. ", new Object[] { Integer.valueOf(++i), getResources().getStringArray(R.array.user_pswd_edit_error)[11] }));

    if ((paramInt & 0x100) != 0)
      localStringBuilder.append(String.format("%d:%s. ", new Object[] { Integer.valueOf(++i), getResources().getStringArray(R.array.user_pswd_edit_error)[12] }));

    // The last entry uses i + 1 without storing it, since no later entry reads the counter.
    if ((paramInt & 0x200) != 0)
      localStringBuilder.append(String.format("%d:%s. ", new Object[] { Integer.valueOf(i + 1), getResources().getStringArray(R.array.user_pswd_edit_error)[13] }));

    showMessageDialog(localStringBuilder.toString(), new SettingDialogRetryListener(this));
  }

  /**
   * Refills the telephone field with the stored number on every showing, so text left from a
   * cancelled edit is discarded.
   */
  private void fillTelDialog(Dialog paramDialog) {
    EditText localEditText = (EditText)paramDialog.findViewById(R.id.telEditText);
    localEditText.setText(UserStore.getTelephone());
  }

  /**
   * All three fields are cleared on every showing, because the managed dialog object is reused
   * between showings.
   */
  private void preparePasswordDialog(Dialog paramDialog) { AlertDialog localAlertDialog = (AlertDialog)paramDialog;
    ((EditText)localAlertDialog.findViewById(R.id.currentPasswdTextField)).setText("");
    ((EditText)localAlertDialog.findViewById(R.id.newPasswdTextField)).setText("");
    ((EditText)localAlertDialog.findViewById(R.id.confirmPasswdTextField)).setText("");
    SettingsStore localSettingsStore = SettingsStore.getInstance();
    // a forced password change can neither be cancelled nor skip the new password
    boolean bool = !localSettingsStore.getValue("need_show_psw_strategy", Integer.valueOf(0)).equals(Integer.valueOf(1));
    // -2 is DialogInterface.BUTTON_NEGATIVE, the Cancel button.
    localAlertDialog.getButton(-2).setEnabled(bool);
    localAlertDialog.setCancelable(bool);
    // Focus goes to the current-password field, or to the new-password field when a forced change
    // hides the current one.
    EditText localEditText = (EditText)localAlertDialog.findViewById(bool ? R.id.currentPasswdTextField : R.id.newPasswdTextField);
    localEditText.requestFocus();
  }

  /**
   * Adds entries in display order. The login and user sections appear only for unmanaged clients
   * whose server enables the matching features. Then come the fixed resource, remote desktop and
   * file manager entries, the account security entries when the service qualifies, and the
   * permission entry last. The ids that onItemClick switches on match the last PreferenceItem
   * argument used here.
   */
  private void buildSettingList() {
    SettingsStore localSettingsStore = SettingsStore.getInstance();
    this.settingItems = new ArrayList();
    ClientService localClientService = ClientService.getInstance();
    // Both server switches are read from ClientService section 2 with default "0", and only the
    // exact string "1" enables them.
    boolean bool1 = localClientService.getValue(2, "enableautologin", "0").equals("1");
    boolean bool2 = localClientService.getValue(2, "enablesavepwd", "0").equals("1");
    if (!ClientTypeHolder.getInstance().isManaged()) {
      // The login header is added only when at least one of its two options will follow it.
      if ((bool2) || (bool1))
      {
        this.settingItems.add(new PreferenceItem(2, 4, getString(R.string.setting_item_login), false, 0));
      }
      if (bool2) {
        this.settingItems.add(new PreferenceItem(2, 1, getString(R.string.auth_remember_me), localSettingsStore.getBoolean("settings.pwdSave", false), 1));
      }
      if (bool1) {
        this.settingItems.add(new PreferenceItem(2, 1, getString(R.string.auth_auto_login), localSettingsStore.getBoolean("settings.autoLogin", false), 2));
      }

    }

    if (!ClientTypeHolder.getInstance().isManaged()) {
      // The user header is likewise added only when a telephone or password entry follows.
      if ((UserStore.supportsPassword()) || (UserStore.supportsTelephone()))
      {
        this.settingItems.add(new PreferenceItem(2, 4, getString(R.string.setting_item_user), false, 3));
      }

      if (UserStore.supportsTelephone()) {
        this.settingItems.add(new PreferenceItem(2, 3, getString(R.string.user_setting_tel), false, 4));
      }

      if (UserStore.supportsPassword()) {
        this.settingItems.add(new PreferenceItem(2, 3, getString(R.string.user_setting_pswd), false, 5));
      }

    }

    this.settingItems.add(new PreferenceItem(2, 4, getString(R.string.setting_item_resource), false, 6));
    if (SsoManager.getInstance().isSsoEnabled()) {
      this.settingItems.add(new PreferenceItem(2, 0, getString(R.string.setting_item_sso), false, 7));
    }

    this.settingItems.add(new PreferenceItem(2, 0, getString(R.string.setting_item_rdp), false, 8));
    this.settingItems.add(new PreferenceItem(2, 0, getString(R.string.setting_file_manager), false, 9));
    ClientService localClientService1 = ClientService.getInstance();
    String str = localClientService1.getServiceVersion();
    if ((!localClientService1.isOffline()) && (!TextUtils.isEmpty(str)) && (PasswordCipher.compareVersion(str, "7.6.1.1") >= 0) && (!ClientTypeHolder.getInstance().isManaged()))
    {
      // This header reuses id 6, the same id as the resource header, and onItemClick ignores both.
      this.settingItems.add(new PreferenceItem(2, 4, getString(R.string.account_security), false, 6));
      this.settingItems.add(new PreferenceItem(2, 0, getString(R.string.sec_info_login_history), false, 10));
    }

    this.settingItems.add(new PreferenceItem(2, 0, getString(R.string.setting_permisstion_manager), false, 11));
    this.adapter = new PreferenceAdapter(this.settingItems);
    ListView localListView = (ListView)findViewById(R.id.settingListView);
    localListView.setAdapter(this.adapter);
    localListView.setOnItemClickListener(this);
  }

  /**
   * Message dialog for id 1. Its OK button has no listener here because fillMessageDialog replaces
   * the button on each showing. It cannot be cancelled, so the user must press OK to close it.
   */
  private Dialog createMessageDialog() {
    Dialog localDialog = new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("").setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.ok, null).setCancelable(false).create();

    return localDialog; }

  private Dialog createTelDialog() {
    LayoutInflater localLayoutInflater = LayoutInflater.from(this);
    View localView = localLayoutInflater.inflate(R.layout.tel_setting, null);
    // Save hands the entry to TelephoneEditClickListener, while Cancel has no listener and only
    // closes the dialog.
    AlertDialog localAlertDialog = new AlertDialog.Builder(this).setTitle(R.string.user_setting_tel).setView(localView).setPositiveButton(R.string.save, new TelephoneEditClickListener(this)).setNegativeButton(R.string.cancel, null).create();
    EditText localEditText = (EditText)localView.findViewById(R.id.telEditText);
    localEditText.setOnKeyListener(new SettingListKeyListener(this, localAlertDialog));

    return localAlertDialog; }

  private Dialog createPasswordDialog() { LayoutInflater localLayoutInflater = LayoutInflater.from(this);
    View localView = localLayoutInflater.inflate(R.layout.passwd_edit, null);
    String str = UserStore.getPasswordTips();
    TextView localTextView = (TextView)localView.findViewById(R.id.tipsOfADUser);
    // The tips line is shown only when isAdAccount and supportsPassword are both true and the tips
    // text is non-empty; otherwise it takes no space.
    if ((UserStore.isAdAccount()) && (UserStore.supportsPassword()) && (str != null) && (str.length() > 0))
    {
      localTextView.setText(str);
      localTextView.setVisibility(View.VISIBLE);
    }
    else {
      localTextView.setVisibility(View.GONE);
    }
    SettingsStore localSettingsStore = SettingsStore.getInstance();
    // The dialog is created once and reused, so the flag's value at first creation decides whether
    // the current-password row is hidden. preparePasswordDialog rechecks the flag on each showing,
    // but only to set Cancel, cancelability and focus.
    if (localSettingsStore.getValue("need_show_psw_strategy", Integer.valueOf(0)).equals(Integer.valueOf(1))) {
      localView.findViewById(R.id.current_pwd_holder).setVisibility(View.GONE);
    }
    Dialog localDialog = new AlertDialog.Builder(this).setTitle(R.string.user_setting_pswd).setView(localView).setPositiveButton(R.string.ok, new PasswordChangeClickListener(this)).setNegativeButton(R.string.cancel, new NoOpClickListener(this)).setOnKeyListener(new SettingDialogKeyListener(this)).create();

    return localDialog; }

  /**
   * Non-cancelable progress dialog for id 2.
   */
  private Dialog createSavingDialog() {
    ProgressDialog localProgressDialog = new ProgressDialog(this);
    localProgressDialog.setMessage(getText(R.string.saving));
    localProgressDialog.setCancelable(false);
    return localProgressDialog;
  }

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // The layout and list are set up only when the client has not crashed. The strategy error
    // below is shown in either case.
    if (!ClientService.getInstance().isCrashed()) {
      setContentView(R.layout.setting_list);
      notifyTimeQryUpdate();
      buildSettingList();
    }
    // Extras can request an immediate strategy error: when strategyFlag is true, the strategyCode
    // mask is shown, so mask 0x1 lists only the minimum length.
    Bundle localBundle = getIntent().getExtras();
    if (localBundle != null) {
      boolean bool = localBundle.getBoolean("strategyFlag");
      int i = localBundle.getInt("strategyCode");
      if (bool)
        showPasswordStrategyError(i);
    }
  }

  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localDialog;
    // Id 1 is the message dialog, 2 saving, 3 telephone and 4 password; any other id yields null.
    switch (paramInt)
    {
    case 1:
      localDialog = createMessageDialog();
      return localDialog;
    case 2:
      localDialog = createSavingDialog();
      return localDialog;
    case 3:
      localDialog = createTelDialog();
      return localDialog;
    case 4:
      localDialog = createPasswordDialog();
      return localDialog;
    }
    localDialog = null;

    return localDialog;
  }

  @Override
  public void onItemClick(AdapterView paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    SettingsStore localSettingsStore = SettingsStore.getInstance();
    PreferenceItem localPreferenceItem = this.adapter.getItemAt(paramInt);
    // While the service is restricted, taps on the remote desktop (8) and file manager (9) entries
    // do nothing.
    if ((ClientService.getInstance().isRestricted()) && ((localPreferenceItem.id == 8) || (localPreferenceItem.id == 9)))
    {
      return;
    }
    PreferenceItem localPreferenceItem1;
    // auto login requires a saved password, so the two switches are kept in step
    switch (localPreferenceItem.id)
    {
    // Unchecking remember-me also unchecks auto login, both on screen and in the store.
    case 1:
      localPreferenceItem.checked = (!localPreferenceItem.checked);
      localSettingsStore.putValue("settings.pwdSave", Boolean.valueOf(localPreferenceItem.checked));
      if (!localPreferenceItem.checked) {
        localPreferenceItem1 = this.adapter.findItemById(2);
        if (localPreferenceItem1 != null)
          localPreferenceItem1.checked = false;
        localSettingsStore.putValue("settings.autoLogin", Boolean.valueOf(false));
      }
      break;
    // Checking auto login also turns remember-me on, while unchecking it leaves remember-me as it
    // was.
    case 2:
      localPreferenceItem.checked = (!localPreferenceItem.checked);
      localSettingsStore.putValue("settings.autoLogin", Boolean.valueOf(localPreferenceItem.checked));
      if (localPreferenceItem.checked) {
        localPreferenceItem1 = this.adapter.findItemById(1);
        if (localPreferenceItem1 != null)
          localPreferenceItem1.checked = true;
        localSettingsStore.putValue("settings.pwdSave", Boolean.valueOf(true));
      }
      break;
    // The dialog and screen entries return early, so they skip the refresh and commit below
    // because they change no setting here.
    case 4:
      showDialog(3);
      return;
    case 5:
      showDialog(4);
      return;
    case 7:
      Intent localIntent2 = new Intent(this, SsoSettingListActivity.class);
      startActivity(localIntent2);
      return;
    case 8:
      Intent localIntent1 = new Intent(this, RemoteComSettingActivity.class);
      startActivity(localIntent1);
      return;
    case 9:
      Intent localIntent3 = new Intent(this, StorageSettingActivity.class);
      startActivity(localIntent3);
      return;
    case 10:
      Intent localIntent4 = new Intent(this, SecLoginActivity.class);
      startActivity(localIntent4);
      return;
    case 11:
      Intent localIntent5 = new Intent(this, PermissionListActivity.class);
      startActivity(localIntent5);
      return;
    // Headers (3 and 6) and unknown ids are ignored.
    case 3:
    default:
      return;
    }

    // Only the two toggles reach this point: the list is redrawn with the new checks, and commit
    // persists the values put above.
    this.adapter.refresh();
    localSettingsStore.commit();
  }

  @Override
  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
  {
    return super.onKeyDown(paramInt, paramKeyEvent);
  }

  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    Log.b("jdoe", "onPrepairDialog: " + paramInt);
    switch (paramInt)
    {
    case 1:
      fillMessageDialog(paramDialog);
      break;
    case 3:
      fillTelDialog(paramDialog);
      break;
    // Case 4 falls into case 2, which does nothing, so the saving dialog gets no preparation.
    case 4:
      preparePasswordDialog(paramDialog);
    case 2:
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // The title is set again on every resume.
    setTitle(R.string.rcnav_setting);
  }
}
