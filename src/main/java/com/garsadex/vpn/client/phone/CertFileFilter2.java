/*
 * File filter that accepts names ending in .p12 or .pfx; the test is case sensitive, so a file
 * ending in .P12 is rejected.
 */
package com.garsadex.vpn.client.phone;

import java.io.File;
import java.io.FileFilter;

// 客户证书文件过滤器
class CertFileFilter2 implements FileFilter
{
    final CertManageActivity activity;

    CertFileFilter2(CertManageActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean accept(File pathname)
    {
        return pathname.getName().endsWith(".p12") || pathname.getName().endsWith(".pfx");
    }

}
