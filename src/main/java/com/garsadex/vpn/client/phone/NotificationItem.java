package com.garsadex.vpn.client.phone;

/**
 * One row of the MDM notice list. read is 1 once the notice has been opened. The icon marks an
 * unread notice, so a read one starts with hideIcon set.
 */
class NotificationItem {
    final MdmNotificationActivity activity;
    final int id;
    final int iconRes;
    final String message;
    final String date;
    int read;
    int hideIcon;

    NotificationItem(MdmNotificationActivity activity, int id, int iconRes, String message, String date, int read) {
        this.activity = activity;
        this.id = id;
        this.iconRes = iconRes;
        this.message = message;
        this.date = date;
        this.read = read;
        this.hideIcon = read;
    }
}
