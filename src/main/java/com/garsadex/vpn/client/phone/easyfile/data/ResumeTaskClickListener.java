/*
 * Click handler for resuming a transfer: it sets the task status to 0, which TransferAdapter draws
 * as the pending state, asks TransferFM to resume it, refreshes the row if visible, then closes
 * the tool popup.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.view.View;
import android.widget.ListView;

import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.TransferFM;

class ResumeTaskClickListener implements View.OnClickListener
{
	final EsToolView toolView;
	final ESFile file;
	final View view;
	final ListView listView;

	ResumeTaskClickListener( EsToolView pParent, ESFile pFile, View pView, ListView pListView )
	{
		this.toolView = pParent;
		this.file = pFile;
		this.view = pView;
		this.listView = pListView;
	}

	@Override
	public void onClick( View pView )
	{
		// The status is set before the row is redrawn so updateProgress shows the new state at
		// once.
		file.getEsTransferTask().setStatus( 0 );
		TransferFM.getInstance().initContext(toolView.appContext).resumeTask( file, null );
		int id = (Integer) view.getTag();
		if( listView.getFirstVisiblePosition() <= id && id <= listView.getLastVisiblePosition() )
		{
			// 重绘当前位置上的控件
			View viewTemp = listView.getChildAt( id - listView.getFirstVisiblePosition() );
			( (TransferAdapter) listView.getAdapter() ).updateProgress( viewTemp, file );
		}
		toolView.dismissToolPopup();
	}
}
