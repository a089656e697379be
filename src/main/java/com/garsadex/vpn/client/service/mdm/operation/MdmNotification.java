/*
 * Turns an MDM "Message" command into a stored record and a system notification. onNotification
 * takes the encoded Content and the time from the Command dictionary and decodes the text. It
 * saves the text through MdmDb with the time in milliseconds and posts a notification that opens
 * MdmNotifyLaunchActivity. No more than five of these notifications stay on screen: their ids sit
 * in a ring of five slots, and reusing a slot cancels the oldest one. The counters and the ring
 * are plain fields with no locking.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.garsadex.vpn.client.service.mdm.ResourceUtil;
import com.garsadex.vpn.client.service.utils.plist.PlistCodec;
import com.garsadex.vpn.client.service.utils.plist.PlistDict;
import com.garsadex.vpn.client.service.utils.plist.PlistNumber;
import com.garsadex.vpn.client.service.utils.plist.PlistObject;
import com.garsadex.vpn.client.service.utils.plist.PlistString;
import com.garsadex.vpn.client.service.utils.logger.Log;

public class MdmNotification
{
    public static final String ACTION_NOFITY             = "com.garsadex.vpn.client.service.action.NOTIFY";
    public static final String EXTRA_NOTIFICATION_MORE   = "com.garsadex.vpn.client.service.extra.notification.more";
    
    public static final String REQUEST_TYPE              = "Message";

    private static final String KEY_DATE         = "time";
    private static final String KEY_CONTENT      = "Content";
    
    private static final String TAG              = "MdmMessage";
    private static final String CHANNEL_ID       = "mdm_message";
    
    /**
     * The ticker keeps at most 20 characters and adds "..." when the text was cut.
     */
    private static final int    MAX_TICKER_LENGTH = 20;
    private static final int    MAX_COUNT         = 5;
    
    private Context             mContext;
    private NotificationManager mNotifyManager;
    private PowerManager        mPowerManager;
    /**
     * Ring of posted ids; 0 marks an empty slot.
     */
    private int[]               mNotifyIds        = new int[MAX_COUNT];
    private int                 mNotifyIndex     = 0;
    /**
     * Next id to post; it starts at 1000 and goes up by one per notification.
     */
    private int                 mNotifyId        = 1000;
    
    public MdmNotification(Context context)
    {
        mContext = context;
        mNotifyManager = (NotificationManager) mContext
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        mPowerManager = (PowerManager) mContext
                .getSystemService(Context.POWER_SERVICE);
        
        for (int i = 0; i < mNotifyIds.length; i++)
        {
            mNotifyIds[i] = 0;
        }
    }
    
    /**
     * Returns silently, saving nothing, when request or Command is missing or Content fails to
     * decode.
     */
    public void onNotification(PlistDict request)
    {
        if (request == null)
            return;

        PlistDict command = (PlistDict) request
                .get("Command", new PlistObject[0]);
        if (command == null)
            return;

        String title = mContext.getString(ResourceUtil.getStringId(mContext,
                "mdm_notification"));
        String encodeContent = ((PlistString) command.get(
                KEY_CONTENT, new PlistObject[]
                { PlistString.DEFAULT_VALUE })).getContent();

        String content = "";
        try
        {
            // The decoded bytes are turned into text with the platform default charset.
            byte[] decodeContent = PlistCodec.decode(encodeContent);
            content = new String(decodeContent);
        }
        catch (Exception e)
        {
            Log.error(TAG, "decode notification msg fail", e.getCause());
            return;
        }

        // The command's time is in seconds, and a missing one defaults to now; for example 60 is
        // stored as 60,000 ms.
        long time = ((PlistNumber) command.get(KEY_DATE,
                new PlistObject[]
                    { PlistNumber.valueOf(System.currentTimeMillis() / 1000) })).longValue();
        // update db
        MdmDb.saveNotification(mContext, time * 1000, content);

        // launch proper activity
        Intent intent = new Intent(mContext, MdmNotifyLaunchActivity.class);

        String ticker = "";
        // Example: 25 characters of text give the first 20 plus "..."; 20 characters or fewer are
        // kept whole.
        if (content.length() <= MAX_TICKER_LENGTH)
            ticker = content.substring(0, content.length());
        else
            ticker = content.substring(0, MAX_TICKER_LENGTH) + "...";

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent; Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int icon = ResourceUtil.getDrawableId(mContext,
                "notification_online");

        // build notification
        Notification.Builder builder;
        // From Android O a notification needs a channel, so the channel is created before the
        // builder that names it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            mNotifyManager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(mContext);
        }
        Notification notification = builder
                .setContentTitle(title).setContentText(content)
                .setTicker(ticker).setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis()).setSmallIcon(icon)
                .getNotification();

        // Assigning the flags replaces any flags set by the builder; auto-cancel removes the
        // notification when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL
                | Notification.FLAG_ONLY_ALERT_ONCE;
        notification.defaults |= Notification.DEFAULT_SOUND
                | Notification.DEFAULT_LIGHTS;

        // Vibration is added only while the screen is off.
        if (!mPowerManager.isScreenOn())
        {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // Remove oldest notification
        mNotifyIndex = (mNotifyIndex + 1) % MAX_COUNT;
        if (mNotifyIds[mNotifyIndex] != 0)
        {
            mNotifyManager.cancel(mNotifyIds[mNotifyIndex]);
        }

        mNotifyIds[mNotifyIndex] = mNotifyId;
        mNotifyId++;

        mNotifyManager.notify(mNotifyIds[mNotifyIndex], notification);
    }
}
