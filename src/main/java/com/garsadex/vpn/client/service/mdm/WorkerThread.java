/*
 * Singleton that runs MDM commands on its own looper thread. Command bytes arrive with code 4096
 * inside a ThreadMessage. dispatchCommand parses them as a plist and routes them by RequestType to
 * MdmOperation or to MdmService's handler, and any reply bytes go back to the sender with code 2.
 * Code 4097 passes policy-status bytes, together with the context stored by init, to MdmOperation.
 * Code 1 ends the thread and clears the singleton, so the next getInstance starts a new one.
 */
package com.garsadex.vpn.client.service.mdm;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.garsadex.vpn.client.service.mdm.operation.MdmOperation;
import com.garsadex.vpn.client.service.mdm.operation.MdmPolicyManager;
import com.garsadex.vpn.client.service.utils.plist.PlistDict;
import com.garsadex.vpn.client.service.utils.plist.PlistKey;
import com.garsadex.vpn.client.service.utils.plist.PlistParser;
import com.garsadex.vpn.client.service.utils.plist.PlistString;
import com.garsadex.vpn.client.service.utils.logger.Log;

public class WorkerThread implements Handler.Callback
{
    public static final int MSG_ALERT_RESPONSE = 1;
    public static final int MSG_DEVICE_POLICY = 0;
    private static final String TAG = "MDMWorkerThread";
    private static final String THREAD_NAME = "MDMWorkerThread";
    /**
     * Volatile for the double-checked locking in getInstance; cleared when the thread exits.
     */
    private static volatile WorkerThread mInstance = null;
    /**
     * Set only by init and read only for code 4097, so init must run before policy status arrives.
     */
    private Context mContext;
    private Handler mHandler = null;
    private HandlerThread mThread = null;

    private WorkerThread()
    {
        this.mThread = new HandlerThread("MDMWorkerThread");
        // The thread is started before getLooper, which would otherwise return null instead of
        // waiting for the looper.
        this.mThread.start();
        this.mHandler = new Handler(this.mThread.getLooper(), this);
    }

    private static void destroyInstance()
    {
        if (mInstance != null)
            synchronized (WorkerThread.class)
            {
                mInstance = null;
            }
    }

    /**
     * Returns the reply bytes, or null when no reply is due. That covers null or empty data, a
     * parse or cast failure, an app-list request, an empty request type, and the policy, lock and
     * RemoveProfile commands, which are answered where they are carried out.
     */
    private byte[] dispatchCommand(byte[] data)
    {
        if (data != null && data.length > 0)
        {
            try
            {
                PlistDict request = (PlistDict)PlistParser.parse(data);
                // the installed application list is answered without an acknowledgement
                boolean needAck = true;

                PlistDict command = (PlistDict)request.get("Command", new PlistKey[0]);
                PlistString requestTypeValue = (PlistString)command.get("RequestType", new PlistKey[] { PlistString.create("") });
                String requestType = requestTypeValue.getValue();
                Log.info("MDMWorkerThread", "request type:" + requestType);

                PlistDict response;

                if ("DeviceInformation".equals(requestType))
                {
                    response = MdmOperation.getDeviceInfo(request);
                }
                else if ("EraseDevice".equals(requestType))
                {
                    response = MdmOperation.restoreFactory(request);
                }
                else if ("RemoveProfile".equals(requestType))
                {
                    response = MdmOperation.deleteDevice(request);
                    // MdmService.onDeleteDevice sends the acknowledgement
                    needAck = false;
                }
                else if ("InstalledApplicationList".equals(requestType))
                {
                    MdmOperation.startAppListReport(request);
                    response = null;
                    needAck = false;
                }
                else
                {
                    // Policy and lock commands, and pushed messages, are carried out by MdmService.
                    // The policy manager sends its own response.
                    Handler service = MdmService.getHandler();
                    // Request types the policy manager accepts are forwarded as code 7 and get no
                    // acknowledgement here. If MdmService's handler is null, the command is
                    // dropped.
                    if (MdmPolicyManager.acceptRequest(requestType))
                    {
                        needAck = false;
                        if (service != null)
                            service.obtainMessage(MdmService.MSG_POLICY_UPDATE, request).sendToTarget();
                    }
                    else if ("Message".equals(requestType) && service != null)
                        service.obtainMessage(MdmService.MSG_NOTIFICATION, request).sendToTarget();
                    response = null;
                }
                // Example: an unknown type such as Restart that the policy manager does not accept
                // leaves response null with needAck true. A plain Acknowledged response carrying
                // the request's CommandUUID is then returned. DeviceInformation returns the device
                // info response instead.
                if (needAck && (!requestType.isEmpty()) && (response == null))
                    response = PlistHelper.makeBaseResponse(request, "Acknowledged");
                // The response is sent as UTF-8 encoded XML.
                if (response != null)
                    return response.toXmlString().getBytes("UTF-8");
            }
            catch (Exception e)
            {
                // Any failure, such as a payload that is not a dictionary, is logged with the raw
                // payload and produces no reply.
                Log.exception("MDMWorkerThread", "exec command fail,plist:" + new String(data), e);
                return null;
            }
        }
        return null;
    }

