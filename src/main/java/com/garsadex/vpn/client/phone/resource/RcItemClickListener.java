/*
 * Handles a row's config button: reads the resource id that RcListAdapter stored in the button's
 * tag and opens that remote config.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.View;

class RcItemClickListener implements View.OnClickListener
{
	final RcListAdapter adapter;

	RcItemClickListener(RcListAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v)
	{
		String id = (String)v.getTag();
		adapter.activity.openRemoteConfig(id);
	}
}
