package com.garsadex.vpn.client.service.auth;

import java.util.HashMap;

/**
 * Asks the gateway to send (again) the SMS code of the login in progress: POST
 * /por/send_sms.csp; its ErrorCode is 0 sent, 1 main authentication missing, 2 send error,
 * 3 user locked, 4 IP locked. -1 when the gateway does not answer.
 */
public class SmsAuthClient
{
    public int sendSmsCode()
    {
        java.util.Map reply = AuthSession.post("/por/send_sms.csp", new HashMap<String, String>());
        return reply == null ? -1 : AuthSession.intOf(reply.get("ErrorCode"), 2);
    }
}
