package com.garsadex.vpn.client.phone.easyfile.data;

import android.content.DialogInterface;

import com.garsadex.vpn.client.service.easyfile.BaseFM;

import java.util.ArrayList;

// ---------------------------------------------删除--------------------------------------------
class DeleteConfirmListener implements DialogInterface.OnClickListener
{
	final EsToolView toolView;
	final BaseFM fm;
	final ArrayList files;

	DeleteConfirmListener( EsToolView pParent, BaseFM pFM, ArrayList pFiles )
	{
		this.toolView = pParent;
		this.fm = pFM;
		this.files = pFiles;
	}

	@Override
	public void onClick( DialogInterface pDialog, int pWitch )
	{
		// The loading progress shows first. The thread is not joined, so this handler returns at
		// once.
		toolView.showLoadingProgress();

		// 在子线程中删除文件
		DeleteFileThread deleteThread = new DeleteFileThread(this);
		deleteThread.start();
	}

}
