/*
 * Handles MDM commands on the Android device and the support work around them. Most command
 * methods take the parsed request plist and act through DevicePolicyManager, which requires this
 * app's AdminReceiver to be an active device admin. They return an Acknowledged or Error response
 * built by PlistHelper.makeBaseResponse. Helpers request, check or drop admin rights and gather
 * device details for the DeviceInformation query. Device deletion goes to MdmService's handler and
 * CheckOut goes to NetworkThread. A server policy-status plist becomes an ACTION_POLICY_STATUS
 * broadcast. Every method is static; those without an Activity parameter take their context from
 * SFApplication.getAppContext().
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Process;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.utils.RootChecker;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.mdm.MdmPolicyActivity;
import com.garsadex.vpn.client.service.mdm.MdmService;
import com.garsadex.vpn.client.service.mdm.NetworkThread;
import com.garsadex.vpn.client.service.mdm.PlistHelper;
import com.garsadex.vpn.client.service.mdm.ThreadMessage;
import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.garsadex.vpn.client.service.mdm.register.AdminReceiver;
import com.garsadex.vpn.client.service.utils.plist.PlistArray;
import com.garsadex.vpn.client.service.utils.plist.PlistDict;
import com.garsadex.vpn.client.service.utils.plist.PlistInteger;
import com.garsadex.vpn.client.service.utils.plist.PlistKey;
import com.garsadex.vpn.client.service.utils.plist.PlistString;
import com.garsadex.vpn.client.service.utils.plist.PlistParser;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * 本文件提供实现MDM操作的方法
 */
public class MdmOperation {
    /**
     * Log tag shared by every method in this class.
     */
    private static final String TAG = "MDM_CMD";

    // 设备锁定
    public static final String DEVICE_LOCK = "DeviceLock";

    // 解锁设备
    public static final String DEVICE_UNLOCK = "DeviceUnLock";

    // 清除密码
    public static final String CLEAR_PASSCODE = "ClearPasscode";

    // 擦除设备
    public static final String ERASE_DEVICE = "EraseDevice";

    // 设备信息
    public static final String DEVICE_INFO = "DeviceInformation";

    // 安装应用
    public static final String INSTALL_APP = "InstallApplication";

    // 移除应用
    public static final String REMOVE_APP = "RemoveApplication";

    // 显示文本信息
    public static final String SHOW_TEXT_MSG = "ShowTextMessage";

    // 获取应用列表
    public static final String GET_APP_LIST = "InstalledApplicationList";

    // 允许运行的应用列表
    public static final String ALLOWED_APP_LIST = "AllowedRunAppList";

    // 禁止运行的应用列表
    public static final String FORBIDDEN_APP_LIST = "ForbiddenRunAppList";

    // 启用照相机
    public static final String ENABLE_CAMERA = "EnableCamera";

    // 启用屏幕截图
    public static final String ENABLE_SCR_SHOT = "EnableScreenshot";

    // 启用USB接口
    public static final String ENABLE_USB = "EnableUSB";

    // 启用Debug
    public static final String ENABLE_DEBUG = "EnableDebug";

    // 删除设备
    public static final String DELETE_DEVICE = "RemoveProfile";

    // 脱网策略
    public static final String LOST_CONN_STRATEGY = "LostConnectionStrategy";

    // 策略状态广播的Action
    public static final String ACTION_POLICY_STATUS = "com.garsadex.vpn.client.service.action.POLICY_STATUS";

    // 确认
    public static final String STATUS_ACK = "Acknowledged";

    // 错误
    public static final String STATUS_ERROR = "Error";

    public static final String EXTRA_SUCCESS = "extra.success";

    // 设备状态异常
    public static final String EXTRA_DEVICE_STATUS = "extra.DEVICE_STATUS";

    // 安装了违规应用
    public static final String EXTRA_APP_STATUS = "extra.APP_STATUS";

    // 设备是ROOT的
    public static final String EXTRA_ROOT_STATUS = "extra.ROOT_STATUS";

    // 密码格式
    public static final String EXTRA_PASSWORD_FORMAT = "extra.PASSWORD_FORMAT";

    // 最近连接时间
    public static final String EXTRA_LATEST_CONNECT = "extra.LATEST_CONNECT";

    // device status 的按位标志
    private static final int DEV_STATUS_BIT_ROOT = 1;

    /**
     * Bit 1 (value 2) of the DeviceStatus integer. receivePolicyStatus reads it both on its own
     * and together with the root bit (value 1).
     */
    private static final int DEV_STATUS_BIT_APP = 1 << 1;
    /**
     * Bit 2 (value 4) of DeviceStatus.
     */
    private static final int DEV_STATUS_BIT_LOST = 1 << 2;

