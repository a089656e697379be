/*
 * Dialog confirm handler that removes every transfer task of type 2 from the adapter. For each
 * such task, it first writes null into SettingsStore under the task's source path.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.DialogInterface;

import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.settings.SettingsStore;

import java.util.ArrayList;

class TransferDeleteConfirmListener implements DialogInterface.OnClickListener
{
	private final EsTransferFileActivity activity;
	
	TransferDeleteConfirmListener(EsTransferFileActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Matching tasks are gathered first and removed in a second loop, in case removeTask
		// changes the list that getTasks returned while it is being walked.
		ArrayList<ESFile> deletedFiles = new ArrayList<ESFile>();
		ArrayList<ESFile> files = activity.adapter.getTasks();
		for (int i = 0; i < files.size(); i++)
		{
			ESFile esFile = files.get(i);
			if (esFile.getEsTransferTask().getTaskType() == 2)
			{
				// The key is the source path derived from the task by changeDstToSrc, not the
				// task's own path.
				String src = EsUtil.changeDstToSrc(esFile).getPath();
				SettingsStore.getInstance().put(src, null);
				deletedFiles.add(esFile);
			}
		}
		for (int i = 0; i < deletedFiles.size(); i++)
		{
			ESFile esFile = deletedFiles.get(i);
			activity.adapter.removeTask(esFile);
		}
	}
}
