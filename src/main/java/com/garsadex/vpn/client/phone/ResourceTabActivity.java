/*
 * Runs the main resource screen after login: a TabHost backed by a LocalActivityManager embeds
 * child activities as tabs, and a stack of drill-down levels sits on top of them, tracked by
 * tabDepth and levelTags. onCreate builds the tabs, starts the init task, registers the notify
 * receiver and binds to the MDM service. onResume and onPause register and unregister the transfer
 * receiver and switch the time-query service on and off, and dispatchTimeQry hands that service to
 * whichever child is visible. connectVpn stores an ActionCallback, starts VpnConnectionManager and
 * arms a 60 second timer; finishVpnConnect, or invokeCallback after a help page closes, settles
 * that callback and clears it. Numbered dialogs are built on first use in onCreateDialog.
 */
package com.garsadex.vpn.client.phone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.vpn.VpnState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.appstore.AppStoreActivity;
import com.garsadex.vpn.client.phone.connection.VpnConnectionManager;
import com.garsadex.vpn.client.phone.dialog.FullScreenDialog;
import com.garsadex.vpn.client.phone.easyfile.EsFileManagerActivity;
import com.garsadex.vpn.client.phone.easyfile.EsShareActivity;
import com.garsadex.vpn.client.phone.easyfile.data.EsTransferBroadReciver;
import com.garsadex.vpn.client.phone.resource.BaseActivity;
import com.garsadex.vpn.client.phone.resource.FavoriteActivity;
import com.garsadex.vpn.client.phone.resource.L2TPHelpActivity;
import com.garsadex.vpn.client.phone.resource.PPTPHelpActivity;
import com.garsadex.vpn.client.phone.resource.RcGrpActivity;
import com.garsadex.vpn.client.phone.setting.RemoteComSettingActivity;
import com.garsadex.vpn.client.phone.utils.PermissionUtil;
import com.garsadex.vpn.client.rdp.RdpCallback;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.appstore.AppStoreLoader;
import com.garsadex.vpn.client.service.bus.BusProvider;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.config.ValueEncoder;
import com.garsadex.vpn.client.service.download.ResourceDownloader;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.mdm.IMdmManager;
import com.garsadex.vpn.client.service.mdm.IMdmUnreadCallback;
import com.garsadex.vpn.client.service.mdm.MdmService;
import com.garsadex.vpn.client.service.resource.RcResourceHandler;
import com.garsadex.vpn.client.service.state.WorkStateManager;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.PasswordHelper;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;
import com.garsadex.vpn.client.service.work.ClientTypeHolder;
import com.garsadex.vpn.client.service.work.ComponentTypeState;
import com.garsadex.vpn.client.service.work.InitState;
import com.garsadex.vpn.client.service.work.ResourceEvent;
import com.garsadex.vpn.client.service.work.ResourceListener;
import com.garsadex.vpn.client.service.work.ResourceStateHolder;
import com.garsadex.vpn.client.service.work.TaskScheduler;
import com.garsadex.vpn.l3vpn.service.SvpnServiceManager;
import com.garsadex.vpn.rdp.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Implements ResourceListener so the task scheduler can report resource events; onStart registers
 * it and onStop removes it, and both do so only for aWork clients.
 */
public class ResourceTabActivity extends SvpnActivity implements ResourceListener {
	
	/**
	 * onDestroy unregisters mdmUnreadCallback from this only when it is non-null, so the activity
	 * can be destroyed before the MDM service has connected.
	 */
	IMdmManager mdmManager;
	public TabHost tabHost;
	ClientTypeHolder clientType = null;
	WorkStateManager vpnStateManager = null;
	TaskScheduler aWorkManager = null;
	/**
	 * 0 means a top-level tab is showing; n > 0 means the child started under levelTags[n] is on
	 * top. The valid range is 0 to 5, the indices of levelTags.
	 */
	int tabDepth;
	
	protected EsTransferBroadReciver transferReceiver = null;
	String pendingGroupId = null;
	String pendingFileActivity = null;
	/**
	 * Starts at 0 until setPendingStorageId stores a value for a child to read.
	 */
	int pendingStorageId = 0;
	String pendingDirectory = null;
	private String pendingSearchKey = null;
	private String pendingSearchOriginDir = null;
	/**
	 * Created on the first showWaitDialog call and reused until dismissWaitDialog drops it, so the
	 * message only takes effect when the dialog is created.
	 */
	private FullScreenDialog waitDialog = null;
	private RdpProgressListener rdpHandler = null;
	private MenuItem disconnectMenuItem;
	private TextView titleView;
	/**
	 * Armed by connectVpn; cancelled by finishVpnConnect and onDestroy, so at most one timeout is
	 * pending.
	 */
	private Timer timeoutTimer;

	/**
	 * Single mode (true) lets only one embedded child be active at a time, which matches the one
	 * visible tab or level.
	 */
	final LocalActivityManager childActivityManager = new LocalActivityManager(this, true);
	FrameLayout tabContent;
	View currentView;
	View progressView;
	private TextView unreadCountView;
	/**
	 * TabWidget child index of the tab that gets a no-op click listener when access is restricted.
	 * Index 0 is the hidden Dummy tab, so with every tab present the order is Favorite 1, RcGrp 2,
	 * AppStore 3, FileManager 4, More 5.
	 */
	private int lockedTabIndex = 3;
	/**
	 * initTabs lowers these when tabs are left out. Without AppStore, FileManager is 3 and More is
	 * 4; for the user name that also hides FileManager, More is 3.
	 */
	int fileTabIndex = 4;
	int moreTabIndex = 5;
	/**
	 * Read by onResume to restore the frame_progress visibility, and cleared by hideProgress.
	 */
	boolean progressShowing = false;
	/**
	 * Runs on the main looper. postMessage sends what 0 with an error id in arg1, and
	 * goHomeOnSecondPress sends what 1 after a delay.
	 */
	Handler uiHandler = new ResourceTabHandler(this, Looper.getMainLooper());
	private ServiceConnection mdmServiceConnection = new MdmServiceConnection(this);

	private ActionCallback pendingCallback;
	IMdmUnreadCallback mdmUnreadCallback = new MdmUnreadCallback2(this);
	/**
	 * Given to SvpnServiceManager.init in startVpnService so the VPN service layer can post back
	 * to this activity.
	 */
	private final Handler prepareHandler = new ActivityMessageHandler(this);
	AppStoreLoader appStoreLoader = null;
	/**
	 * Holds the child that asked for the time-query service before it existed. Only the most
	 * recent such child is kept, and onPrepareLogout delivers the service to it.
	 */
	private BaseActivity pendingChildActivity;
	/**
	 * Set by the first back press in goHomeOnSecondPress; while it is true, the next call sends
	 * the user to the home screen.
	 */
	boolean exitPending = false;
	private BroadcastReceiver notifyReceiver = new PermissionRequestReceiver(this);
	/**
	 * Indexed by tabDepth. Index 0 is never looked up, because depth 0 uses the current tab tag
	 * instead.
	 */
	final static String[] levelTags = {
		"Lv0", "Lv1", "Lv2", "Lv3", "Lv4", "Lv5"
	};
   
