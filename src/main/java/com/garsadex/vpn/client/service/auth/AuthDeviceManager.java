package com.garsadex.vpn.client.service.auth;

import android.content.Context;

import java.util.UUID;

/**
 * Keeps the device id the gateway knows this phone by. It is read from the app's own storage,
 * else from the shared copy that survives a reinstall, else made new; then written to both.
 */
public class AuthDeviceManager
{
    private static AuthDeviceManager instance = null;

    private String deviceId = null;

    public static synchronized AuthDeviceManager getInstance()
    {
        if (instance == null)
            instance = new AuthDeviceManager();
        return instance;
    }

    public synchronized boolean isInitialized()
    {
        return deviceId != null;
    }

    /** shared may be null when the shared storage is not available. */
    public synchronized void init(Context context, PrivateDeviceIdStorage own, SharedDeviceIdStorage shared)
    {
        String id = own.read();
        if (id == null && shared != null)
            id = shared.read();
        if (id == null)
            id = UUID.randomUUID().toString().replace("-", "");
        own.write(id);
        if (shared != null)
            shared.write(id);
        deviceId = id;
    }

    public synchronized String getDeviceId()
    {
        return deviceId;
    }
}
