/*
 * Android service that runs the MDM client: it loads the MDM configuration, watches three config
 * files, drives a worker thread and a network thread, and keeps an MQTT push connection. onCreate
 * builds the policy manager, binder and notification helper, then configAndStartService installs a
 * static MdmHandler and posts code 1. The handler then calls doService, pauseService,
 * resumeService or closeService, and passes policy updates, notifications and device deletion back
 * here. mWorking marks a completed start and turns repeated starts into no-ops.
 */
package com.garsadex.vpn.client.service.mdm;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.garsadex.vpn.client.service.mdm.mqtt.MqttService;
import com.garsadex.vpn.client.service.mdm.operation.MdmNotification;
import com.garsadex.vpn.client.service.mdm.operation.MdmPolicyManager;
import com.garsadex.vpn.client.service.mdm.register.RegisterCfgFileObserver;
import com.garsadex.vpn.client.service.utils.plist.PlistDict;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class MdmService extends Service {
  public static final String EXTRA_START_WORK = "com.garsadex.vpn.client.service.START_WORK";
  private static final String MDM_SERVICE_LOG_FILE_NAME = "MdmService.log";
  public static final int MDM_SERVICE_MSG_CLOSE_SERVICE = 2;
  public static final int MDM_SERVICE_MSG_PAUSE_SERVICE = 3;
  public static final int MDM_SERVICE_MSG_REQUEST_DEVICE_POLICY = 0;
  public static final int MDM_SERVICE_MSG_RESUME_SERVICE = 4;
  public static final int MDM_SERVICE_MSG_START_SERVICE = 1;
  public static final int MSG_DELETE_DEVICE = 8;
  public static final int MSG_NOTIFICATION = 9;
  public static final int MSG_POLICY_UPDATE = 7;
  private static final String TAG = "MDM_SERVICE";
  /**
   * Static so other threads can post to the service. It is replaced on each configAndStartService
   * and set to null on close and destroy, so callers must allow for null.
   */
  private static Handler handler = null;
  private MdmManager mMdmManager;
  private MdmNotification mNotification;
  private MdmPolicyManager mPolicyManager;
  /**
   * True only after doService has registered the observers, set up both threads and connected
   * MQTT; cleared by closeService and onDestroy.
   */
  boolean mWorking = false;
  private RegisterCfgFileObserver mdmCfgObserver = null;
  private RegisterCfgFileObserver certFileObserver = null;
  private RegisterCfgFileObserver registerPlistObserver = null;

  public static Handler getHandler() {
    return handler;
  }

  final void onDeleteDevice(PlistDict request) {
    // The acknowledgement goes to the network thread with code 2, the same code WorkerThread uses
    // for its replies. That happens before the observers, policies and MDM config are cleared and
    // the service closes.
    PlistDict response = PlistHelper.makeBaseResponse(request, "Acknowledged");
    NetworkThread networkThread = NetworkThread.getInstance();
    new ThreadMessage(null, networkThread.getHandler(), 2, response.toXmlString().getBytes()).sendToTarget();
    this.registerPlistObserver.stopWatching();
    this.mdmCfgObserver.stopWatching();
    this.certFileObserver.stopWatching();
    this.mPolicyManager.onClearPolicy();
    com.garsadex.vpn.client.service.mdm.operation.MdmOperation.checkOut();
    com.garsadex.vpn.client.service.mdm.operation.MdmOperation.removeDevicePolicy();
    com.garsadex.vpn.client.service.mdm.config.MdmConfig.clearMdm();
    closeService();
  }

  final void onNotification(Object obj) {
    this.mNotification.onNotification((PlistDict) obj);
  }

  final void onUpdatePolicy(Object obj) {
    this.mPolicyManager.onRequest((PlistDict) obj);
  }

  /**
   * All three paths must be configured. If any is null nothing is watched and false is returned,
   * so doService fails and the handler posts a close.
   */
  private boolean registerCfgObserver() {
    String registerPlistPath = MdmConfig.getProperty("mdm_register_plist_file_path");
    String mdmCfgPath = MdmConfig.getProperty("mdm_cfg_file_path");
    String certPath = MdmConfig.getProperty("mdm_cert_file_path");
    if (registerPlistPath == null || mdmCfgPath == null || certPath == null) {
      Log.error("MDM_SERVICE", "Register mdm config file observer failed: some file name are null ->register_plist_file:" + registerPlistPath + "\n" + "mdm_cfg_file:" + mdmCfgPath + "\n" + "cert_file:" + certPath);
      return false;
    }
    this.registerPlistObserver = new RegisterCfgFileObserver(registerPlistPath, 1024);
    this.mdmCfgObserver = new RegisterCfgFileObserver(mdmCfgPath, 1024);
    this.certFileObserver = new RegisterCfgFileObserver(certPath, 1024);
    this.registerPlistObserver.startWatching();
    this.mdmCfgObserver.startWatching();
    this.certFileObserver.startWatching();
    return true;
  }

  public static boolean startMqtt() {
    Log.debug("MDM_SERVICE", "start mqtt service =============================================");
    MqttService mqttService = MqttService.getInstance();
    // The device id and token are set as MQTT credentials before the connection is initialized.
    mqttService.setValueForKey("deviceid", MdmConfig.getProperty("device_id"));
    mqttService.setValueForKey("password", MdmConfig.getProperty("token"));
    Log.debug("MDM_SERVICE", "mqtt deviceid : " + MdmConfig.getProperty("device_id"));
    try {
      URL serverUrl = new URL(MdmConfig.getServerURL());
      // A URL without an explicit port falls back to its scheme's default. For example, an https
      // URL with no port connects on 443, and one ending in :8883 connects on 8883.
      if (!mqttService.initPushSerivce(serverUrl.getHost(), serverUrl.getPort() != -1 ? serverUrl.getPort() : serverUrl.getDefaultPort())) {
        Log.error("MDM_SERVICE", "mqtt init host and port failed!");
        return false;
      }
      if (!mqttService.start()) {
        Log.error("MDM_SERVICE", "mqtt start push service failed!");
        return false;
      }
      return true;
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Tears down what doService built: the observers, the policy manager, the two threads (via exit
   * code 1), MQTT, the static handler with its queued messages, and finally the service itself.
   * Each observer is null-checked, so this also runs after a partial start.
   */
  public void closeService() {
    Log.info("MDM_SERVICE", "mdm service will stop,working:" + this.mWorking);
    if (this.registerPlistObserver != null) {
      this.registerPlistObserver.stopWatching();
      this.registerPlistObserver = null;
    }
    if (this.mdmCfgObserver != null) {
      this.mdmCfgObserver.stopWatching();
      this.mdmCfgObserver = null;
    }
    if (this.certFileObserver != null) {
      this.certFileObserver.stopWatching();
      this.certFileObserver = null;
    }
    if (this.mPolicyManager != null)
      this.mPolicyManager.onStop();
    new ThreadMessage(null, WorkerThread.getInstance().getHandler(), 1, null).sendToTarget();
    new ThreadMessage(null, NetworkThread.getInstance().getHandler(), 1, null).sendToTarget();
    MqttService.getInstance().stop();
    Log.debug("MDM_SERVICE", "stopSelf()");
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }
    // The stopSelfResult outcome is only logged; mWorking is cleared either way.
    if (!stopSelfResult(-1))
      Log.error("MDM_SERVICE", "stop service fail");
    else
      Log.info("MDM_SERVICE", "stop service success");
    this.mWorking = false;
  }

  /**
   * Returns false without creating a handler when the config cannot be loaded or no registration
   * config exists. Otherwise the real start happens later, when the handler delivers code 1 to
   * doService.
   */
  boolean configAndStartService() {
    if (!MdmConfig.initConfig(getApplicationContext())) {
      Log.error("MDM_SERVICE", "MDM init failed!");
      return false;
    }
    if (!MdmConfig.registerConfigExist()) {
      Log.error("MDM_SERVICE", "registerConfig doesn't exist");
      return false;
    }
    // Built on the calling thread's looper, the main thread when called from onCreate or
    // onStartCommand.
    handler = new MdmHandler(this);
    Message message = new Message();
    message.what = 1;
    getHandler().sendMessage(message);
    return true;
  }

  public boolean doService() {
    Log.info("MDM_SERVICE", "enter");
    // A second start message while running returns success without registering observers or
    // threads again.
    if (this.mWorking)
      return true;
    if (registerCfgObserver() == false) {
      Log.error("MDM_SERVICE", "register config observer fail");
      return false;
    }
    WorkerThread.getInstance().init(this);
    NetworkThread.getInstance().init(this);
    // The policies need the device admin: ask for it again when the user has taken it away.
    if (!com.garsadex.vpn.client.service.mdm.operation.MdmOperation.hasDevicePolicy(this))
      handler.sendEmptyMessage(MDM_SERVICE_MSG_REQUEST_DEVICE_POLICY);
    this.mPolicyManager.onStart();
    // If MQTT fails, the observers and threads set up above stay in place with mWorking false; the
    // handler's close message then stops them.
    if (startMqtt() == true) {
      this.mWorking = true;
      return true;
    }
    Log.error("MDM_SERVICE", "start mqtt service failed");
    return false;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return this.mMdmManager;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.mPolicyManager = new MdmPolicyManager();
    // A failed policy init stops the service before the binder and notification helper exist, so
    // onBind would return null.
    if (this.mPolicyManager.init(getApplicationContext()) == false) {
      Log.error("MDM_SERVICE", "MDM policy init fail");
      stopSelf();
      return;
    }
    this.mMdmManager = new MdmManager(this);
    this.mNotification = new MdmNotification(this);
    if (configAndStartService() == false) {
      Log.error("MDM_SERVICE", "config and start service fail");
      stopSelf();
    }
  }

  @Override
  public void onDestroy() {
    Log.info("MDM_SERVICE", "enter");
    if (this.mMdmManager != null)
      this.mMdmManager.onDestroy();
    if (handler != null)
      handler.removeCallbacksAndMessages(null);
    // Full cleanup runs only while observers are still registered, meaning closeService has not
    // run. A service that was already closed therefore does not send the exit codes again.
    if (this.registerPlistObserver != null) {
      this.registerPlistObserver.stopWatching();
      this.mdmCfgObserver.stopWatching();
      this.certFileObserver.stopWatching();
      this.registerPlistObserver = null;
      this.mdmCfgObserver = null;
      this.certFileObserver = null;
      this.mPolicyManager.onStop();
      new ThreadMessage(null, WorkerThread.getInstance().getHandler(), 1, null).sendToTarget();
      new ThreadMessage(null, NetworkThread.getInstance().getHandler(), 1, null).sendToTarget();
      MqttService.getInstance().stop();
      this.mWorking = false;
    }
    handler = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // While working, further start requests are ignored. A null intent, as after a sticky restart,
    // or one without the START_WORK extra starts nothing and returns START_STICKY. A failed start
    // returns 2, START_NOT_STICKY.
    if (this.mWorking) {
      Log.info("MDM_SERVICE", "service is working");
    } else {
      if (intent != null) {
        boolean bool = intent.getBooleanExtra("com.garsadex.vpn.client.service.START_WORK", false);
        if (bool && !configAndStartService()) {
          Log.error("MDM_SERVICE", "config and start service fail");
          return 2;
        }
      }
    }
    return START_STICKY;
  }

  /**
   * Stops the two threads and MQTT but keeps the file observers, the policy manager and mWorking,
   * so resumeService only has to bring those three back.
   */
  public void pauseService() {
    Log.info("MDM_SERVICE", "mdm service will pause");
    new ThreadMessage(null, WorkerThread.getInstance().getHandler(), 1, null).sendToTarget();
    new ThreadMessage(null, NetworkThread.getInstance().getHandler(), 1, null).sendToTarget();
    MqttService.getInstance().stop();
  }

  public boolean resumeService() {
    Log.info("MDM_SERVICE", "mdm service will resume ");

    // WorkerThread clears its singleton once it handles the exit code, so getInstance here builds
    // a new thread before MQTT reconnects.
    WorkerThread.getInstance().init(this);
    NetworkThread.getInstance().init(this);

    if (!startMqtt()) {
      return false;
    }
    return true;
  }

}
