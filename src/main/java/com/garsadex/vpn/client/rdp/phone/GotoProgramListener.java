/*
 * Handles the switch-to-program button of the program action dialog. It sends a command carrying
 * the program id to the session's client, then brings that session into view, either inside the
 * RDP view activity that hosts the list or by starting the RDP view.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.DialogInterface;

import com.garsadex.vpn.client.rdp.RdpSessionManager;

// 跳转指定程序
class GotoProgramListener implements DialogInterface.OnClickListener
{
    final ProgramActionDialog owner;

    GotoProgramListener(ProgramActionDialog dialog)
    {
        owner = dialog;
    }

    public void onClick(DialogInterface arg0, int arg1)
    {
        // With no session there is no client to send to, so the click does nothing.
        if (owner.session == null) {
            return;
        }

        owner.session.getClient().sendCommand(61475, owner.program.programId);

        if (owner.listView.context instanceof RdpViewActivity) {
            ((RdpViewActivity) owner.listView.context).hideProgramList();

            // Inside RdpViewActivity, the session is switched only when the session shown
            // differs from this one.
            if (!(owner.session.equals(((RdpViewActivity) owner.listView
                                .context).getSession()))) {
                ((RdpViewActivity) owner.listView.context).switchSession(owner.session);
            }
        } else {
            // Outside the RDP view activity, the view is started from the session manager's
            // context with the session id.
            RdpSessionManager rdp = RdpSessionManager.getInstance();

            owner.listView.startRdpView(rdp.getContext(), owner.session.id);
        }
    }
}
