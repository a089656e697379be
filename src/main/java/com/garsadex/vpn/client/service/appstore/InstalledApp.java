package com.garsadex.vpn.client.service.appstore;

import android.graphics.drawable.Drawable;

/**
 * An app on the installed tab. icon stays null until the list first shows it.
 */
public class InstalledApp {
    public final String packageName;
    public final String label;
    public Drawable icon;

    public InstalledApp(String packageName, String label) {
        this.packageName = packageName;
        this.label = label;
    }
}