    // 获取设备权限
    public static final int REQUEST_DEVICE_ADMIN = 0;

    /**
     * 不是典型的MDM命令，属于为其提供支撑功能的方法。
     * 获取设备策略许可，无Activity上下文
     */
    public static void requestDevicePolicyNoActivity(Context context) {
        Log.d(TAG, "request device policy ********");
        // The admin screen is only launched when AdminReceiver is not already active, so calling
        // this repeatedly does not keep opening MdmPolicyActivity.
        if (!hasDevicePolicy(context)) {
            Intent intent = new Intent(context, MdmPolicyActivity.class);
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK;
            // without it the platform refuses the start.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 不是典型的MDM命令，属于为其提供支撑功能的方法。
     * 获取设备策略许可，活动上下文，Activity中主动调用
     */
    public static void requestDevicePolicyWithActivity(Activity activity) {
        ComponentName mAdminComponent = new ComponentName(activity, AdminReceiver.class);
        DevicePolicyManager mDpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isActive = mDpm.isAdminActive(mAdminComponent);
        Log.info(TAG, "isActive:" + isActive);

        // When admin is already active nothing is launched, so the caller gets no activity result
        // in that case.
        if (isActive) {
            Log.info(TAG, "has Device Policy");
        } else {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdminComponent);
            // The result comes back to this activity's onActivityResult with request code
            // REQUEST_DEVICE_ADMIN (0), which is how the caller recognises it.
            activity.startActivityForResult(intent, REQUEST_DEVICE_ADMIN);
        }
    }

    /**
     * Reports whether AdminReceiver is currently an active device admin.
     * requestDevicePolicyNoActivity relies on it to decide whether to launch the grant screen.
     */
    public static boolean hasDevicePolicy(Context context) {
        ComponentName mAdminComponent = new ComponentName(context, AdminReceiver.class);
        DevicePolicyManager mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isActive = mDpm.isAdminActive(mAdminComponent);
        Log.info(TAG, String.format("isActive:%b", isActive));
        return isActive;
    }

    /**
     * 不是典型的MDM命令，属于为其提供功能支撑的方法。
     * 移除存在的策略
     */
    public static void removeDevicePolicy() {
        Log.info(TAG, "remove DeviceManager");
        Context context = SFApplication.getAppContext();
        ComponentName mAdminComponent = new ComponentName(context, AdminReceiver.class);
        // The local variable is named like the class, so every call below goes through this
        // instance.
        DevicePolicyManager DevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // removeActiveAdmin is only called when admin is active.
        if (DevicePolicyManager.isAdminActive(mAdminComponent)) {
            DevicePolicyManager.removeActiveAdmin(mAdminComponent);
        }
    }

    /**
     * 不是典型的MDM命令，属于为其提供功能支撑的方法。
     * 释放设备策略
     */
    public static void releaseDevicePolicy() {
        Context context = SFApplication.getAppContext();
        ComponentName mAdminComponent = new ComponentName(context, AdminReceiver.class);
        DevicePolicyManager DevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Here removeActiveAdmin is called without first checking isAdminActive.
        DevicePolicyManager.removeActiveAdmin(mAdminComponent);
    }

    /**
     * MDM命令。
     * 锁定屏幕时，需要等同于按电源键。
     */
    public static PlistDict lockScreen(PlistDict plistXml) {
        Log.info(TAG, "lockScreenOnClick");
        // Status starts as Acknowledged and only switches to Error when admin rights are missing.
        // Either way a response is returned, never null.
        String status = STATUS_ACK;
        Context context = SFApplication.getAppContext();
        ComponentName mAdminComponent = new ComponentName(context, AdminReceiver.class);
        DevicePolicyManager DevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (!DevicePolicyManager.isAdminActive(mAdminComponent)) {
            // The toast is the only on-device sign of the failure; the server sees the Error
            // status.
            Toast.makeText(context, "请先获取设备管理器权限", Toast.LENGTH_SHORT).show();
            status = STATUS_ERROR;
        } else {
            DevicePolicyManager.lockNow();
        }
        return PlistHelper.makeBaseResponse(plistXml, status);
    }

    /**
     * MDM命令。
     * 禁用相机
     */
    @SuppressLint("NewApi")
    public static boolean lockCamera(Activity activity) {
        DevicePolicyManager mDpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName mAdminComponent = new ComponentName(activity, AdminReceiver.class);
        // Returns false without touching the camera when admin is not active. Callers use the
        // boolean to tell success from a missing grant.
        if (!mDpm.isAdminActive(mAdminComponent)) {
            return false;
        }
        // Passing true to setCameraDisabled blocks the camera for the whole device while this
        // admin stays active.
        mDpm.setCameraDisabled(mAdminComponent, true);
        return true;
    }

    /**
     * MDM命令。
     * 启用相机
     */
    @TargetApi(14)
    public static boolean unLockCamera(Activity activity) {
        DevicePolicyManager mDpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName mAdminComponent = new ComponentName(activity, AdminReceiver.class);
        if (!mDpm.isAdminActive(mAdminComponent)) {
            return false;
        }
        // Passing false lifts the restriction set by lockCamera.
        mDpm.setCameraDisabled(mAdminComponent, false);
        return true;
    }

    /**
     * MDM command. Dismisses the keyguard and wakes the screen without checking admin rights, then
     * always replies Acknowledged.
     */
    public static PlistDict unLockScreen(PlistDict plistXml) {
        Log.info(TAG, "unLockScreen");
        Context context = SFApplication.getAppContext();
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock mkeyguardLock = mKeyguardManager.newKeyguardLock("unLock");
        // disableKeyguard uses the KeyguardLock created just above and acts only through that lock
        // object.
        mkeyguardLock.disableKeyguard();

        PowerManager pManager = ((PowerManager) context
                .getSystemService(Context.POWER_SERVICE));
        // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on instead of only
        // keeping it on.
        PowerManager.WakeLock mWakelock = pManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "bright");
        mWakelock.acquire();

        // The wake lock is released straight after acquire, so it is not held after this method
        // returns.
        mWakelock.release();
        return PlistHelper.makeBaseResponse(plistXml, STATUS_ACK);
    }

