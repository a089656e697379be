package com.garsadex.vpn.client.phone;

import android.util.Log;
import android.view.View;

/**
 * Click handler for a permission row's setting area that forwards a position to the adapter's item
 * listener, if one is set.
 */
class PermissionItemClickListener implements View.OnClickListener 
{
	final PermissionListAdapter adapter;
	final int position;
	
	PermissionItemClickListener(PermissionListAdapter adapter, int position)
	{
		this.adapter = adapter;
		this.position = position;
	}
	
	@Override
	public void onClick(View v) {
		Log.i("--------", "position:" + position);
		
		// The tag must be an Integer; getView rewrites it on each bind, while the field position
		// keeps the first row this view was inflated for.
		int currentPosition = (Integer) v.getTag();
		Log.i("--------", "currentPosition:" + currentPosition);

		if(adapter.listener != null) {
			adapter.listener.onItemClick(currentPosition);
		}
	}

}
