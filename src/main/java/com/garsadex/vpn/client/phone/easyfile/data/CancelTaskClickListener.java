/*
 * Click handler for a transfer row's cancel action: it drops the row from the TransferAdapter at
 * the position stored in the row view's tag, cancels the file's task through TransferFM, then
 * closes the tool popup.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.view.View;
import android.widget.ListView;

import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.TransferFM;

class CancelTaskClickListener implements View.OnClickListener
{
	final EsToolView toolView;
	final ListView listView;
	final View view;
	final ESFile file;

	CancelTaskClickListener( EsToolView pParent, ListView pListView, View pView, ESFile pFile )
	{
		this.toolView = pParent;
		this.listView = pListView;
		this.view = pView;
		this.file = pFile;
	}

	@Override
	public void onClick( View pView )
	{
		( (TransferAdapter) listView.getAdapter() ).removeAt( (Integer) view.getTag() );
		TransferFM.getInstance().initContext( toolView.appContext ).cancelTask( file, true, null );
		toolView.dismissToolPopup();
	}
}
