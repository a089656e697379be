/*
 * Accepts files whose names end exactly in .p12 or .pfx. The match is case-sensitive, so user.p12
 * passes but user.PFX does not.
 */
package com.garsadex.vpn.client.phone;

import java.io.File;
import java.io.FileFilter;

class CertFileFilter implements FileFilter
{
    final AuthActivity activity;

    CertFileFilter(AuthActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean accept(File pathname)
    {
        return pathname.getName().endsWith(".p12") ||
                pathname.getName().endsWith(".pfx");
    }
}
