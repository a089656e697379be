package com.garsadex.vpn.client.rdp.session;

import android.graphics.drawable.Drawable;

/**
 * One row of the program list: a program window of an app session, or a whole session. Records
 * sort by index, the order in which they were collected.
 */
public class RdpProgramRecord implements Comparable<RdpProgramRecord> {
	public int index = 0;
	public long sessionId = 0;
	public int windowId = 0;
	public long programId = 0;
	public String title = "";
	public Drawable icon = null;
	/** Indexes rdp_record_status: 1 running, 7 connecting, 8 disconnected. */
	public int status = 0;
	/** Cleared to 0 once the record's session is closed; such records get no more updates. */
	public int handle = 1;
	/** The list that shows this record while its status is changing (2 or 5), else null. */
	Object statusWatcher = null;

	public void setStatusWatcher(boolean watch, Object watcher) {
		statusWatcher = watch ? watcher : null;
	}

	@Override
	public int compareTo(RdpProgramRecord other) {
		return index < other.index ? -1 : (index == other.index ? 0 : 1);
	}
}
