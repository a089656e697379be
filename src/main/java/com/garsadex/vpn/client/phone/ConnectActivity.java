/*
 * Runs the pre-login screen of a VPN client. The user enters or picks a server address here, and
 * the screen checks the network, runtime permissions and disclaimer agreement, then resolves the
 * chosen line and hands off toward authentication. On resume, a disclaimer popup blocks everything
 * until it is agreed; after that, runStartupChecks sets up device-id storage and then either
 * requests ungranted permissions or goes straight to initAndProceed, which schedules or runs
 * autoConnectIfNeeded. startConnect shows a progress dialog and starts a LineConnector whose
 * callbacks, onSelectLineSuccess and onSelectLineFailed, report back here. A successful line
 * stores host values in SettingsStore and starts an update check. Dialogs are platform managed
 * dialogs keyed by int ids, built in onCreateDialog and refreshed in onPrepareDialog, and several
 * static fields outlive a single instance.
 */
package com.garsadex.vpn.client.phone;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.vpn.VpnState;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.connection.VpnConnectionManager;
import com.garsadex.vpn.client.phone.resource.BaseActivity;
import com.garsadex.vpn.client.phone.utils.ProcessUtils;
import com.garsadex.vpn.client.phone.utils.ResultCallback;
import com.garsadex.vpn.client.phone.utils.SignatureValidator;
import com.garsadex.vpn.client.service.auth.AuthDeviceManager;
import com.garsadex.vpn.client.service.auth.AuthManager;
import com.garsadex.vpn.client.service.auth.AuthNativesManager;
import com.garsadex.vpn.client.service.auth.MacMd5Helper;
import com.garsadex.vpn.client.service.auth.PrivateDeviceIdStorage;
import com.garsadex.vpn.client.service.auth.SharedDeviceIdStorage;
import com.garsadex.vpn.client.service.line.LineConnector;
import com.garsadex.vpn.client.service.line.LineSelectListener;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.service.utils.ui.SvpnNotification;
import com.garsadex.vpn.client.service.utils.ui.UiUtil;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

public class ConnectActivity extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener, LineSelectListener
{
	/**
	 * Log tag used by the Log calls in this class.
	 */
	private static final String TAG = "ConnectActivity";

	/**
	 * Ids for showDialog; each one has its own case in onCreateDialog, and some also have a case
	 * in onPrepareDialog.
	 */
	private static final int CHECK_UPDATE_DLG = 1;
	private static final int CONNECT_ERROR_DLG = 2;
	private static final int ERROR_EXIT_DIALOG = 3;
	private static final int ERROR_VERSION_DIALOG = 4;
	private static final int CONNECT_FAIL_DIALOG = 5;
	private static final int STARTCONNECT_BACKBUTTON_WIFISETTING = 6;
	private static final int STARTCONNECT_NOWIFI_HINT_SHOW = 7;
	private static final int SELECT_CONVENIENT_ADDRESS_DIALOG = 8;
	private static final int SDCARD_UNEXIST_DLG = 9;
	private static final int CONNECT_PROGRESS_DIALOG = 10;
	private static final int ERROR_ADDRESS_DIALOG = 11;
	private static final int ERROR_TYPE_CHANGED = 12;

	/**
	 * Request code passed to requestPermissions. onRequestPermissionsResult handles only results
	 * carrying this code and passes the others to super. It shares the value 6 with a dialog id,
	 * but the two are used by separate APIs.
	 */
	private static final int PERMISSION_REQUEST_CODE = 6;

	/**
	 * Combined with PREF_NOWIFIHINT_TAG, this forms the key "WelcomeActivity.noWifiHint" in this
	 * activity's private preferences.
	 */
	private static final String PREFTAG = "WelcomeActivity";
	private static final String PREF_NOWIFIHINT_TAG = ".noWifiHint";
	/**
	 * Key in the default shared preferences that holds the millisecond time stored when
	 * createShortcut last went through.
	 */
	private static final String PREF_INSTALL_KEY = "install_key";
	/**
	 * Static, so it keeps its value across instances. initViews sets it to the first saved
	 * address, and autoConnectIfNeeded clicks connect on its own only when it is non-null.
	 */
	private static String userEnteredUrl = null;
	/**
	 * Static and true until the first autoConnectIfNeeded call clears it, which limits the
	 * automatic connect to once per process. initAndProceed also reads it to choose between a
	 * delayed call and an immediate one.
	 */
	private static boolean autoConnect = true;
    /**
     * Model names matched case-insensitively as substrings of Build.MODEL by isUnlistedModel; a
     * match skips shortcut creation in onCreate.
     */
    private static final String[] BRAND_LIST = new String[]{
            "MI-ONE",
    };
	/**
	 * Set by checkNetworkType from the active network. networkSubtype is read again in
	 * onPrepareDialog to label the no-Wi-Fi hint.
	 */
	private int networkType;
	private int networkSubtype;
	/**
	 * Saved VPN addresses loaded from SettingsStore in initViews; element 0 becomes the initial
	 * editor text.
	 */
	ArrayList vpnAddressList;
	/**
	 * Maps a permission name to its readable reason. The keys are the permissions to request, and
	 * LinkedHashMap keeps them in insertion order for the rationale text.
	 */
	private final Map permissionDescriptions = new LinkedHashMap();

	/**
	 * Guards startAuthActivity and goToAuthDirectly against opening AuthActivity twice; onResume
	 * clears it.
	 */
	private boolean authStarted;
	/**
	 * True from requestPermissionsWithCallback until initAndProceed. Together with
	 * permissionsRequested, it keeps runStartupChecks from restarting the permission flow on each
	 * resume.
	 */
	private boolean permissionRequesting = false;

	/**
	 * 权限是否已经请求过
	 */
	private boolean permissionsRequested = false;

