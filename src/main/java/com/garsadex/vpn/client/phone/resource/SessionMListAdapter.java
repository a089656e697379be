/*
 * Builds a flat list of SessionItem entries from a map of RDP sessions. Each session gets one
 * header; remote app sessions also get one entry per visible program once the connect state
 * reaches 4. Only headers and autoOpen entries that are not hidden are counted and returned, and
 * getCount and getItem apply the same filter. A close button hides a session's entries, closes the
 * session and advances the activity's position counter. The activity finishes once that counter
 * reaches the total entry count.
 */
package com.garsadex.vpn.client.phone.resource;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.rdp.session.RdpSession;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.RdpProgramInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

class SessionMListAdapter extends BaseAdapter implements View.OnClickListener
{
	/**
	 * Holds every entry, hidden or not. Each getCount and getItem call derives the visible subset
	 * again.
	 */
	public List  items = null;	//sessions

	final SessionsMListActivity activity;
	
	public SessionMListAdapter(SessionsMListActivity activity,
		Map set)
	{
		super();
		
		this.activity = activity;
		items = new ArrayList();
				
		// Iterates set.values() as RdpSession instances, in the map's own order.
		for (RdpSession s : (Collection<RdpSession>)set.values())
		{
			SessionItem header = new SessionItem();
			header.header = true;
			header.type = s.getOptions().rcType;
			header.sessionId = s.id;
			header.title = s.getOptions().rcName;

			// types 2 and 5 are remote app sessions
			if (set.size() == 1
				&& (s.getOptions().rcType == 2
					|| s.getOptions().rcType == 5)
				&& RdpSessionManager.getInstance().getConnectState() >= 4)
			{
				// A single remote app session opens expanded: for example, one type 5 session at
				// state 4 shows its header plus its programs.
				header.autoOpen = true;
			}

			items.add(header);

			// Program entries are added only for types 2 and 5 once the connect state reaches 4,
			// even when they end up not shown.
			if (RdpSessionManager.getInstance().getConnectState() >= 4
				&& (s.getOptions().rcType == 2
					|| s.getOptions().rcType == 5))
			{
				// add program items
				synchronized (s.getClient().getSessionInfo().rdpProgramMap)
				{
					// Iteration holds the program map's lock, so a writer that locks the same map
					// cannot change it mid-loop.
					for (RdpProgramInfo program : (Collection<RdpProgramInfo>)s.getClient().getSessionInfo().rdpProgramMap.values())
					{
						// Programs that are hidden or have an empty title are skipped entirely.
						if (program.hidden || program.title.length() == 0)
						{
							continue;
						}

						SessionItem item = new SessionItem();
						item.header = false;
						item.type = s.getOptions().rcType;
						item.sessionId = s.id;
						item.icon = program.icon;
						item.title = program.title;

						// Program entries are visible only when there is a single session. With
						// several sessions they stay in items, but autoOpen remains false.
						if (set.size() == 1)
						{
							item.autoOpen = true;
						}

						items.add(item);
					}
				}
			}
		}
	}
	
	public int getCount()
	{
		int c = 0;
		
		for (SessionItem item : (List<SessionItem>)items)
		{
			if (item.hidden)
			{
				continue;
			}
			
			// An entry counts when shown: headers always, program entries only with autoOpen.
			if (item.header || item.autoOpen)
			{
				c++;
			}
		}
		
		return c;
	}

	public Object getItem(int position)
	{
		// Applies the same filter as getCount and counts position down to zero. For example, with
		// [header, hidden program, autoOpen program], position 1 returns the autoOpen program.
		int cursor = position;
		
		for (SessionItem item : (List<SessionItem>)items)
		{
			if (item.hidden)
			{
				continue;
			}
			
			if (item.header || item.autoOpen)
			{
				if (cursor == 0)
				{
					return item;
				}
				
				cursor--;
			}
		}
		
		// A position past the visible count returns null.
		return null;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View itemView, ViewGroup parent)
	{
		// The remote app counter restarts when row 0 is bound and grows with each remote app
		// header bound after it.
		if (position == 0)
		{
			activity.selectedIndex = 0;
		}
		
		SessionItem item = (SessionItem)getItem(position);
		
		// For an out-of-range position, logs it and returns the passed view unchanged.
		if (item == null)
		{
			Log.write(SessionsMListActivity.TAG, "out of bound, position:" + position);
			return itemView;
		}
		
		if (item.header)
		{
			// A new view is inflated on every call; the passed itemView is not reused.
			itemView = LayoutInflater.from(activity)
				.inflate(R.layout.rdp_session_m_list_item, parent, false);
				
			ImageView icon = (ImageView)itemView.findViewById(R.id.SMIcon);
			// The arrow icon shows whether the header is expanded (autoOpen).
			icon.setImageResource(item.autoOpen ?
				R.drawable.sm_arrow_enter2 : R.drawable.sm_arrow_enter1);
				
			TextView title = (TextView)itemView.findViewById(R.id.SMTitleTextView);
			
			String text;
			
			if (item.type == 2
				|| item.type == 5)
			{
				// Remote app headers get numbered titles: for example, the second one bound gets
				// the sm_rapp_session_title string followed by 2.
				activity.selectedIndex ++;
				
				text = itemView.getContext().getString(R.string.sm_rapp_session_title) + activity.selectedIndex;
			}
			else
			{
				text = item.title;
			}

			title.setText(text);
			
			Button close = (Button)itemView.findViewById(R.id.SMCloseButton);

			close.setOnClickListener(this);
			// The tag lets onClick find the header whose session it closes.
			close.setTag(item);
		}
		else
		{
			itemView = LayoutInflater.from(activity)
				.inflate(R.layout.rdp_session_m_app_list_item, parent, false);
				
			
			TextView title = (TextView)itemView.findViewById(R.id.TitleTextView);
			title.setText(item.title);
			
			ImageView icon = (ImageView)itemView.findViewById(R.id.RdpAppsIcon);
			icon.setImageDrawable(item.icon);
		}
		
		itemView.setTag(item);

		return itemView;
	}

	public void onClick(View v)
	{	
		SessionItem item = (SessionItem)v.getTag();
		
		if (item == null)
		{
			return;
		}
		
		// Only close buttons act here; any other clicked view goes straight to the finish check.
		if (v instanceof Button)
		{
			// close all dependent items	
			
			item.hidden = true;
			// position counts hidden entries, and each entry hidden here adds one.
			activity.position++;
			
			if (item.type == 2
				|| item.type == 5)
			{
				for (SessionItem sub : (List<SessionItem>)items)
				{
					// A remote app session also hides its program entries. Entries already hidden,
					// including the header just hidden, are skipped so each is counted once.
					if (sub.sessionId == item.sessionId)
					{
						if (sub.hidden)
						{
							continue;
						}
						
						sub.hidden = true;
						activity.position++;
					}
				}
			}
			
			// Rows are refreshed before the session is closed.
			notifyDataSetChanged();
			
			RdpSessionManager.getInstance().closeSession(item.sessionId);
		}
		
		// The activity finishes once the count reaches the number of entries, for example position
		// 3 with 3 items.
		if (activity.position >= items.size())
		{
			activity.finish();
		}
	}
}
