/*
 * Passes a loaded icon, taken from msg.obj, to the owner's current listener together with the
 * index fixed at creation. If the listener has been cleared, the icon is dropped.
 */
package com.garsadex.vpn.client.service.resource;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

class IconHandler extends Handler {
    final int index;
    final ResourceIcons owner;

    IconHandler(ResourceIcons resourceIcons, int index) {
        this.owner = resourceIcons;
        this.index = index;
    }

    @Override
    public void handleMessage(Message msg) {
        if (this.owner.listener != null) {
            this.owner.listener.onIconLoaded((Drawable) msg.obj, this.index);
        }
    }
}
