/*
 * Dialog button listener that dismisses the dialog it belongs to, whichever button was pressed.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;

/**
 * 关闭对话框监听器
 */
class DismissDialogListener implements DialogInterface.OnClickListener 
{
	final EsBaseFileActivity activity;

	DismissDialogListener(EsBaseFileActivity activity) 
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{ 
		dialog.dismiss(); 
	}
}
