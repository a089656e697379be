/*
 * Dialog key listener that consumes search and menu key events, down and up alike, so the dialog
 * ignores them; every other key, back included, returns false and gets default handling.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.view.KeyEvent;

// 搜索、菜单键屏蔽
class BackMenuKeyBlocker implements DialogInterface.OnKeyListener
{
    final ConnectActivity activity;

    BackMenuKeyBlocker(ConnectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        if ((KeyEvent.KEYCODE_SEARCH == keyCode) || (KeyEvent.KEYCODE_MENU == keyCode))
        {
            return true;
        }

        return false;
    }
}
