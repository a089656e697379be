/*
 * Builds the two-button dialog shown for one program in the program list. It holds the list view,
 * session and program, and its two listeners read them back from it when a button is pressed: the
 * positive button kills the program and the negative one switches to it.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.app.AlertDialog;
import android.app.Dialog;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.rdp.session.RdpProgramRecord;
import com.garsadex.vpn.client.rdp.session.RdpSession;

// 程序操作对话框：结束程序或切换到程序
public class ProgramActionDialog
{
    final ProgramListView listView;

    RdpSession session = null;
    RdpProgramRecord program = null;

    public ProgramActionDialog(ProgramListView list, RdpSession sess, RdpProgramRecord prog)
    {
        listView = list;
        session = sess;
        program = prog;
    }

    public Dialog createDialog()
    {
        // The title is entry 4 of the same status string array the program adapter uses, so that
        // array must have at least five entries.
        final String[] textList = listView.context.getResources().getStringArray(R.array
                                      .rdp_record_status);

        AlertDialog.Builder builder = new AlertDialog.Builder(listView.context);
        builder.setTitle(textList[4]);

        // 关闭程序
        builder.setPositiveButton(R.string.rdp_record_kill_program, new KillProgramListener(this));

        // 去往指定程序
        builder.setNegativeButton(R.string.rdp_record_goto_program, new
            GotoProgramListener(this));
        return builder.create();
    }
}
