/*
 * Keeps notices in one table behind a lazily created SQLiteOpenHelper that all the static methods
 * share. Each write sends package-scoped broadcasts, so this app's receivers re-read the table.
 */
package com.garsadex.vpn.client.service.mdm.operation;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garsadex.vpn.client.service.mdm.MdmNotifyItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores pushed MDM notices in an SQLite database. Changes are announced with the NEW_NOITFY and
 * UNREAD_UPDATE broadcasts that MdmManager passes on to its callbacks.
 */
public class MdmDb {
    public static final String ACTION_NEW_NOTIFY = "com.garsadex.vpn.client.service.action.NEW_NOITFY";
    public static final String ACTION_UNREAD_UPDATE = "com.garsadex.vpn.client.service.action.UNREAD_UPDATE";

    private static final String DB_NAME = "mdm_notification.db";
    private static final String TABLE = "notification";

    /**
     * Created once in open from the application context, so it holds no activity.
     */
    private static DbHelper helper;

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Schema version 1. onUpgrade does nothing, so raising the version alone leaves the
            // existing table unchanged.
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows, and read starts at
            // 0, meaning unread.
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " date INTEGER NOT NULL, message TEXT NOT NULL, read INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one helper.
     */
    private static synchronized SQLiteDatabase open(Context context) {
        if (helper == null) {
            helper = new DbHelper(context.getApplicationContext());
        }
        return helper.getWritableDatabase();
    }

    /**
     * All notices, newest first.
     */
    public static List loadNotification(Context context) {
        List items = new ArrayList();
        // Ties on date are broken by id, so of two notices with the same millisecond the
        // later-inserted one comes first. Column indexes 0 to 3 below follow this projection's
        // order.
        Cursor cursor = open(context).query(TABLE, new String[] { "id", "date", "message", "read" },
                null, null, null, null, "date DESC, id DESC");
        try {
            while (cursor.moveToNext()) {
                items.add(new MdmNotifyItem(cursor.getInt(0), cursor.getLong(1), cursor.getString(2),
                        cursor.getInt(3)));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    public static int getUnread(Context context) {
        // Counts rows whose read column is 0.
        return (int) DatabaseUtils.queryNumEntries(open(context), TABLE, "read = ?", new String[] { "0" });
    }

    public static void setReadState(Context context, int id) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        // An id that matches no row updates nothing, but the broadcast below still goes out.
        open(context).update(TABLE, values, "id = ?", new String[] { String.valueOf(id) });
        // setPackage limits delivery to receivers in this app.
        context.sendBroadcast(new Intent(ACTION_UNREAD_UPDATE).setPackage(context.getPackageName()));
    }

    /**
     * Stores an unread notice; time is in milliseconds.
     */
    public static void saveNotification(Context context, long time, String message) {
        ContentValues values = new ContentValues();
        values.put("date", time);
        values.put("message", message);
        values.put("read", 0);
        open(context).insert(TABLE, null, values);
        // Both broadcasts follow the insert whatever its result. NEW_NOITFY is sent first, then
        // UNREAD_UPDATE, so receivers refresh the count after being told of the new notice.
        context.sendBroadcast(new Intent(ACTION_NEW_NOTIFY).setPackage(context.getPackageName()));
        context.sendBroadcast(new Intent(ACTION_UNREAD_UPDATE).setPackage(context.getPackageName()));
    }
}