	/**
	 * Static, so these values are shared across every instance of the activity; initTabs reloads
	 * the app store unless both are true.
	 */
	static   boolean appStoreReady = false;
	static   boolean appStoreLoaded = false;
	/**
	 * Points at the most recently created instance, set in onCreate.
	 */
	static Context contextRef;
	/**
	 * Dialog 6; it cannot be cancelled, and its positive button opens the session list through
	 * OpenSessionsListListener.
	 */
	private Dialog createSessionLimitDialog()
	{
		
	  return new AlertDialog.Builder(this)
        .setCancelable(false)
        .setTitle(R.string.rdp_session_limit_title)
        .setMessage(R.string.rdp_session_limit_message)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setPositiveButton(R.string.rdp_session_button, new OpenSessionsListListener(this))
        .setNegativeButton(R.string.cancel, null).create();
    
	}
	 /**
	  * Dialog 16, shown by refreshUi when the component type state is CHANGED; its only button
	  * goes to LogoutConfirmListener.
	  */
	 private Dialog createTypeChangedDialog()
	 {
	    return new AlertDialog.Builder(this)
	        .setTitle(R.string.rcnav_sys_tip)
	        .setMessage(R.string.sec_component_type_changed)
	        .setCancelable(false)
	        .setPositiveButton(android.R.string.ok, new LogoutConfirmListener(this)).create();
	 }
	 /**
	  * Dialog 17, shown by refreshUi when the aWork component is not installed; the button
	  * finishes the activity.
	  */
	 private Dialog createNotInstalledDialog()
	 {
	    return new AlertDialog.Builder(this)
	        .setTitle(R.string.rcnav_sys_tip)
	        .setMessage(R.string.awork_not_install)
	        .setCancelable(false)
	        .setPositiveButton(android.R.string.ok, new FinishActivityListener(this)).create();
	 }
	 /**
	  * Dialog 15; the button finishes the activity.
	  */
	 private Dialog createInitFailDialog()
	 {
	     return new AlertDialog.Builder(this)
	     .setCancelable(false)
	     .setTitle(R.string.rcnav_sys_tip)
	     .setMessage(R.string.init_fail_and_check_awork)
	     .setPositiveButton(android.R.string.ok, new FinishActivityListener(this)).create();
	 }
	 /**
	  * Dialog 3. The tip text is read when the dialog is built, and showDialog reuses a built
	  * dialog for the same id, so a later tip only appears after removeDialog(3).
	  */
	 private Dialog createInfoDialog()
	 {
	      String info = ClientService.getInstance().getTipMessage();
	      return new AlertDialog.Builder(this)      
	                 .setTitle(R.string.rcnav_sys_tip)
	                 .setMessage(info)
	                 .setPositiveButton(android.R.string.ok, new DismissDialogListener(this)).create();
		  
	 }
	/**
	 * Dialog 14; the message comes in as a string resource id.
	 */
	private Dialog createConnectErrorDialog(int messageId)
	{
	     return new AlertDialog.Builder(this)      
	                .setTitle(R.string.connect_error_conn_fail)
	                .setIcon(android.R.drawable.ic_dialog_info)
	                .setMessage(messageId)
	                .setPositiveButton(R.string.connect_error_dingtalk_conn_goback, new AutoLoginDisableListener2(this)).create();	          
	}
	/**
	 * Dialog 2; it cannot be cancelled, and OK goes to RetryDialogListener.
	 */
	private Dialog createInitErrorDialog()
	{
	  return new AlertDialog.Builder(this)
    .setCancelable(false)
    .setTitle(R.string.rcnav_sys_tip)
    .setMessage(R.string.rcnav_error_init)
    .setPositiveButton(android.R.string.ok, new RetryDialogListener(this)).create();
	 
	}

	/**
	 * Dialog 5. It cannot be cancelled and stays up while connectVpn waits; finishVpnConnect
	 * removes it.
	 */
	private Dialog createStartingPptpDialog()
	{
	  ProgressDialog dialog = new ProgressDialog(this);
    dialog.setMessage(getText(R.string.rcnav_starting_pptp));
    dialog.setCancelable(false);
    return dialog;
	}
	/**
	 * Dialog 1. startVpnService and onActivityResult remove it on their failure and embedded
	 * paths.
	 */
	private Dialog createWaitingDialog()
	{
	  ProgressDialog dialog = new ProgressDialog(this);
    dialog.setMessage(getString(R.string.waiting));
    dialog.setCancelable(false);
    return dialog;
	}

	/**
	 * Dialogs 7 to 13 are plain notices with an OK button that has no listener, so the user can
	 * only dismiss them.
	 */
	private Dialog createQuitServiceDialog()
	{
	  return new AlertDialog.Builder(this)
    .setTitle(R.string.rcnav_sys_tip)
    .setMessage(R.string.l3vpn_err_quit_service)
    .setPositiveButton(android.R.string.ok, null).create();
	}
	private Dialog createDeviceUnsupportedDialog()
	{
	  return new AlertDialog.Builder(this)
    .setTitle(R.string.rcnav_sys_tip)
    .setMessage(R.string.l3vpn_err_device_no_supprot)
    .setPositiveButton(android.R.string.ok, null).create();
	}

	/**
	 * Dialog 4, shown by handleExitRequest and the exit menu. OK goes to RetryDialogListener and
	 * Cancel only dismisses.
	 */
	private Dialog createLogoutDialog()
	{
	  return new AlertDialog.Builder(this)
    .setTitle(R.string.tips)
    .setMessage(R.string.query_logout)
    .setPositiveButton(android.R.string.ok, new RetryDialogListener(this))
    .setNegativeButton(android.R.string.cancel, null).create();
	}
	private Dialog createIpOtherDialog()
	{
	  return new AlertDialog.Builder(this)
    .setTitle(R.string.rcnav_sys_tip)
    .setMessage(R.string.l3vpn_err_ip_other)
    .setPositiveButton(android.R.string.ok, null).create();
	}
	private Dialog createIpShortageDialog()
	{
	  return new AlertDialog.Builder(this)
    .setTitle(R.string.rcnav_sys_tip)
    .setMessage(R.string.l3vpn_err_ip_shortage)
    .setPositiveButton(android.R.string.ok, null).create();
	}
	private Dialog createIpKickDialog()
	{
	  return new AlertDialog.Builder(this)
    .setTitle(R.string.rcnav_sys_tip)
    .setMessage(R.string.l3vpn_err_ip_kick)
    .setPositiveButton(android.R.string.ok, null).create();
	 
	}
	private Dialog createIpConfigErrorDialog()
	{
	    return new AlertDialog.Builder(this)
      .setTitle(R.string.rcnav_sys_tip)
      .setMessage(R.string.l3vpn_err_ip_confic)
      .setPositiveButton(android.R.string.ok, null).create();
	}
	
	

