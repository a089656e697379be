/*
 * Click handler that, for any view, only tells the ResourceTabActivity to hide its progress
 * indicator.
 */
package com.garsadex.vpn.client.phone;

import android.view.View;

class ResourceRefreshListener implements View.OnClickListener 
{
	final ResourceTabActivity activity;
	
	ResourceRefreshListener(ResourceTabActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.hideProgress();
	}

}
