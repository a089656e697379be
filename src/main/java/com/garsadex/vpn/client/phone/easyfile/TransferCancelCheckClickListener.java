/*
 * Click handler that scans the transfer adapter's tasks. It opens the clean dialog on the first
 * task whose transfer task type is 2; if no task has that type, it does nothing.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

import com.garsadex.vpn.client.service.easyfile.ESFile;

import java.util.ArrayList;

class TransferCancelCheckClickListener implements View.OnClickListener
{
	private final EsTransferFileActivity activity;
	
	TransferCancelCheckClickListener(EsTransferFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
   {
		ArrayList<ESFile> failureFiles = activity.adapter.getTasks();
		for (int i = 0; i < failureFiles.size(); i++)
		{
			ESFile esFile = failureFiles.get(i);
			if (esFile.getEsTransferTask().getTaskType() == 2)
			{
				activity.showCleanDialog();
				// Returning here opens the dialog at most once, even when several tasks have type
				// 2.
				return;
			}
		}
   }
}
