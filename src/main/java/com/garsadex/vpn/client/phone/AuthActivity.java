/*
 * Runs the VPN client's login screen. Three tabs (password, certificate, PIN key) collect
 * credentials, and each login path packs its input into a Bundle and hands an AuthSession of a
 * numbered type to submitAuth, which runs it in an AuthTask. processAuthResult2 takes the returned
 * result code and does one of three things: shows an error alert, opens the dialog for a further
 * factor through onAuthAction (SMS, token, challenge, certificate, PIN key), or posts a numbered
 * message to the handler. In offline mode the password and certificate paths skip the server and
 * compare against values that completeLogin saved on an earlier online login. The login paths
 * share fields such as userName, password, certName, certPath, authMode and pendingAuthType, and
 * completeLogin reads them when it persists the session and credentials to SettingsStore and opens
 * ResourceTabActivity.
 */
package com.garsadex.vpn.client.phone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.dialog.FullScreenDialog;
import com.garsadex.vpn.client.phone.resource.BaseActivity;
import com.garsadex.vpn.client.phone.utils.PermissionUtil;
import com.garsadex.vpn.client.phone.utils.ProcessUtils;
import com.garsadex.vpn.client.service.auth.AuthManager;
import com.garsadex.vpn.client.service.auth.AuthSession;
import com.garsadex.vpn.client.service.auth.CertEntry;
import com.garsadex.vpn.client.service.auth.HardIdAuth;
import com.garsadex.vpn.client.service.auth.PKCS12Cert;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.mdm.MdmService;
import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.garsadex.vpn.client.service.mdm.operation.MdmOperation;
import com.garsadex.vpn.client.service.mdm.register.MdmRegister;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.service.utils.ui.UiUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AuthActivity extends BaseActivity
{
  static final String TAG = AuthActivity.class.getSimpleName();

  /**
   * Window background taken from ConnectActivity in onCreate; onDestroy clears its callback and
   * drops it.
   */
  private Drawable bgDrawable = null;

  ConditionVariable authLock;

  /**
   * When non-null, onResume shows the progress dialog, with its message and cancelability chosen
   * by this session's auth type.
   */
  AuthSession pendingAuth;
  /**
   * -1 (set in onCreate) means no multi-step login is under way. processAuthResult2 stores the
   * current auth type here when the server asks for another factor. onAuthAction reopens the
   * password, certificate and PIN dialogs only when it is not -1. useCertFile and
   * submitPasswordAuth reset the identity fields only when it is -1.
   */
  int pendingAuthType;

  ProgressDialog progressDialog;

  /**
   * Credentials of the latest submission; completeLogin persists them and submitUserNameOnly
   * reuses userName.
   */
  String userName;
  String password;
  /**
   * 1 for password (including anonymous), 0 for certificate, 5 for PIN key. onCreate reads the
   * saved value to pick the opening tab, and completeLogin uses it to decide which credential keys
   * to store.
   */
  private int authMode;
  private String dkeyPin;
  private String certName;

  private String certPath;
  private boolean savePassword;
  private boolean autoLogin;

  /**
   * Server-side switches read from the pre-auth bundle in loadSavedState; switchAuthTab uses them
   * to show or hide the checkboxes and the anonymous button.
   */
  private boolean autoLoginEnabled = false;
  private boolean savePasswordEnabled = false;
  boolean randomImageEnabled = false;

  private boolean anonymousEnabled = false;

  /**
   * Copied from AuthSession.isSmsStillValid on every result and passed to showSmsDialog to choose
   * its notice text.
   */
  boolean hardIdRequired = false;
  /**
   * Seconds the user must wait before asking for another SMS code; read from settings, default 30.
   */
  int smsCountdown = 0;
  /**
   * Challenge text from the latest result, appended to the notice in showChallengeDialog.
   */
  private String challenge = null;
  private ImageView logoImage = null;
  private boolean offlineMode = false;

  /**
   * The most recently started AuthTask; onDestroy cancels it.
   */
  AsyncTask authTask = null;

  /**
   * Set once loadSavedState has run, so the pre-auth bundle is applied and auto login tried only
   * once per activity instance.
   */
  private boolean preAuthLoaded = false;

  /**
   * Epoch milliseconds when an SMS code was last sent. A value of 0 makes the countdown in
   * showSmsDialog negative, so the re-send button starts enabled.
   */
  long smsSentTime = 0;
  private Dialog smsDialog;

  /**
   * Last dialog shown by any of the show methods; onStart asks its window to lay out again.
   */
  Dialog currentDialog = null;

  private View anonymousButton;

  /**
   * Set after BindTokenActivity returns RESULT_OK and cleared on each login click. It lets auth
   * type 7 open the token dialog without launching binding again in the same login.
   */
  private boolean totpBound = false;

  private Handler handler = new AuthHandler(this);

  /**
   * Checks the frames in password, certificate, PIN order and returns the tab button of the first
   * visible one. Falls back to the password tab when none is visible.
   */
  final int getActiveTabId()
  {
    View passwd = findViewById(R.id.auth_frame_password);
    if (passwd.getVisibility() == View.VISIBLE)
      return R.id.auth_btnToPasswordAuth;

    View cert = findViewById(R.id.auth_frame_cert);
    if (cert.getVisibility() == View.VISIBLE)
      return R.id.auth_btnToCertAuth;

    View dkey = findViewById(R.id.auth_frame_dkey);
    if (dkey.getVisibility() == View.VISIBLE)
      return R.id.auth_btnToDkeyAuth;

    return R.id.auth_btnToPasswordAuth;
  }

  /**
   * Shows exactly one credential frame, marks the matching tab background active, and sets the
   * anonymous button and the two checkboxes for that tab from the server flags.
   */
  void switchAuthTab(int tabId)
  {
    View passwordframe = findViewById(R.id.auth_frame_password);
    View certframe = findViewById(R.id.auth_frame_cert);
    View dkeyframe = findViewById(R.id.auth_frame_dkey);

    // The keyboard is hidden only when the requested frame is currently hidden, that is, on a real
    // tab change; re-selecting the visible tab leaves the keyboard as it is.
    if((passwordframe.getVisibility() == View.GONE &&
        tabId == R.id.auth_btnToPasswordAuth) ||
        (certframe.getVisibility() == View.GONE &&
            tabId == R.id.auth_btnToCertAuth) ||
        (dkeyframe.getVisibility() == View.GONE &&
            tabId == R.id.auth_btnToDkeyAuth)) {
      UiUtil.hideKeyboard(this);
    }

    // All frames are hidden first, so the branch below only has to show one.
    passwordframe.setVisibility(View.GONE);
    certframe.setVisibility(View.GONE);
    dkeyframe.setVisibility(View.GONE);

    CheckBox savePasswordBox;
    CheckBox autoLoginBox;

    savePasswordBox = (CheckBox) findViewById(R.id.auth_chkSavePassword);
    autoLoginBox = (CheckBox) findViewById(R.id.auth_chkAutoLogin);

    if (tabId == R.id.auth_btnToPasswordAuth)
    {
      passwordframe.setVisibility(View.VISIBLE);
      certframe.setVisibility(View.GONE);

      findViewById(R.id.auth_btnToPasswordAuth).setBackgroundResource(
          R.drawable.tab_left_active);
      findViewById(R.id.auth_btnToDkeyAuth).setBackgroundResource(
          R.drawable.tab_center_normal);
      findViewById(R.id.auth_btnToCertAuth).setBackgroundResource(
          R.drawable.tab_right_normal);

      // The anonymous login button appears only on the password tab, and only when the server
      // allows it.
      anonymousButton.setVisibility(anonymousEnabled ? View.VISIBLE : View.GONE);
      savePasswordBox.setVisibility(savePasswordEnabled ? View.VISIBLE
          : View.INVISIBLE);
      autoLoginBox.setVisibility(autoLoginEnabled ? View.VISIBLE
          : View.INVISIBLE);

      // Unchecking a disabled option matters because performLogin reads these checkboxes into
      // savePassword and autoLogin, which completeLogin then stores.
      if (!savePasswordEnabled)
        savePasswordBox.setChecked(false);
      if (!autoLoginEnabled)
        autoLoginBox.setChecked(false);
    }
    else if (tabId == R.id.auth_btnToDkeyAuth)
    {
      Log.d("Coverage", "");
      dkeyframe.setVisibility(View.VISIBLE);

      findViewById(R.id.auth_btnToPasswordAuth).setBackgroundResource(
          R.drawable.tab_left_normal);
      findViewById(R.id.auth_btnToDkeyAuth).setBackgroundResource(
          R.drawable.tab_center_active);
      findViewById(R.id.auth_btnToCertAuth).setBackgroundResource(
          R.drawable.tab_right_normal);

      anonymousButton.setVisibility(View.GONE);

      savePasswordBox.setVisibility(savePasswordEnabled ? View.VISIBLE
          : View.INVISIBLE);
      autoLoginBox.setVisibility(autoLoginEnabled ? View.VISIBLE
          : View.INVISIBLE);

      if (!savePasswordEnabled)
        savePasswordBox.setChecked(false);
      if (!autoLoginEnabled)
        autoLoginBox.setChecked(false);
    }
    else
    {
      passwordframe.setVisibility(View.GONE);
      certframe.setVisibility(View.VISIBLE);

      findViewById(R.id.auth_btnToPasswordAuth).setBackgroundResource(
          R.drawable.tab_left_normal);
      findViewById(R.id.auth_btnToDkeyAuth).setBackgroundResource(
          R.drawable.tab_center_normal);
      findViewById(R.id.auth_btnToCertAuth).setBackgroundResource(
          R.drawable.tab_right_active);

      anonymousButton.setVisibility(View.GONE);

      // Save-password is hidden on the certificate tab because onCertLogin takes both savePassword
      // and autoLogin from the auto-login box.
      savePasswordBox.setVisibility(View.INVISIBLE);
      autoLoginBox.setVisibility(autoLoginEnabled ? View.VISIBLE
          : View.INVISIBLE);

      if (!autoLoginEnabled)
        autoLoginBox.setChecked(false);
    }
  }

  /**
   * Opens the input for the factor the server asked for next. flag is 2 when processAuthResult2
   * continues a multi-step login and -1 after a timeout. Types 4 and 10 act only when flag is 2,
   * so a timeout does not restart them.
   */
  void onAuthAction(int type, int flag)
  {
    switch (type)
    {
    case 1:
      // Password, certificate and PIN dialogs appear only as a later step, when pendingAuthType
      // has been set.
      if (pendingAuthType != -1)
        showPasswordDialog();
      break;
    case 2:
    case 3:
      showSmsDialog(hardIdRequired);
      break;
    case 4:
      if (flag == 2)
        startHardIdAuth(false);
      break;
    case 0:
      if (pendingAuthType != -1)
        showCertListDialog();
      break;
    case 5:
      if (pendingAuthType != -1)
      {
        Log.d("Coverage", "");
        showDkeyDialog();
      }
      break;
    case 6:
      showChallengeDialog();
      break;
    // TOTP tokens need binding first. If settings mark the token as bound, or it was bound earlier
    // in this login, the code dialog opens. Otherwise BindTokenActivity is started with request
    // code 3 and the stored token parameters, and onActivityResult opens the code dialog once
    // binding returns RESULT_OK.
    case 7:
      String subType = (String) SettingsStore.getInstance()
          .get("settings.token.subtype");
      if (subType != null && subType.equalsIgnoreCase("Totp")) {
        String totp_status = (String) SettingsStore.getInstance()
            .get("settings.token.totp.status");
        if (totp_status != null && totp_status.equalsIgnoreCase("Bind")) {
          showTokenDialog();
        } else {
          if (totpBound) {
            showTokenDialog();
            break;
          }
          Intent bindToken = new Intent(this, BindTokenActivity.class);
          String username = (String) SettingsStore.getInstance()
              .get("settings.token.totp.user");
          String secret = (String) SettingsStore.getInstance()
              .get("settings.token.totp.secret");
          String period = (String) SettingsStore.getInstance()
              .get("settings.token.totp.period");
          String digits = (String) SettingsStore.getInstance()
              .get("settings.token.totp.digits");
          String algorithm = (String) SettingsStore.getInstance()
              .get("settings.token.totp.algorithm");
          String issuer = (String) SettingsStore.getInstance()
              .get("settings.token.totp.issuer");
          bindToken.putExtra("user", username);
          bindToken.putExtra("secret", secret);
          bindToken.putExtra("algorithm", algorithm);
          bindToken.putExtra("digits", digits);
          bindToken.putExtra("period", period);
          bindToken.putExtra("issuer", issuer);
          startActivityForResult(bindToken, 3);
        }
      } else {
        showTokenDialog();
      }
      break;
    case 10:
    {
      if(flag == 2) {
        this.submitUserNameOnly();
      }
      break;
    }
    // Any auth type not listed above, including 8 and 9, only shows an unsupported-type alert.
    default:
      showAlert(getString(R.string.info),
          getString(R.string.auth_error_unsupport_auth_type),
          android.R.drawable.ic_dialog_alert, null);
      break;
    }
  }

  void attachActivity(Activity activity, boolean fullScreen)
  {
  }

  /**
   * Applies the pre-auth bundle: feature flags first, then a tab refresh so the checkboxes match
   * those flags, then an optional forced anonymous login, then the one-time password clearing and
   * auto login.
   */
  void loadSavedState(Bundle state)
  {
    autoLoginEnabled = state.getBoolean("enableautologin", false);
    savePasswordEnabled = state.getBoolean("enablesavepwd", false);
    randomImageEnabled = state.getBoolean("RndImg", false);
    anonymousEnabled = state.getBoolean("Anonymous", false);
    switchAuthTab(getActiveTabId());
    // A forced anonymous login runs only if anonymous login is also enabled; clicking the button
    // goes through the shared click listener.
    if(state.getBoolean("forceAnonymous", false) && anonymousEnabled) {
      anonymousButton.performClick();
    }
    // The first load blanks the prefilled password when saving is not allowed and may start auto
    // login; later loads skip both.
    if (!preAuthLoaded)
    {
      if (!savePasswordEnabled)
        ((EditText) findViewById(R.id.passauth_edtPassword)).setText("");
      autoLoginIfNeeded();
    }
    preAuthLoaded = true;
  }

  /**
   * Routes the login click by which credential frame is visible. Clearing totpBound makes a new
   * attempt check token binding again.
   */
  void onLoginClicked(View currentTab)
  {
    totpBound = false;
    if (isPasswordTabVisible())
    {
      attachActivity(this, false);
      performLogin(currentTab);
    }
    else if (isDkeyTabVisible())
    {
      onDkeyLogin(currentTab);
    }
    else if (isCertTabVisible())
    {
      onCertLogin(currentTab);
    }
  }

  /**
   * Handles the collection stage of hardware-id auth, split by isResultPhase. Before the result
   * phase, codes -1, 4 and 5 show a collection message with a retry listener, and codes 0–3 and 9
   * continue. In the result phase the code picks an info or alert icon and a result message, shown
   * with a closing listener. Unknown codes show a generic error.
   */
  private void processHardIdCollectResult2(HardIdAuth auth)
  {
    assert (auth.getStage() == 1);

    int result = auth.getResultCode();
    int iconId = 0;
    StringBuilder msgBuilder = new StringBuilder();

    Message msg;

    if (!auth.isResultPhase())
    {
      switch (auth.getResultCode())
      {
      case -1:
      case 4:
      case 5:
        iconId = android.R.drawable.ic_dialog_alert;
        msgBuilder
            .append((getResources().getStringArray(R.array.hid_auth_collect_msg))[result + 1]);

        showAlert(getString(R.string.info), msgBuilder.toString(), iconId,
            new AuthRetryClickListener(this));
        return;
      case 0:
      case 1:
      case 2:
      case 3:
      case 9:
        // handlePswStrategy posts message 2 itself when the message matches, so message 2 is
        // posted either way; a match only adds the password-strategy runtime flags.
        if (!handlePswStrategy(auth))
        {
          msg = new Message();
          msg.what = 2;
          handler.sendMessage(msg);
        }
        return;
      default:
        Log.error(TAG,
            "processHardIdCollectResult222(HardIdAuth auth) auth_error_unknown");
        showAlert(getString(R.string.info), getString(R.string.auth_error_unknown),
            android.R.drawable.ic_dialog_alert, null);
        return;
      }
    }
    else
    {
      switch (auth.getResultCode())
      {
      case 1:
      case 2:
      case 3:
        iconId = android.R.drawable.ic_dialog_info;
        break;
      case -1:
      case 0:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        iconId = android.R.drawable.ic_dialog_alert;
        break;
      case 9:
        if (!handlePswStrategy(auth))
        {
          msg = new Message();
          msg.what = 2;
          handler.sendMessage(msg);
        }
        return;
      default:
        Log.error(TAG,
            "processHardIdCollectResult(HardIdAuth auth) auth_error_unknown");
        showAlert(getString(R.string.info), getString(R.string.auth_error_unknown),
            android.R.drawable.ic_dialog_alert, null);
        return;
      }

      // Same result + 1 indexing as above, into the result-phase array; for example code 8 reads
      // element 9.
      msgBuilder.append((getResources().getStringArray(R.array.hid_auth_result_msg))[result + 1]);

      showAlert(getString(R.string.info), msgBuilder.toString(), iconId,
          new AuthCloseClickListener(this));
    }
  }

  /**
   * Routes every finished AuthSession. Result code 0 is a failure checked by the handlers below.
   * Code 1 posts message 2. Code 2 means another factor is required. Code 100 is a wrong PIN. Code
   * -1 is a timeout. Anything else shows a generic error.
   */
  void processAuthResult2(AuthSession authresult)
  {
    hardIdRequired = authresult.isSmsStillValid();
    challenge = authresult.getChallenge();
    String retMsg = null;
    String msgText = null;

    Log.info(TAG, "authType = " + authresult.getAuthType());

    // Hardware-id sessions still in stage 1 are handled by processHardIdCollectResult2 and never
    // reach the result-code switch.
    if (authresult.getAuthType() == 4)
    {
      HardIdAuth hwauth = (HardIdAuth) authresult;
      if (hwauth.getStage() == 1)
      {
        processHardIdCollectResult2(hwauth);
        return;
      }
    }

    // Any result other than types 10 and 11 clears the pending login code and auto-login flag.
    // This keeps onResume from submitting the code again.
    if (authresult.getAuthType() != 11 &&
        authresult.getAuthType() != 10)
    {
      AutologinActivity.loginCode = null;
      AutologinActivity.autoLogin = false;
    }

    // On failure the handlers run in order and the first one that returns true ends the case.
    // Order matters: a message containing "brute-force login" is taken by handleVerificationError
    // before handlePrimaryAuthFailure can see it.
    switch (authresult.getResultCode())
    {
    case 0:
      if(handleDingtalkResult(authresult)) {
        break;
      }

      if (handleChecksumError(authresult)) {
        break;
      }

      if (handlePswStrategy(authresult))
        break;

      if (handleVerificationError(authresult))
        break;

      if (handlePrimaryAuthFailure(authresult))
        break;

      if (handleNoMobileNumber(authresult))
        break;

      if (retryHardIdAuth(authresult))
        break;

      if (handleOtherAuthFailure(authresult))
        break;

      // Fallback for failures no handler took: restart the SMS countdown if needed, then show the
      // server text with <br> turned into newlines.
      recordSmsSentTime(authresult);
      msgText = authresult.getMessage();
      showAlert(getString(R.string.info), convertBrToNewline(msgText),
          android.R.drawable.ic_dialog_alert,
          new AuthModeOneClickListener(this, authresult.getAuthType()));
      break;

    case 1:
      Message msg = new Message();
      msg.what = 2;
      handler.sendMessage(msg);
      break;

    case 2:
      retMsg = authresult.getMessage();
      // An SMS send failure is recognised by exact equality with the localized resource string, so
      // any extra text in the server message skips this branch.
      if (retMsg.equals(getString(R.string.auth_send_sms_fail)))
      {
        showAlert(getString(R.string.info), retMsg, android.R.drawable.ic_dialog_alert,
            new AuthModeTwoClickListener(this, authresult.getAuthType()));
        break;
      }

      // Recording the current type marks the login as multi-step, which lets onAuthAction reopen
      // the first-factor dialogs.
      pendingAuthType = authresult.getAuthType();

      int type = authresult.getNextAuthType();

      // When the next factor is an SMS type (2 or 3), the send time is stamped now so
      // showSmsDialog starts its countdown from this moment.
      if (type == 2 || type == 3)
        smsSentTime = System.currentTimeMillis();

      onAuthAction(authresult.getNextAuthType(), 2);
      break;
    case 100:
      Toast.makeText(this, R.string.dkeyauth_err_pincode, Toast.LENGTH_SHORT).show();
      break;
    case -1:
      Toast.makeText(this, R.string.auth_error_timeout, Toast.LENGTH_SHORT).show();
      // After a timeout the dialog for the same auth type opens again, with flag -1.
      onAuthAction(authresult.getAuthType(), -1);
      break;
    default:
      Log.error(TAG,
          "processAuthResult(Authentication auth) auth_error_unknown");
      showAlert(getString(R.string.info), getString(R.string.auth_error_unknown),
          android.R.drawable.ic_dialog_alert, new AuthDismissClickListener(this));
      break;
    }
  }

  /**
   * Does nothing once the activity is finishing. Each call starts a new AuthTask and overwrites
   * authTask, so onDestroy cancels only the latest one.
   */
  private void submitAuth(AuthSession auth, Bundle props)
  {
    if (isFinishing())
      return;

    authTask = new AuthTask(this, auth);
    authTask.execute(new Bundle[]{props});
  }

  /**
   * Submits a certificate login as type 0 with the file path, or in offline mode checks the file
   * locally. The certificate's name and path are kept for completeLogin.
   */
  void useCertFile(File file, String name)
  {
    String path = file.getAbsolutePath();
    Bundle props = new Bundle();
    props.putString("fileName", path);
    certName = name;
    certPath = path;
    // On a first-step certificate login the user name is read from the certificate ("" when none
    // is found) and the password is cleared. In a later step, the user from the earlier factor is
    // kept.
    if (pendingAuthType == -1)
    {
      userName = PKCS12Cert.getCertUserName(path);
      if (userName == null)
        userName = "";
      password = "";
    }

    // Offline check: the file's MD5 must equal the value completeLogin stored under
    // "settings.<global_url>_cert_<user>". A match completes login with no server call; a missing
    // or different value shows a failure alert.
    if (offlineMode)
    {
      String md5 = EsUtil.getFileMD5(file);

      SettingsStore settings = SettingsStore.getInstance();

      String locationUrl = (String) settings
          .getGlobal("global_url");

      String lastmd5 = (String) settings.getOrDefault("settings." + locationUrl
          + "_cert_" + userName, null);

      if (lastmd5 != null && lastmd5.equals(md5))
      {
        completeLogin();
      }
      else
      {
        showAlert(getString(R.string.info),
            getString(R.string.cert_auth_failed),
            android.R.drawable.ic_dialog_alert, null);
      }

      return;
    }

    submitAuth(AuthSession.create(0), props);
  }

  /**
   * Shows a one-button alert and keeps it as currentDialog. An icon of 0 means no icon. The same
   * action is also handed to the cancel listener.
   */
  final void showAlert(CharSequence title, CharSequence text, int icon,
      DialogInterface.OnClickListener action)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title)
        .setMessage(text).setPositiveButton(R.string.ok, action);

    if (icon != 0)
      builder.setIcon(icon);

    currentDialog = builder.create();
    currentDialog.setOnCancelListener(new DialogCancelListener(this, action));
    currentDialog.show();
  }

  /**
   * Submits an auto-login code as auth type 11, the type handleDingtalkResult and onResume treat
   * specially.
   */
  private void submitAuthCode(String code)
  {
    Bundle props = new Bundle();
    props.putString("code", code);
    submitAuth(AuthSession.create(11), props);
  }

  /**
   * Submits a password login as type 1 and keeps the plain password in runtime settings under
   * "user_password".
   */
  void submitPasswordAuth(String username, String password,
      String checksum)
  {
    Bundle props = new Bundle();
    props.putString("userName", username);
    props.putString("password", password);
    props.putString("graphicChecksum", checksum);

    this.userName = username;
    this.password = password;

    SettingsStore settings = SettingsStore.getInstance();
    settings.putRuntime("user_password", password);

    // A first-step password login clears the certificate fields, so completeLogin does not store a
    // certificate from an earlier attempt.
    if (pendingAuthType == -1)
    {
      certName = "";
      certPath = "";
    }

    submitAuth(AuthSession.create(1), props);
  }

  /**
   * Builds the image-checksum dialog. Tapping the image or the error icon refreshes it, OK submits
   * the entered checksum with the given user and password, and Cancel or back goes to the
   * task-aware listeners.
   */
  void showChecksumDialog(final String user, final String pw,
      boolean needsms)
  {
    LayoutInflater factory = LayoutInflater.from(this);

    final View component = factory.inflate(R.layout.checksum_dialog, null);

    final EditText edtChecksum = (EditText) component
        .findViewById(R.id.checksum_edtChecksum);
    final View progress = component.findViewById(R.id.checksum_progress);
    final ImageView imgError = (ImageView) component
        .findViewById(R.id.checksum_imgError);
    final ImageView imgChecksum = (ImageView) component
        .findViewById(R.id.checksum_imgChecksum);

    imgChecksum.setTag(System.currentTimeMillis());

    AuthTimedClickListener refreshListener = new AuthTimedClickListener(this,
        imgChecksum, component, progress);
    imgError.setOnClickListener(refreshListener);
    imgChecksum.setOnClickListener(refreshListener);

    currentDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.checksum_title).setCancelable(true)
        .setView(component).setPositiveButton(R.string.ok,
            new AuthCredentialClickListener(this, component, progress,
                edtChecksum, user, pw))
        .setNegativeButton(R.string.cancel,
            new AuthTaskClickListener(this, component, progress))
        .setOnCancelListener(
            new AuthTaskCancelListener2(this, component, progress))
        .create();

    currentDialog.show();

    // The image loader is stored as the progress view's tag; that view is handed to every listener
    // of this dialog.
    ChecksumImageTask task = new ChecksumImageTask(component);
    progress.setTag(task);
    task.execute();
  }

  /**
   * fixCert is true when retryHardIdAuth restarts after a failure and false when onAuthAction
   * starts the step. The Bundle is empty.
   */
  private void startHardIdAuth(boolean fixCert)
  {
    AuthSession session = new HardIdAuth(this, fixCert);
    Bundle bundle = new Bundle();
    submitAuth(session, bundle);
  }

  /**
   * Collects password-tab input and takes one of four routes: anonymous submit, offline local
   * check, checksum dialog, or direct submit as type 1.
   */
  private void performLogin(View currentTab)
  {
    String user;
    String pw;

    UiUtil.hideKeyboard(this);
    // Anonymous login uses the fixed user "Anonymous" with an empty password and never saves or
    // auto-logs in.
    if (currentTab.getId() == R.id.auth_btnLoginAnonymous)
    {
      user = "Anonymous";
      pw = "";
      savePassword = false;
      autoLogin = false;
      authMode = 1;
    }
    else
    {
      EditText edtUserName = (EditText) findViewById(R.id.passauth_edtUserName);
      EditText edtPassword = (EditText) findViewById(R.id.passauth_edtPassword);

      // The user name is trimmed but the password is used exactly as typed.
      user = edtUserName.getText().toString().trim();
      pw = edtPassword.getText().toString();
      savePassword = ((CheckBox) findViewById(R.id.auth_chkSavePassword))
          .isChecked();
      autoLogin = ((CheckBox) findViewById(R.id.auth_chkAutoLogin))
          .isChecked();
      authMode = 1;

      if (user.length() == 0)
      {
        showAlert(getString(R.string.info),
            getString(R.string.pswd_auth_user_empty),
            android.R.drawable.ic_dialog_info, null);
        return;
      }

      SettingsStore settings = SettingsStore.getInstance();

      // Offline check: the entered password is encrypted with PasswordCipher and compared with the
      // value completeLogin stored under "settings.<global_url>_password_<user>". A missing or
      // empty value is a failure; a match posts message 4 with no server call.
      if (offlineMode)
      {
        String locationUrl = (String) settings
            .getGlobal("global_url");
        String last = (String) settings.getOrDefault("settings." + locationUrl
            + "_password_" + user, null);

        if (last == null || last.equals(""))
        {
          showAlert(getString(R.string.info),
              getString(R.string.password_auth_failed),
              android.R.drawable.ic_dialog_alert, null);
        }
        else
        {
          String passwd = PasswordCipher.encrypt(pw);
          if (last.equals(passwd))
          {
            userName = user;
            password = pw;

            Message msg = new Message();
            Log.info(TAG, "isOfflineLogin..cancel request mdm! go to resource list!!!");
            msg.what = 4;
            handler.sendMessage(msg);
          }
          else
          {
            showAlert(getString(R.string.info), getString(R.string.err_passwd),
                android.R.drawable.ic_dialog_alert, null);
          }
        }
        return;
      }

      // With random images enabled the checksum dialog takes over, and submission continues from
      // its OK listener.
      if (randomImageEnabled)
      {
        showChecksumDialog(user, pw, false);
        return;
      }
    }

    submitPasswordAuth(user, pw, "");
  }

  /**
   * Accepts exactly six ASCII digits. "" gives the empty-code message, "12345" or "12a456" gives
   * the invalid-code message with a retry listener, and "123456" is submitted as type 2.
   */
  void submitSmsCode(String sms)
  {
    int err = 0;
    if (sms.length() == 0)
      err = R.string.sms_auth_sms_empty;
    else if (!sms.matches("\\d{6}"))
      err = R.string.sms_auth_sms_invalid;

    if (err != 0)
    {
      showAlert(getString(R.string.info), getString(err),
          android.R.drawable.ic_dialog_info, new RetryClickListener(this));
    }
    else
    {
      Bundle props = new Bundle();
      props.putString("smsCode", sms);
      submitAuth(AuthSession.create(2), props);
    }
  }

  /**
   * Builds the SMS code dialog: a notice, an input, and a re-send button whose countdown runs on a
   * Timer shared with the button, confirm, cancel and back listeners.
   */
  void showSmsDialog(boolean hardID)
  {
    LayoutInflater factory = LayoutInflater.from(this);

    final View component = factory.inflate(R.layout.smsauth_dialog, null);

    TextView txtNotice = (TextView) component.findViewById(R.id.smsauth_text);
    final EditText edtSms = (EditText) component
        .findViewById(R.id.smsauth_edtSms);

    if (hardID)
    {
      txtNotice.setText(R.string.sms_auth_sms_still_valid);
    }
    else
    {
      // The notice picks the alternate wording only when "settings.sms.moa" is exactly "MOA", then
      // appends the stored phone number in parentheses.
      String smsTag = (String) SettingsStore.getInstance().get(
          "settings.sms.moa");
      boolean moa = smsTag != null && smsTag.equals("MOA");

      txtNotice.setText(
          (moa ? getResources().getString(R.string.sms_auth_has_sent_sms_moa)
              : getResources().getString(R.string.sms_auth_has_sent_sms))
                  + "( "
                  + SettingsStore.getInstance().get(
                      "settings.sms.phone.num")
                  + " )");
    }

    final Timer smsTimer = new Timer();
    final Button btnReget = (Button) component.findViewById(R.id.smsauth_btnReget);
    String strSmsCountdown = (String) SettingsStore.getInstance().get(
        "settings.sms.countdown");
    // A missing setting gives 30 seconds; a non-numeric setting throws NumberFormatException here.
    smsCountdown = strSmsCountdown == null ? 30: Integer.parseInt(strSmsCountdown);

    // Seconds left before another code may be requested
    String msgText = null;
    // Example: with a 30-second countdown and the last SMS sent 12 s ago, leftTime is 18, so the
    // button starts disabled and labelled with (18). Sent 40 s ago, or never sent (smsSentTime 0),
    // gives a negative value and an enabled button. The tag holds the seconds left.
    int leftTime = smsCountdown - (int) ((System.currentTimeMillis() - smsSentTime)/1000);
    if(leftTime > 0) {
      btnReget.setTag(leftTime);
      btnReget.setEnabled(false);
      msgText = String.format(Locale.getDefault(), "%s(%d)",
          getString(R.string.sms_auth_obtain_again), leftTime);
    } else {
      btnReget.setTag(0);
      btnReget.setEnabled(true);
      msgText = getString(R.string.sms_auth_obtain_again);
    }

    btnReget.setText(msgText);
    btnReget.setOnClickListener(new SmsObtainClickListener(this,
        btnReget, smsTimer));

    smsDialog = new AlertDialog.Builder(this).setTitle(R.string.sms_auth_title)
        .setView(component).setCancelable(true).setPositiveButton(
            R.string.ok, new InputConfirmListener(this, component,
                edtSms, smsTimer))
        .setNegativeButton(R.string.cancel,
            new TimerClickListener(this, component, smsTimer)).setOnCancelListener(
                new TimerCancelListener(this, component, smsTimer)).create();

    currentDialog = smsDialog;

    // ButtonCountdownTask runs once a second, starting one second after the dialog opens.
    smsTimer.schedule(new ButtonCountdownTask(this, btnReget),
        DateUtils.SECOND_IN_MILLIS, DateUtils.SECOND_IN_MILLIS);
    smsDialog.show();
  }

  private boolean handlePswStrategy(AuthSession authresult)
  {
    String text = authresult.getMessage();

    String pattern = "Location=https://(.*)/por/perinfo.csp\\?pwp_errorcode=(\\d+)";

    Pattern reg = Pattern.compile(pattern);
    Matcher m = reg.matcher(text);
    if (m.find())
    {
      SettingsStore settings = SettingsStore.getInstance();
      settings.putRuntime("need_show_psw_strategy", 1);
      settings.putRuntime("psw_strategy_code",
          Integer.parseInt(m.group(2)));

      Message msg = new Message();
      msg.what = 2;
      handler.sendMessage(msg);

      return true;
    }
    return false;
  }

  /**
   * Reads the PIN-key code from the tab, trimmed, sets authMode to 5, and leaves validation to
   * submitDkeyPin.
   */
  private void onDkeyLogin(View currentTab)
  {
    Log.d("Coverage", "");
    
    EditText edtPin = (EditText) findViewById(R.id.dkeyauth_edtpin);

    dkeyPin = edtPin.getText().toString().trim();

    if (dkeyPin == null)
    {
      dkeyPin = "";
    }
    else
    {
      authMode = 5;
    }

    submitDkeyPin(dkeyPin);
  }

  /**
   * Submits a token code as auth type 7.
   */
  void submitToken(String token)
  {
    Bundle props = new Bundle();
    props.putString("token", token);
    submitAuth(AuthSession.create(7), props);
  }

  /**
   * Lists the app's private files that CertFileFilter accepts and fills the certificate spinner.
   * With none, it shows a disabled placeholder and an "add" button label; otherwise it shows the
   * entries with a "manage" label.
   */
  private void loadCertList(boolean selectLastUsed)
  {
    final File dataDir = getFilesDir();

    Spinner certSelect = (Spinner) findViewById(R.id.certauth_cmbCertName);
    Button btnManageCert = (Button) findViewById(R.id.certauth_btnManage);

    File[] fileList = dataDir.listFiles(new CertFileFilter(this));
    CertEntry[] entries = new CertEntry[fileList.length];
    for (int i = 0; i < fileList.length; ++i)
    {
      entries[i] = new CertEntry(fileList[i]);
    }

    int manageBtnText;
    if (fileList.length == 0)
    {
      EmptyCertAdapter adapter = new EmptyCertAdapter(this);
      certSelect.setAdapter(adapter);
      certSelect.setEnabled(false);
      manageBtnText = R.string.cert_auth_add;
    }
    else
    {
      ArrayAdapter<CertEntry> adapter = new ArrayAdapter<CertEntry>(this,
          R.layout.spinner_item, entries);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      certSelect.setAdapter(adapter);
      certSelect.setEnabled(true);
      manageBtnText = R.string.cert_auth_manage;
    }

    btnManageCert.setText(manageBtnText);

    // Reselects the certificate whose display name equals the saved certName and stores its entry
    // in the spinner tag, which onCertLogin reads. The loop does not stop, so if names repeat the
    // last match wins.
    if (selectLastUsed && certName != null)
    {
      for (int i = 0; i < entries.length; ++i)
      {
        if (entries[i].toString().equals(certName))
        {
          certSelect.setSelection(i);
          @SuppressWarnings("unchecked")
          CertEntry entry = (CertEntry) certSelect.getItemAtPosition(i);
          Log.d(TAG, "Using cert file: " + entry.getFile().getName());
          certSelect.setTag(entry);
        }
      }
    }
  }

  /**
   * Any type-4 failure that earlier handlers did not take restarts hardware-id auth with fixCert
   * set.
   */
  private boolean retryHardIdAuth(AuthSession result)
  {
    if (result.getAuthType() == 4)
    {
      startHardIdAuth(true);
      return true;
    }

    return false;
  }

  /**
   * Records the Bluetooth adapter, with failure only logged, marks AuthManager authenticated, then
   * checks device-management registration on a new thread because that check calls the network.
   */
  final void finishAuthentication()
  {
    try
    {
      SFApplication.setBluetoothAdapter(BluetoothAdapter.getDefaultAdapter());
    }
    catch (Exception e)
    {
      Log.d(TAG, "init Bluetooth Adapter failed");
    }

    AuthManager.getInstance().setAuthenticated(true);

    // The gateway is asked (off the main thread) whether this device must register for device
    // management first.
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        checkMdmRegister();
      }
    }).start();
  }

  /**
   * When the gateway asks for registration, the device admin is requested first; its result
   * (onActivityResult, request code 0) registers, starts the MDM service and posts message 4.
   * Otherwise a device registered before gets its service started, and message 4 is posted.
   */
  final void checkMdmRegister()
  {
    // Registration sends the session id, which completeLogin saves only later.
    String host = (String) SettingsStore.getInstance().getGlobal("global_host");
    SettingsStore.getInstance().put("twfid.twfid", new HttpConnect().getCookie(host, "TWFID"));
    // A null status, or one of the not-needed or forbidden statuses, skips registration.
    Integer status = MdmRegister.getRegisterStatus();
    if (status != null && status != MdmRegister.STATUS_NOTNEED_REGISTER
        && status != MdmRegister.STATUS_FORBID_REGISTER)
    {
      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          // If device admin is already granted, the result handler runs at once; otherwise the
          // system request starts and its answer comes back through onActivityResult.
          if (MdmOperation.hasDevicePolicy(AuthActivity.this))
            onActivityResult(MdmOperation.REQUEST_DEVICE_ADMIN, RESULT_OK, null);
          else
            MdmOperation.requestDevicePolicyWithActivity(AuthActivity.this);
        }
      });
      return;
    }
    // A device that needs no registration but has an existing registration config gets its service
    // started with the start-work extra before message 4 is posted.
    if (status != null && status == MdmRegister.STATUS_NOTNEED_REGISTER && MdmConfig.registerConfigExist())
      startService(new Intent(this, MdmService.class).putExtra(MdmService.EXTRA_START_WORK, true));
    Message msg = new Message();
    msg.what = 4;
    handler.sendMessage(msg);
  }

  /**
   * Uses the entry stored in the spinner's tag, not the current selection, and needs one before it
   * submits. Both autoLogin and savePassword follow the auto-login box.
   */
  private void onCertLogin(View currentTab)
  {
    Spinner certSelect = (Spinner) findViewById(R.id.certauth_cmbCertName);
    @SuppressWarnings("unchecked")
    CertEntry entry = (CertEntry) certSelect.getTag();

    if (entry == null)
    {
      showAlert(getString(R.string.info), getString(R.string.cert_auth_select_tips),
          android.R.drawable.ic_dialog_info, null);
      return;
    }

    CheckBox ckbAutoLogin = (CheckBox) findViewById(R.id.auth_chkAutoLogin);
    autoLogin = savePassword = ckbAutoLogin.isChecked();

    authMode = 0;

    useCertFile(entry.getFile(), entry.toString());
  }

  /**
   * Submits the challenge answer as auth type 6.
   */
  void submitChallenge(String answer)
  {
    Bundle props = new Bundle();
    props.putString("challenge", answer);
    submitAuth(AuthSession.create(6), props);
  }

  /**
   * For any auth type, catches lockout and session-timeout messages (English phrases and their
   * Chinese counterparts). If the text also mentions a verification or check code, random images
   * are turned on so the next performLogin asks for a checksum. The alert uses a closing listener.
   */
  private boolean handleVerificationError(AuthSession result)
  {
    String text = result.getMessage();

    boolean hasCheckcode = text.indexOf("校验码") != -1
        || text.indexOf("验证码") != -1
        || text.indexOf("verification") != -1
        || text.indexOf("SMS Password") != -1;

    if (text.indexOf("用户尝试暴破登录") != -1
        || text.indexOf("ip地址尝试暴破登录") != -1
        || text.indexOf("请重新登录") != -1
        || text.indexOf("用户已超时") != -1
        || text.indexOf("brute-force login") != -1
        || text.indexOf("User timed out") != -1)
    {
      if (hasCheckcode)
      {
        this.randomImageEnabled = true;
      }

      String msgText = convertBrToNewline(text);
      showAlert(getString(R.string.tips), msgText,
          android.R.drawable.ic_dialog_alert, new CloseClickListener(this));
      return true;
    }

    return false;
  }

  /**
   * Created on first use and reused until onResume dismisses and drops it.
   */
  final void showCertPermissionTip()
  {
    if (certPermissionTip == null)
      certPermissionTip = new FullScreenDialog(this, getString(R.string.certificate_sd_permission_tip));
    certPermissionTip.show();
  }

  void hideKeyboard(View view)
  {
    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }

  /**
   * Rejects a null or empty PIN with a toast. The request carries no file name and sends the PIN
   * in the "password" field as type 5; the log shows only a masked value.
   */
  void submitDkeyPin(String pin)
  {
    Log.error(TAG, "##################################");
    if ((pin == null) || (pin.equals("")))
    {
      Toast.makeText(this, R.string.dkeyauth_err_pincode, Toast.LENGTH_SHORT).show();
      return;
    }
    Bundle props = new Bundle();
    props.putString("fileName", null);
    props.putString("password", pin);
    Log.error(TAG, "pin_key = ******");

    submitAuth(AuthSession.create(5), props);
  }

  /**
   * Only for SMS auth types 2 and 3: catches "primary auth not passed" and lockout messages and
   * shows them with a different closing listener than handleVerificationError.
   */
  private boolean handlePrimaryAuthFailure(AuthSession result)
  {
    String msgText = result.getMessage();

    if (result.getAuthType() != 2 && result.getAuthType() != 3)
    {
      return false;
    }

    if (msgText.indexOf("用户未通过主认证，请重新登录") != -1
        || msgText.indexOf("用户尝试爆破登录") != -1
        || msgText.indexOf("ip地址尝试爆破登录") != -1
        || msgText.indexOf("brute-force login") != -1)
    {
      msgText = convertBrToNewline(msgText);
      showAlert(getString(R.string.tips), msgText,
          android.R.drawable.ic_dialog_alert, new CloseClickListener2(this));
      return true;
    }

    return false;
  }

  /**
   * The character classes match any letter case, so "<Br>" and "<BR>" become "\n"; "<br/>" and
   * "<br />" are left unchanged.
   */
  private String convertBrToNewline(String text)
  {
    return text.replaceAll("<[bB][rR]>", "\n");
  }

  private FullScreenDialog certPermissionTip = null;
  private void dismissCertPermissionTip()
  {
    if (certPermissionTip != null) {
      certPermissionTip.dismiss();
      certPermissionTip = null;
    }
  }

  /**
   * Only for SMS types 2 and 3: when the server says the expired code was resent, the countdown
   * restarts from now.
   */
  private void recordSmsSentTime(AuthSession result)
  {
    if (result.getAuthType() != 2 && result.getAuthType() != 3)
    {
      return;
    }

    String msgText = result.getMessage();

    if (msgText.indexOf("短信验证码已过期，已重新发送") != -1)
    {
      smsSentTime = System.currentTimeMillis();
    }
  }

  /**
   * True when WRITE_EXTERNAL_STORAGE is not among the permissions PermissionUtil reports as
   * denied.
   */
  @SuppressLint("NewApi")
  final boolean hasStoragePermission()
  {
    List<String> permissions = new ArrayList<>();
    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    return PermissionUtil.filterDeniedPermissions(permissions, this).isEmpty();
  }

  /**
   * Only for password logins (type 1): a wrong or expired image checksum shows the message with
   * its own listener.
   */
  private boolean handleChecksumError(AuthSession result) {
    String text = result.getMessage();
    boolean ret = (result.getAuthType() == 1) &&
        (text.indexOf("校验码错误或校验码已过期") != -1 || text.indexOf("incorrect or has expired") != -1);
    if (ret) {
      showAlert(getString(R.string.tips), convertBrToNewline(text),
          android.R.drawable.ic_dialog_alert, new CloseClickListener3(this));
    }
    return ret;
  }

  private boolean isPasswordTabVisible() {
    return findViewById(R.id.auth_frame_password).getVisibility() == View.VISIBLE;
  }

  /**
   * Takes every failed type-11 result (the login-code flow), whatever the text, and shows it with
   * a restart listener.
   */
  private boolean handleDingtalkResult(AuthSession result) {
    String text = result.getMessage();
    boolean ret = (result.getAuthType() == 11);
    if (ret) {
      showAlert(getString(R.string.tips), convertBrToNewline(text),
          android.R.drawable.ic_dialog_alert, new RestartClickListener(this));
    }
    return ret;
  }

  private boolean isDkeyTabVisible() {
    Log.d("Coverage", "");
    
    return findViewById(R.id.auth_frame_dkey).getVisibility() == View.VISIBLE;
  }

  /**
   * For any auth type, catches the "no mobile number set" message in either language and offers a
   * reload through the listener.
   */
  private boolean handleNoMobileNumber(AuthSession result)
  {
    String msgText = result.getMessage();
    if (msgText.indexOf("用户未设置手机号码") != -1 ||
        msgText.indexOf("No mobile number has been set") != -1)
    {
      msgText = convertBrToNewline(msgText);

      showAlert(getString(R.string.tips), msgText,
          android.R.drawable.ic_dialog_alert, new ReloadClickListener(this));
      return true;
    }
    return false;
  }

  private boolean isCertTabVisible() {
    Log.d("Coverage", "");
    return findViewById(R.id.auth_frame_cert).getVisibility() == View.VISIBLE;
  }

  private boolean handleOtherAuthFailure(AuthSession result)
  {
    return false;
  }

  /**
   * Puts the remembered user name on AuthManager, then submits type 10 with an empty Bundle.
   */
  private void submitUserNameOnly()
  {
    Bundle props = new Bundle();
    AuthManager.getInstance().userName = this.userName;
    submitAuth(AuthSession.create(10), props);
  }

  /**
   * Applies the pre-auth result passed in the "preAuthResult" extra. Without one, a LogoutTask is
   * run to fetch a new one.
   */
  private void loadPreAuthResult()
  {
    Bundle preAuthResult = this.getIntent().getBundleExtra(
        "preAuthResult");
    if (preAuthResult == null)
    {
      Log.d(TAG, "Pre-authentication result missing, " +
          "requesting for a new one.");
      new LogoutTask(this).execute();
    }
    else
    {
      Log.d(TAG, "Using pre-authentication result.");
      loadSavedState(preAuthResult);
    }
  }

  final void requestPreAuth()
  {
    new LogoutTask(this).execute();
  }

  private void updateAuthZoneVisibility()
  {
    findViewById(R.id.logo_frame).setVisibility(View.VISIBLE);
    if (AutologinActivity.autoLogin)
    {
      ((LinearLayout) findViewById(R.id.authZone)).setVisibility(View.GONE);
      findViewById(R.id.copyright_frame).setVisibility(View.VISIBLE);
    }
    else
    {
      ((LinearLayout) findViewById(R.id.authZone)).setVisibility(View.VISIBLE);
      findViewById(R.id.copyright_frame).setVisibility(View.GONE);
    }
  }

  /**
   * Password dialog for a later login step: OK hands both fields to AuthLoginClickListener, and
   * Cancel or back go to view-based listeners.
   */
  final void showPasswordDialog()
  {
    LayoutInflater factory = LayoutInflater.from(this);
    final View component = factory
        .inflate(R.layout.passauth_dialog, null);

    EditText edtUserName = (EditText) component.findViewById(R.id.passauth_dialog_edtUserName);
    EditText edtPassword = (EditText) component.findViewById(R.id.passauth_dialog_edtPassword);

    currentDialog = new AlertDialog.Builder(this).setTitle(R.string.pswd_auth_title)
        .setView(component).setCancelable(true)
        .setPositiveButton(R.string.ok,
            new AuthLoginClickListener(this, component, edtUserName, edtPassword))
        .setNegativeButton(R.string.cancel,
            new AuthViewClickListener(this, component))
        .setOnCancelListener(new AuthViewCancelListener(this, component)).create();

    currentDialog.show();
  }

  /**
   * Lets the user pick a certificate in a later step. With no file passing CertFileFilter3, it
   * shows an info alert with a refresh listener; otherwise it shows a list whose entries line up
   * by index with fileList.
   */
  private void showCertListDialog()
  {
    final File dataDir = getFilesDir();
    File[] fileList = dataDir.listFiles(new CertFileFilter3(this));

    if (fileList.length == 0)
    {
      showAlert(this.getText(R.string.info),
          this.getText(R.string.cert_auth_check_nocert),
          android.R.drawable.ic_dialog_info, new AuthRefreshClickListener(this));
    }
    else
    {
      String[] certNames = new String[fileList.length];
      for (int i = 0; i < certNames.length; ++i)
        certNames[i] = new CertEntry(fileList[i]).toString();

      currentDialog = new AlertDialog.Builder(this).setTitle(R.string.cert_auth_check)
          .setCancelable(true)
          .setItems(certNames, new CertChoiceListener(this, fileList, certNames))
          .setOnCancelListener(new AuthCancelListener2(this)).create();
      currentDialog.show();
    }
  }

  /**
   * PIN-key dialog for a later login step; OK hands the entered PIN to TextInputClickListener.
   */
  private void showDkeyDialog()
  {
    LayoutInflater factory = LayoutInflater.from(this);
    final View component = factory.inflate(R.layout.dkeyauth_dialog, null);

    EditText dkeyPin = (EditText) component.findViewById(R.id.dkeyauth_dialog_edtDKeyPin);

    currentDialog = new AlertDialog.Builder(this).setTitle(R.string.tab_DKey)
        .setView(component).setCancelable(true)
        .setPositiveButton(android.R.string.ok,
            new TextInputClickListener(this, component, dkeyPin))
        .setNegativeButton(android.R.string.cancel,
            new AuthDialogClickListener(this, component))
        .setOnCancelListener(new AuthCoverageCancelListener(this, component)).create();

    currentDialog.show();
  }

  /**
   * Cancels the SMS dialog if one was built, which fires its cancel listener.
   */
  final void cancelSmsDialog()
  {
    if (smsDialog != null)
      smsDialog.cancel();
  }

  private void showChallengeDialog()
  {
    LayoutInflater factory = LayoutInflater.from(this);

    final View component = factory.inflate(R.layout.chalauth_dialog, null);

    TextView txtNotice = (TextView) component.findViewById(R.id.chalauth_txtNotice);
    final EditText edtChallenge = (EditText) component.findViewById(R.id.chalauth_edtChallenge);

    // The server's challenge follows the localized notice with no separator.
    txtNotice.setText(getString(R.string.chall_auth_notice) + challenge);

    currentDialog = new AlertDialog.Builder(this).setTitle(R.string.chall_auth_title)
        .setView(component).setCancelable(true)
        .setPositiveButton(R.string.ok,
            new TextSubmitListener(this, component, edtChallenge))
        .setNegativeButton(R.string.cancel,
            new DismissClickListener(this, component))
        .setOnCancelListener(new DismissCancelListener(this, component)).create();

    currentDialog.show();
  }

  /**
   * Token-code dialog used by auth type 7 and after token binding.
   */
  private void showTokenDialog()
  {
    LayoutInflater factory = LayoutInflater.from(this);

    final View component = factory.inflate(R.layout.tokenauth_dialog, null);

    final EditText edtToken = (EditText) component.findViewById(R.id.tokenauth_edtToken);

    currentDialog = new AlertDialog.Builder(this).setTitle(R.string.token_auth_title)
        .setView(component).setCancelable(true)
        .setPositiveButton(R.string.ok,
            new PasswordSubmitListener(this, component, edtToken))
        .setNegativeButton(R.string.cancel,
            new DismissClickListener2(this, component))
        .setOnCancelListener(new DismissCancelListener2(this, component)).create();

    currentDialog.show();
  }

  /**
   * Auto login needs both the saved preference and the server switch. It clicks the login button,
   * which goes through the shared click listener.
   */
  private void autoLoginIfNeeded()
  {
    if (autoLogin && autoLoginEnabled)
    {
      boolean passwd = isPasswordTabVisible();
      findViewById(R.id.auth_btnLogin).performClick();
    }
  }

  /**
   * Persists the finished login and opens the resource list. A failed authorization posts message
   * 3 and saves nothing.
   */
  final void completeLogin()
  {
    SettingsStore settings = SettingsStore.getInstance();

    if (AuthManager.getInstance().isAuthorizationFailed())
    {
      Message msg = handler.obtainMessage(3);
      handler.sendMessage(msg);
      return;
    }

    // The previous saved user name goes into runtime settings before it is overwritten below.
    String lastUsername = (String) settings.getOrDefault(
        "settings.userName", "");
    settings.putRuntime("last_username",
        lastUsername);

    String host = (String) settings.getGlobal("global_host");
    String url = (String) settings.getGlobal("global_url");
    HttpConnect http = new HttpConnect();
    // The gateway's TWFID session cookie is saved with the host and URL, and the logout flag is
    // cleared, before saveSession runs.
    String twfid = http.getCookie(host, "TWFID");
    settings.put("twfid.twfid", twfid);
    settings.put("twfid.logout", false);
    Log.info("session", "set twfid");
    SettingsStore.twfidUpdated = true;
    settings.put("twfid.realLine", host);
    settings.put("twfid.host", url);

    settings.saveSession();
    String vpnAddress = (String) settings.getGlobal("global_url");

    // Password mode stores the encrypted password both as the general saved password and under the
    // per-address key that performLogin checks offline. Certificate mode stores the file's MD5
    // under the key useCertFile checks offline. PIN mode stores neither.
    if (authMode == 1)
    {
      settings.put("settings.userName", userName);
      settings.put("settings.password", PasswordCipher.encrypt(password));
      String last_password = "settings." + vpnAddress + "_password_" + userName;
      settings.put(last_password, PasswordCipher.encrypt(password));
    }
    else if (authMode == 0)
    {
      settings.put("settings.userName", userName);
      String last_cert = "settings." + vpnAddress + "_cert_" + userName;
      settings.put(last_cert, EsUtil.getFileMD5(new File(certPath)));
    }
    // The certificate fields, encrypted PIN and preferences are written whatever the mode; in
    // password mode certName and certPath hold what submitPasswordAuth set.
    settings.put("settings.certName", certName);
    settings.put("settings.certPath", certPath);
    settings.put("settings.certmd5", EsUtil.getFileMD5(new File(certPath)));
    settings.put("settings.dkeyPin", PasswordCipher.encrypt(dkeyPin));
    settings
        .put("settings.pwdSave", savePassword);
    settings.put("settings.autoLogin", autoLogin);
    settings.put("settings.startAuth",
        authMode);
    settings.put("settings.lastLoginTime",
        System.currentTimeMillis());
    // After commit the activity finishes, so back from the resource list does not return here.
    settings.commit();

    Intent intent = new Intent(this, ResourceTabActivity.class);

    startActivity(intent);
    finish();
  }

  /**
   * Copies localized time-recheck messages into AuthManager's static fields, so code that only
   * sees AuthManager can show them.
   */
  private void initAuthErrorMessages()
  {
    AuthManager.timeRecheckErrorMsg = getString(R.string.authorization_timereheck_error);
    AuthManager.timeRecheckFreezeMsg = getString(R.string.authorization_timereheck_freize);
    AuthManager.timeRecheckRankErrorMsg = getString(R.string.authorization_timereheck_rank_error);
    AuthManager.timeRecheckIllegalMsg = getString(R.string.authorization_timereheck_illegal);
    AuthManager.timeRecheckParamErrorMsg = getString(R.string.authorization_timereheck_paraerror);
    AuthManager.timeRecheckUnknownMsg = getString(R.string.authorization_timereheck_unkown);
    AuthManager.timeRecheckRandomMsg = getString(R.string.authorization_timereheck_random);

    AuthManager.timeRecheckFakeNetErrorMsg = getString(R.string.authorization_timereheck_fake_net_error);
  }

  /**
   * Request 0 is device-admin activation: RESULT_OK starts the MDM service and posts message 4,
   * anything else posts message 3. Request 1 reloads the certificate list without reselecting.
   * Request 3 is token binding and opens the token dialog on success.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    case 0:
    {
      Message msg;

      if (resultCode == RESULT_OK)
      {
        MdmRegister.startMdmService(getApplicationContext());
        msg = new Message();
        msg.what = 4;
        handler.sendMessage(msg);

      }
      else
      {
        msg = new Message();
        msg.what = 3;
        handler.sendMessage(msg);
      }
      break;
    }
    case 1:
    {
      if (resultCode == RESULT_OK)
        loadCertList(false);
      break;
    }
    case 3:
    {
      if (resultCode == RESULT_OK) {
        showTokenDialog();
        totpBound = true;
      }
      break;
    }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // After a crash or a process restart, saved state is dropped by passing null, the welcome
    // activity opens, and setup stops before any layout is set.
    if (ClientService.getInstance().isCrashed()
        || PasswordCipher.isProcessRestarted())
    {
      super.onCreate(null);
      Log.warn(TAG, "EC has crash. so restart");
      ProcessUtils.openWelcomeActivity(this);
      return;
    }

    super.onCreate(savedInstanceState);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      this.setTheme(android.R.style.Theme_Material_NoActionBar);
    }

    MdmConfig.initConfig(this.getApplicationContext());

    bgDrawable = ConnectActivity.getBackgroundDrawable();

    getWindow().setBackgroundDrawable(bgDrawable);
    setContentView(R.layout.password_auth);

    offlineMode = SettingsStore.getInstance().isOfflineMode();

    // Created in the open state.
    authLock = new ConditionVariable(true);
    pendingAuthType = -1;
    preAuthLoaded = false;

    SettingsStore settings = SettingsStore.getInstance();

    userName = (String) settings.getOrDefault("settings.userName", "");

    certName = (String) settings.get("settings.certName");
    certPath = (String) settings.getOrDefault("settings.certPath", "");
    // The casts require these settings to hold a Boolean and an Integer; a value of another type
    // throws ClassCastException.
    savePassword = (Boolean) settings.getOrDefault("settings.pwdSave", false);
    autoLogin = (Boolean) settings.getOrDefault("settings.autoLogin", false);
    authMode = (Integer) settings.getOrDefault("settings.startAuth",
        1);
    // Saved password and PIN are decrypted only when saving is on and the client is online.
    // Otherwise the password field starts empty and dkeyPin stays null.
    if (savePassword && !offlineMode)
    {
      password = (String) settings.get("settings.password");
      if (password == null)
        password = "";
      else
        password = PasswordCipher.decrypt(password);
      dkeyPin = (String) settings.get("settings.dkeyPin");
      if (dkeyPin == null)
      {
        dkeyPin = "";
      }
      else
      {
        dkeyPin = PasswordCipher.decrypt(dkeyPin);
      }
    }
    else
    {
      password = "";
    }

    ((CheckBox) findViewById(R.id.auth_chkSavePassword)).setChecked(savePassword);
    ((CheckBox) findViewById(R.id.auth_chkAutoLogin)).setChecked(autoLogin);

    ((CheckBox) findViewById(R.id.auth_chkAutoLogin)).setChecked(autoLogin);
    
    KeyEnterListener listener = new KeyEnterListener(this);

    EditText edtPassword = (EditText) findViewById(R.id.passauth_edtPassword);
    EditText edtUserName = (EditText) findViewById(R.id.passauth_edtUserName);

    // A saved anonymous login does not prefill "Anonymous" as the user name.
    if (userName.equals("Anonymous"))
    {
      edtUserName.setText("");
    }
    else
    {
      edtUserName.setText(userName);
    }

    edtPassword.setText(password);

    EditText edtDkeyPin = (EditText) findViewById(R.id.dkeyauth_edtpin);
    edtDkeyPin.setText(dkeyPin);
    edtPassword.setOnKeyListener(listener);
    edtDkeyPin.setOnKeyListener(listener);

    edtPassword.setOnFocusChangeListener(new FocusChangeListener(this));
    edtPassword.setOnClickListener(new PasswordEditClickListener(this));

    ViewClickListener clickListener = new ViewClickListener(this);
    anonymousButton = findViewById(R.id.auth_btnLoginAnonymous);
    findViewById(R.id.auth_btnLogin).setOnClickListener(clickListener);
    anonymousButton.setOnClickListener(clickListener);
    Button btnLogin = (Button) findViewById(R.id.auth_btnLogin);
    btnLogin.setOnClickListener(clickListener);
    // The login button label shows whether the offline local check will be used.
    btnLogin.setText(offlineMode ? R.string.offline_login : R.string.auth_login);

    findViewById(R.id.certauth_btnManage).setOnClickListener(
        new CertFileBrowseListener(this));

    ViewIdClickListener tabClickListener = new ViewIdClickListener(this);
    findViewById(R.id.auth_btnToPasswordAuth).setOnClickListener(tabClickListener);
    findViewById(R.id.auth_btnToCertAuth).setOnClickListener(tabClickListener);
    findViewById(R.id.auth_btnToDkeyAuth).setOnClickListener(tabClickListener);

    ((Spinner) findViewById(R.id.certauth_cmbCertName))
        .setOnItemSelectedListener(new CertSelectListener());

    ((CheckBox) findViewById(R.id.auth_chkSavePassword))
        .setOnCheckedChangeListener(new SavePasswordCheckListener(this));

    ((CheckBox) findViewById(R.id.auth_chkAutoLogin))
        .setOnCheckedChangeListener(new AutoLoginCheckListener(this));

    // Restores the last used certificate into the spinner before a tab is chosen.
    loadCertList(true);
    // Password-only clients grey out and disable the certificate and PIN tabs and always open the
    // password frame, whatever authMode was saved.
    if (ClientService.getInstance().isPasswordAuthOnly()) {
      Button certButton = (Button) findViewById(R.id.auth_btnToCertAuth);
      Button dkeyButton = (Button) findViewById(R.id.auth_btnToDkeyAuth);
      certButton.setTextColor(getResources().getColor(R.color.ui_disable_font));
      dkeyButton.setTextColor(getResources().getColor(R.color.ui_disable_font));
      certButton.setClickable(false);
      dkeyButton.setClickable(false);

      findViewById(R.id.auth_frame_password).setVisibility(View.VISIBLE);
      findViewById(R.id.auth_frame_dkey).setVisibility(View.GONE);
      findViewById(R.id.auth_frame_cert).setVisibility(View.GONE);
    } else if (authMode == 5)
    {
      Log.d("Coverage", "");
      
      findViewById(R.id.auth_frame_password).setVisibility(View.GONE);
      findViewById(R.id.auth_frame_dkey).setVisibility(View.VISIBLE);
      findViewById(R.id.auth_frame_cert).setVisibility(View.GONE);
    }
    else if (authMode == 0)
    {
      Log.d("Coverage", "");
      findViewById(R.id.auth_frame_password).setVisibility(View.GONE);
      findViewById(R.id.auth_frame_dkey).setVisibility(View.GONE);
      findViewById(R.id.auth_frame_cert).setVisibility(View.VISIBLE);
    }
    else
    {
      Log.d("Coverage", "");
      findViewById(R.id.auth_frame_password).setVisibility(View.VISIBLE);
      findViewById(R.id.auth_frame_dkey).setVisibility(View.GONE);
      findViewById(R.id.auth_frame_cert).setVisibility(View.GONE);
    }

    updateAuthZoneVisibility();
    initAuthErrorMessages();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.pre_login_menu, menu);
    return true;
  };

  /**
   * Cancels the running auth task and releases the background and logo set in onCreate and
   * onStart.
   */
  @Override
  protected void onDestroy()
  {
    if (authTask != null)
      authTask.cancel(true);
    authTask = null;

    if (bgDrawable != null)
      bgDrawable.setCallback(null);
    bgDrawable = null;

    logoImage.destroyDrawingCache();
    logoImage = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle item selection
    Intent intent;
    switch (item.getItemId())
    {
    case R.id.menu_prelogin_about:
      intent = new Intent(this, AboutActivity.class);
      break;
    // Exit returns to ConnectActivity, clearing the activities above it and flagging the return
    // with "Activity-Cancel".
    case R.id.menu_prelogin_exit:
      intent = new Intent(this, ConnectActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
          Intent.FLAG_ACTIVITY_CLEAR_TOP);

      intent.putExtra("Activity-Cancel", true);
      break;
    default:
      return super.onOptionsItemSelected(item);
    }
    startActivity(intent);
    return true;
  }

  /**
   * During auto login the activity leaves with no transition animation.
   */
  @Override
  protected void onPause()
  {
    if (AutologinActivity.autoLogin)
    {
      overridePendingTransition(0, 0);
    }
    super.onPause();
  }

  /**
   * Request 7: if any permission is denied, a toast names the app and the failed storage setup. An
   * empty result array counts as granted and shows nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    if (requestCode == 7) {
      boolean result = true;
      String msg;
      for (int i = 0; i < grantResults.length; i ++) {
        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
          result = false;
          break;
        }
      }
      if (!result) {
        String appName = getString(R.string.app_name);
        msg = getString(R.string.init_device_id_storage_failed_message, appName);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Rebuilds the progress dialog for a pending session, loads pre-auth data once when online, and
   * replays a pending auto login.
   */
  @Override
  protected void onResume()
  {
    super.onResume();

    updateAuthZoneVisibility();

    progressDialog = new ProgressDialog(this);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setTitle("");

    if (pendingAuth != null)
    {
      // Type -1 and type-11 sessions cannot be cancelled from the progress dialog; other types
      // can, through AuthCancelListener.
      if (pendingAuth.getAuthType() == -1)
      {
        progressDialog.setMessage(getString(R.string.waiting));
        progressDialog.setCancelable(false);
      }
      else if (pendingAuth.getAuthType() == 11) {
        progressDialog.setMessage(getString(R.string.dingtalk_auth));
        progressDialog.setCancelable(false);
      } else {
        progressDialog.setMessage(getString(R.string.waiting));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new AuthCancelListener(this));
      }

      progressDialog.show();
    }

    // Offline mode never loads pre-auth data and always shows the password tab.
    if (!preAuthLoaded && !offlineMode)
    {
      loadPreAuthResult();
    }
    else if (offlineMode)
    {
      switchAuthTab(R.id.auth_btnToPasswordAuth);
    }

    // A pending auto login from the auto or connect origin prefills the fields. The origin is then
    // set to FromAuth so later resumes skip this block, and either the stored login code is
    // submitted or a normal password login runs.
    if (getIntent() != null && AutologinActivity.hasPendingLogin
        && (AutologinActivity.loginSource == AutoLoginOrigin.FromAuto
        || AutologinActivity.loginSource == AutoLoginOrigin.FromCon))
    {
      EditText edtUserName = (EditText) findViewById(R.id.passauth_edtUserName);
      EditText edtPassword = (EditText) findViewById(R.id.passauth_edtPassword);

      if (AutologinActivity.pathUserName != null)
      {
        edtUserName.setText(AutologinActivity.pathUserName);
      }

      if (AutologinActivity.pathPassword != null)
        edtPassword.setText(AutologinActivity.pathPassword);
      AutologinActivity.loginSource = AutoLoginOrigin.FromAuth;

      if (AutologinActivity.loginCode != null && AutologinActivity.autoLogin)
      {
        submitAuthCode(AutologinActivity.loginCode);
      }
      else
      {
        performLogin(this.findViewById(R.id.auth_btnLogin));
      }
    }

    // Dismisses and drops the certificate permission tip on every resume. showCertPermissionTip
    // then creates a fresh one.
    dismissCertPermissionTip();
  }

  /**
   * Loads the custom logo here because onDestroy releases it; a dialog still showing is laid out
   * again.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    logoImage = (ImageView) findViewById(R.id.logo_image);
    ConnectActivity.loadCustomLogo(this, logoImage);

    if (currentDialog != null && currentDialog.isShowing())
      currentDialog.getWindow().getDecorView().requestLayout();
  }
}
