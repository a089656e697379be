/*
 * Fetches the login captcha image from the gateway named by the global_host setting and turns the
 * bytes into a Drawable. Any failure, including a missing image, gives null rather than an
 * exception.
 */
package com.garsadex.vpn.client.service.auth;

import android.graphics.drawable.Drawable;

import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.network.HttpConnect;

import java.io.ByteArrayInputStream;

/**
 * The picture captcha of the password login: GET {global_host}/por/rand_code.csp (an image).
 */
public class ChecksumDrawableSource
{
    /** null when the image cannot be had. */
    public Drawable loadChecksumImage()
    {
        String host = (String) SettingsStore.getInstance().getValue("global_host");
        try
        {
            // The random rnd parameter makes every request URL different, so no cache can hand
            // back an earlier captcha.
            byte[] image = new HttpConnect().requestBytesWithURL(host + "/por/rand_code.csp?rnd=" + Math.random(),
                    null, "GET", null);
            return image == null ? null : Drawable.createFromStream(new ByteArrayInputStream(image), "checksum");
        }
        catch (Exception e)
        {
            Log.w("ChecksumDrawableSource", "load checksum image failed", e);
            return null;
        }
    }
}
