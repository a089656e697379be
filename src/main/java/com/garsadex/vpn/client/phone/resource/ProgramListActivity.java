/*
 * Lists remote desktop and program sessions through a ProgramListView, which supplies the list
 * widget and the dialogs. On each resume the programs are loaded and the view's listener
 * registered, unless a refresh was requested, and the listener is unregistered on pause.
 */
package com.garsadex.vpn.client.phone.resource;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.rdp.phone.ProgramListView;

/**
* 显示VPN 连接桌面/程序会话的列表
*/
public class ProgramListActivity extends Activity
{
    private ProgramListView programListView = null;
    private boolean pendingRefresh = false;

    /**
     * Only sets a flag; it takes effect on the next onResume.
     */
    public void requestRefresh()
    {
        pendingRefresh = true;
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 远程桌面
        setTitle(R.string.rdp_program_list);
        programListView = new ProgramListView(this);
        setContentView(programListView.getListWidget());
    }

    protected Dialog onCreateDialog(int id)
    {
        // Every dialog id gets a dialog from the view's factory.
        return programListView.getDialogFactory().createDialog();
    }

    protected void onPause()
    {
        super.onPause();
        programListView.unregisterListener();
    }

    protected void onResume()
    {
        super.onResume();
        // With a pending refresh, FinishRunnable is posted to the widget's message queue so it
        // runs after this resume returns, and nothing is loaded or registered.
        if (pendingRefresh)
        {
            // 通过post延后执行
            programListView.getListWidget().post(new FinishRunnable(this));
            // Cleared so the following resume loads normally.
            pendingRefresh = false;
        }
        else
        {
            programListView.loadPrograms(this);
            programListView.registerListener();
        }
    }
}
