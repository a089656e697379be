package com.garsadex.vpn.client.phone.resource;

import android.graphics.drawable.Drawable;

/**
 * Row model for the session list: either a session header or a program inside a remote app
 * session.
 */
public class SessionItem
{
	public int type = 0; 	//RC service type
	public boolean hidden; 	//hide it or not
	public boolean header; 	//rc header or not
	public boolean autoOpen;//expanded, app items are listed
	public long sessionId;	//session ID
	public String title; 	//title of the item
	public Drawable icon; 	//icon of the item
	
	/**
	 * The defaults describe a visible, collapsed header with no session.
	 */
	public SessionItem()
	{
		type = 0;
		hidden = false;
		header = true;
		autoOpen = false;
		sessionId = 0;
		title = null;
		icon = null;
	}
}
