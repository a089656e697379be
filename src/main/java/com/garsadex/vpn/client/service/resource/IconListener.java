/*
 * Receives a loaded icon and the index that was given when its load was requested.
 */
package com.garsadex.vpn.client.service.resource;

import android.graphics.drawable.Drawable;

public interface IconListener {
    void onIconLoaded(Drawable drawable, int i);
}
