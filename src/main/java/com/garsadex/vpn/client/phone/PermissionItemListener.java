/*
 * Callback that receives the list position of a clicked permission row.
 */
package com.garsadex.vpn.client.phone;

public interface PermissionItemListener 
{
	public abstract void onItemClick(int position);
}
