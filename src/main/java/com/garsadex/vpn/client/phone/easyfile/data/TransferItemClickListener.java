/*
 * Arrow click handler for transfer rows: it looks up the task at the position stored in the
 * clicked view's tag and hands it to the activity's onItemAction.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.view.View;

import com.garsadex.vpn.client.service.easyfile.ESFile;

// 事件点击监听器
class TransferItemClickListener implements View.OnClickListener
{
	final TransferAdapter adapter;

	TransferItemClickListener( TransferAdapter pParent )
	{
		this.adapter = pParent;
	}

	@Override
	public void onClick( View pView )
	{
		// 获取位置
		int id = (Integer) pView.getTag();

		// 获取文件
		ESFile file = (ESFile) adapter.tasks.get( id );

		// 交给界面处理点击事件
		adapter.activity.onItemAction( pView, file );
	}

}
