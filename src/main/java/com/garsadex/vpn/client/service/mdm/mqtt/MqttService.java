/*
 * Keeps one lazily created instance that holds MQTT settings as string pairs and starts or stops a
 * push client implemented in the native "mqtt" library. start() and stop() check mStarted, so
 * repeated calls do nothing, and stop() calls stopPushService before quitPushService. Callers fill
 * and read the settings by the MDM_MQTT_KEY_* names through setValueForKey and getValueForKey.
 * notifyMessage answers an incoming push by posting an idle request from the worker thread's
 * handler to the network thread's handler.
 */
package com.garsadex.vpn.client.service.mdm.mqtt;

import com.garsadex.vpn.client.service.mdm.NetworkThread;
import com.garsadex.vpn.client.service.mdm.PlistHelper;
import com.garsadex.vpn.client.service.mdm.ThreadMessage;
import com.garsadex.vpn.client.service.mdm.WorkerThread;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.HashMap;
import java.util.Map;

public class MqttService
{
    /**
     * Set only after startPushService returns true, so a failed native start leaves it false and
     * the next start() tries again.
     */
    private boolean     mStarted;
    /**
     * Raw map from the MDM_MQTT_KEY_* names to string values; it has no locking of its own.
     */
    private Map         config  = null;
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built object.
     */
    private static volatile MqttService mqttService     = null;
    public static final String TAG = "MqttService";
    
    public static final String MDM_MQTT_KEY_HOST = "host";
    public static final String MDM_MQTT_KEY_PORT = "port";
    public static final String MDM_MQTT_KEY_TOPIC = "topic";
    public static final String MDM_MQTT_KEY_KEEPALIVE = "keepalive";
    public static final String MDM_MQTT_KEY_USERNAME = "username";
    public static final String MDM_MQTT_KEY_PASSWORD = "password";
    public static final String MDM_MQTT_KEY_DEVICEID = "deviceid";
    public static final String MDM_MQTT_KEY_CHIPER = "chiper";
    
    private MqttService()
    {
        mStarted = false;
        config = new HashMap ();
    }

    public boolean start()
    {
        if (mStarted)
            return true;
        boolean ok = startPushService();
        if (ok)
            mStarted = true;
        return mStarted;
    }

    public void stop()
    {
        if (!mStarted)
            return;
        // The native push client is stopped first and then told to quit, and only after both does
        // mStarted go back to false.
        stopPushService();
        quitPushService();
        mStarted = false;
    }

    static public MqttService getInstance()
    {
        // The first check avoids the lock once the instance exists; the second check inside the
        // lock stops two racing threads from each creating one.
        if (mqttService == null)
            synchronized (MqttService.class)
            {
                if (mqttService == null)
                {
                    mqttService = new MqttService();
                }
            }
        return mqttService;
    }


    public void setValueForKey (String key, String value)
    {
        config.put(key, value);
    }
    
    public String getValueForKey(String key)
    {
        // Only the password value is masked in the log; every other value is written in full.
        Log.d(TAG, "mqtt get value :" + key +":::" + (MDM_MQTT_KEY_PASSWORD.equals(key) ? "***" : config.get(key)));
        
        // Returns null for a key that was never set.
        return (String) config.get(key);
        
    }

    public native boolean stopPushService();
    
    public native boolean startPushService();

    public native void quitPushService();
    
    public native boolean initPushSerivce(String host, int port);
    
    public void notifyMessage(byte[] msgid)
    {
        Log.info(TAG, ".");
        WorkerThread workerThread = WorkerThread.getInstance();
        NetworkThread networkThread = NetworkThread.getInstance();

        // hand an idle request from the worker thread to the network thread
        String data = PlistHelper.makeIdleRequest().toPlistString();
        // Message code 4 carries the idle request as plist text bytes, encoded with the platform
        // default charset.
        new ThreadMessage(workerThread.getHandler(),
                networkThread.getHandler(), 4,
                data.getBytes()).sendToTarget();
    }
    
    static
    {
        // Runs when the class is first loaded, so the native methods are bound before start() or
        // stop() can call them.
        System.loadLibrary("mqtt");
    }
    
}
