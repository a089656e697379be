/*
 * Click handler for a file's open action in the tool popup; it holds the BaseFM and ESFile given
 * at construction and ignores which view was clicked, so the same file opens whichever view
 * triggers it.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.view.View;

import com.garsadex.vpn.client.service.easyfile.BaseFM;
import com.garsadex.vpn.client.service.easyfile.ESFile;

/**
 * On click, openFile runs first, then dismissToolPopup on the tool view.
 */
class OpenFileClickListener2 implements View.OnClickListener
{
	final EsToolView toolView;
	final BaseFM fm;
	final ESFile file;

	OpenFileClickListener2( EsToolView pParent, BaseFM pFM, ESFile pFile )
	{
		this.toolView = pParent;
		this.fm = pFM;
		this.file = pFile;
	}

	@Override
	public void onClick( View pView )
	{
		fm.openFile( file );
		toolView.dismissToolPopup();
	}
}
