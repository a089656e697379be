/*
 * List adapter that draws one es_file_manager_item row per ESFolder in the list it is given. Rows
 * are recycled through a FolderViewHolder kept in each row view's tag, so child views are looked
 * up only when a row is first inflated. Each bind sets the icon from the folder's image name, the
 * title, and a count badge.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.easyfile.ESFolder;
import com.garsadex.vpn.client.service.easyfile.EsUtil;

import java.util.ArrayList;

public class FolderAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private ArrayList folders = null;
	private Context context;

	public FolderAdapter( Context pContext, ArrayList pFolders )
	{
		inflater = LayoutInflater.from( pContext );
		folders = pFolders;
		this.context = pContext;
	}

	@Override
	public int getCount()
	{
		return folders.size();
	}

	@Override
	public Object getItem( int pPosition )
	{
		// Returns the position itself rather than the folder; callers that need the ESFolder read
		// the list passed to the constructor.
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
		FolderViewHolder holder;
		View convertView = pConvertView;
		if( pConvertView == null )
		{
			holder = new FolderViewHolder();
			convertView = inflater.inflate( R.layout.es_file_manager_item, null );
			holder.iconView = (ImageView) convertView.findViewById( R.id.file_manager_icon );
			holder.titleView = (TextView) convertView.findViewById( R.id.file_manager_title );
			holder.countButton = (Button) convertView.findViewById( R.id.transfer_num );
			convertView.setTag( holder );
		}
		else
		{
			holder = (FolderViewHolder) pConvertView.getTag();
		}
		// The badge shows only for a positive count, e.g. 3 shows "3"; zero or less hides it with
		// GONE. Both branches are needed because a recycled row may still carry an earlier
		// folder's badge.
		if( ( (ESFolder) folders.get( pPosition ) ).getNum() > 0 )
		{
			holder.countButton.setVisibility( View.VISIBLE );
			holder.countButton.setText( ( (ESFolder) folders.get( pPosition ) ).getNum() + "" );
		}
		else
		{
			holder.countButton.setVisibility( View.GONE );

		}
		holder.iconView.setImageResource( EsUtil.getIcon( context, ( (ESFolder) folders.get( pPosition ) ).getImageName() ) );
		holder.titleView.setText( ( (ESFolder) folders.get( pPosition ) ).getName() );

		return convertView;
	}

}
