/*
 * Handles the kill button of the program action dialog by sending a command with the program id to
 * the session's client; it does nothing when the session or program is null.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.DialogInterface;

// 关闭指定程序
class KillProgramListener implements DialogInterface.OnClickListener
{
    final ProgramActionDialog owner;

    KillProgramListener(ProgramActionDialog dialog)
    {
        owner = dialog;
    }

    public void onClick(DialogInterface arg0, int arg1)
    {
        if (owner.session == null || owner.program == null) {
            return;
        }

        owner.session.getClient().sendCommand(61476, owner.program.programId);
    }
}
