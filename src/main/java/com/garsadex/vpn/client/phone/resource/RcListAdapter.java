/*
 * Renders a list of remote resources, where each item is a Map with keys such as name, type, svc
 * and rc_grp_id. Rows are recycled with an RcListViewHolder kept as the view tag, so getView first
 * resets every field it may later hide or fill. The item's group from FavoriteManager decides
 * whether the note shows. The type and svc choose the icon, and the activity's selected provider
 * decides whether the config button is wired. The activity's contextMenuDisabled flag switches
 * rows between star toggles and config access.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.resource.BaseResource;
import com.garsadex.vpn.client.service.resource.PptpResource;
import com.garsadex.vpn.client.service.resource.ResourceIcons;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.ArrayList;
import java.util.Map;

class RcListAdapter extends BaseAdapter
{
	/**
	 * Shared with each holder and click listener created here. Every bound row reads its
	 * contextMenuDisabled flag and listIcons cache.
	 */
	final RcListBaseActivity activity;
	private Context context;
	/**
	 * A raw list of Map items. setItems replaces the reference; the list is not copied.
	 */
	private ArrayList items;

	public RcListAdapter(RcListBaseActivity activity, Context context, ArrayList items)
	{
		super();
		this.activity = activity;
		this.context = context;
		this.items = items;
	}

	public void setItems(ArrayList items)
	{
		this.items = items;

		// Tells the attached list to re-query the count and rebind rows from the new list.
		notifyDataSetChanged();
	}

	public int getCount()
	{
		return items.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position)
	{
		return items.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position)
	{
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RcListViewHolder holder;

		// A null convertView means there is no recycled row. A new row is inflated and its holder
		// is stored as the tag for later reuse.
		if (convertView == null)
		{
			// inflate a new item view

			convertView = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.rc_rclist_list_item, parent, false);
			holder = new RcListViewHolder(activity, convertView);

			convertView.setTag(holder);
		}
		else
		{
			holder = (RcListViewHolder)convertView.getTag();
		}

		// Undoes state a recycled row may carry from its previous item, since later branches hide
		// the button or note and set the icon and its tag.
		holder.getConfigButton().setVisibility(View.VISIBLE);
		holder.getNoteView().setVisibility(View.VISIBLE);
		holder.getIconView().setImageDrawable(null);
		holder.getIconView().setTag(null);

		Map item = (Map)items.get(position);
		Map map = null;
		String svc = null;
		int type;

		Object tmpStr = null;

		holder.getNameView().setText((CharSequence)item.get("name"));

		String rc_grp_id = (String)item.get("rc_grp_id");

		// When the item's group is not found, the row shows only the name on top of the reset
		// state above, with the config button hidden.
		map = FavoriteManager.getInstance().getGroup(rc_grp_id);

		// The note shows only when the group's show_note value equals the string "1".
		if (map != null)
		{
			tmpStr = map.get("show_note");

			if (tmpStr.equals("1"))
			{
				holder.getNoteView().setText((CharSequence)item.get("note"));
			}
			else
			{
				holder.getNoteView().setVisibility(View.GONE);
			}
		}
		else
		{
			holder.getConfigButton().setVisibility(View.GONE);
			return convertView;
		}

		// type must parse as an int. svc is lowercased, as is each literal it is compared with, so
		// matching ignores case.
		type = Integer.parseInt((String)item.get("type"));
		svc = item.get("svc").toString().toLowerCase();

		// In edit mode (flag true) the row gets a favorite star. Otherwise the star is hidden.
		if (activity.contextMenuDisabled)
		{
			updateFavorIcon(holder, item);
		}
		else
		{
			holder.getFavorView().setVisibility(View.GONE);
		}

		// For type 1, svc picks the icon: for example, "SHAREDESK" lowercases to "sharedesk" and
		// gets icon_remote_shrd. Types other than 0, 1 and 2 keep the icon cleared above.
		if (1 == type)
		{
			// Tags the icon view with "rc" plus the position, for example "rc3" for row 3. Rows
			// that skip this branch keep the null tag set above.
			holder.getIconView().setTag("rc" + position);

			if (svc.equals("Terminal Service".toLowerCase()))
			{
				// RDP RC
				holder.getIconView().setImageResource(R.drawable.icon_remote_rc);
			}
			else if (svc.equals("SHAREDESK".toLowerCase()))
			{
				// ShareDesk RC
				holder.getIconView().setImageResource(R.drawable.icon_remote_shrd);
			}
			else if (svc.equals("VIRTUALDESK".toLowerCase()))
			{
				// Virtual Desk RC
				holder.getIconView().setImageResource(R.drawable.icon_remote_vtd);
			}
	        else if (svc.equals("REMOTEAPP".toLowerCase()))
	        {
                // The icon cache is created on the activity the first time it is needed and is
                // shared by every row.
                if (activity.listIcons == null)
                {
                    activity.listIcons = new ResourceIcons();
                }
                String iconUrl = (String)item.get("rc_logo");

                // Passes the item's rc_logo URL, the row position and the activity to the shared
                // icon cache.
                Drawable icon = activity.listIcons.loadIcon(iconUrl, position, activity);
                if (icon == null)
                {
                    // Just show default icon
                    holder.getIconView().setImageResource(R.drawable.icon_remote_app);
                }
                else
                {
                    holder.getIconView().setImageDrawable(icon);
                }
	        }
	        else
	        {
	            /* other RC services */
	        	PptpResource resourceProvider = (PptpResource)activity.selectProvider(item);
				// Any other type-1 service is treated as a PPTP resource: the provider is cast to
				// PptpResource, and isHttpService chooses between the web and non-web PPTP icons.
				if (resourceProvider.isHttpService(item))
	            {
	                holder.getIconView().setImageResource(R.drawable.icon_pptp_web);
	            }
	            else
	            {
	                holder.getIconView().setImageResource(R.drawable.icon_pptp_cs);
	            }
	        }
		}
		else if (0 == type)
		{
			// WEB RC
            holder.getIconView().setImageResource(R.drawable.icon_web);
		}
		else if (2 == type)
		{
			// PPTP RC
			PptpResource resourceProvider = (PptpResource)activity.selectProvider(item);
			// Uses the same web or non-web PPTP icon choice as other type-1 services.
			if (resourceProvider.isHttpService(item))
			{
				holder.getIconView().setImageResource(R.drawable.icon_pptp_web);
			}
			else
			{
				holder.getIconView().setImageResource(R.drawable.icon_pptp_cs);
			}
		}

		// The config button is wired only for items the provider supports, and only outside edit
		// mode. Each bind attaches a new RcItemClickListener.
		BaseResource resourceProvider = activity.selectProvider(item);
		if (resourceProvider.isSupported(item) && !activity.contextMenuDisabled)
		{
			// RcItemClickListener reads this item id from the tag on click.
			holder.getConfigButton().setTag(item.get("id"));
			holder.getConfigButton().setOnClickListener(new RcItemClickListener(this));
		}
		else
		{
			holder.getConfigButton().setVisibility(View.GONE);
		}

		return convertView;
	}

	// shows the favorite toggle icon for the item
	private void updateFavorIcon(RcListViewHolder holder, Map res)
	{
	    Log.trace();
	    // The star state follows FavoriteManager membership. Map equality compares contents, so a
	    // map with the same entries counts as a favorite.
	    holder.getFavorView().setVisibility(View.VISIBLE);
	    if(FavoriteManager.getInstance().getFavorites().contains(res))
	    {
	        Log.trace();
	        
	        holder.getFavorView().setImageResource(R.drawable.es_list_favor);
	    }
	    else
	    {
	        Log.trace();
	        holder.getFavorView().setImageResource(R.drawable.es_list_unfavor);
	    }
	    // A new toggle listener is attached on each bind, so it holds this row's current item and
	    // holder rather than stale ones.
	    holder.getFavorView().setOnClickListener(new FavorToggleListener(this, res, holder));
	}
}
