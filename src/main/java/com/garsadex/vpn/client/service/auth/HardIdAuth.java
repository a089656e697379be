package com.garsadex.vpn.client.service.auth;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.Map;

/**
 * Hardware-id authentication (type 4): sends the device's hardware id to /por/login_hid.csp.
 * fixCert asks the gateway to bind the id again. The reply's Stage is 1 while the id is being
 * collected and approved (then ErrorCode is the collect or result code -1..9, Phase "result" once
 * the approval has a result); any other stage is read like the other auth types.
 */
public class HardIdAuth extends AuthSession
{
    private final Context context;
    private final boolean fixCert;
    private int stage = 1;
    private boolean resultPhase = false;

    public HardIdAuth(Context context, boolean fixCert)
    {
        super(4);
        this.context = context;
        this.fixCert = fixCert;
    }

    /** The device id in upper case, in groups of four joined by '-'. */
    public String getHardId()
    {
        AuthDeviceManager manager = AuthDeviceManager.getInstance();
        if (!manager.isInitialized())
            manager.init(context.getApplicationContext(), new PrivateDeviceIdStorage(context.getApplicationContext()),
                    SharedDeviceIdStorage.create(context.getApplicationContext()));
        String id = manager.getDeviceId().toUpperCase();
        StringBuilder hardId = new StringBuilder();
        for (int i = 0; i < id.length(); i += 4)
        {
            if (i > 0)
                hardId.append('-');
            hardId.append(id, i, Math.min(i + 4, id.length()));
        }
        return hardId.toString();
    }

    @Override
    protected void addFields(Bundle props, Map<String, String> fields)
    {
        fields.put("hardId", getHardId());
        fields.put("fixCert", fixCert ? "1" : "0");
        fields.put("deviceName", Build.MODEL);
        String mac = MacMd5Helper.getInstance().getMacMd5();
        if (mac != null)
            fields.put("macMd5", mac);
    }

    @Override
    protected void readReply(Map reply)
    {
        super.readReply(reply);
        stage = intOf(reply.get("Stage"), 1);
        resultPhase = "result".equals(reply.get("Phase"));
    }

    public int getStage()
    {
        return stage;
    }

    public boolean isResultPhase()
    {
        return resultPhase;
    }
}
