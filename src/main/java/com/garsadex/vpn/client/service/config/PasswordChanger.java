package com.garsadex.vpn.client.service.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Changes the logged-in user's password on the gateway's personal info page.
 */
public class PasswordChanger {

    /**
     * Sends form fields action=mod_psw, old_psw and new_psw. Returns the gateway's result: 0 done,
     * 1 to 19 an error, 20 plus the violated strategy flags, or -1 with no usable reply. Blocks,
     * so it runs off the UI thread.
     */
    public int changePassword(String newPassword, String currentPassword) {
        Map fields = new HashMap();
        fields.put("action", "mod_psw");
        fields.put("old_psw", currentPassword);
        fields.put("new_psw", newPassword);
        return UserStore.readResult(UserStore.request(UserStore.PERINFO_PATH, fields), "PerInfo");
    }
}