    /**
     * MDM命令。
     * 恢复出厂设置，清空一切。
     */
    @SuppressWarnings("deprecation")
    public static PlistDict restoreFactory(PlistDict plistXml) {
        Context context = SFApplication.getAppContext();
        ComponentName mAdminComponent = new ComponentName(context, AdminReceiver.class);
        DevicePolicyManager DevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Without admin rights nothing is wiped. A null plistXml (a local call rather than a
        // server command) yields null instead of an Error response.
        if (!DevicePolicyManager.isAdminActive(mAdminComponent)) {
            return plistXml != null ? PlistHelper.makeBaseResponse(plistXml, STATUS_ERROR) : null;
        }
        Log.d(TAG, "starting RestoreFactory...");
        PlistDict plist = null;
        // The response is built before wipeData, because the call resets the device. With a null
        // plistXml the method returns null.
        if (plistXml != null) {
            plist = PlistHelper.makeBaseResponse(plistXml, STATUS_ACK);
        }
        DevicePolicyManager.wipeData(0);
        return plist;
    }

    /**
     * 格式化SD卡
     */
    public static void formatSdcard(final Activity activity) {
        // Wipes the device through DevicePolicyManager, but only after the user confirms in a
        // dialog on the given activity.
        Log.info(TAG, "formatSdcardOnClick");
        ComponentName mAdminComponent = new ComponentName(activity, AdminReceiver.class);
        // final because the positive-button listener below captures it.
        final DevicePolicyManager mDpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);

        boolean isActive = mDpm.isAdminActive(mAdminComponent);
        // Missing admin rights end the method with a toast; no dialog is shown.
        if (!isActive) {
            Toast.makeText(activity, "请先获取设备管理器权限", Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("提示");
        builder.setMessage("此功能会恢复出厂设置，并格式化SD卡，请慎用！！！");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The wipe runs only from the positive button, on the UI thread when the user taps
                // it.
                mDpm.wipeData(0);
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

            // The negative button does nothing beyond the dialog's own dismissal.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * MDM命令。
     * 获取设备信息。
     */
    @SuppressLint("NewApi")
    public static PlistDict getDeviceInfo(PlistDict plistXml) {
        Log.info(TAG, "getDeviceInfo");
        // The answer is the base Acknowledged response with a QueryResponses dictionary of string
        // values added.
        PlistDict plistDict = PlistHelper.makeBaseResponse(plistXml, STATUS_ACK);
        PlistDict options = new PlistDict();

        options.put("DeviceName", getDeviceName());
        // Build fields and config properties pass through formatString, so a missing value is sent
        // as an empty string rather than null.
        options.put("DeviceBrand", formatString(Build.BRAND));
        options.put("Model", formatString(Build.MODEL));
        options.put("OSVersion", formatString(Build.VERSION.RELEASE));
        options.put("CPUType", formatString(Build.CPU_ABI));

        String device_id = MdmConfig.getProperty("device_id");
        options.put("DeviceID", formatString(device_id));
        options.put("WiFiMAC", getWiFiMAC());

        // Sent as the text "true" or "false", taken from RootChecker.hasSuBinary.
        options.put("IsRooted", String.valueOf(RootChecker.hasSuBinary()));

        // Each capacity value comes from one CapacityHelper instance, covering internal and
        // external storage, total and available.
        CapacityHelper capacityHelper = new CapacityHelper();
        options.put("DeviceCapacity", capacityHelper.getInternalTotal());
        options.put("AvailableDeviceCapacity", capacityHelper.getInternalAvailable());
        options.put("ExternalStorageCapacity", capacityHelper.getExternalTotal());
        options.put("AvailableExternalStorageCapacity", capacityHelper.getExternalAvailable());

        String imei = MdmConfig.getProperty("imei");
        options.put("IMEI", formatString(imei));
        String phoneNumber = getPhoneNumber();
        options.put("PhoneNumber", phoneNumber);
        // Nesting the details under QueryResponses keeps them apart from the base response keys.
        plistDict.put("QueryResponses", options);
        return plistDict;
    }

    /**
     * 判断字符串是否为空，为空则返回空字符串。
     */
    private static String formatString(String src) {
        // Maps null to an empty string; any other value, including an empty one, passes through
        // unchanged.
        return src == null ? "" : src;
    }

    /**
     * 如无法获得此信息，Android可考虑用Build.MODEL替代。<br/>
     * 权限：android.permission.BLUETOOTH
     *
     * @return 设备名称，未获取到则返回"unknown"
     */
    public static String getDeviceName() {
        String phoneName = null;
        try {
            Context context = SFApplication.getAppContext();
            // 需要权限 <br/>android.permission.BLUETOOTH
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (context.checkPermission(Manifest.permission.BLUETOOTH_CONNECT, Process.myPid(), Process.myUid())
                        == PackageManager.PERMISSION_GRANTED) {
                    BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
                    // getDefaultAdapter returns null on devices without Bluetooth, so the name
                    // stays null there.
                    if (myDevice != null) {
                        phoneName = myDevice.getName();
                        Log.info(TAG, "getDeviceName bluetooth name:" + phoneName);
                    }
                }
            } else {
                BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
                if (myDevice != null) {
                    phoneName = myDevice.getName();
                    Log.info(TAG, "getDeviceName bluetooth name:" + phoneName);
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "can not get BluetoothAdapter", e);
        }
        // A null or empty Bluetooth name falls back to Build.MODEL. For example, no adapter and an
        // empty MODEL gives "unknown" below.
        if (phoneName == null || phoneName.length() == 0) {
            phoneName = Build.MODEL;
        }
        return (phoneName != null && phoneName.length() != 0) ? phoneName : "unknown";
    }

    /**
     * 手机号码，固定返回空字符串。
     */
    private static String getPhoneNumber() {
        return "";
    }

    /**
     * Returns the MAC address reported by WifiManager's current connection info, or an empty
     * string when there is no info or no address.
     */
    private static String getWiFiMAC() {
        Context context = SFApplication.getAppContext();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String wifiMAC = null;
        if (info != null && info.getMacAddress() != null) {
            wifiMAC = info.getMacAddress();
        }
        return wifiMAC == null ? "" : wifiMAC;
    }

    /**
     * Reads /proc/version line by line and joins the lines with a trailing space each, so lines
     * "a" and "b" give "a b ". Any read failure returns null.
     */
    private static String getLinuxVersion() {
        String version = null;
        File file = new File("/proc/version");
        FileInputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = new FileInputStream(file);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line).append(" ");
            }
            version = builder.toString();
        } catch (Exception e) {
            // The return inside catch still runs the finally block, so the reader and stream are
            // closed on failure too.
            return null;
        } finally {
            // The reader is closed before the stream it wraps. Errors from either close are
            // ignored so they cannot replace the result.
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
        }
        return version;
    }

