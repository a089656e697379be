/*
 * Arrow click handler for recent-file rows: it reads the row position from the clicked view's tag
 * and passes that file to the activity's showFileOptions.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.view.View;

import com.garsadex.vpn.client.service.easyfile.ESFile;

// 事件点击监听器
class RecentFileClickListener implements View.OnClickListener
{
	final RecentFileAdapter adapter;

	RecentFileClickListener( RecentFileAdapter pParent )
	{
		this.adapter = pParent;
	}

	@Override
	public void onClick( View pView )
	{
		// 获取位置
		int id = (Integer) pView.getTag();
		// 对文件执行打开操作
		adapter.activity.showFileOptions( pView, (ESFile) adapter.items.get( id ) );
	}
}
