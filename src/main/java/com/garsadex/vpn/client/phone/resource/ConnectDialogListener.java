/*
 * Positive-button handler for a confirmation dialog. Clicking it calls registerTabCallback on the
 * activity held by the owning item-click listener.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.DialogInterface;

class ConnectDialogListener implements android.content.DialogInterface.OnClickListener
{
	final RcListItemClickListener owner;

	ConnectDialogListener(RcListItemClickListener activity)
	{
		this.owner = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		owner.activity.registerTabCallback();
	}
}
