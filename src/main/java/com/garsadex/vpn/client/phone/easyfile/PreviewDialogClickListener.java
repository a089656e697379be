/*
 * Dialog button listener that closes the preview of its EIMPreviewActivity, whichever button was
 * clicked.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;

class PreviewDialogClickListener implements DialogInterface.OnClickListener
{
	final EIMPreviewActivity activity;
	
	PreviewDialogClickListener(EIMPreviewActivity activity) 
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.closePreview();
	}
	
}