	/**
	 * Last dialog that went through onPrepareDialog; onStart asks for a fresh layout of it if it
	 * is still showing.
	 */
	private Dialog currentDialog = null;
	private Button connectButton = null;
	LineConnector lineConnector = null;
	EditText hostEditor = null;
	ImageView logoImage = null;
	/**
	 * Background task that onCancel cancels without interrupting and onDestroy cancels with
	 * interrupt.
	 */
	AsyncTask pendingTask = null;
	/**
	 * Static and exposed through getBackgroundDrawable; set in onCreate and cleared in onDestroy.
	 */
	private static Drawable backgroundDrawable = null;
	/**
	 * Extras bundle that startAuthActivity forwards to AuthActivity under "preAuthResult".
	 */
	Bundle preAuthResult = null;
	/**
	 * Set in requestPermissionsWithCallback. onRequestPermissionsResult reports to it and does
	 * nothing while it is null.
	 */
	private ResultCallback permissionCallback;
	/**
	 * Runs ConnectRefreshTask once, 2000 ms after initAndProceed; cancelled in onDestroy.
	 */
	private Timer timer = null;

	/**
	 * Disclaimer popup. While it shows, dispatchTouchEvent drops touches to the activity and
	 * showAgreementPopup will not open a second one.
	 */
	PopupWindow popupWindow;
	private TextView cancelView;
	private TextView agreeView;
    Context activityContext = null;

	/**
	 * 获取当前网络
	 *
	 */
	final void checkNetworkType()
	{
		final NetworkInfo info;

		// A null result means there is no active network. That case and a disconnected network
		// both lead to the network-check dialog.
		info = ((ConnectivityManager)getSystemService("connectivity")).getActiveNetworkInfo();

		if ((info != null) && info.isConnected())
		{
			networkType = info.getType();
			networkSubtype = info.getSubtype();

			// This label is used only in the log line. Mobile networks default to "3G", and only
			// the GPRS and EDGE subtypes are logged as "2G".
			String strHint = " (3G)";

			if (networkType == ConnectivityManager.TYPE_WIFI)
			{
				Log.i(TAG, "Detected network type: Wifi.");
				autoConnectIfNeeded();
			} else
			{
				if ((networkSubtype == TelephonyManager.NETWORK_TYPE_GPRS)
						|| networkSubtype == TelephonyManager.NETWORK_TYPE_EDGE)
				{
					strHint = " (2G)";
				}

				Log.i(TAG, "Detected network type: " + info.getSubtypeName() + strHint);

				// Once the "no more hints" flag is stored in private preferences, mobile networks
				// skip the hint dialog and connect just as Wi-Fi does.
				final SharedPreferences settings = getPreferences(MODE_PRIVATE);

				if (!settings.getBoolean(PREFTAG + PREF_NOWIFIHINT_TAG, false))
				{
					showDialog(STARTCONNECT_NOWIFI_HINT_SHOW);
				}
				else
				{
					autoConnectIfNeeded();
				}
			}

			return;
		} else
		{
			Log.i(TAG, "Detected network type: None.");
			showDialog(STARTCONNECT_BACKBUTTON_WIFISETTING);
		}
	}
	
	/**
	 * 断开PPTP连接
	 *
	 */
	final void disconnectPptp()
	{
		VpnConnectionManager cm = VpnConnectionManager.getInstance();
		VpnState state = cm.getState();
		Log.i(TAG, "Detected PPTP status: " + state);
		// Only the CONNECTED state triggers a disconnect; any other state is left as it is.
		if (state == VpnState.CONNECTED)
		{
			Log.i(TAG, "Disconnecting PPTP.");
			cm.disconnect();
		}
	}

	/**
	 * 尝试自动连接
	 *
	 */
	final void autoConnectIfNeeded()
	{
		findViewById(R.id.logo_frame).setVisibility(View.VISIBLE);

		if (AutologinActivity.autoLogin)
		{
			findViewById(R.id.copyright_frame).setVisibility(View.VISIBLE);
			findViewById(R.id.connect_frame).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.copyright_frame).setVisibility(View.GONE);
			findViewById(R.id.connect_frame).setVisibility(View.VISIBLE);
		}
		if(getIntent() != null)
		{
			Log.i(TAG, "autologinActivity auto boot value is " + AutologinActivity.hasPendingLogin);
			String writeBackAddr = AutologinActivity.serverAddress;

			// A login handed over by AutologinActivity takes priority. Its address is written into
			// the editor and connected at once, and loginSource becomes FromCon so the same
			// pending login is not replayed later. The early return also leaves autoConnect set.
			if(((writeBackAddr != null) && AutologinActivity.hasPendingLogin)
					&& (AutologinActivity.loginSource == AutoLoginOrigin.FromAuto))
			{
				hostEditor.setText(writeBackAddr);
				AutologinActivity.loginSource = AutoLoginOrigin.FromCon;
				startConnect();
				return;
			}
		}
		if (autoConnect && userEnteredUrl != null)
		{
			// performClick goes through onClick to startConnect, the same path as a user tap. It
			// is skipped until the disclaimer is agreed.
			final boolean canAutoConnect = ProcessUtils.isDisclaimerAgreed();

			if (canAutoConnect)
			{
				Log.i(TAG, "自动连接 and userEnterURL is:" + userEnteredUrl);
				findViewById(R.id.connect_btnConnect).performClick();
			}
		}

