/*
 * Runs every MDM HTTP exchange one at a time on a private looper thread. Callers post a
 * ThreadMessage to getHandler(). handleMessage picks the URL from MdmConfig, post does the
 * blocking POST and records success in mConnected, and forward hands non-empty replies to
 * WorkerThread. init must supply a context before the connect-status broadcast can go out. Message
 * 1 stops the thread and clears the singleton, so a later getInstance builds a new thread.
 */
package com.garsadex.vpn.client.service.mdm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.garsadex.vpn.client.service.mdm.config.MdmConfig;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Singleton that owns its own HandlerThread and does all MDM server traffic. Message 1 exits, 2
 * sends a command response, 3 the check-out, 4 the idle request and 5 an alert. A command in a
 * server reply goes to the worker thread as 4096, an alert reply as 4097. Every exchange sends the
 * CONNECT_STATUS broadcast.
 */
public class NetworkThread implements Handler.Callback
{
    public static final String ACTION_CONNECT_STATUS = "com.garsadex.vpn.client.service.intent.action.CONNECT_STATUS";
    private static final String TAG = "MDMNetworkThread";
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * Volatile so the double-checked lookup in getInstance never sees a half-built instance.
     */
    private static volatile NetworkThread mInstance = null;
    private Context mContext;
    private Handler mHandler = null;
    private HandlerThread mThread = null;
    /**
     * Written on the network thread and read by isConnected from other threads, hence volatile.
     */
    private volatile boolean mConnected = false;

    /**
     * The looper thread starts here, so the handler exists as soon as getInstance returns.
     */
    private NetworkThread()
    {
        this.mThread = new HandlerThread(TAG);
        this.mThread.start();
        this.mHandler = new Handler(this.mThread.getLooper(), this);
    }

    public static NetworkThread getInstance()
    {
        if (mInstance == null)
            synchronized (NetworkThread.class)
            {
                if (mInstance == null)
                    mInstance = new NetworkThread();
            }
        return mInstance;
    }

    /**
     * Clears the singleton under the same lock getInstance uses. After this, the next getInstance
     * creates a fresh thread and handler.
     */
    private static void destroyInstance()
    {
        synchronized (NetworkThread.class)
        {
            mInstance = null;
        }
    }

    public Handler getHandler()
    {
        return this.mHandler;
    }

    /**
     * Until this is called, post still runs but sends no connect-status broadcast.
     */
    public void init(Context context)
    {
        this.mContext = context;
    }

    /**
     * Whether the last exchange with the MDM server succeeded.
     */
    public boolean isConnected()
    {
        return this.mConnected;
    }

    @Override
    public boolean handleMessage(Message message)
    {
        // Every message is expected to carry a ThreadMessage as obj, as ThreadMessage.sendToTarget
        // sends it.
        ThreadMessage msg = (ThreadMessage) message.obj;
        switch (message.what)
        {
        // Exit: the sender named in mFrom gets code -1 as an acknowledgement before the looper
        // quits.
        case 1:
            if (msg.mFrom != null)
                new ThreadMessage(null, msg.mFrom, -1, null).sendToTarget();
            this.mThread.quit();
            // Once the handler is null, a ThreadMessage addressed to it is dropped by sendToTarget
            // instead of reaching a dead looper.
            this.mHandler = null;
            destroyInstance();
            break;
        // Codes 2 and 4 both go to the server URL, and a reply comes back to the worker as 4096.
        case 2:
        case 4:
            forward(post(MdmConfig.getServerURL(), (byte[]) msg.mData), 4096);
            break;
        case 3:
            // The check-out uses the check-in URL when one is set, otherwise the server URL. Its
            // reply is not forwarded.
            String checkInUrl = MdmConfig.getCheckInURL();
            post(checkInUrl != null ? checkInUrl : MdmConfig.getServerURL(), (byte[]) msg.mData);
            break;
        case 5:
            // Alerts go to a URL read from a config property, and a reply comes back as 4097.
            forward(post(MdmConfig.getProperty(MdmConfig.MDM_ALERT_URL), (byte[]) msg.mData), 4097);
            break;
        default:
            break;
        }
        // Returning false lets the Handler's own handleMessage run too. For the plain Handler
        // built in the constructor, that does nothing.
        return false;
    }

    /**
     * An empty reply means the server has nothing more to say.
     */
    private void forward(byte[] reply, int what)
    {
        // The message names this handler as the sender, so the worker can answer on the network
        // thread.
        if (reply != null && reply.length > 0)
            new ThreadMessage(this.mHandler, WorkerThread.getInstance().getHandler(), what, reply).sendToTarget();
    }

    /**
     * POSTs the plist over the registration's client certificate. Returns the reply body, or null
     * when the request fails.
     */
    private byte[] post(String url, byte[] body)
    {
        byte[] reply = null;
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Only HTTPS connections get the client-certificate context. When MdmConfig has none,
            // the default socket factory stays.
            if (conn instanceof HttpsURLConnection)
            {
                SSLContext sslContext = MdmConfig.getSSLContext();
                if (sslContext != null)
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            // The 30-second limit applies separately to connecting and to each read.
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // Any status other than 200 becomes an exception, so reply stays null and the exchange
            // counts as failed.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new java.io.IOException("HTTP " + conn.getResponseCode());
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // read returns -1 at end of stream. With a 4096-byte buffer it never returns 0, so the
            // loop ends only at the end.
            for (int n; (n = in.read(chunk)) > 0;)
                buf.write(chunk, 0, n);
            in.close();
            reply = buf.toByteArray();
        }
        catch (Exception e)
        {
            Log.error(TAG, "request " + url + " fail", e);
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
        // Set after every exchange, the check-out included. A failure of any kind leaves it false.
        this.mConnected = reply != null;
        // Sent on success and failure alike. Receivers learn the outcome by calling isConnected.
        if (this.mContext != null)
            this.mContext.sendBroadcast(new Intent(ACTION_CONNECT_STATUS));
        return reply;
    }
}
