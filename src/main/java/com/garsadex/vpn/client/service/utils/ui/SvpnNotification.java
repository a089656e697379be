/*
 * Posts one ongoing status notification under a fixed id and re-posts it with the icon and text
 * for the online or offline state. The resource ids, the launch activity and the shown flag are
 * static, so every instance shares them. setResources must run before show posts anything.
 * setOnline only re-posts between a show and the next cancel.
 */
package com.garsadex.vpn.client.service.utils.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * The status-bar notification that shows whether the client is connected; tapping it opens the
 * launch screen. The icons and texts are given once by setResources, the screen by
 * setLaunchActivity.
 */
public class SvpnNotification {

	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "svpn_status";

	private static Class<?> launchActivity = null;
	private static int onlineIcon;
	private static int offlineIcon;
	private static int onlineText;
	private static int offlineText;
	private static int titleText;
	private static boolean shown = false;

	private final Context context;

	public SvpnNotification(Context context) {
		// Holding the application context, when there is one, keeps the notification from tying an
		// activity to this object.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static void setLaunchActivity(Class<?> activity) {
		launchActivity = activity;
	}

	public static void setResources(int onlineIconId, int offlineIconId, int onlineTextId, int offlineTextId, int titleId) {
		onlineIcon = onlineIconId;
		offlineIcon = offlineIconId;
		onlineText = onlineTextId;
		offlineText = offlineTextId;
		titleText = titleId;
	}

	/**
	 * Shows (or updates) the notification for the given state.
	 */
	public void show(boolean isOnline) {
		// A title id of 0 means setResources has not run yet; nothing is posted and shown stays
		// false.
		if (titleText == 0) {
			return;
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}
		Notification.Builder builder;
		// From Android O a channel is required; creating it again under the same id on each show
		// does not add a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(titleText), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(isOnline ? onlineIcon : offlineIcon)
				.setContentTitle(context.getString(titleText))
				.setContentText(context.getString(isOnline ? onlineText : offlineText))
				.setOngoing(true);
		// Without a launch activity, tapping the notification does nothing.
		if (launchActivity != null) {
			Intent intent = new Intent(context, launchActivity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// Request code 0 and FLAG_UPDATE_CURRENT make each show reuse one PendingIntent; newer
			// Android releases require the immutability flag.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		// Because the id never changes, each call replaces the notification already shown instead
		// of adding another.
		manager.notify(NOTIFICATION_ID, builder.build());
		shown = true;
	}

	/**
	 * Changes the state shown, when the notification is up.
	 */
	public void setOnline(boolean isOnline) {
		if (shown) {
			show(isOnline);
		}
	}

	public void cancel() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancel(NOTIFICATION_ID);
		}
		// shown is cleared even when no manager was found, so a later setOnline posts nothing
		// until show runs again.
		shown = false;
	}
}
