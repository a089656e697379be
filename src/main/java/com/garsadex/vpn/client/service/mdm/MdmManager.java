package com.garsadex.vpn.client.service.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.RemoteCallbackList;

import com.garsadex.vpn.client.service.mdm.operation.MdmDb;
import com.garsadex.vpn.client.service.mdm.operation.MdmPolicyManager;
import com.garsadex.vpn.client.service.utils.plist.PlistDict;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.List;

/**
 * Binder object handed out by MdmService.onBind. Each callback kind shares one broadcast receiver.
 * That receiver is registered when the first callback of its kind arrives and dropped when no
 * callbacks of that kind remain.
 */
public class MdmManager extends IMdmManager.Stub {
  public static final int PASSWORD_FORMAT_ANY = 0;
  public static final int PASSWORD_FORMAT_COMPLEX = 2;
  public static final int PASSWORD_FORMAT_SIMPLE = 1;
  private static final String TAG = "MdmManager";

  private MdmManager$NewNotifyReceiver mNewNotifyReceiver;
  IPolicyStatusCallback mPolicyStatusCallback;
  private MdmManager$PoicyStatusReceiver mPoicyStatusReceiver;
  RemoteCallbackList mNewNotifyCallbacks;
  private Context mContext;
  RemoteCallbackList mUnreadCallbacks;
  private MdmManager$UnreadUpdateReceiver mUnreadUpdateReceiver;

  public MdmManager(Context context) {
    this.mContext = context;
    this.mUnreadCallbacks = new RemoteCallbackList();
    this.mNewNotifyCallbacks = new RemoteCallbackList();
  }

  /**
   * Newer platform versions need an explicit export flag on receivers registered at runtime.
   * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from inside this app.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      this.mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else
      this.mContext.registerReceiver(receiver, filter);
  }

  /**
   * Sends a policy status request with an empty, but present, CommandUUID. Returns whether the
   * request was sent.
   */
  private boolean sendPolicyStatusRequest() {
    PlistDict request = PlistHelper.makeBaseResponse("", "Acknowledged");
    request.put("request_type", "policy");
    return MdmPolicyManager.sendAlertResponse(request);
  }

  @Override
  public List getNotifyItems() {
    return MdmDb.loadNotification(this.mContext);
  }

  @Override
  public int getUnread() {
    return MdmDb.getUnread(this.mContext);
  }

  /**
   * Any exception from unregistering is caught and logged. Only its cause is logged, and that may
   * be null.
   */
  public void onDestroy() {
    try {
      if (this.mNewNotifyReceiver != null)
        this.mContext.unregisterReceiver(this.mNewNotifyReceiver);
      if (this.mUnreadUpdateReceiver != null)
        this.mContext.unregisterReceiver(this.mUnreadUpdateReceiver);
      if (this.mPoicyStatusReceiver != null)
        this.mContext.unregisterReceiver(this.mPoicyStatusReceiver);
    } catch (Exception e) {
      Log.exception("MdmManager", "clear resource fail", e.getCause());
    }
  }

  @Override
  public void registerNewNotifyCallback(IMdmNewNotifyCallback callback) {
    // RemoteCallbackList keeps a callback only once, however many times it is registered. The
    // receiver is created only for the first registration.
    this.mNewNotifyCallbacks.register(callback);
    if (this.mNewNotifyReceiver == null) {
      this.mNewNotifyReceiver = new MdmManager$NewNotifyReceiver(this);
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.garsadex.vpn.client.service.action.NEW_NOITFY");
      registerAppReceiver(this.mNewNotifyReceiver, filter);
    }
  }

  @Override
  public boolean registerPolicyStatusCallback(IPolicyStatusCallback callback) {
    // Only one policy status callback is held, so a later registration replaces the earlier one.
    this.mPolicyStatusCallback = callback;
    if (this.mPoicyStatusReceiver == null) {
      this.mPoicyStatusReceiver = new MdmManager$PoicyStatusReceiver(this);
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.garsadex.vpn.client.service.action.POLICY_STATUS");
      registerAppReceiver(this.mPoicyStatusReceiver, filter);
    }
    // The result reports only whether the request was sent. The receiver stays registered either
    // way.
    if (sendPolicyStatusRequest())
      return true;
    return false;
  }

  @Override
  public void registerUnreadCallback(IMdmUnreadCallback callback) {
    this.mUnreadCallbacks.register(callback);
    if (this.mUnreadUpdateReceiver == null) {
      this.mUnreadUpdateReceiver = new MdmManager$UnreadUpdateReceiver(this);
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.garsadex.vpn.client.service.action.UNREAD_UPDATE");
      registerAppReceiver(this.mUnreadUpdateReceiver, filter);
    }
  }

  @Override
  public void setNotifyItemRead(int id) {
    MdmDb.setReadState(this.mContext, id);
  }

  @Override
  public void unregisterNewNotifyCallback(IMdmNewNotifyCallback callback) {
    this.mNewNotifyCallbacks.unregister(callback);
    // beginBroadcast returns the number of live callbacks. Every beginBroadcast must be paired
    // with finishBroadcast, so finishBroadcast below runs even when the count is not zero.
    if (this.mNewNotifyCallbacks.beginBroadcast() == 0)
      if (this.mNewNotifyReceiver != null) {
        this.mContext.unregisterReceiver(this.mNewNotifyReceiver);
        this.mNewNotifyReceiver = null;
      }
    this.mNewNotifyCallbacks.finishBroadcast();
  }

  @Override
  public void unregisterPolicyStatusCallback(IPolicyStatusCallback callback) {
    // The argument is ignored. Any call clears the single held callback and drops the receiver.
    this.mPolicyStatusCallback = null;
    if (this.mPoicyStatusReceiver != null) {
      this.mContext.unregisterReceiver(this.mPoicyStatusReceiver);
      this.mPoicyStatusReceiver = null;
    }
  }

  @Override
  public void unregisterUnreadCallback(IMdmUnreadCallback callback) {
    this.mUnreadCallbacks.unregister(callback);
    if (this.mUnreadCallbacks.beginBroadcast() == 0)
      if (this.mUnreadUpdateReceiver != null) {
        this.mContext.unregisterReceiver(this.mUnreadUpdateReceiver);
        this.mUnreadUpdateReceiver = null;
      }
    this.mUnreadCallbacks.finishBroadcast();
  }

}
