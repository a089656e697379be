/*
 * Enforces passcode rules from MDM policy through Android's DevicePolicyManager, acting as the
 * AdminReceiver component. onStart resets the rules to the ANY default, creates a single-thread
 * scheduler and registers three app-private broadcast receivers. onUpdatePolicy parses the policy
 * dictionary, applies the rules and calls checkPassword. While the current password falls short,
 * checkPassword opens the system set-new-password screen at once and again every minute. The
 * receivers only post messages to mHandler, so rechecks and expiration resets run on that
 * handler's thread. onStop unregisters the receivers and shuts down the scheduler; onClear does
 * the same and then lifts every restriction.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.garsadex.vpn.client.service.mdm.register.AdminReceiver;
import com.garsadex.vpn.client.service.utils.plist.PlistDict;
import com.garsadex.vpn.client.service.utils.plist.PlistInteger;
import com.garsadex.vpn.client.service.utils.plist.PlistKey;
import com.garsadex.vpn.client.service.utils.plist.PlistString;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PasswordPolicy implements IMdmPolicy
{

	/**
	 * The repeating set-password prompt, or null when none is scheduled; checkPassword cancels it
	 * before deciding again.
	 */
	ScheduledFuture mNewPasswordTask;
	Context mContext;
	public static final String EXTRAS_KEY_DEVICE_ADMIN_REPORT = "PasswordPolicy.DeviceAdminReport";

	private static final String TAG = "PasswordPolicy";

	private static final String KEY_ALLOW_SIMPLE = "allowSimple";
	private static final String KEY_MIN_LENGTH = "minLength";
	private static final String KEY_MAX_INACTIVITY = "maxInactivity";
	private static final String KEY_MAX_GRACE_PERIODS = "maxGracePeriod";
	private static final String KEY_PIN_HISTORY = "pinHistory";
	private static final String KEY_MAX_PINAGE_INDAYS = "maxPINAgeInDays";
	private static final String KEY_MAX_FAILED_ATTEMPTS = "maxFailedAttempts";

	private static final String VALUE_FALSE = "false";
	private static final String VALUE_TRUE = "true";

	/**
	 * Default returned for each missing integer key, so an absent limit reads as 0, which the
	 * policy setters treat as no limit.
	 */
	private static final PlistInteger VALUE_CLEAR = PlistInteger.valueOf(0L);

	/**
	 * Set by onUpdatePolicy from allowSimple: "true" gives SIMPLE, "false" gives COMPLEX, any
	 * other text gives ANY.
	 */
	private enum PASSWORD_FORMAT
	{
		ANY, SIMPLE, COMPLEX;
	}

	private PASSWORD_FORMAT mPasswordFormat;
	private int mMinLength;
	private long mMaxInactivity;
	private long mMaxGracePeriod;
	private int mPinHistory;
	private long mMaxPinAgeInDays;
	private int mMaxFailedAttempts;
	private ComponentName mComponentName;
	private DevicePolicyManager mPolicyManager;
	private ScheduledExecutorService mTimer;
	private MdmPolicyManager mParent;

	private static final int MSG_STOP_NEW_PASSWORD_TIMER = 1;
	/**
	 * Codes the broadcast receivers post and mHandler dispatches.
	 */
	private static final int MSG_NEWPASSWORD_STOPPED = 2;
	private static final int MSG_PASSWORD_EXPIRATION = 3;
	private static final int MSG_PASSWORD_CHANGED = 4;

	private void checkPassword()
	{
		// cancel(false) lets a prompt that is already running finish but stops further repeats.
		if (mNewPasswordTask != null)
		{
			mNewPasswordTask.cancel(false);
			mNewPasswordTask = null;
		}

		if (isPasswordValid())
		{
			return;
		}

		// Initial delay 0 and fixed delay 1 minute: the first prompt opens right away. It repeats
		// until a later checkPassword call, from a broadcast or a policy update, finds the
		// password valid. It must run between onStart and onStop, since a shut-down scheduler
		// rejects new tasks.
		mNewPasswordTask = mTimer.scheduleWithFixedDelay(new Runnable()
		{
			@Override
			public void run()
			{
				// ask the user to set a password that meets the policy
				Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		},
				0, 1, TimeUnit.MINUTES);
	}

	final boolean isPasswordValid()
	{
		// ANY never asks the system, so any password, even none, counts as valid.
		if (mPasswordFormat == PasswordPolicy.PASSWORD_FORMAT.ANY)
		{
			return true;
		}
		try
		{
			if (!mPolicyManager.isActivePasswordSufficient())
			{
				Log.info(TAG, "password format is invalid");
				return false;
			}
			else if (mMaxPinAgeInDays != 0)
			{
				long passwordExpiration = mPolicyManager.getPasswordExpiration(mComponentName);
				if (passwordExpiration > 0)
				{
					if ((passwordExpiration - System.currentTimeMillis()) < 0)
					{
						Log.info(TAG, "password expired:" + mPolicyManager.getPasswordExpiration(mComponentName) + " now:" + System.currentTimeMillis());
						return false;
					}
				}

				Log.info(TAG, "password not expired:" + mPolicyManager.getPasswordExpiration(mComponentName) + " now:" + System.currentTimeMillis());
			}

		}
		catch (Exception e)
		{
			// A failed check is logged and treated as valid, so an exception never starts the
			// prompt loop.
			Log.info(TAG, "check password fail", e.getCause());
			e.printStackTrace();
		}
		return true;
	}

	final void onNewPasswordStopped()
	{
		Log.info(TAG, "new password stopped");
		checkPassword();
	}

	final void onPasswordChanged()
	{
		setPasswordExpiration();
	}

	final void onPasswordExpiration()
	{
		Log.info(TAG, "password expired");
		checkPassword();
	}

	/**
	 * set how long a password stays valid before it must be changed
	 */
	private void setPasswordExpiration()
	{
		try
		{
			// Only COMPLEX gets a timeout; days become milliseconds in long arithmetic, e.g. 90
			// days gives 90 * 86,400,000 = 7,776,000,000 ms. A timeout of 0 removes the
			// expiration.
			if (mPasswordFormat == PasswordPolicy.PASSWORD_FORMAT.COMPLEX)
			{
				mPolicyManager.setPasswordExpirationTimeout(mComponentName, mMaxPinAgeInDays * 24 * 60 * 60 * 1000);
			}
			else
			{
				mPolicyManager.setPasswordExpirationTimeout(mComponentName, 0);
			}
		}
		catch (Exception e)
		{
			Log.info(TAG, "set password expiration fail", e.getCause());
			e.printStackTrace();
		}
	}

	private boolean setPasswordPolicy()
	{
		// Without active device admin nothing is applied, and onUpdatePolicy reports failure.
		if (!mPolicyManager.isAdminActive(mComponentName))
		{
			Log.info(TAG, "EC is not MDM Admin");
			return false;
		}

		try
		{
			// ANY lifts every restriction; SIMPLE only needs some password plus the wipe
			// threshold; COMPLEX applies the full rule set.
			if (mPasswordFormat == PasswordPolicy.PASSWORD_FORMAT.ANY)
			{
				mPolicyManager.setPasswordQuality(mComponentName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
				mPolicyManager.setPasswordMinimumLength(mComponentName, 0); // 0表示无限制
				mPolicyManager.setPasswordMinimumNumeric(mComponentName, 0);// 0表示无限制
				mPolicyManager.setPasswordMinimumLetters(mComponentName, 0); // 0表示无限制
				mPolicyManager.setPasswordMinimumSymbols(mComponentName, 0); // 0表示无限制
				mPolicyManager.setMaximumTimeToLock(mComponentName, 0);
				mPolicyManager.setPasswordHistoryLength(mComponentName, 0);
				mPolicyManager.setMaximumFailedPasswordsForWipe(mComponentName, 0);
			}
			else if (mPasswordFormat == PasswordPolicy.PASSWORD_FORMAT.SIMPLE)
			{
				mPolicyManager.setPasswordQuality(mComponentName, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
				mPolicyManager.setPasswordMinimumLength(mComponentName, 0);
				mPolicyManager.setPasswordMinimumNumeric(mComponentName, 0);
				mPolicyManager.setPasswordMinimumLetters(mComponentName, 0);
				mPolicyManager.setPasswordMinimumSymbols(mComponentName, 0);
				mPolicyManager.setMaximumTimeToLock(mComponentName, 0);
				mPolicyManager.setPasswordHistoryLength(mComponentName, 0);
				mPolicyManager.setMaximumFailedPasswordsForWipe(mComponentName, mMaxFailedAttempts);
			}
			else
			{
				mPolicyManager.setPasswordQuality(mComponentName, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
				mPolicyManager.setPasswordMinimumLength(mComponentName, mMinLength);
				// COMPLEX requires at least one digit and one letter but no symbols.
				mPolicyManager.setPasswordMinimumNumeric(mComponentName, 1);
				mPolicyManager.setPasswordMinimumLetters(mComponentName, 1);
				mPolicyManager.setPasswordMinimumSymbols(mComponentName, 0);
				// Inactivity is given in minutes and converted to milliseconds, e.g. 5 gives
				// 300,000; 0 means no forced lock.
				mPolicyManager.setMaximumTimeToLock(mComponentName, mMaxInactivity * 60 * 1000);
				mPolicyManager.setPasswordHistoryLength(mComponentName, mPinHistory);
				mPolicyManager.setMaximumFailedPasswordsForWipe(mComponentName, mMaxFailedAttempts);
			}
		}
		catch (Exception e)
		{
			// Setters that ran before the exception stay in effect; only the return value signals
			// the partial failure.
			Log.info(TAG, "fail", e.getCause());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public void onClear()
	{
		// Stops receivers and the prompt scheduler first, so no prompt reappears after the
		// restrictions are lifted.
		onStop();
		try
		{
			mPolicyManager.setPasswordExpirationTimeout(mComponentName, 0);
			mPolicyManager.setPasswordQuality(mComponentName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
			mPolicyManager.setPasswordMinimumLength(mComponentName, 0);
			mPolicyManager.setPasswordMinimumNumeric(mComponentName, 0);
			mPolicyManager.setPasswordMinimumLetters(mComponentName, 0);
			mPolicyManager.setPasswordMinimumSymbols(mComponentName, 0);
			mPolicyManager.setMaximumTimeToLock(mComponentName, 0);
			mPolicyManager.setPasswordHistoryLength(mComponentName, 0);
			mPolicyManager.setMaximumFailedPasswordsForWipe(mComponentName, 0);
		}
		catch (Exception e)
		{
			Log.info(TAG, "clear password fail", e.getCause());
			e.printStackTrace();
		}
	}

	@Override
	public void onStart(Context paramContext, MdmPolicyManager parent)
	{
		// Each start resets every rule to the default and creates a fresh scheduler, because
		// onStop shut down the previous one.
		this.mContext = paramContext;
		this.mParent = parent;

		mPolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mComponentName = new ComponentName(mContext, AdminReceiver.class);

		this.mTimer = Executors.newSingleThreadScheduledExecutor();

		// default password format
		this.mPasswordFormat = PasswordPolicy.PASSWORD_FORMAT.ANY;
		this.mMinLength = 0;
		this.mMaxInactivity = 0;
		this.mMaxGracePeriod = 0;
		this.mPinHistory = 0;
		this.mMaxPinAgeInDays = 0;
		this.mMaxFailedAttempts = 0;

		IntentFilter intentFilter = new IntentFilter();
		// These app-specific actions reach the receivers only through this app's own broadcasts
		// when the not-exported flag is used.
		intentFilter.addAction("com.garsadex.vpn.client.service.action.NEWPASSWORD_STOPPED");
		registerAppReceiver(this.mNewPasswordStopped, intentFilter);

		intentFilter = new IntentFilter();
		intentFilter.addAction("com.garsadex.vpn.client.service.action.PASSWORD_EXPIRATION");
		registerAppReceiver(this.mPasswordExpirationReceiver, intentFilter);

		intentFilter = new IntentFilter();
		intentFilter.addAction("com.garsadex.vpn.client.service.action.PASSWORD_CHANGED");
		registerAppReceiver(this.mPasswordChangedReceiver, intentFilter);

	}

	/** Apps targeting Android 14 must say whether a runtime receiver is exported. */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// The overload taking RECEIVER_NOT_EXPORTED exists from API level 33; older levels use the
		// two-argument form.
		if (Build.VERSION.SDK_INT >= 33)
			this.mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.mContext.registerReceiver(receiver, filter);
	}

	@Override
	public void onStop()
	{
		// Each onStop must follow an onStart, since Android throws when unregistering a receiver
		// that is not registered.
		this.mContext.unregisterReceiver(this.mNewPasswordStopped);
		this.mContext.unregisterReceiver(this.mPasswordExpirationReceiver);
		this.mContext.unregisterReceiver(this.mPasswordChangedReceiver);

		// After shutdown, the pending fixed-delay prompt does not run again under the executor's
		// default policy.
		this.mTimer.shutdown();

	}

	@Override
	public boolean onUpdatePolicy(PlistDict dict, boolean isInit)
	{
		// Uses MdmPolicyManager's static manager, so that class's init must have run.
		if (!MdmPolicyManager.isAdminActive())
		{
			Log.info(TAG, "MDM Admin required");
			return false;
		}

		String requestValue = null;
		requestValue = ((PlistString) dict.get("RequestType", new PlistKey[] { PlistString.DEFAULT })).getContent();
		// clear password
		if (requestValue.equals(MdmPolicyManager.CLEAR_PASSWORD))
		{
			try
			{
				// Quality and length rules are lifted first because resetPassword refuses a
				// password that fails the active rules. A false result or any exception reports
				// failure. This path leaves history, lock time and wipe limits unchanged and does
				// not call checkPassword.
				mPolicyManager.setPasswordQuality(mComponentName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
				mPolicyManager.setPasswordMinimumLength(mComponentName, 0);
				mPolicyManager.setPasswordMinimumNumeric(mComponentName, 0);
				mPolicyManager.setPasswordMinimumLetters(mComponentName, 0);
				mPolicyManager.setPasswordMinimumSymbols(mComponentName, 0);
				boolean resetRet = mPolicyManager.resetPassword("", 0);
				if (!resetRet)
				{
					//clear password failed
					Log.info(TAG, "clear password fail");
					return false;
				}
				return true;
			}
			catch (Exception e)
			{
				Log.info(TAG, "clear password exception");
				e.printStackTrace();
				return false;
			}
		}

		String newValue = null;
		try
		{
			// Read with toString, so a value of any plist type is compared as text.
			newValue = (dict.get("allowSimple", new PlistKey[] { PlistString.DEFAULT })).toString();
			this.mPasswordFormat = newValue.equals(VALUE_TRUE) ? PasswordPolicy.PASSWORD_FORMAT.SIMPLE
					: newValue.equals(VALUE_FALSE) ? PasswordPolicy.PASSWORD_FORMAT.COMPLEX : PasswordPolicy.PASSWORD_FORMAT.ANY;
			// An integer key holding another plist type throws ClassCastException and returns
			// false. Fields parsed before it keep their new values.
			this.mMinLength = ((PlistInteger) dict.get("minLength", new PlistKey[] { VALUE_CLEAR })).intValue();
			this.mMaxInactivity = ((PlistInteger) dict.get("maxInactivity", new PlistKey[] { VALUE_CLEAR })).intValue();
			this.mMaxGracePeriod = ((PlistInteger) dict.get("maxGracePeriod", new PlistKey[] { VALUE_CLEAR })).intValue();
			this.mPinHistory = ((PlistInteger) dict.get("pinHistory", new PlistKey[] { VALUE_CLEAR })).intValue();
			// A replay at startup (isInit) only restores the age. Otherwise the expiration timeout
			// is reset only when the age changes, e.g. 30 to 60 days. setPasswordExpiration reads
			// mPasswordFormat, so the format must already be set above.
			if (isInit)
			{
				this.mMaxPinAgeInDays = ((PlistInteger) dict.get("maxPINAgeInDays", new PlistKey[] { VALUE_CLEAR })).intValue();
			}
			else
			{
				long maxPinAgeInDays = ((PlistInteger) dict.get("maxPINAgeInDays", new PlistKey[] { VALUE_CLEAR })).intValue();
				if (maxPinAgeInDays != mMaxPinAgeInDays)
				{
					mMaxPinAgeInDays = maxPinAgeInDays;
					setPasswordExpiration();
				}
				else
				{
					this.mMaxPinAgeInDays = maxPinAgeInDays;
				}
			}
			this.mMaxFailedAttempts = ((PlistInteger) dict.get("maxFailedAttempts", new PlistKey[] { VALUE_CLEAR })).intValue();
		}
		catch (Exception e)
		{
			Log.info(TAG, "parse plist fail", e);
			return false;
		}

		// Rules are applied before checkPassword so the sufficiency check sees the new
		// requirements.
		if (!setPasswordPolicy())
		{
			return false;
		}
		checkPassword();
		return true;
	}

	/**
	 * forwards the "new password stopped" broadcast to the handler
	 */
	private BroadcastReceiver mNewPasswordStopped = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Message msg = new Message();
			msg.what = MSG_NEWPASSWORD_STOPPED;
			PasswordPolicy.this.mHandler.sendMessage(msg);

		}

	};

	/**
	 * forwards the password expiration broadcast to the handler
	 */
	private BroadcastReceiver mPasswordExpirationReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Message msg = new Message();
			msg.what = MSG_PASSWORD_EXPIRATION;
			PasswordPolicy.this.mHandler.sendMessage(msg);

		}
	};

	/**
	 * forwards the password changed broadcast to the handler
	 */
	private BroadcastReceiver mPasswordChangedReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			PasswordPolicy.this.mHandler.sendEmptyMessage(MSG_PASSWORD_CHANGED);

		}
	};

	/**
	 * Built without a Looper argument, so it binds to the Looper of the thread that constructs
	 * PasswordPolicy, and that thread must have one.
	 */
	Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			// Unlisted codes are ignored.
			switch (msg.what)
			{
				case MSG_NEWPASSWORD_STOPPED:
					onNewPasswordStopped();
					break;

				case MSG_PASSWORD_EXPIRATION:
					onPasswordExpiration();
					break;

				case MSG_PASSWORD_CHANGED:
					onPasswordChanged();
					break;
			}
		}
	};
}
