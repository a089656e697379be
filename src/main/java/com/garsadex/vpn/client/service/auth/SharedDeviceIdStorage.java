/*
 * Keeps the device id as UTF-8 text in .garsadex/device_id on external storage. create returns
 * null when that place is unusable. read and write only log their failures, and read then answers
 * null.
 */
package com.garsadex.vpn.client.service.auth;

import android.content.Context;
import android.os.Environment;

import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The device id in a file on external storage, kept when the app is reinstalled.
 */
public class SharedDeviceIdStorage
{
    private static final String TAG = "SharedDeviceIdStorage";

    private final File file;

    private SharedDeviceIdStorage(File file)
    {
        this.file = file;
    }

    /** null when external storage is not mounted or its folder cannot be made. */
    public static SharedDeviceIdStorage create(Context context)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return null;
        File dir = new File(Environment.getExternalStorageDirectory(), ".garsadex");
        if (!dir.isDirectory() && !dir.mkdirs())
            return null;
        return new SharedDeviceIdStorage(new File(dir, "device_id"));
    }

    String read()
    {
        if (!file.isFile())
            return null;
        try (FileInputStream in = new FileInputStream(file))
        {
            // A single read call fills a buffer the size of the file. Math.max turns a -1
            // end-of-stream result into zero bytes.
            byte[] data = new byte[(int) file.length()];
            int n = in.read(data);
            String id = new String(data, 0, Math.max(n, 0), StandardCharsets.UTF_8).trim();
            // Surrounding whitespace is dropped, and a blank file counts as no id, so a stray
            // newline never yields an empty id.
            return id.isEmpty() ? null : id;
        }
        catch (IOException e)
        {
            Log.w(TAG, "read device id failed", e);
            return null;
        }
    }

    void write(String id)
    {
        // FileOutputStream truncates the file, so a shorter id leaves none of the old one's bytes
        // behind.
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(id.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            Log.w(TAG, "write device id failed", e);
        }
    }
}