	/**
	 * Does nothing below API 14. Otherwise it stops the VPN service on a separate thread, off the
	 * UI thread.
	 */
	final void stopVpnServiceAsync()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return;
		}
		new StopVpnServiceThread(this).start();
	}


	
	/**
	 * Copies the session cookie and the user fields into SettingsStore. When the user differs from
	 * the last one, it also resets the RDP preferences to their defaults.
	 */
	final void syncSessionConfig()
	{
	    SettingsStore settings = SettingsStore.getInstance();
	    ClientService server = ClientService.getInstance();
	    
	    String globalHost = (String) settings.get("global_host");
	    HttpConnect httpConnect = new HttpConnect();
	    // Reads the TWFID cookie from the cookie store for the global host; saveTwfid below
	    // persists it together with the tel and note values.
	    String twfid = httpConnect.getCookie(globalHost, "TWFID");
	    settings.put("twfid.twfid", twfid);
	    // the session id itself is not written to the log
	    Log.i("session", "set twfid");
	    
	    // Mobile number and note are encoded before they are stored; when either value is null,
	    // the previously stored one is left unchanged.
	    String mobile = (String)server.getValue(3, "Other.mobilephone");
	    if (mobile != null) {
	    	settings.put("twfid.tel", ValueEncoder.encode(mobile));
	    }
	    
	    String note = (String)server.getValue(3, "Other.user_note");
	    if (note != null) {
	    	settings.put("twfid.note", ValueEncoder.encode(note));
	    }	    
	    settings.saveTwfid();
	    
	    String currentLoginName = (String) server.getValue(3, "Other.login_name");
	    settings.put("settings.userName", currentLoginName);
	    Object lastUserName = settings.get("last_username");
	    // Resets RDP settings when a last user name exists and is either different or empty. For
	    // example, last userA and current userB resets them; last userA and current userA keeps
	    // them; no stored last user name keeps them.
	    if(lastUserName != null && (!lastUserName.equals(currentLoginName) || lastUserName.equals(""))) {
	  	    settings.put("settings.rdpAutoResolution", true);
	  	    settings.put("settings.rdpARSize", 2);
	  	    settings.put("settings.openRDP", false);
	  	    settings.put("settings.rdpReconnect", true);
	  	    settings.put("settings.rdpAutoShowKeyBoard", false);
	  	    settings.put("settings.rdpSndPlay", true);
	  	    settings.put("settings.rdpSndRecord", false);
	  	    settings.put("settings.rdpWidth", 800);
	  	    settings.put("settings.rdpHeight", 600);
	  	    settings.put("settings.rdpBpp", 16);	    	
	    }

	    // A single save after all puts persists both the user name and any RDP reset.
	    settings.save();
	}

	/**
	 * Returns false when custom-logo data is incomplete, the download fails or writing fails, and
	 * in each of these cases the logoCustom flag ends up false. When no custom logo is configured
	 * ("0" or null), it returns true with the flag false.
	 */
	final boolean initCustomLogo()
	{
		boolean isSuccess = true;
		ClientService cs = ClientService.getInstance();
		String isCustom = (String)cs.getValue(3, "Logo.custom");
		// The server's MD5 is compared with the stored one, so an unchanged logo is not downloaded
		// again.
		String logoMd5 = (String)cs.getValue(3, "Logo.LogoMd5");
		String logoPath = (String)cs.getValue(3, "Logo.LogoPath");
		SharedPreferences sp = getSharedPreferences("CustomLogo", 0);
		SharedPreferences.Editor ed = sp.edit(); 
		String logoCustom = sp.getString("logoMd5", "");
		if (isCustom == null || isCustom.compareTo("0") == 0)
		{
			ed.putBoolean("logoCustom", false);
		}
		else if (logoMd5 == null || logoPath == null)
		{
			isSuccess = false;
		}
		else if (logoMd5.compareTo(logoCustom) == 0)
		{
			//缓存图片已是最新，不用重新加载
			ed.putBoolean("logoCustom", true);
		}
		else
		{
			// A null result is treated as a failed download.
			byte[] customLogo = (byte[])ResourceDownloader.getInstance().download(logoPath);
			if (customLogo == null)
			{
				Log.e("ResourceTabActivity", "initCustomLogoConfig: download logo failed");
				isSuccess = false;
			}
			else
			{
				try {
					// MODE_PRIVATE replaces logoCustom.png in the app's private files; close runs
					// in finally even when write throws.
					FileOutputStream out = this.openFileOutput("logoCustom.png", MODE_PRIVATE); 
					try {
						out.write(customLogo);
					} finally {
						out.close();
					}
					// The MD5 is stored only after the file is written, so a failed write leaves
					// the old MD5 and the next run tries again.
					ed.putString("logoMd5", logoMd5);
					ed.putBoolean("logoCustom", true);
				} catch (Exception e) {
					Log.e("ResourceTabActivity", "initCustomLogoConfig: write customLogo.png failed");
					e.printStackTrace();
					isSuccess = false;
				}
			}
		}
		// Covers every failure branch in one place, overriding any earlier put of true.
		if (!isSuccess) ed.putBoolean("logoCustom", false);
		// apply() writes the preferences asynchronously, so the return value does not wait for the
		// disk.
		ed.apply();
		return isSuccess;
	}
	
	/**
	 * Builds a new VpnInitTask on each call; onCreate calls it, and so does refreshUi when an
	 * embedded client is at INIT_START.
	 */
	final void startLoadTask()
	{
		VpnInitTask initTask = new VpnInitTask(this);
		initTask.execute();
	}
	
	final void toggleTimeQryService()
	{
		// Embedded clients unbind and tell the service to stop through a local broadcast; other
		// clients start the service.
		if (clientType.isEmbedded()) {
			unbindTimeQueryService();
			Intent it = new Intent("com.garsadex.action.ACTION_STOP_TIMEQRY");
			LocalBroadcastManager.getInstance(this).sendBroadcast(it);
		}
		else {
			Intent it = new Intent("com.garsadex.vpn.client.service.timeqry.TimeQryService");
			// The package is set so the service intent is explicit, which newer Android versions
			// require for startService.
			it.setPackage(getPackageName());
			startService(it);
		}
	}

	/**
	 * Dialog 1 is expected to be showing. The embedded path and a failed environment check remove
	 * it, while the below-API-14 path returns without removing it.
	 */
	final void startVpnService()
	{
	   if (clientType.isEmbedded()) {
	      removeDialog(1);
	      return;
	   }
	   
	   if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	      return;
	   } 
	   
	   SvpnServiceManager svpnServiceManager = SvpnServiceManager.getInstance();
	   svpnServiceManager.init(prepareHandler);
	   if (!svpnServiceManager.checkVpnServiceEnv()) {        
	     removeDialog(1);
	     return;
	   }
   
      // A non-null intent is launched with request code 2. A null one is handled as an immediate
      // RESULT_OK, so both paths continue in onActivityResult case 2.
      Intent intent = svpnServiceManager.prepare(this);
      if (intent != null) {
         startActivityForResult(intent, 2);
      } else {
         onActivityResult(2, RESULT_OK, null);
      }
	}

	final void handleStartupState()
	{	    
	    if (showPswStrategyIfNeeded()) {        
	    	return;
	    }
	    
	    showDefaultTab();
	}

	/**
	 * Returns true when it showed something, so handleStartupState skips showDefaultTab().
	 */
	private boolean showPswStrategyIfNeeded(){
		if (clientType.isEmbedded()) {
			return false;
		}
		
		SettingsStore settings = SettingsStore.getInstance();
		Object needShowPswStr = settings.getValue("need_show_psw_strategy", Integer.valueOf(0));
		        	    
        if(needShowPswStr.equals(Integer.valueOf(1))) { 
      	  //有改密策略,弹出密码策略窗口
        	Integer pswStrCode = (Integer)settings.getValue("psw_strategy_code", Integer.valueOf(0));
    		 // Bit 4 of the strategy code picks the info dialog and any other code opens the
    		 // strategy page. For example, code 6 (binary 110) shows dialog 3, and code 3 (binary
    		 // 011) switches to More.
    		 if((pswStrCode.intValue() & 4) != 0){
           	   showDialog(3);               
           }else{ //需修改密码
         	  // Switching tabs first makes the LocalActivityManager create the More child, so
         	  // getActivity below can find it.
         	  this.setCurrentTab("More");
        	  AboutActivity aboutActivity =
                  (AboutActivity) childActivityManager.getActivity("More");
        	  aboutActivity.openStrategy(pswStrCode);
        	 
           }
           
           return true;
      } else if (ClientService.getInstance().hasTipMessage()) {	    			    	  
    	  showDialog(3);
    	  return true;
      }
        
        return false;
	}
	

	private void showStartupNotice()
	{
		if (clientType.isEmbedded()) {
	    return;
	  }
		// Only shown when FavoriteManager has notice parameters.
		Map notice = FavoriteManager.getInstance().getNoticeParams();
	  if (notice != null) {
	      new RcResourceHandler().showNotice(this, notice);
	  }
	}
	
	final void sendShareIntent()
	{
		String path = SettingsStore.getInstance().getSharePath();		
		if (path != null) {
			Intent intent = new Intent(this, EsShareActivity.class);
			intent.putExtra("upload_path", path);
			intent.setAction(Intent.ACTION_SEND);
			startActivity(intent);
		}
      // The share path is cleared on both branches, so a share is sent at most once.
      SettingsStore.getInstance().setSharePath(null);
     
	}
	
	/**
	 * Failures while resolving or creating the local directory are ignored, and the cloud API is
	 * initialised either way.
	 */
	final void initEsLocalDirs()
	{
		try {
			String path = Util.getUserLocalPath();
			Log.d("efs", "create local file:" + path);
			File file = new File(path);
			if (!file.exists()) file.mkdirs();
		} catch (Exception ex) {
			// do nothing
		}
		
		ESCommon.getInstance().initCloudApi();
	}
	
	final void dispatchTimeQry()
	{
		// At depth 0 the visible child is the current tab; deeper, it is the one started under
		// levelTags[tabDepth].
		String tag = (tabDepth == 0) ?
			tabHost.getCurrentTabTag() : levelTags[tabDepth];
		
		Activity activity = childActivityManager.getActivity(tag);
		if (!(activity instanceof BaseActivity)) 
			return;
		
		Log.i("ResourceTabActivity", "Dispatch timeqry to " + activity.getClass().getSimpleName());
		// When the time-query service is not available yet, the child is remembered so
		// onPrepareLogout can deliver it later.
		if (timeQryService != null) {
			((BaseActivity) activity).onTimeQry(timeQryService);
		}
		else {
			pendingChildActivity = (BaseActivity) activity;
		}	
	}
	
	/**
	 * Picks the help page from the VPN type: with no type, the PPTP page only when the PPTP group
	 * policy is on; otherwise PPTP or L2TP by type. Request code 1 sends it through
	 * startActivityFromChild, so it is pushed as a new level.
	 */
	private void startHelpActivity()
	{
	    ClientService clientService = ClientService.getInstance();
	    String vpnType = (String) clientService.getValue(3, "Other.vpntype");
	    Intent intent = null;
	    if(vpnType == null) {
		    String strPptpGroup = (String) clientService.getValue(3, "Other.pptp_grpolicy");
			if (strPptpGroup != null && strPptpGroup.equals(ClientService.PPTP_POLICY_ON)) {
				intent = new Intent(this, PPTPHelpActivity.class);
			}
		}else {
			if(vpnType.equals(ClientService.VPN_TYPE_PPTP)){
				intent = new Intent(this, PPTPHelpActivity.class);
			}else if(vpnType != null && vpnType.equals(ClientService.VPN_TYPE_L2TP)){
				intent = new Intent(this, L2TPHelpActivity.class);
			}
		}
		startActivityFromChild(null, intent, 1);
	}	
		
	final void hideProgress()
	{
		// Returns early when no progress is showing, so cancelVisit is not called needlessly.
		if (!progressShowing) return;
		RdpSessionManager sessionManager = RdpSessionManager.getInstance();
		// Cancels the pending RDP visit before the overlay is hidden.
		sessionManager.cancelVisit();
		
		findViewById(R.id.frame_progress).setVisibility(View.GONE);
		progressShowing = false;
	}
	
	@SuppressLint("NewApi")
	final boolean hasStoragePermission()
	{
      List<String> permissions = new ArrayList<String>();
      permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // True only when none of the requested permissions comes back as denied.
      return PermissionUtil.filterDeniedPermissions(permissions, this).isEmpty();
	}
	
	private void showTabView(View contentView)
	{
		// The dummy placeholder is a static layout view rather than a child's window, so it is
		// left attached.
		if (currentView != null && currentView.getId() != R.id.dummy_tab) {
			currentView.setVisibility(View.GONE);
			tabContent.removeView(currentView);			
		}
		
		contentView.setVisibility(View.VISIBLE);	
		contentView.setFocusableInTouchMode(true);
		((ViewGroup) contentView).setDescendantFocusability(
			ViewGroup.FOCUS_AFTER_DESCENDANTS);
		
		// A View can have only one parent, so it is detached first; adding a view that is already
		// attached would throw.
		tabContent.removeView(contentView);
		tabContent.addView(contentView, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		currentView = contentView;
		currentView.requestFocus();
	}

	private void refreshUi(ResourceStateHolder stateHolder)
	{
		// Only aWork clients react to resource state.
		if (clientType.isAWorkClient() == false) {
			return;
		}
		
		Log.i("ResourceTabActivity", "refresh UI, current state:" + stateHolder.initState);
		
		// An uninstalled component stops the refresh after showing dialog 17.
		if (aWorkManager.isInstalled() == false) {
			showDialog(17);
			return;
		}
		
		if (clientType.isEmbedded() && stateHolder.initState ==
			InitState.INIT_START) {
			// The state is set to RUNNING before the task starts, so a later refresh, for example
			// from onResume, does not start a second init.
			vpnStateManager.setInitState(InitState.INIT_RUNNING);
			startLoadTask();
		}
		if (stateHolder.typeState ==
			ComponentTypeState.CHANGED) {
			showDialog(16);
		}		
	}
	
   /**
    * Passes errorId to uiHandler as arg1 of message 0, so the handling runs on the main thread
    * whatever thread calls this.
    */
   private void postMessage(final int errorId)
   {
      Message message = new Message();
      message.what = 0;
      message.arg1 = errorId;
      uiHandler.sendMessage(message);
   }
   
   /**
    * Tears down the connect attempt: timer, listener and dialog 5. On failure the help page also
    * opens. The callback is cleared, so a second call does not invoke it again.
    */
   void finishVpnConnect(boolean success)
   {
      if (timeoutTimer != null) {
         timeoutTimer.cancel();
         timeoutTimer = null;
      }
      VpnConnectionManager.getInstance().setListener(null);
      removeDialog(5);
      if (pendingCallback != null) {
         if (success) {
            pendingCallback.onVpnReady();
         } else {
            pendingCallback.onVpnFailed();
            startHelpActivity();
         }
         pendingCallback = null;
      }
   }
   
   /**
    * Settles the callback without touching the timer, listener or dialog; finishFromChild uses it
    * when a help page reports success.
    */
   private void invokeCallback(boolean success)
   {
      if (pendingCallback == null) {
         return;
      }
      
      if (success) {
         pendingCallback.onVpnReady();
      } else {
         pendingCallback.onVpnFailed();
      }
      
      pendingCallback = null;
   }
   
   /**
    * Does nothing before initTabs has found the badge view. A count of 0 or less hides the badge
    * with INVISIBLE, which keeps its layout space.
    */
   void setUnreadCount(int count)
   {
      if (unreadCountView == null) {
         return;
      }
      if (count > 0) {
         unreadCountView.setVisibility(View.VISIBLE);
         unreadCountView.setText(count + "");
      } else {
         unreadCountView.setVisibility(View.INVISIBLE);
      }
   }

	
	private void initTabs()
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		Resources resources = getResources();

		tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup must get the activity manager, because tabs with intent content are started
		// through it.
		tabHost.setup(childActivityManager);

		// The Dummy tab gets a zero-sized indicator and is selected first, so no child activity
		// starts until a real tab is chosen.
		View view = new View (this);
		view.layout(0, 0, 0, 0);
		TabHost.TabSpec spec = tabHost.newTabSpec("Dummy");
		spec.setIndicator(view);
		spec.setContent(R.id.dummy_tab);
		tabHost.addTab(spec);

		Intent intent = new Intent(this, FavoriteActivity.class);
		view = inflater.inflate(R.layout.tab_indicator, null);
		((ImageView) view.findViewById(R.id.icon)).setImageDrawable(
			resources.getDrawable(R.drawable.ic_tab_favorite));
		((TextView) view.findViewById(R.id.text)).setText(R.string.tab_home);
		
		spec = tabHost.newTabSpec("Favorite");
		spec.setIndicator(view);
		spec.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent(this, RcGrpActivity.class);
		view = inflater.inflate(R.layout.tab_indicator, null);
		((ImageView) view.findViewById(R.id.icon)).setImageDrawable(
			resources.getDrawable(R.drawable.ic_tab_rclist));
		((TextView) view.findViewById(R.id.text)).setText(R.string.tab_resource);
		
		spec = tabHost.newTabSpec("RcGrp");
		spec.setIndicator(view);
		spec.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent(this, AppStoreActivity.class);
		view = inflater.inflate(R.layout.app_tab_indicator, null);
		((ImageView) view.findViewById(R.id.icon)).setImageDrawable(
			resources.getDrawable(R.drawable.apps_icon));			
		TextView text=((TextView) view.findViewById(R.id.text));

		text.setText(R.string.appstore_tab);
		ClientService clientService = ClientService.getInstance();

		// Restricted sessions get the greyed icon and text colour for the app store tab.
		boolean bl = clientService.isRestricted();
		if(bl)
		{	
			((ImageView) view.findViewById(R.id.icon)).setImageDrawable(
					resources.getDrawable(R.drawable.apps_icon_disable));
			text.setTextColor(getResources().getColor(R.color.ui_disable_font));				
		}
		else
		{
			((ImageView) view.findViewById(R.id.icon)).setImageDrawable(
					resources.getDrawable(R.drawable.apps_icon));
		}        
		AppStoreTabUnlockListener unlockListener = new AppStoreTabUnlockListener(this, view);
		AppStoreTabLockListener lockListener = new AppStoreTabLockListener(this, view);
		// The loader gets listeners that hold the indicator view, so it can lock or unlock the tab
		// once loading finishes.
		appStoreLoader = new AppStoreLoader(unlockListener,lockListener);
		// Loads again unless both static flags are already true from an earlier instance.
		if(!appStoreReady || !appStoreLoaded)
		{
			appStoreLoader.load();
		}			
		((TextView) view.findViewById(R.id.text)).setText(R.string.appstore_tab);

		spec = tabHost.newTabSpec("AppStore");
		spec.setIndicator(view);
		spec.setContent(intent);
		
		// 隐藏应用中心Tab
		String strUserName = (String)SettingsStore.getInstance().get("settings.userName", "");
		// The app store tab is left out for aWork clients and for one hard-coded user name; the
		// later tabs then move down one index.
		if (!clientType.isAWorkClient() && !strUserName.equals("sfsjtest"))
		{
			tabHost.addTab(spec);
		}
		else
		{
			fileTabIndex = 3;
			moreTabIndex = 4;
		}

		intent = new Intent(this, EsFileManagerActivity.class);
		view = inflater.inflate(R.layout.tab_indicator, null);
		ImageView imageView = ((ImageView) view.findViewById(R.id.icon));
		imageView.setImageDrawable(
			resources.getDrawable(R.drawable.es_tab_manager));
		 text = ((TextView) view.findViewById(R.id.text));
		text.setText(R.string.tab_file_manager);
		if(ClientService.getInstance().isRestricted())
		{
			imageView.setImageDrawable(resources.getDrawable(R.drawable.es_tab_manager_disable));
			text.setTextColor(getResources().getColor(R.color.ui_disable_font));
		}
		else
		{
			imageView.setImageDrawable(resources.getDrawable(R.drawable.es_tab_manager));
		}

		spec = tabHost.newTabSpec("FileManager");
		spec.setIndicator(view);
		spec.setContent(intent);
		// 隐藏企业网盘Tab
		if (!strUserName.equals("sfsjtest"))
		{
			tabHost.addTab(spec);
		}
		else
		{
			fileTabIndex = 2;
			moreTabIndex = 3;
		}

		intent = new Intent(this, AboutActivity.class);
		view = inflater.inflate(R.layout.more_tab_indicator, null);
		unreadCountView = ((TextView) view.findViewById(R.id.tv_unread_msg_count));
		spec = tabHost.newTabSpec("More");
		spec.setIndicator(view);
		spec.setContent(intent);
		tabHost.addTab(spec);
		
		// Hides the Dummy tab's indicator so only the real tabs are visible.
		View indicators = tabHost.getTabWidget().getChildAt(0);
		indicators.setVisibility(View.GONE);
		tabHost.setCurrentTabByTag("Dummy");
        
		tabHost.setOnTabChangedListener(new ResourceTabChangeListener(this));
		
		// Index 3 is the app store tab when it was added; when it was left out, whichever tab
		// moved into index 3 gets the no-op listener.
		if (!clientType.isEmbedded() && ClientService.getInstance().isRestricted()) {
			tabHost.getTabWidget().getChildTabViewAt(lockedTabIndex).setOnClickListener(
				new NoOpClickListener(this));
		}
		
		// No file manager listener is attached when that tab was not added, so fileTabIndex is not
		// used in that case.
		if (!strUserName.equals("sfsjtest"))
		{
			tabHost.getTabWidget().getChildTabViewAt(fileTabIndex).setOnClickListener(new FileManagerTabClickListener(this));
		}
		tabHost.getTabWidget().getChildTabViewAt(moreTabIndex).setOnClickListener(new AboutTabClickListener(this));
					
	}
	
	/**
	 * Creates the RDP progress listener on first use and returns the same instance afterwards.
	 */
	public RdpCallback getRdpCallback()
	{
		if (rdpHandler == null)
			rdpHandler = new RdpProgressListener(this);
		
		return rdpHandler;
	}
	
    public void setPendingStorageId(int storageId) 
    {
    	pendingStorageId = storageId;
    }
    
	@Override
	public void onResourceEvent(ResourceEvent ev)
	{
		Log.i("ResourceTabActivity", "Get aWork event:" + ev);
		switch (ev)
		{
	    case EVENT_UNINSTALL:
		case EVENT_LOGIN_CHANGED:
	    case EVENT_EC_MODEL_CHANGED:
	       // Uninstall, login changes and model changes all re-run refreshUi with the current
	       // state; other events are only logged.
	       refreshUi(vpnStateManager.getState());
	       break;
	    default:
	       break;
		}
	
	}

	public void setPendingGroupId(final String groupId)
	{
		this.pendingGroupId = groupId;
	}

	public void setPendingFileActivity(final String className)
	{
		this.pendingFileActivity = className;
	}
	/**
	 * Opens RcGrp when there are no favorites and no history, otherwise Favorite.
	 */
	public void showDefaultTab()
	{
		// For example, no favorites and no history opens RcGrp; a single history entry opens
		// Favorite.
		FavoriteManager favoriteManager = FavoriteManager.getInstance();
		String deftab = favoriteManager.getFavorites().isEmpty() &&
				favoriteManager.getHistory().isEmpty() ? "RcGrp" : "Favorite";
				
		setCurrentTab(deftab);
		showStartupNotice();
	}
	
	public String getPendingDirectory()
    { 
		return pendingDirectory; 
	}

	public void setPendingDirectory(final String directory)
	{
		this.pendingDirectory = directory;
	}

	
	/**
	 * Delivers the time-query service to a child that asked for it before it existed, then forgets
	 * that child.
	 */
	@Override
	protected void onPrepareLogout()
	{
		if (pendingChildActivity != null) {
			pendingChildActivity.onTimeQry(timeQryService);
			pendingChildActivity = null;
		}
	}
	
	public String getPendingSearchKey()
	{
		return pendingSearchKey;
	}

	public String getPendingSearchOriginDir()
	{
		return pendingSearchOriginDir;
	}

	public void setPendingSearchKey(String mPendingUrl) 
	{
		this.pendingSearchKey = mPendingUrl;
	}

	public void setPendingSearchOriginDir(String code)
	{
		this.pendingSearchOriginDir = code;
	}

    public void connectVpn(ActionCallback callback) 
    {
    	// The callback is stored before the early returns, so a help page that finishes with state
    	// -1 can still report success through invokeCallback.
    	pendingCallback = callback;
    	
    	final ClientService cs = ClientService.getInstance();
        String vpnType = (String) cs.getValue(3, "Other.vpntype");
        if(vpnType == null) {
    	    String strPptpGroup = (String) cs.getValue(3, "Other.pptp_grpolicy");
    		// On API 11 and above, and when the PPTP group policy is null or off, the help page
    		// opens instead of connecting.
    		if (Build.VERSION.SDK_INT >= 11 || strPptpGroup == null
    				|| strPptpGroup.equals(ClientService.PPTP_POLICY_OFF)) {
    			startHelpActivity();
    	      return;		
    		}		        	
        }else {
        	if(Build.VERSION.SDK_INT >= 11){    	   
        	   startHelpActivity();
        	   return;
            }
        }
    	showDialog(5);
        
		final VpnConnectionManager vpnConnectionManager = VpnConnectionManager.getInstance();
		SettingsStore settings = SettingsStore.getInstance();
		String username = settings.getString("settings.userName", null);
		String password = settings.getString("settings.password", null);
		// The stored password is decrypted. When the result is null or blank, a password derived
		// from the session token is used.
		password = PasswordCipher.decrypt(password);
		
		if (password == null || password.trim().length() == 0) {
			password = PasswordHelper.fromToken(ClientService.getInstance().getSessionToken());
		}
		
		String serverAddress = ClientService.getInstance().getServerInfo().getAddress();
		
		vpnConnectionManager.setUsername(username);
		vpnConnectionManager.setPassword(password);
		vpnConnectionManager.setServerName(serverAddress);
		vpnConnectionManager.setEncryption(true);
		vpnConnectionManager.setListener(new VpnStateListener(this));
		vpnConnectionManager.connect();
		// A previous timer is cancelled, so only the latest attempt has a timeout.
		if (timeoutTimer != null)
			timeoutTimer.cancel();
		
		timeoutTimer = new Timer();
		// UiRefreshTask runs after 60000 ms, which is 60 seconds, on the Timer's own thread.
		timeoutTimer.schedule(new UiRefreshTask(this), 60000);
    }
    
	final void showWaitDialog(String message)
	{
		if (waitDialog == null) {
			waitDialog = new FullScreenDialog(this, message);
		}
		
		waitDialog.show();
	}
	
	private void dismissWaitDialog()
	{
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}			
	}
    
    public void handleExitRequest()
    {
       // Embedded clients use the double-press exit; the others are asked to confirm logout with
       // dialog 4.
       if (ClientTypeHolder.getInstance().isEmbedded()) {
          goHomeOnSecondPress();
          return;
       }
       showDialog(4);
    }
    
    public void goHomeOnSecondPress() 
    {
    	// The first press shows a toast and posts message 1 after 2000 ms. A press while
    	// exitPending is true sends the home intent without finishing this activity.
    	if (!exitPending) {
			exitPending = true;
			uiHandler.sendEmptyMessageDelayed(1, 2000);
			Toast.makeText(this, R.string.click_back_to_exit, Toast.LENGTH_SHORT).show();
		} else {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(home);
		}
    }
    
    public void setTitleText(CharSequence titleText)
    {
    	// A null title hides the title bar text instead of showing an empty one.
    	if (titleText == null){
    		titleView.setVisibility(View.GONE);
    	}
    	else{
    		titleView.setVisibility(View.VISIBLE);
    		titleView.setText(titleText);
    	}
    }

    public void setCurrentTab(String tag)
	{
	   	tabHost.setCurrentTabByTag(tag);
	   	// currentView is kept in step with the tab, so the next showTabView removes the right
	   	// view.
	   	currentView = tabHost.getCurrentView();
	   	Log.d("ResourceTabActivity", "mCurrentView = " + currentView);
	}
	
	@Override
	protected void onChildTitleChanged(Activity activity, CharSequence title)
	{	    
		setTitleText(title);
	}
	
	/**
	 * A child finishing at depth 0 is not popped; it leads to the exit or logout handling in
	 * handleExitRequest. Otherwise the top level is destroyed and the one below it is shown again.
	 */
	@Override
	public void finishFromChild(Activity activity)
	{
		if (tabDepth == 0) {
			handleExitRequest();
			return;
		}

		// Destroys and finishes the top level; its id is free again for the next push.
		childActivityManager.destroyActivity(levelTags[tabDepth], true);
		--tabDepth;

		String tag = tabDepth == 0 ? 
			tabHost.getCurrentTabTag() : levelTags[tabDepth];
		Activity last = childActivityManager.getActivity(tag);		
		// Starting the level below again under its own id and intent brings back that child's
		// window, which then becomes the visible view.
		View decorView = childActivityManager.startActivity(
			tag, last.getIntent()).getDecorView();
		showTabView(decorView);
		
		// The child now on top gets the time-query service, or is queued for it.
		dispatchTimeQry();
		if (activity instanceof PPTPHelpActivity) {
			PPTPHelpActivity help = (PPTPHelpActivity) activity;
			// A help page that finishes with state -1 counts as a successful connection for the
			// pending callback.
			if (help.getState() == -1) {
				invokeCallback(true);
			}
		} else if (activity instanceof L2TPHelpActivity) 
		{
			L2TPHelpActivity help = (L2TPHelpActivity) activity;
			if (help.getState() == -1) {
				invokeCallback(true);
			}
		}
	}
	
	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options)
	{
		// Only explicit intents for this package become embedded levels; everything else starts as
		// a normal activity.
		ComponentName component = intent.getComponent();
		if (component != null && 
			component.getPackageName().equals(getPackageName())) {			
			// Depth rises before the lookup, so the first push uses levelTags[1].
			++tabDepth;
			String id = levelTags[tabDepth];
			// CLEAR_TOP lets the activity manager reuse a child already under this id rather than
			// stacking another.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
			showTabView(childActivityManager.startActivity(
				id, intent).getDecorView());
			dispatchTimeQry();
		} else {
			startActivity(intent);
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 1 shows the startup notice. Request 2 finishes startVpnService, either after the
		// consent screen or by direct call.
		switch (requestCode) {
		case 1:
			showStartupNotice();
			break;	    
	   case 2:
			if(resultCode == RESULT_OK) {				
				SvpnServiceManager svpnServiceManager = SvpnServiceManager.getInstance();
				// Consent was given, so the L3 VPN service starts.
				svpnServiceManager.startSvpnService(this);
			} else {
				Log.i("ResourceTabActivity", "cancel starting the vpn service!!");
				// Cancelling consent only removes the waiting dialog.
				removeDialog(1);
			}
		   break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static reference and the RDP session context are set before any child or task could
		// use them.
		contextRef = this;
		RdpSessionManager.getInstance().setContext(this);
		clientType = ClientTypeHolder.getInstance();
		aWorkManager = TaskScheduler.getInstance(getApplicationContext());
	  vpnStateManager = BusProvider.getInstance().getWorkStateManager();
	
		getWindow().setBackgroundDrawableResource(R.drawable.bg_white);
		// setContentView must come before the findViewById calls below.
		setContentView(R.layout.resource_tabs);
		
        // The child manager is created with no saved state before initTabs adds children to it.
        childActivityManager.dispatchCreate(null);
		titleView = (TextView)this.findViewById(R.id.title);
		progressView = findViewById(R.id.frame_progress);

        findViewById(R.id.progress_cancel).setOnClickListener(new ResourceRefreshListener(this));
        
		initTabs();
		// Init starts right after the tabs exist.
		startLoadTask();
	
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garsadex.vpn.client.service.action.NOTIFY");
		filter.addAction("com.garsadex.action.NEEDPERMISSION");
        
		// Unregistered in onDestroy, so this receiver stays active for the whole life of the
		// activity.
		registerReceiver(notifyReceiver, filter);
		// Flags 0: the unread count comes while the MDM service runs; binding does not start it.
		SFApplication.getAppContext().bindService(new Intent(this, MdmService.class), mdmServiceConnection, 0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids that are not listed, such as 10, return null, and showDialog shows nothing for them.
		Dialog dialog = null;
		
		switch (id) {
		case 1:
			return createWaitingDialog();
		case 2:
		  return createInitErrorDialog();
		case 3:
		   return createInfoDialog();
		case 4: 
		   return createLogoutDialog();
		case 5:
			return createStartingPptpDialog();
		case 6:
		   return createSessionLimitDialog();			
		case 7:
		   return createIpConfigErrorDialog(); 
		case 8:
		  return createIpKickDialog();
		case 9:
			return createIpShortageDialog();
		case 11:
			return createIpOtherDialog();
		case 12:
			return createQuitServiceDialog();
		case 13:
			return createDeviceUnsupportedDialog();
		case 14:
           return createConnectErrorDialog(R.string.connect_error_dingtalk_l3vpn_fail);  
		case 15:
		   return createInitFailDialog();
		case 16:
		   return createTypeChangedDialog();
		case 17:
		   return createNotInstalledDialog();		
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.service_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		
		// purge drops the cancelled tasks the timer still holds.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer.purge();
			timeoutTimer = null;
		}
		EsTransferBroadReciver.release();
		// Unregistering and unbinding sit in try, because unbindService throws when the connection
		// is not bound; the error is logged and teardown continues.
		try {
			if (mdmManager != null) {
				mdmManager.unregisterUnreadCallback(mdmUnreadCallback);
			}
			SFApplication.getAppContext().unbindService(mdmServiceConnection);
		} catch (Exception e) {
			Log.e("ResourceTabActivity", "unbind mdm service fail", e);
		}
		unregisterReceiver(notifyReceiver);
		// The child activities are destroyed after the parent's onDestroy, and isFinishing tells
		// them whether this is final.
		super.onDestroy();
		childActivityManager.dispatchDestroy(isFinishing());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both handled items return true even when no branch acted; any other item goes to the
		// superclass.
		boolean tshare = true;
	  switch (item.getItemId()) {
		  case R.id.disconnect_PPTP:
		  {
				ClientService cs = ClientService.getInstance();
				String vpnType = (String) cs.getValue(3, "Other.vpntype");
		      if(vpnType == null) {
				final String strPptpGroup = (String) cs.getValue(3, "Other.pptp_grpolicy");
				// With no VPN type, the PPTP item does nothing unless the group policy is on; a
				// connection that is not idle goes to checkPptpStatus.
				if (strPptpGroup == null || !strPptpGroup.equals(ClientService.PPTP_POLICY_ON)) 
					break;
				
				VpnState vpnState = VpnConnectionManager.getInstance().getState();
				if (vpnState != VpnState.IDLE) {
					checkPptpStatus();
					break;
				}			
				connectVpn(new PptpConnectListener(this));
		      }else{
				if(vpnType.equals(ClientService.VPN_TYPE_PPTP)){
					VpnState vpnState = VpnConnectionManager.getInstance().getState();
					if (vpnState != VpnState.IDLE
							|| VpnConnectionManager.getInstance().getState() != VpnState.IDLE) {
						checkPptpStatus();
						break;
					}
					// PPTP type connects only from IDLE; L2TP connects only from IDLE and
					// otherwise does nothing.
					connectVpn(new PptpConnectResultListener(this));	
					}else if(vpnType.equals(ClientService.VPN_TYPE_L2TP)){
						VpnState vpnState = VpnConnectionManager.getInstance().getState();
						if (vpnState == VpnState.IDLE) {
							connectVpn(new L2tpConnectListener(this));
							break;
						}					
				}
		      	 	
		      }
		  }
			tshare = true;
		  break;		
		   
		case R.id.exitMenu:		    
			showDialog(4);
			tshare = true;
			break;	
		
		default:
			tshare = super.onOptionsItemSelected(item);		
	   }
		
		    	  	  
		return tshare;
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (timeQryService != null) {
			timeQryService.setActive(false);
		}
		
		unregisterReceiver(transferReceiver);
		childActivityManager.dispatchPause(isFinishing());
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The exit item is hidden for embedded clients, which leave through the double-press back
		// path.
		if (clientType.isEmbedded()) {
			menu.findItem(R.id.exitMenu).setVisible(false);
		}
		disconnectMenuItem = menu.findItem(R.id.disconnect_PPTP);
		
		ClientService cs = ClientService.getInstance();
		String vpnType = (String) cs.getValue(3, "Other.vpntype");
		   if(vpnType == null) {
				final String strPptpGroup = (String) cs.getValue(3, "Other.pptp_grpolicy");
				Boolean bPptpEnable = (Boolean) SettingsStore.getInstance().getValue("pptp_enable", false);
				// With no VPN type, the item is hidden when the policy is null or off, PPTP is
				// enabled in settings, or the menu is set to be hidden.
				if(strPptpGroup == null || strPptpGroup.equals(ClientService.PPTP_POLICY_OFF) || bPptpEnable 
						|| SettingsStore.getInstance().isPptpMenuHidden() )
					{
						disconnectMenuItem.setVisible(false);
					}
				else
				    {
						disconnectMenuItem.setVisible(true);
				    }
				VpnState vpnState = VpnConnectionManager.getInstance().getState();
				// IDLE and DISCONNECTING show "connect"; every other state shows "disconnect".
				if(vpnState == VpnState.IDLE || vpnState == VpnState.DISCONNECTING) {
					disconnectMenuItem.setTitle(getString(R.string.rcnav_connect_pptp));
				}
				else {
					disconnectMenuItem.setTitle(getString(R.string.rcnav_disconnect_pptp));
				}
			}else{				
				if(vpnType.equals(ClientService.VPN_TYPE_PPTP)){
					Boolean bPptpEnable = (Boolean) SettingsStore.getInstance().getValue("pptp_enable", false);				
					VpnState vpnState = VpnConnectionManager.getInstance().getState();
					if(vpnState == VpnState.IDLE || vpnState == VpnState.DISCONNECTING) {
						disconnectMenuItem.setTitle(getString(R.string.rcnav_connect_pptp));
					}
					else {
						disconnectMenuItem.setTitle(getString(R.string.rcnav_disconnect_pptp));
					}

					}else if(vpnType.equals(ClientService.VPN_TYPE_L2TP)){
						VpnState vpnState = VpnConnectionManager.getInstance().getState();
						if(vpnState == VpnState.IDLE || vpnState == VpnState.DISCONNECTING) {
							disconnectMenuItem.setTitle(getString(R.string.rcnav_connect_l2tp));
						}
						else {
							// For L2TP, an active connection hides the item even though its title
							// is set.
							disconnectMenuItem.setTitle(getString(R.string.rcnav_disconnect_l2tp));
							disconnectMenuItem.setVisible(false);							
						}					
					}else if(vpnType.equals(ClientService.VPN_TYPE_NONE)){
						// VPN type NONE hides the item; any other unknown type leaves its
						// visibility as it was.
						disconnectMenuItem.setVisible(false);
					}

				
			}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request 6 is passed on to the current child only when it is RemoteComSettingActivity;
		// otherwise the superclass handles it.
		if (requestCode == 6) {
			Activity activity = childActivityManager.getCurrentActivity();
			if (activity instanceof RemoteComSettingActivity) {
				RemoteComSettingActivity remoteActivity = (RemoteComSettingActivity)activity;
				remoteActivity.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} else {
				Log.w("ResourceTabActivity", "current child Activity is not RemoteComSettingActivity");
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		} else if (requestCode == 7) {
			boolean granted = true;
			// Request 7 needs every permission granted; an empty result array counts as granted
			// and shows no toast.
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
			if (!granted) {
				//必要权限申请不通过,提示
				Toast.makeText(this, getString(R.string.init_device_id_storage_failed_message, getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
			}
		} else//其它权限申请
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The state is refreshed on every resume, so changes made while paused are picked up.
		refreshUi(vpnStateManager.getState());
		
		if (timeQryService != null) {
			timeQryService.setActive(true);
		}

		// The progress overlay is restored from progressShowing, because hideProgress may have run
		// while the view was paused.
		progressView.setVisibility(progressShowing ?
			View.VISIBLE : View.GONE);
		childActivityManager.dispatchResume();
		
		transferReceiver = EsTransferBroadReciver.getInstance();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// transferReceiver listens for connectivity changes while resumed; onPause unregisters it.
		registerReceiver(transferReceiver, filter);
		
		Log.i("ResourceTabActivity", "AutologinActivity.bootstage: " + AutologinActivity.loginSource);
		
		if (AutologinActivity.loginSource == AutoLoginOrigin.FromAuto && AutologinActivity.autoLogin)
		{
			Log.i("ResourceTabActivity", "lastCodeString is "+(String) SettingsStore.getInstance().get("global_code")+"; now code is "+AutologinActivity.loginCode);

			AutologinActivity.isLinkLogin = true;
			String lastServerAddress = (String) SettingsStore.getInstance().get("global_url");
			// An auto-login link for a different server logs out and returns, which skips the
			// reset of loginSource and the wait dialog dismissal below.
			if ((AutologinActivity.serverAddress != null) && !AutologinActivity.serverAddress.equals(lastServerAddress))
			{
				logout(3);
				return;
			}
			else
			{
				// For the same server, the link login goes ahead only when the L3 VPN service is
				// running; otherwise this logs out.
				if (SvpnServiceManager.getInstance().isServiceRun())
				{
					//登录联动号码
					PasswordCipher.linkLogin(this, true, AutologinActivity.loginUrl);
				}
				else
				{
					logout(3);
				}
			}
		}
		// Reset to FromRes, so the auto-login branch runs only once for each login that came from
		// a link.
		AutologinActivity.loginSource = AutoLoginOrigin.FromRes;//每次回到资源页恢复登录源（静态变量）为默认源
		
		dismissWaitDialog();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.i("ResourceTabActivity", "onStart...");
		// Registered in onStart and removed in onStop, so events arrive only while the activity is
		// visible.
		addResourceListener();
	}

	public void addResourceListener()
	{
		if (ClientTypeHolder.getInstance().isAWorkClient()) {
			aWorkManager.addListener(this);
		}
	}
	
	public void removeResourceListener()
	{
		if (ClientTypeHolder.getInstance().isAWorkClient()) {
			aWorkManager.removeListener(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();		
	    removeResourceListener();
		// Children are stopped after the listener is removed, in step with onStart.
		childActivityManager.dispatchStop();
	}

}
