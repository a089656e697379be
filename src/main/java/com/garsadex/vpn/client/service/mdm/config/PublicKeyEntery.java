package com.garsadex.vpn.client.service.mdm.config;

import android.content.Context;
import android.provider.Settings;

/**
 * Key text of the MDM file encryption. It is bound to this device and this app: the Android id
 * together with the package name, so files copied to another device do not decrypt.
 */
class PublicKeyEntery {

    static String getCryptKey(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return (androidId == null ? "" : androidId) + ":" + context.getPackageName();
    }
}
