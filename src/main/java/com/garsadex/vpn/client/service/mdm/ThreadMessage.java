package com.garsadex.vpn.client.service.mdm;

import android.os.Handler;
import android.os.Message;

/**
 * Data passed between the MDM threads. It travels as the obj of a Message with code mWhat; mFrom
 * is the handler a reply should go to, or null when none is wanted.
 */
public class ThreadMessage {
    public final Handler mFrom;
    public final Handler mTo;
    public final int mWhat;
    public final Object mData;

    public ThreadMessage(Handler from, Handler to, int what, Object data) {
        this.mFrom = from;
        this.mTo = to;
        this.mWhat = what;
        this.mData = data;
    }

    /**
     * Does nothing when the target handler is null, e.g. a thread that has already exited.
     */
    public void sendToTarget() {
        if (this.mTo != null) {
            Message.obtain(this.mTo, this.mWhat, this).sendToTarget();
        }
    }
}