    /**
     * 获取当前版本号
     *
     * @return 返回App的版本号
     */
    public static String getVersionName() {
        Context context = SFApplication.getAppContext();
        String pkName = context.getPackageName();
        // Stays an empty string when the package lookup fails, so callers never get null from this
        // path.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.error(TAG, "get pack versionname error");
        }
        return versionName;
    }

    /**
     * Hands the delete request to MdmService's handler as MSG_DELETE_DEVICE, with the request
     * plist as the message object.
     */
    public static PlistDict deleteDevice(PlistDict plistXml) {
        Log.d(TAG, "deleteDevice");
        Handler service = MdmService.getHandler();
        // If MdmService has no handler, the request is dropped without a log or a response.
        if (service != null) {
            service.obtainMessage(MdmService.MSG_DELETE_DEVICE, plistXml).sendToTarget();
        }
        // Returns null, so no immediate reply is built here; the rest of the work happens on the
        // service's handler.
        return null;
    }

    public static void startAppListReport(PlistDict plistXml) {
        // CommandUUID is read with an empty PlistString passed in as the fallback. The cast
        // assumes the stored value is a PlistString.
        String uuid = ((PlistString) plistXml.get("CommandUUID", new PlistKey[]{PlistString.valueOf("")})).getValue();
        // The app-list report runs on its own ReportAppList thread, so this method returns without
        // waiting for it.
        ReportAppList reportthread = new ReportAppList(SFApplication.getAppContext(), uuid);
        reportthread.start();
    }

    /**
     * Builds a CheckOut message carrying this device's device_id as UDID and queues it for
     * NetworkThread as XML bytes.
     */
    public static void checkOut() {
        PlistDict body = new PlistDict();
        body.put("MessageType", "CheckOut");
        body.put("Topic", "com.apple.mgmt.External.b904cb37-0719-4c63-9c10-ea8d96885de9");
        body.put("UDID", MdmConfig.getProperty("device_id"));
        // The serialised body goes to NetworkThread's handler with message code 3 and no reply
        // target (the first argument is null).
        ThreadMessage threadMsg = new ThreadMessage(null, NetworkThread.getInstance()
                .getHandler(), 3, body.toXml().getBytes());
        threadMsg.sendToTarget();
    }

    public static void receivePolicyStatus(Context context, byte[] plist) {
        // A null context or null payload is logged and ignored; no broadcast is sent.
        if (context == null) {
            Log.error(TAG, "context is null");
            return;
        }

        if (plist == null) {
            Log.error(TAG, "plist is null");
            return;
        }

        try {
            Intent intent = new Intent(ACTION_POLICY_STATUS);
            PlistDict root = (PlistDict) PlistParser.parse(plist);
            // Only the first entry of the PolicyResult array is used. A missing or empty array
            // ends the method without a broadcast.
            PlistArray policyArray = (PlistArray) root.get("PolicyResult", new PlistKey[0]);

            if (policyArray == null ||
                    policyArray.getArray() == null ||
                    policyArray.getArray().length < 1) {
                Log.error(TAG, "array invalid");
                return;
            }

            PlistDict statusDict = (PlistDict) policyArray.getArray()[0];

            // The same zero PlistInteger is the fallback for all four fields, so a missing key
            // reads as 0.
            PlistInteger def = PlistInteger.valueOf(0L);
            long devStatus = (((PlistInteger) statusDict.get("DeviceStatus", new PlistKey[]{def}))
                    .longValue());
            long rootStatus = (((PlistInteger) statusDict.get("RootStatus", new PlistKey[]{def}))
                    .longValue());
            long passwordFormat = (((PlistInteger) statusDict.get("PasswordRules",
                    new PlistKey[]{def})).longValue());

            long lastestActive = (((PlistInteger) statusDict.get("LatestActiveTime",
                    new PlistKey[]{def}))
                    .longValue());

            // 第0位是root状态，第1位是安装应用
            if (((devStatus & DEV_STATUS_BIT_ROOT) != 0) ||
                    ((devStatus & DEV_STATUS_BIT_APP) != 0)) {
                intent.putExtra(EXTRA_DEVICE_STATUS, true);
            } else {
                intent.putExtra(EXTRA_DEVICE_STATUS, false);
            }
            if ((devStatus & DEV_STATUS_BIT_APP) != 0) {
                intent.putExtra(EXTRA_APP_STATUS, true);
            } else {
                intent.putExtra(EXTRA_APP_STATUS, false);
            }
            // The root extra comes from the separate RootStatus field, not from bit 0 of
            // DeviceStatus.
            if (rootStatus != 0) {
                intent.putExtra(EXTRA_ROOT_STATUS, true);
            } else {
                intent.putExtra(EXTRA_ROOT_STATUS, false);
            }
            // Stored as a long. Java's % keeps the sign, so 4 gives 1 and -1 gives -1; receivers
            // must read it with getLongExtra.
            intent.putExtra(EXTRA_PASSWORD_FORMAT, passwordFormat % 3);
            // The value is multiplied by 1000 and stored as a long, so 12 becomes 12000.
            intent.putExtra(EXTRA_LATEST_CONNECT, lastestActive * 1000);
            context.sendBroadcast(intent);
            Log.info(TAG, "parse device policy success");
        } catch (Exception e) {
            Log.error(TAG, "parse device policy fail", e);
        }
    }
}
