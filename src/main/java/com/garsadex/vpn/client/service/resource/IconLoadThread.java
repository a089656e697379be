package com.garsadex.vpn.client.service.resource;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.lang.ref.SoftReference;

/**
 * Downloads one resource icon, caches it, and hands it to the handler of the slot that asked for
 * it. A failed download sends nothing, so the slot keeps its default image.
 */
class IconLoadThread extends Thread {
    final ResourceIcons owner;
    final String filePath;
    final Handler handler;

    IconLoadThread(ResourceIcons owner, String filePath, Handler handler) {
        this.owner = owner;
        this.filePath = filePath;
        this.handler = handler;
    }

    @Override
    public void run() {
        Drawable icon = ResourceIcons.downloadIcon(filePath);
        if (icon == null) {
            return;
        }
        ResourceIcons.cache.put(filePath, new SoftReference(icon));
        handler.sendMessage(handler.obtainMessage(0, icon));
    }
}
