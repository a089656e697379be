package com.garsadex.vpn.client.service.auth;

import java.io.File;

/**
 * A stored certificate file, shown by its name without the .p12/.pfx ending.
 */
public class CertEntry
{
    private final File file;

    public CertEntry(File file)
    {
        this.file = file;
    }

    public File getFile()
    {
        return file;
    }

    @Override
    public String toString()
    {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