		// Cleared after the first call whether or not a connect happened.
		if (autoConnect)
		{
			autoConnect = false;
		}
	}

	/**
	 * 询问升级
	 */
	final void showUpdateDialog()
	{
		showDialog(CHECK_UPDATE_DLG);
	}

    /**
     * 清空权限列表
     */
	private void clearPermissionDescriptions()
	{
		permissionDescriptions.clear();
	}

    /**
     * 申请权限
     */
	private void requestNeededPermissions()
    {
        // Only permissions that are not yet granted are requested. An empty result skips the
        // dialog and calls initAndProceed directly.
        final List expected = new ArrayList(permissionDescriptions.keySet());
        final List requestable = filterUngrantedPermissions(expected);
        if(!requestable.isEmpty())
        {
            Log.i(TAG, "shouldRequestPermissions: true");
            final String description = getString(R.string.request_permission_necessary_text, getString(R.string.app_name));
            requestPermissionsWithCallback(description, requestable, new ConnectCallbackAdapter(this));
        }
        else
        {
            initAndProceed();
        }
    }

	/**
	 * 关闭客户端
	 */
	final void exitApp()
	{
		// Ends the whole process, not only this activity.
		System.exit(0);
	}

    /**
     * 获取背景图片
     * @return 背景图片
     */
	public static Drawable getBackgroundDrawable()
	{
		return backgroundDrawable;
	}

    /**
     * 过滤没有授权的权限
     * @param expected 希望获取到的权限
     * @return 没有授权的权限
     */
	@SuppressLint("NewApi")
	private List filterUngrantedPermissions(List expected)
    {
        final List rejected = new ArrayList();
        // Before Android 6.0, or when the app targets an older SDK, permissions are granted at
        // install time, so nothing is reported as missing.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return rejected;
        }

        if(getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M)
        {
            return rejected;
        }

        final Iterator it = expected.iterator();
        while(it.hasNext())
        {
            String permission = (String)it.next();
            // Example: expected [A, B] with only A granted returns [B].
            if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                rejected.add(permission);
            }
        }
        return rejected;
    }

	/**
	 * 设置Activity透明度
	 * @param bgAlpha activity的透明度
	 */
	void setWindowAlpha(float bgAlpha)
	{
		WindowManager.LayoutParams lp = getWindow().getAttributes();

		// With 0.5 from showPopupWindow, the activity window is dimmed behind the popup;
		// FLAG_DIM_BEHIND is added along with the alpha.
		lp.alpha = bgAlpha;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setAttributes(lp);
	}

	/**
	 * 将dialog填充为地址列表
	 * @param dialog 当前dialog
	 */
	private void fillVpnAddressList(Dialog dialog)
	{
		ListView ls = (ListView)dialog.findViewById(R.id.list);

		// A new adapter is set on every prepare, so the list shows the addresses as they are when
		// the dialog opens.
		ls.setAdapter(new VpnAddressAdapter(this));
	}

    /**
     * 显示用户协议
     * @param activity 当前Activity
     */
	void showAgreementPopup(final Context activity)
	{
		// The early return keeps repeated onResume calls from stacking popups.
		if(popupWindow != null && popupWindow.isShowing())
		{
			return;
		}
		final View inflate = LayoutInflater.from(activity).inflate(R.layout.pop_phone, null);
		View mRootView = findViewById(R.id.root_main);
		TextView introduce = (TextView)inflate.findViewById(R.id.introduce);
		cancelView = (TextView)inflate.findViewById(R.id.cancel);
		agreeView = (TextView)inflate.findViewById(R.id.agree);
		String user_agreenment = getResources().getString(R.string.user_agreenment);
		String privacy_policy = getResources().getString(R.string.privacy_policy);
		// The template gets the agreement and policy names filled in; the spans below find those
		// names by searching the finished text.
		SpannableString styledText = new SpannableString(String.format(getResources().getString(R.string.disclarmer_content), user_agreenment, privacy_policy));
		// Bold styling is skipped in plain style. Otherwise the policy name is bolded at its first
		// occurrence and at the next one after it.
		if(!PasswordCipher.isPlainStyle())
		{
			String gotoPhone = getResources().getString(R.string.go_out);
			int start0 = styledText.toString().indexOf(user_agreenment);
			styledText.setSpan(new StyleSpan(Typeface.BOLD), start0, start0 + user_agreenment.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			int start1 = styledText.toString().indexOf(privacy_policy);
			styledText.setSpan(new StyleSpan(Typeface.BOLD), start1, start1 + privacy_policy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			int start3 = styledText.toString().indexOf(privacy_policy, start1 + 1);
			styledText.setSpan(new StyleSpan(Typeface.BOLD), start3, start3 + privacy_policy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			int start2 = styledText.toString().indexOf(gotoPhone);
			styledText.setSpan(new StyleSpan(Typeface.BOLD), start2, start2 + gotoPhone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// Clickable spans go on the last occurrence of each name, so a name that appears twice
		// gets its link on the later copy.
		int start2 = styledText.toString().lastIndexOf(user_agreenment);
		styledText.setSpan(new UserAgreementSpan(this), start2, start2 + user_agreenment.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		int start3 = styledText.toString().lastIndexOf(privacy_policy);
		styledText.setSpan(new PrivacyPolicySpan(this), start3, start3 + privacy_policy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		introduce.append(styledText);
		// LinkMovementMethod is what lets the clickable spans react to taps, and the transparent
		// highlight hides the tap color.
		introduce.setMovementMethod(LinkMovementMethod.getInstance());
		introduce.setHighlightColor(Color.TRANSPARENT);
		cancelView.setOnClickListener(new DisclaimerDeclineListener(this));
		agreeView.setOnClickListener(new DisclaimerAcceptListener(this));
		// The popup is centered over the root view and kept in popupWindow, so later calls,
		// onDestroy and dispatchTouchEvent can see it.
		popupWindow = showPopupWindow(DeviceLayout.PHONE, inflate, mRootView);
	}

    /**
     * 加载自定义Logo
     * @param context 当前上下文
     * @param logoImage 显示logo的imageView
     */
	@SuppressLint("SdCardPath")
	static public void loadCustomLogo(Context context, ImageView logoImage)
	{
		final String LOGO_NAME = "logoCustom.png";
		final String LOGOMD5_NAME = "logoMd5";
		final String LOGO_CUSTOM = "logoCustom";
		final String PREF_NAME = "CustomLogo";
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		// The stored flag picks the source: false shows the bundled logo, and true decodes
		// logoCustom.png from app-private files.
		boolean isLogoCustom = settings.getBoolean(LOGO_CUSTOM, false);

		if (!isLogoCustom)
		{
			logoImage.setImageDrawable(logoImage.getResources().getDrawable(R.drawable.logo));
		} else
		{
			try
			{
				InputStream in = context.openFileInput(LOGO_NAME);
				try
				{
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					logoImage.setImageBitmap(bitmap);
				}
				finally
				{
					// Closing in finally releases the stream even when decoding throws.
					in.close();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				// Any failure clears the stored MD5 value and the custom flag, so later calls go
				// straight to the bundled logo instead of retrying the file.
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(LOGOMD5_NAME, "");
				editor.putBoolean(LOGO_CUSTOM, false);
				editor.apply();
				logoImage.setImageDrawable(logoImage.getResources().getDrawable(R.drawable.logo));
				Log.e(TAG, "custom logo: logoImage file not found.");
			}
		}
	}

    /**
     * 将光标移动到最后
     */
	private void moveCursorToEnd(EditText editor)
	{
		final Editable ed = editor.getText();

		// Setting the selection to the text length puts the caret after the last character; empty
		// text gives position 0.
		Selection.setSelection(ed, ed.length());
	}

    /**
     * 关闭顶层的Popup
     * @param popupWindow 最上层的Popup
     */
	void dismissPopup(PopupWindow popupWindow)
	{
		if((popupWindow != null) && popupWindow.isShowing())
		{
			popupWindow.dismiss();
		}
	}

    /**
     * 打开免责声明
     * @param type 免责声明的类型
     */
	void openDisclaimer(DisclaimerType type)
	{
		final Intent intent = new Intent(this, DisclaimerActivity.class);
		// The enum is passed as a Serializable extra under "LOAD_TYPE".
		intent.putExtra("LOAD_TYPE", type);
		startActivity(intent);
	}

    /**
     * 显示申请权限的原因
     * @param description 权限申请描述
     * @param permissions 权限内容
     */
	private void showPermissionRationale(String description, List permissions)
    {
        final StringBuilder message = new StringBuilder(description);
        Iterator it = permissions.iterator();
        while(it.hasNext())
        {
            final String p = (String)it.next();
            // Example: description D and permissions [A, B] build "D", then "- reason for A", then
            // "- reason for B", each on its own line.
            message.append("\n- ");
            message.append((String)permissionDescriptions.get(p));
        }
        // The dialog cannot be cancelled, so the positive button, whose listener receives the
        // permission list, is the only way out.
        new AlertDialog.Builder(this).setTitle(R.string.request_permission_title)
                .setMessage(message.toString())
                .setPositiveButton(R.string.request_permission_go_text, new ServerListSelectListener(this, permissions))
                .setCancelable(false)
                .show();
    }

    /**
     * 申请权限的回调入口
     * @param description 权限申请描述
     * @param permissions 权限
     * @param cb 回调对象
     */
	private void requestPermissionsWithCallback(String description, List permissions, ResultCallback cb)
    {
        Log.i(TAG, "requestPermissions");
        // Both flags are set before the dialog shows. permissionsRequested is never reset in this
        // class, so runStartupChecks starts the flow at most once per instance.
        permissionRequesting = true;
        permissionsRequested = true;
        permissionCallback = cb;
        showPermissionRationale(description, permissions);
    }

    /**
     * 启动后台线程
     */
    void startBackgroundCheck(int dialogId)
    {
        // Each call starts a new thread and hands the dialog id to it.
        new ConnectThread(this,dialogId).start();
    }

    /**
     * 设置等待对话框
     */
    private void setConnectingMessage(Dialog dialog)
    {
        // The message is the trimmed address, a newline and the connecting text, rebuilt on every
        // prepare.
        String line = hostEditor.getText().toString().trim() + "\n" + getString(R.string.connecting);
        ((ProgressDialog)dialog).setMessage(line);
    }

    /**
     * 申请权限
     * @param permissions 权限列表
     */
	@SuppressLint("NewApi")
	void requestPermissionList(List permissions)
    {
        // Converts the list to the String array that requestPermissions takes; results come back
        // to onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
        final String[] permissionArray = new String[permissions.size()];
        permissions.toArray(permissionArray);
        requestPermissions(permissionArray, PERMISSION_REQUEST_CODE);
    }

    /**
     * 创建连接错误对话框
     * @return 创建后的对话框
     */
    private Dialog createConnectErrorDialog(int message)
    {
        // The negative button is the offline-visit action, and the positive button only closes the
        // dialog.
        return new AlertDialog.Builder(this)
                .setTitle(R.string.connect_error_conn_fail)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(message)
                .setNegativeButton(R.string.offline_visit, new ConnectRetryListener(this))
                .setPositiveButton(R.string.close, null).create();
    }

    /**
     * 创建连接重试对话框
     * @return 创建后的对话框
     */
    private Dialog createConnectErrorRetryDialog(int message)
    {
        // Auto-login variant: one button continues through ConnectActionListener, the other goes
        // through AutoLoginDisableListener.
        return new AlertDialog.Builder(this)
                .setTitle(R.string.connect_error_conn_fail)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(message)
                .setNegativeButton(R.string.connect_error_dingtalk_conn_goon, new ConnectActionListener(this))
                .setPositiveButton(R.string.connect_error_dingtalk_conn_goback, new AutoLoginDisableListener(this))
                .create();
    }

    /**
     * 弹出用户协议
     */
    private void postAgreementPopup()
    {
        ImageView logoImage = (ImageView) findViewById(R.id.logo_image);
        // Posting to the logo view delays the popup until that view is attached and laid out, so
        // showAtLocation has a window to anchor to.
        logoImage.post(new OpenPopupRunnable(this));
    }

    // 签名或安装校验失败时延迟退出
    private void showNotInstalledDialog()
    {
        // Exit is scheduled when either the signature check or the package check fails, after a
        // random delay of 0 to 499 ms.
        if (!(SignatureValidator.isSignatureValid(this) && ProcessUtils.isPackageValid(this)))
        {
            final Random random = new Random();
            new android.os.Handler().postDelayed(new ExitAppRunnable(this), random.nextInt(500));
        }
    }

    // 当前机型不在列表中时返回true
    private boolean isUnlistedModel()
    {
        // Example: the model "MI-ONE Plus" lowercases to "mi-one plus", which contains "mi-one",
        // so false is returned.
        final String deviceModelName = Build.MODEL.toLowerCase();
        for(int i = 0;i < BRAND_LIST.length;i++)
        {
            if(deviceModelName.indexOf(BRAND_LIST[i].toLowerCase()) != -1)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Startup sequence once the disclaimer is agreed: the exit check, then device-id storage, then
     * the permission flow (only the first time). The logo frame is updated on every pass.
     */
    final void runStartupChecks()
    {
        showNotInstalledDialog();
        if (!initDeviceIdStorage())
        {
            showDeviceIdStorageError();
            return;
        }
        if (!permissionRequesting && !permissionsRequested)
        {
            // The connect button, left unclickable by initViews, becomes usable here just before
            // the permission flow starts.
            connectButton.setClickable(true);
            clearPermissionDescriptions();
            requestNeededPermissions();
        }
        showLogoFrame();
    }

    // 初始化设备标识存储系统
    private boolean initDeviceIdStorage()
    {
        AuthDeviceManager manager = AuthDeviceManager.getInstance();
        // An already-initialized manager skips setup, so repeated resumes do not initialize it
        // again.
        if (manager.isInitialized())
            return true;

        SharedDeviceIdStorage sds = SharedDeviceIdStorage.create(this.getApplicationContext());
        // A null shared storage is only logged and passed to init as is; this path also returns
        // true.
        if (sds == null)
            Log.e(TAG, "create SharedDeviceIdStorage failed");

        PrivateDeviceIdStorage pds = new PrivateDeviceIdStorage(this.getApplicationContext());
        manager.init(this.getApplicationContext(), pds, sds);

        return true;
    }

    /**
     * 设备标识存储初始化失败提示
     */
    private void showDeviceIdStorageError()
    {
        final int DEVICE_ID_DIALODG_MESSAGE_RESID = R.string.init_device_id_storage_failed_message;
        final int DEVICE_ID_GOTO_SETTING_MESSAGE_RESID  = R.string.init_device_id_confirm_permissions;

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        String message = getString(DEVICE_ID_DIALODG_MESSAGE_RESID, getString(R.string.app_name));
        // Not cancelable; the only button goes through PermissionSettingsListener.
        dlg.setCancelable(false);
        dlg.setTitle(R.string.init_device_id_storage_failed_title)
                .setMessage(message)
                .setPositiveButton(DEVICE_ID_GOTO_SETTING_MESSAGE_RESID, new PermissionSettingsListener(this));
        dlg.create().show();
    }

    /**
     * 权限检查完成后的初始化
     */
    final void initAndProceed()
    {
        permissionRequesting = false;
        // 初始化Mac MD5
        try
        {
            // A failure is logged and startup continues without it.
            MacMd5Helper.getInstance().init(getApplicationContext());
        }
        catch(Exception e)
        {
            Log.e(TAG, "init MacMd5 failed: " + e.getMessage());
        }
        if (autoConnect)
        {
            // While autoConnect is still set, the refresh task runs once after 2000 ms on the
            // timer's own thread; otherwise autoConnectIfNeeded runs now.
            final ConnectRefreshTask task = new ConnectRefreshTask(this); // 自动连接
            timer = new Timer();
            timer.schedule(task, 2000L);
        }
        else
        {
            autoConnectIfNeeded();
        }
    }

    // 初始化主页
    private void initViews()
    {
        vpnAddressList = SettingsStore.getInstance().getVpnAddressList();
        hostEditor = (EditText)findViewById(R.id.connect_edtVpnAddress);
        // With an empty saved list, the editor stays empty and userEnteredUrl keeps any earlier
        // static value.
        if (!vpnAddressList.isEmpty())
        {
            userEnteredUrl = (String)vpnAddressList.get(0);
            hostEditor.setText(userEnteredUrl);
        }
        hostEditor.setOnKeyListener(new EnterKeyListener(this));

        connectButton = (Button)findViewById(R.id.connect_btnConnect);
        connectButton.setOnClickListener(this);
        connectButton.setClickable(false); // 初始禁用连接按钮

        // Opens the saved-address picker dialog.
        findViewById(R.id.connect_cmbVpnAddress).setOnClickListener(new VpnAddressComboListener(this));
    }

    private void showLogoFrame()
    {
        findViewById(R.id.logo_frame).setVisibility(View.VISIBLE);
        if (AutologinActivity.autoLogin)
        {
            findViewById(R.id.copyright_frame).setVisibility(View.VISIBLE);
            findViewById(R.id.connect_frame).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.copyright_frame).setVisibility(View.GONE);
            findViewById(R.id.connect_frame).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 创建桌面快捷方式
     */
    private void createShortcut()
    {
        final long install_id = System.currentTimeMillis();
        final String SHORTCUT_ACTION = "com.android.launcher.action.INSTALL_SHORTCUT";
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        // The current time is the default, so on a first run the stored value equals now and the
        // shortcut is made. Later runs find an older value and return; for example, stored 1000
        // and now 5000 returns.
        long originInstallId = preference.getLong(ConnectActivity.PREF_INSTALL_KEY, install_id);
        if (originInstallId < install_id)
        {
            return;
        }
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong(PREF_INSTALL_KEY, install_id);
        editor.apply();
        // Create shortcut
        Intent shortcutintent = new Intent(SHORTCUT_ACTION);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.app_name));
        // "duplicate" set to false asks the launcher not to add a second copy.
        shortcutintent.putExtra("duplicate", false);
        // Shortcut launch intent
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The shortcut launches WelcomeActivity in this package, not this activity.
        intent.setComponent(new ComponentName(getPackageName(), (getPackageName()+".WelcomeActivity")));
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        // create icon
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this,R.drawable.icon));
        sendBroadcast(shortcutintent);
    }

    /**
     * 查询升级
     */
    private void checkPhoneModuleUpdate()
    {
        // Reads global_host, so it must run after onSelectLineSuccess stores the resolved address;
        // the query string is appended unchanged.
        String url = (String)SettingsStore.getInstance().getValue("global_host") + "/com/PhoneModule.xml?rnd=0.123456";
        new ServiceVersionCheckTask(this, url).execute();
    }

    /**
     * 打开下载安装程序
     */
    final void openDownloadApk()
    {
        final Intent intent = new Intent(this, DownloadApkActivity.class);
        // The package comes from the same host as the update check and is saved in the app's
        // external files directory.
        intent.putExtra("url", (String)SettingsStore.getInstance().getValue("global_host") + "/com/EasyConnectPhone.apk");
        intent.putExtra("path", this.getExternalFilesDir(null).getPath() + "/EasyConnectPhone.apk");
        startActivity(intent);
    }

    /**
     * 启动AuthActivity
     */
    final void startAuthActivity()
    {
        if (!authStarted)
        {
            final Intent intent = new Intent(this, AuthActivity.class);
            if (AutologinActivity.autoLogin)
            {
                // 不使用切换动画
                intent.setFlags(0x00010000/*Intent.FLAG_ACTIVITY_NO_ANIMATION*/);
            }
            intent.putExtra("preAuthResult", preAuthResult);
            if (AutologinActivity.autoLogin)
            {
                overridePendingTransition(0, 0);
            }
            startActivity(intent);
            // Set after the launch, so further calls before the next onResume do nothing.
            authStarted = true;
        }
    }

    /**
     * 开始连接
     */
    final void startConnect()
    {
        final String addr = hostEditor.getText().toString().trim();

        UiUtil.hideKeyboard(this);
        // Trimming turns whitespace-only input into "", which gets the toast instead of a connect.
        if ((addr != null) && !addr.equals(""))
        {
            // Each attempt gets a fresh connector with this activity as its listener; onCancel
            // cancels it.
            lineConnector = new LineConnector().init();
            lineConnector.setListener(this);
            showDialog(CONNECT_PROGRESS_DIALOG);
            // Clears the previous host domain before the new line is chosen; onSelectLineSuccess
            // sets the new one.
            HttpConnect.clearHttpHostDomain();
            new AddressSaveTask(this,addr).execute();
        }
        else
        {
            Toast.makeText(this, R.string.connect_error_empty_addr, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offline path: sets offline mode, stores the raw editor text, and opens AuthActivity with
     * auto-login, saved password, random image and anonymous options all turned off.
     */
    final void goToAuthDirectly()
    {
        SettingsStore.getInstance().setOfflineMode(true);
        UiUtil.hideKeyboard(this);
        // Not trimmed, unlike in startConnect.
        final String addr = hostEditor.getText().toString();
        // 无论是否合法，都设置到url中
        SettingsStore.getInstance().putValue("global_url", addr);
        Bundle resultBundle = new Bundle();
        resultBundle.putBoolean("enableautologin", false);
        resultBundle.putBoolean("enablesavepwd", false);
        resultBundle.putBoolean("RndImg", false);
        resultBundle.putBoolean("Anonymous", false);
        resultBundle.putBoolean("forceAnonymous", false);
        if(!authStarted)
        {
            final Intent authIntent = new Intent(this, AuthActivity.class);
            authIntent.putExtra("preAuthResult", resultBundle);
            startActivity(authIntent);
            authStarted = true;
        }
    }

    /**
     * Removes the notification shown in onCreate before finishing; used by the back key, the menu
     * exit item and the cancel extra.
     */
    private void finishWithNotification()
    {
        new SvpnNotification(this).cancel();
        finish();
    }

    /**
     * ******************************************************************************************
     * 以下函数是Android的回调入口
     * ******************************************************************************************
     */

	@Override
	public void onBackPressed()
	{
		finishWithNotification();
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		Log.i(TAG, "user on click cancel.");

		// lineConnector is set by startConnect before it shows the progress dialog, which is the
		// dialog that reports cancels here.
		lineConnector.cancel();

		dismissDialog(CONNECT_PROGRESS_DIALOG);

		if (pendingTask != null)
		{
			// false lets a running task finish; onDestroy passes true instead.
			pendingTask.cancel(false);
		}
	}

	@Override
	public void onClick(View v)
	{
		// 连接
		if (v.getId() == R.id.connect_btnConnect)
		{
			startConnect();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// 崩溃后重启
		if(PasswordCipher.hasCrashed())
		{
			// super.onCreate must still be called. Passing null drops the saved state before the
			// user is sent to the welcome screen.
			super.onCreate(null);
			Log.w(TAG, "EC has crash. so restart");
			ProcessUtils.openWelcomeActivity(this);
			return;
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.connect);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			setTheme(android.R.style.Theme_Material_NoActionBar);
		}
		activityContext = this;
		backgroundDrawable = getResources().getDrawable(R.drawable.background);
		getWindow().setBackgroundDrawable(backgroundDrawable);

		//如果是从通知栏中退出的，结束当前界面
		Boolean Activity_Cancel = getIntent().getBooleanExtra("Activity-Cancel",false);
		// A launch with Activity-Cancel set to true finishes at once and removes the notification.
		if (Activity_Cancel != null &&  Activity_Cancel)
		{
			finishWithNotification();
			return ;
		}
		//如果不从通知栏退出，需要生成一条首页的通知栏
		else
		{
			// The notification opens WelcomeActivity and uses these icon and text resources.
			SvpnNotification.setLaunchActivity(WelcomeActivity.class);
			SvpnNotification.setResources(R.drawable.notification_online, R.drawable.notification_offline,
					R.string.connected, R.string.disconnected, R.string.app_name);
			new SvpnNotification(this).show(false);
		}
        if(isUnlistedModel())
        {
            createShortcut();
        }
        initViews();

		// Login state is reset each time the activity is created.
		AuthManager.getInstance().resetLoginState();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The platform builds each id once and reuses the dialog, so the auto-login checks below
		// fix the variant for this activity's lifetime; per-show changes belong in
		// onPrepareDialog.
		switch (id)
		{
		case CHECK_UPDATE_DLG:
			Dialog uldg = createUpdateDialog();

			return uldg;

		case SDCARD_UNEXIST_DLG:
			Dialog sdcdlg = createNoSdcardDialog();

			return sdcdlg;

		case CONNECT_PROGRESS_DIALOG:
			Dialog dialog = createProgressDialog();

			return dialog;

		case CONNECT_ERROR_DLG:
			if (AutologinActivity.autoLogin)
			{
				Dialog dentlg = createConnectErrorRetryDialog(R.string.offline_alert_info);
				return dentlg;
			}
			Dialog dedlg = createConnectErrorDialog(R.string.offline_alert_info);

			return dedlg;

		case ERROR_TYPE_CHANGED:
			Dialog dialogType = createloginNotAllowedDialog();
			return dialogType;

		case STARTCONNECT_NOWIFI_HINT_SHOW:
			Dialog dialogNwH = createNoWifiDialog();

			return dialogNwH;

		case STARTCONNECT_BACKBUTTON_WIFISETTING:
			Dialog dialogLkwc = createNetworkCheckDialog();

			return dialogLkwc;

		case SELECT_CONVENIENT_ADDRESS_DIALOG:
			Dialog dialogConn = createVpnAddressDialog();

			return dialogConn;

		case ERROR_EXIT_DIALOG:
			if (AutologinActivity.autoLogin)
			{
				return createConnectErrorRetryDialog(R.string.connect_error_select_line_fail);
			}
			return createConnectErrorDialog(R.string.connect_error_select_line_fail);

		case ERROR_VERSION_DIALOG:
			return createConnectErrorDialog(R.string.connect_error_server_ver_too_low);

		case CONNECT_FAIL_DIALOG:
			return createConnectErrorDialog(R.string.connect_error_conn_fail);

		// The address error always uses the retry variant, whether or not auto-login is on.
		case ERROR_ADDRESS_DIALOG:
			return createConnectErrorRetryDialog(R.string.connect_error_empty_addr);

		default:
			return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();

		mi.inflate(R.menu.pre_login_menu, menu);

		return true;
	}

	@Override
	protected void onDestroy()
	{
		// The popup is dismissed first so its window does not outlive the activity.
		dismissPopup(popupWindow);
		popupWindow = null;

		if (timer != null)
		{
			// cancel stops a ConnectRefreshTask that has not run yet, and purge removes it from
			// the queue.
			timer.cancel();
			timer.purge();
		}
		timer = null;

		if (pendingTask != null)
		{
			// true interrupts a running task.
			pendingTask.cancel(true);
		}
		pendingTask = null;

		// backgroundDrawable is static. Clearing its callback and the field keeps it from holding
		// the destroyed activity's window, and getBackgroundDrawable() returns null afterwards.
		if (backgroundDrawable != null)
		{
			backgroundDrawable.setCallback(null);
		}
		backgroundDrawable = null;

		super.onDestroy();
		System.gc();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
		case R.id.menu_prelogin_about:
			final Intent intent = new Intent(this, AboutActivity.class);
			// Sets from_menu in SettingsStore before opening the about screen.
			SettingsStore.getInstance().putValue("from_menu", true);
			startActivity(intent);
			return true;
		case R.id.menu_prelogin_exit:
			finishWithNotification();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
		case STARTCONNECT_NOWIFI_HINT_SHOW:
			String netType = "2G";

			// Subtypes above EDGE are labeled 3G; GPRS, EDGE and unknown (0) give 2G.
			if (networkSubtype > TelephonyManager.NETWORK_TYPE_EDGE)
			{
				netType = "3G";
			}

			final String txtFmt = getString(R.string.welcome_query_wifi);
			final String txtLkw = String.format(txtFmt, netType);
			final TextView txtThis = (TextView) dialog.findViewById(R.id.welcome_nowifi_text);

			txtThis.setText(txtLkw);

			final CheckBox chkexp = (CheckBox) dialog.findViewById(R.id.welcome_nowifi_chkNoMoreHints);
			// The checkbox is cleared on each show because the reused dialog keeps its last state.
			chkexp.setChecked(false);
			break;

		case SELECT_CONVENIENT_ADDRESS_DIALOG:
			fillVpnAddressList(dialog);
			break;

		case CONNECT_PROGRESS_DIALOG:
			setConnectingMessage(dialog);
			break;

		default:
			break;
		}

		// Recorded for every id, so onStart can relayout whichever dialog was prepared last.
		currentDialog = dialog;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
	    if(requestCode != PERMISSION_REQUEST_CODE)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // 只有全部授权时才算成功
	    boolean allGranted = true;
	    // Stops at the first denial. An empty results array leaves allGranted true, which leads to
	    // onSuccess.
	    for(int i = 0;i < grantResults.length;++i)
        {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
                allGranted = false;
                break;
            }
        }

        if(permissionCallback == null)
        {
            return;
        }

        if(!allGranted)
        {
            permissionCallback.onFailure();
        }
        else
        {
            permissionCallback.onSuccess();
        }
    }

	@Override
	protected void onResume()
	{
		super.onResume();
		System.gc();
		// Clears offline mode that goToAuthDirectly may have set before leaving.
		SettingsStore.getInstance().setOfflineMode(false);
		moveCursorToEnd(hostEditor);
		authStarted = false; // 重置

        // Until the disclaimer is agreed, only the popup is shown and runStartupChecks is skipped
        // on this pass.
        if(!ProcessUtils.isDisclaimerAgreed())
        {
            postAgreementPopup();
            return;
        }
		runStartupChecks();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		logoImage = (ImageView) findViewById(R.id.logo_image);
		// The logo is reloaded on every start, so a changed custom logo appears.
		loadCustomLogo(this, logoImage);
		if (currentDialog != null && currentDialog.isShowing())
		{
			/**
			 * The View hierarchy will have changed, requiring a full layout
			 * pass.
			 */
			currentDialog.getWindow().getDecorView().requestLayout();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

    private Dialog createUpdateDialog()
    {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.connect_found_update)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(R.string.connect_query_update)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new ConnectOkListener(this))
                .setNegativeButton(R.string.no, null).create();
    }

    private Dialog createNoSdcardDialog()
    {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.info)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(R.string.connect_update_no_sdcard)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    private Dialog createNetworkCheckDialog()
    {
        // Not cancelable. BackMenuKeyFilter handles key presses, and the negative button goes to
        // network settings.
        return new AlertDialog.Builder(this)
                .setTitle(R.string.info)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.welcome_check_network)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new ConnectContinueListener(this))
                .setNegativeButton(R.string.welcome_network_setting, new WifiSettingsFlagListener(this))
                .setOnKeyListener(new BackMenuKeyFilter(this))
                .create();
    }

    private Dialog createNoWifiDialog()
    {
        View view = LayoutInflater.from(this).inflate(R.layout.welcome_nowifi_dialog, null);
        // The checkbox is given to the OK listener so it can read the user's choice;
        // onPrepareDialog clears it when the dialog is shown again.
        final CheckBox chkb = (CheckBox)view.findViewById(R.id.welcome_nowifi_chkNoMoreHints);
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.info)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new NoWifiHintListener(this, chkb))
                .setNegativeButton(R.string.welcome_network_setting, new WifiSettingsListener(this))
                .setOnKeyListener(new BackMenuKeyBlocker(this)).create();
        return dialog;
    }

    private Dialog createVpnAddressDialog()
    {
        ListView view = (ListView) LayoutInflater.from(this).inflate(R.layout.vpnaddr_list, null);
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(true);

        // The dialog is stored as the list's tag so the item click listener can reach it from the
        // view.
        view.setTag(dialog);
        view.setOnItemClickListener(new VpnAddressItemClickListener(this));
        return dialog;
    }

    private Dialog createProgressDialog()
    {
        ProgressDialog tempdlg = new ProgressDialog(this);

        // Cancelling, for example with the back key, calls onCancel, which stops the line
        // selection and any pending task.
        tempdlg.setOnCancelListener(this);
        tempdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        tempdlg.setCancelable(true);
        tempdlg.setTitle("");
        return tempdlg;
    }

    private Dialog createloginNotAllowedDialog()
    {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.rcnav_sys_tip)
                .setMessage(R.string.vdi_model_not_allow_login_device_of_vpn)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

	/**
	 * 将PopupWindow显示到用户的设备视图上
	 * 
	 * @param deviceName
	 *            设备类型
	 * @param popView
	 *            要弹出的View
	 * @param rootView
	 *            弹窗所依附的根View
	 */
	public PopupWindow showPopupWindow(DeviceLayout deviceName, View popView, View rootView)
	{
		if (popView != null)
		{
			PopupWindow popupwindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			// The activity is dimmed before the popup appears; the dismiss listener is attached
			// for when it closes.
			setWindowAlpha((float) 0.5);

			popupwindow.setBackgroundDrawable(new BitmapDrawable());
			popupwindow.setFocusable(false);
			popupwindow.setOutsideTouchable(false);
			popupwindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			popupwindow.setOnDismissListener(new PopupDismissListener(this));

			DeviceLayout.PHONE.equals(deviceName);
			popupwindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
			return popupwindow;
		} else
		{
			// With a null popView, nothing is dimmed and null is returned.
			Log.i(TAG, "popView is null or mRootView is null");
			return null;
		}
	}

	@Override
	public void onSelectLineFailed(int lineStat)
	{
		// The error UI is posted with runOnUiThread, so this callback may be invoked from a non-UI
		// thread.
		runOnUiThread(new ConnectErrorRunnable(this,lineStat));
	}

	@Override
	public void onSelectLineSuccess(String lineAddr)
	{
		String addr = lineAddr;
		// Used when the address carries no explicit port.
		int port = 443;
		Log.e(TAG, "select line success enter, addr:%s", addr);

		if((addr != null) && !addr.equals(""))
		{
			final String hostPort = addr.substring(8).trim(); // remove "https://"

			if(hostPort.equals(""))
			{
				return;
			}

			final String[] p_addr = hostPort.split(":");
			final String host_addr = p_addr[0];
			String ip_addr;

			if (p_addr.length > 1)
			{
				port = Integer.parseInt(p_addr[1]);
			}
			Log.i(TAG, "select line success nGetAddressByHost begin");
            // The native resolver is tried first. Only a null or empty result falls back to
            // InetAddress.
            String nativeResult = AuthNativesManager.getInstance().nGetAddressByHost(p_addr[0]);
            Log.i(TAG, "select line success nGetAddressByHost end" + nativeResult);
			if(TextUtils.isEmpty(nativeResult))
			{
				Log.i(TAG, "select line success getHostAddress begin");
				String ipAdress = null;

				try
				{
					// If the lookup fails, ipAdress stays null, and addr keeps the original line
					// address.
					ipAdress = InetAddress.getByName(p_addr[0]).getHostAddress();
				}
				catch(UnknownHostException e)
				{
					e.printStackTrace();
				}
				Log.i(TAG, "select line success getHostAddress end" + nativeResult);
				ip_addr = ipAdress;
			}
			else
			{
				ip_addr = nativeResult;
			}

			// On success, global_host gets the numeric-address form, while host_domain keeps the
			// host name.
			if (ip_addr != null)
			{
				addr = "https://" + ip_addr + ":" + port;
			}

			final String host_domain = "https://" + host_addr + ":" + port;
			Log.i(TAG, String.format("select line success, domain addr:%s, the realry addr:%s", host_domain, addr));

			// 最多等待约1秒
			int retries = 10;
			// Polls up to 10 times at 100 ms, about one second, while PasswordCipher reports busy,
			// then goes on regardless; an interrupt only shortens one sleep.
			while (PasswordCipher.isBusy() && retries > 0)
			{
				retries--;
				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException e)
				{
				}
			}

			SettingsStore.getInstance().putValue("global_host_domain", host_domain);
			android.util.Log.i("codeauth","set the global_host_key addr :"+addr);

			SettingsStore.getInstance().putValue("global_host", addr);
			// global_url stores the editor text, untrimmed.
			SettingsStore.getInstance().putValue("global_url", hostEditor.getText().toString());

			String domainHost = host_domain;

			try
			{
				// Extracts only the host from host_domain; if parsing fails, the full URL string
				// is used.
				domainHost = new URL(host_domain).getHost();
			}
			catch (MalformedURLException e)
			{
				Log.e(TAG, "URL ERROR.", e);
			}

			Log.i(TAG, "setHostDomain, domainHost:" + domainHost + " port" + port);

            HttpConnect connect = new HttpConnect();
            // Both settings get host and port, for example "h:8443".
            connect.setHostDomain(domainHost + ":" + port);
            connect.setHttpHostDomain(domainHost + ":" + port);
            // Runs after global_host is stored, since the update URL is built from it.
            checkPhoneModuleUpdate();
			return ;
		}
		Log.i(TAG, "select line success,but the addr is empty");
		// An empty line address shows the error dialog through the UI thread.
		runOnUiThread(new ShowDialogRunnable(this));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if((popupWindow != null) && popupWindow.isShowing())
		{
			// Returning false without calling super means the activity's views get no touches
			// while the popup is up; the popup has its own window and still takes input.
			return false;
		}
		return super.dispatchTouchEvent(ev);
	}
}
