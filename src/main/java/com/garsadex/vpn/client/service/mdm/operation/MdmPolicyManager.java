/*
 * Receives MDM command dictionaries in plist form and sorts each into a whole-policy update or a
 * device action: lock, unlock or clear passcode. It answers each command with "Acknowledged" or
 * "Error", serialized and posted from the worker thread's handler to the network thread's handler.
 * Policy updates are saved to one file under the app's files directory and passed to every
 * registered IMdmPolicy executor; lock requests are saved to a second file so they can be
 * replayed. init must run before onStart, which builds and starts the executors, then reapplies
 * the saved policy and saved request. onStop and onClearPolicy tear the executors down, and
 * onClearPolicy also unlocks the screen and deletes both files.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.garsadex.vpn.client.phone.mdm.ScreenLock;
import com.garsadex.vpn.client.service.mdm.NetworkThread;
import com.garsadex.vpn.client.service.mdm.PlistHelper;
import com.garsadex.vpn.client.service.mdm.ThreadMessage;
import com.garsadex.vpn.client.service.mdm.WorkerThread;
import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.garsadex.vpn.client.service.mdm.register.AdminReceiver;
import com.garsadex.vpn.client.service.utils.plist.PlistDict;
import com.garsadex.vpn.client.service.utils.plist.PlistInteger;
import com.garsadex.vpn.client.service.utils.plist.PlistKey;
import com.garsadex.vpn.client.service.utils.plist.PlistString;
import com.garsadex.vpn.client.service.utils.plist.PlistParser;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class MdmPolicyManager
{

	private static final String TAG = "MdmPolicyManager";

	private static final String MDM_REQUEST_PLIST_FILE_NAME = "mdm_request.plist";
	private static final String MDM_POLICY_PLIST_FILE_NAME = "mdm_policy.plist";

	private static final String KEY_RESULT = "Result";

	public static final PlistInteger NS_INVALID_NUM = PlistInteger.valueOf(-1L);

	private String requestFileName;

	/**
	 * Static and filled lazily by isAdminActive, so every instance shares one manager and one
	 * admin component.
	 */
	private static DevicePolicyManager mPolicyManager;
	private static ComponentName mComponentName;

	/**
	 * Absolute path set by init; public and static so it is readable without an instance, but
	 * empty until init has run.
	 */
	public static String policyFileName;

	private boolean isDebugVersion;

	private PasswordPolicy mPasswordPolicy;

	private ArrayList mPolicyExecutors;

	private ScreenLock mScreenLock;

	/**
	 * Static but written by init through an instance, so isAdminActive only works after some
	 * instance's init has run.
	 */
	private static Context mContext = null;

	public static final String DEVICE_POLICY = "DevicePolicy";			// 整体策略
	public static final String DEVICE_LOCK = "DeviceLock";				// 手动执行设备锁屏
	public static final String DEVICE_UNLOCK = "DeviceUnLock";			// 手动执行设备解屏
	public static final String CLEAR_PASSWORD = "ClearPasscode";		// 执行清除密码命令

	/**
	 * getRequestType maps only "DevicePolicy" to POLICY; every other request type string, known or
	 * not, becomes MANAGE.
	 */
	private enum RequestType
	{
		POLICY, MANAGE;
	}

	/**
	 * 获取当前对应的自定义协议是否被处理
	 */
	public static boolean acceptRequest(String RequestType)
	{
		// A null name is rejected; otherwise only the four exact, case-sensitive names above are
		// accepted.
		if (RequestType == null)
		{
			return false;
		}

		else if (RequestType.equals(DEVICE_POLICY)
				|| RequestType.equals(DEVICE_LOCK)
				|| RequestType.equals(DEVICE_UNLOCK)
				|| RequestType.equals(CLEAR_PASSWORD))
		{
			return true;
		}

		return false;
	}

	/**
	 * 获取DevicePolicyManager并判断设备管理器是否已激活
	 */
	public static boolean isAdminActive()
	{
		// Depends on mContext from init; after the first call the cached manager and component are
		// reused.
		if (mPolicyManager == null)
		{
			mPolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		}

		if (mComponentName == null)
		{
			mComponentName = new ComponentName(mContext, AdminReceiver.class);
		}

		return mPolicyManager.isAdminActive(mComponentName);
	}

	/**
	 * 判断是否是调试版本
	 */
	private boolean isDebugVersion()
	{
		// Fixed to false, so the isDebugVersion field is false after init and dbgLog never writes.
		return false;
	}

	/**
	 * 从指定路径加载plist形式的policy
	 */
	public static PlistDict loadLocalPolicy(String path)
	{
		//as the file is not exists, return null
		if (!(new File(path).exists()))
		{
			return null;
		}
		// A missing file, unparsable text or a root that is not a dictionary (its
		// ClassCastException is caught) all yield null, which callers treat as nothing saved.
		String data = null;
		data = MdmConfig.loadFile(path);
		PlistDict ret = null;
		try
		{
			ret = (PlistDict) PlistParser.parse(data.getBytes());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	public void dbgLog(String tag, String message)
	{
		if (isDebugVersion)
		{
			Log.info(tag, message);
		}
	}

	public boolean init(Context context)
	{
		this.mContext = context;
		mScreenLock = new ScreenLock(context);

		this.isDebugVersion = isDebugVersion();

		mPolicyExecutors = new ArrayList();

		// Both files live in the app's private files directory; onClearPolicy and the DeviceUnLock
		// command delete them.
		policyFileName = new File(mContext.getFilesDir(), MDM_POLICY_PLIST_FILE_NAME).getAbsolutePath();
		requestFileName = new File(mContext.getFilesDir(), MDM_REQUEST_PLIST_FILE_NAME).getAbsolutePath();

		return true;
	}

	/**
	 * execute screen lock
	 */
	public void lockScreen(int level)
	{
		mScreenLock.lockScreen(level);
	}

	/**
	 * clear policy
	 */
	public void onClearPolicy()
	{
		int i;
		// Each executor gets onClear before the list is emptied; the unlock level 4 matches the
		// level used when locking in onCommand.
		for (i = 0; i < mPolicyExecutors.size(); i++)
		{
			((IMdmPolicy) mPolicyExecutors.get(i)).onClear();
		}

		mPasswordPolicy = null;

		mPolicyExecutors.clear();

		unLockScreen(4);

		// Removing both files stops the next onStart from reapplying the cleared policy or
		// replaying a lock.
		new File(policyFileName).delete();
		new File(requestFileName).delete();
	}

	public void onRequest(PlistDict dict)
	{
		String CommandUUID = null;
		PlistDict command = null;
		boolean reuslt = false;
		// A command without a "Command" dictionary returns early and gets no response at all.
		CommandUUID = ((PlistString) dict.get("CommandUUID", new PlistKey[] { PlistString.DEFAULT })).getContent();
		command = (PlistDict) dict.get("Command", new PlistKey[0]);
		if (command == null)
		{
			return;
		}
		// Every other command gets one response: Acknowledged if its handler returned true,
		// otherwise Error.
		RequestType commandType = getRequestType(command);
		switch (commandType)
		{

			// 策略
			case POLICY:
				reuslt = onPolicy(CommandUUID, command);
				break;

			// 加锁和解锁
			case MANAGE:
				reuslt = onCommand(command);
				break;

			default:
				Log.info(TAG, "unknown commandType:" + commandType);
				break;
		}

		// 反馈该请求类型的结果
		sendResponse(PlistHelper.makeBaseResponse(dict, reuslt ? "Acknowledged" : "Error"));
	}

	public void onStart()
	{
		// Cleared first so calling onStart again does not stack duplicate executors.
		mPolicyExecutors.clear();

		mPolicyExecutors.add(new RootPolicy());
		mPolicyExecutors.add(new AppPolicy());
		// PasswordPolicy is also kept in its own field because onCommand calls it directly for
		// ClearPasscode.
		mPasswordPolicy = new PasswordPolicy();
		mPolicyExecutors.add(mPasswordPolicy);
		mPolicyExecutors.add(new LostPolicy());

		for (Iterator i = mPolicyExecutors.iterator(); i.hasNext();)
		{
			IMdmPolicy policyExecutor = (IMdmPolicy) i.next();
			policyExecutor.onStart(mContext, this);
		}

		// The saved policy is reapplied with isInit true, which lets PasswordPolicy restore its
		// max passcode age without resetting the expiration timeout.
		PlistDict localPolicy = loadLocalPolicy(policyFileName);
		if (localPolicy != null)
		{
			for (Iterator i = mPolicyExecutors.iterator(); i.hasNext();)
			{
				IMdmPolicy policyExecutor = (IMdmPolicy) i.next();
				policyExecutor.onUpdatePolicy(localPolicy, true);
			}
		}

		// Within this class only DeviceLock requests are saved, so this replay re-locks the screen
		// after a restart until an unlock deletes the file.
		PlistDict localRequest = loadLocalPolicy(requestFileName);
		if (localRequest != null)
		{
			onCommand(localRequest);
		}
	}

	public void onStop()
	{
		for (Iterator i = mPolicyExecutors.iterator(); i.hasNext();)
		{
			IMdmPolicy policyExecutor = (IMdmPolicy) i.next();
			policyExecutor.onStop();
		}
		mPasswordPolicy = null;
		mPolicyExecutors.clear();
	}

	public void unLockScreen(int level)
	{
		mScreenLock.unLockScreen(level);
	}

	/**
	 * 判断当前执行的操作
	 */
	private boolean onCommand(PlistDict command)
	{
		// Unrecognized request types change nothing and still report success. ClearPasscode
		// requires onStart to have set mPasswordPolicy.
		boolean ret = true;
		boolean needSave = false;

		String requestType = ((PlistString) command.get("RequestType", new PlistKey[] { PlistString.DEFAULT })).getContent();

		if (requestType.equals(DEVICE_LOCK))
		{
			needSave = true;
			lockScreen(4);
		}

		else if (requestType.equals(DEVICE_UNLOCK))
		{
			// Deleting the saved lock request stops onStart from locking again on its next replay.
			unLockScreen(4);
			// remove old request
			File requestFile = new File(requestFileName);
			requestFile.delete();
		}

		else if (requestType.equals(CLEAR_PASSWORD))
		{
			ret = mPasswordPolicy.onUpdatePolicy(command, false);
		}

		if (needSave)
		{
			MdmConfig.saveFile(requestFileName, command.toXml());
		}

		return ret;
	}

	/**
	 * 执行policy操作命令
	 */
	private boolean onPolicy(String CommandUUID, PlistDict policy)
	{
		//save policy
		savePolicy(policy.toXml());

		// All executors run even after one fails; the result is false if any returned false. The
		// policy was already saved above, so a failed update is still replayed on the next start.
		boolean ret = true;
		for (Iterator i = mPolicyExecutors.iterator(); i.hasNext();)
		{
			IMdmPolicy policyExecutor = (IMdmPolicy) i.next();
			boolean result = policyExecutor.onUpdatePolicy(policy, false);
			if (!result)
			{
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * @param policy, will be saved to file
	 */
	private void savePolicy(String policy)
	{
		MdmConfig.saveFile(policyFileName, policy);
	}


	/**
	 * send alert response
	 */
	public static boolean sendAlertResponse(PlistDict response)
	{
		// Differs from sendResponse only in the message type passed to ThreadMessage. It returns
		// false only when serialization or UTF-8 encoding throws; true means the message was
		// posted, not that it was delivered.
		byte[] data;
		try
		{
			data = response.toXml().getBytes("UTF-8");
		}
		catch (Exception e)
		{
			Log.info(TAG, "convert plist fail", e.getCause());
			return false;
		}

		new ThreadMessage(WorkerThread.getInstance().getHandler(), NetworkThread.getInstance().getHandler(), 5, data).sendToTarget();
		return true;
	}

	/**
	 * send response
	 * new ThreadMessage(sender, receiver, messageType, data):
	 * 创建用以跨thread传递数据的一个message
	 */
	public static boolean sendResponse(PlistDict response)
	{
		byte[] data;
		try
		{
			data = response.toXml().getBytes("UTF-8");
		}
		catch (Exception e)
		{
			Log.info(TAG, "convert plist fail", e.getCause());
			return false;
		}

		new ThreadMessage(WorkerThread.getInstance().getHandler(), NetworkThread.getInstance().getHandler(), 2, data).sendToTarget();
		return true;
	}

	/**
	 * 获取请求类型
	 */
	private RequestType getRequestType(PlistDict dict)
	{
		String request = ((PlistString) dict.get("RequestType", new PlistKey[] { PlistString.DEFAULT })).getContent();
		if (request.equals(DEVICE_POLICY))
		{
			return RequestType.POLICY;
		}

		else
		{
			return RequestType.MANAGE;
		}
	}
}
