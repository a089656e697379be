/*
 * List adapter for the recent-files screen: it holds ESFile objects sorted newest-modified first
 * and draws each as a row with icon, name, the parent folder's display location and an arrow
 * button. Rows are recycled through a RecentFileViewHolder kept in the row view's tag. Each bind
 * stores the row position in the arrow's tag and attaches a RecentFileClickListener, which reads
 * that tag back to find the file and hands it to the activity's showFileOptions.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.easyfile.EsRecentFileActivity;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;

import java.util.ArrayList;
import java.util.Collections;

public class RecentFileAdapter extends BaseAdapter
{
	EsRecentFileActivity activity = null;
	ArrayList items = new ArrayList();// 文件列表
	private ModifyTimeComparator comparator = null;// 文件比较器
	private LayoutInflater inflater;
	private Context context;

	public RecentFileAdapter( EsRecentFileActivity pActivity )
	{
		this.context = pActivity;
		this.activity = pActivity;
		this.inflater = LayoutInflater.from( context );
		this.comparator = new ModifyTimeComparator();
	}

	private void bindClickListener( View v, int pPosition ) // 绑定按钮
	{
		v.setTag( pPosition );
		v.setOnClickListener( new RecentFileClickListener( this ) );
	}

	/**
	 * 获得文件列表
	 */
	public ArrayList getItems()
	{
		return items;
	}

	/**
	 * 设置文件列表
	 */
	public void setItems( ArrayList pItems )
	{
		// A null list is ignored, so items never becomes null and getCount stays valid.
		if( pItems == null )
		{
			return;
		}
		synchronized( this )
		{
			// The caller's list is kept by reference and sorted in place, not copied, under the
			// adapter's own lock; a list of 0 or 1 items needs no sort.
			this.items = pItems;
			if( this.items != null && this.items.size() > 1 )
			{
				/** 比较器对文件排序 **/
				Collections.sort( this.items, this.comparator );
			}
		}
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem( int pPosition )
	{
		// Returns the position, not the file; click handling reads items directly.
		return pPosition;
	}

	@Override
	public long getItemId( int pPosition )
	{
		return pPosition;
	}

	@Override
	public View getView( int pPosition, View pConvertView, ViewGroup pParent )
	{
		RecentFileViewHolder holder;
		/** 保存视图的容器 **/
		View convertView = pConvertView;
		if( pConvertView == null )
		{
			holder = new RecentFileViewHolder();
			convertView = inflater.inflate( R.layout.es_recent_file_item, null );
			/** 获取文件图标视图 **/
			holder.icon = (ImageView) convertView.findViewById( R.id.file_icon );
			/** 获取文件名称视图 **/
			holder.nameView = (TextView) convertView.findViewById( R.id.file_name );
			holder.arrow = (ImageView) convertView.findViewById( R.id.file_arrow );
			holder.detailView = (TextView) convertView.findViewById( R.id.file_detail );
			/** 持有者保存到视图 **/
			convertView.setTag( holder );
		}
		else
		{
			holder = (RecentFileViewHolder) pConvertView.getTag();
		}
		String path = ( (ESFile) items.get( pPosition ) ).getPath();
		// Strips the last path segment to get the parent folder, e.g. /sdcard/a/b.txt becomes
		// /sdcard/a; a path whose only slash is at index 0 is left whole.
		int index = path.lastIndexOf( "/" );
		if( index > 0 )
		{
			path = path.substring( 0, index );
		}
		holder.arrow.setVisibility( View.VISIBLE );
		holder.arrow.setImageResource( R.drawable.es_right_arrow );
		holder.detailView.setText( context.getString( R.string.location )
				+ ESCommon.getInstance().displayPathFromAbsolutePath( context, path, R.string.file_local, R.string.file_private,
						R.string.file_public ) );
		// Rebinding on every call keeps the arrow's tag at this row's position even when the view
		// was recycled from another row.
		bindClickListener( holder.arrow, pPosition );
		holder.icon.setImageResource( EsUtil.getIcon( context, ( (ESFile) items.get( pPosition ) ).getImageName() ) );
		holder.nameView.setText( ( (ESFile) items.get( pPosition ) ).getName() );

		return convertView;
	}

}