    public static WorkerThread getInstance()
    {
        // The second null test inside the lock keeps two racing callers from both building a
        // thread.
        if (mInstance == null)
            synchronized (WorkerThread.class)
            {
                if (mInstance == null)
                    mInstance = new WorkerThread();
            }
        return mInstance;
    }

    private String getMsgString(int what)
    {
        // Used only for the log line in handleMessage. Code 4097 leaves the switch and reaches the
        // last return.
        switch (what)
        {
        default:
            return String.format("unknown message(%d)", new Object[] { Integer.valueOf(what) });
        case 1:
            return "ThreadMessage.MSG_EXIT";
        case 4096:
            return "MdmMessage.RECEIVE_DEVICE_POLICY";
        case 4097:
        }
        return "MdmMessage.RECEIVE_ALERT_RESULT";
    }

    public Handler getHandler()
    {
        return this.mHandler;
    }

    @Override
    public boolean handleMessage(Message message)
    {
        Log.info("MDMWorkerThread", "handle message:" + getMsgString(message.what));
        switch (message.what)
        {
        case 1:
        {
            // The exit message may come without a sender, as from MdmService's close and pause
            // paths; only a set sender is answered, with code -1.
            ThreadMessage exitMessage = (ThreadMessage)message.obj;
            if (exitMessage.mFrom != null)
            {
                ThreadMessage reply = new ThreadMessage(null, exitMessage.mFrom, -1, null);
                reply.sendToTarget();
            }
            // After quitting, getHandler on this object returns null, and destroyInstance lets the
            // next getInstance build a new thread.
            this.mThread.quit();
            this.mHandler = null;
            destroyInstance();
            break;
        }
        case 4096:
        {
            ThreadMessage commandMessage = (ThreadMessage)message.obj;
            byte[] response = dispatchCommand((byte[])commandMessage.mData);
            if (response != null)
            {
                // The reply names this handler as its sender and uses code 2.
                ThreadMessage reply = new ThreadMessage(this.mHandler, commandMessage.mFrom, 2, response);
                reply.sendToTarget();
            }
            break;
        }
        case 4097:
        {
            ThreadMessage statusMessage = (ThreadMessage)message.obj;
            MdmOperation.receivePolicyStatus(this.mContext, (byte[])statusMessage.mData);
            break;
        }
        default:
            break;
        }
        // Returning false lets Handler.dispatchMessage also call the Handler's own handleMessage.
        // For the plain Handler built in the constructor, that call does nothing.
        return false;
    }

    public void init(Context context)
    {
        this.mContext = context;
    }
}
