/*
 * Android FileObserver subclass that watches a path for the given event mask, but whose onEvent
 * callback ignores every event.
 */
package com.garsadex.vpn.client.service.mdm.register;

import android.os.FileObserver;

//文件监听类
public class RegisterCfgFileObserver extends FileObserver
{
    private static final String TAG = "RegisterCfgFileObserver";

    public RegisterCfgFileObserver(String path, int mask)
    {
        super(path, mask);

    }

    @Override
    public void onEvent(int event, String path)
    {
    }

}
