/*
 * Click handler for pausing a transfer: it marks the file's task status 2, which TransferAdapter
 * draws with the pause icon, asks TransferFM to pause it, redraws the row if it is on screen, and
 * closes the tool popup.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.view.View;
import android.widget.ListView;

import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.TransferFM;

class PauseTaskClickListener implements View.OnClickListener
{
	final EsToolView toolView;
	final ESFile file;
	final View view;
	final ListView listView;

	PauseTaskClickListener( EsToolView pParent, ESFile pFile, View pView, ListView pListView )
	{
		this.toolView = pParent;
		this.file = pFile;
		this.view = pView;
		this.listView = pListView;
	}

	@Override
	public void onClick( View pView )
	{
		file.getEsTransferTask().setStatus( 2 );
		TransferFM.getInstance().initContext(toolView.appContext).pauseTask( file, null );
		int id = (Integer) view.getTag();
		// Only on-screen rows have a child view; e.g. with positions 5 to 9 visible, position 7 is
		// child 2.
		if( listView.getFirstVisiblePosition() <= id && id <= listView.getLastVisiblePosition() )
		{
			// 重绘当前位置上的控件
			View viewTemp = listView.getChildAt( id - listView.getFirstVisiblePosition() );
			( (TransferAdapter) listView.getAdapter() ).updateProgress( viewTemp, file );
		}
		toolView.dismissToolPopup();
	}
}
