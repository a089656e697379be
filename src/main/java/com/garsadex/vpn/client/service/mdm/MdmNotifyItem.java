package com.garsadex.vpn.client.service.mdm;

/**
 * One stored MDM notice: its row id, time in milliseconds, text and read flag (1 read, 0 unread).
 */
public class MdmNotifyItem {
    private final int id;
    private final long date;
    private final String message;
    private final int read;

    public MdmNotifyItem(int id, long date, String message, int read) {
        this.id = id;
        this.date = date;
        this.message = message;
        this.read = read;
    }

    public int getId() {
        return id;
    }

    public long getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public int getRead() {
        return read;
    }
}
