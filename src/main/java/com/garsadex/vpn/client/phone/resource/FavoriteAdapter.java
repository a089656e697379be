/*
 * Supplies one page of a paged grid of favorite resources, where each resource is a map with keys
 * such as name, svc, type, rc_grp_id and id. The constructor and setPageItems copy the slice for
 * page pos, and getView fills a recycled cell through FavoriteItemViewHolder. getView picks the
 * icon from the type and service, then wires the favor toggle and config buttons to their
 * listeners. Page size is the activity's columnCount times rowCount, so both must be set before
 * the adapter is built.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.resource.PptpResource;
import com.garsadex.vpn.client.service.resource.ResourceIcons;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.ArrayList;
import java.util.Map;

/**
 * 获取Favorite资源列表适配器
 */
public class FavoriteAdapter extends BaseAdapter {

    final FavoriteActivity activity;
    /**
     * Holds only the current page's maps; it is replaced on each page change, not edited.
     */
    private ArrayList items = new ArrayList();
    private Context context;

    public FavoriteAdapter(FavoriteActivity activity, Context context, ArrayList list,
            int pos, GridView view) {
        this.activity = activity;
        Log.trace();
        this.context = context;

        items = new ArrayList();
        // Page slice example: with 4 columns, 3 rows and pos 2, index runs from 24 up to 35; a
        // list of 30 gives items 24 to 29, and a pos past the end gives an empty page.
        int index = pos * activity.columnCount * activity.rowCount;
        int end = activity.columnCount * activity.rowCount + index;
        for (; index < end && index < list.size(); index++) {
            items.add(list.get(index));
        }
    }

    /**
     * Shows the favor button and picks the filled or empty image by whether FavoriteManager
     * already holds this exact map. It then binds a toggle listener that keeps the holder, so the
     * click can swap the image.
     */
    private void bindFavorButton(FavoriteItemViewHolder holder,
            Map map) {
        Log.trace();
        holder.getFavorButton().setVisibility(View.VISIBLE);

        if (FavoriteManager.getInstance().getFavorites().contains(map)) {
            Log.trace();

            holder.getFavorButton().setImageResource(R.drawable.es_favor);
        } else {
            Log.trace();

            holder.getFavorButton().setImageResource(R.drawable.es_unfavor);
        }

        holder.getFavorButton().setOnClickListener(new FavoriteToggleClickListener(this, map, holder));
    }
    
    /**
     * Same slicing as the constructor, followed by notifyDataSetChanged so the grid redraws with
     * the new page.
     */
    public void setPageItems(ArrayList list, int pos){
        items = new ArrayList();
        int index = pos * activity.columnCount * activity.rowCount;
        int end = activity.columnCount * activity.rowCount + index;
        for (; index < end && index < list.size(); index++) {
            items.add(list.get(index));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        Log.trace();
        return items.size();
    }

    /**
     * @see Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        Log.trace();
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        Log.trace();
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map item = (Map) items.get(position);

        CharSequence name = (CharSequence) item.get("name");
        String svcType = item.get("svc").toString()
                .toLowerCase();
        FavoriteItemViewHolder viewHolder = null;
        if (null == convertView) {
            // get view
            convertView = (LinearLayout) (LayoutInflater.from(context).inflate(
                    R.layout.rc_pcview_listitem, parent, false));
            // get view holder
            viewHolder = new FavoriteItemViewHolder(activity, convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FavoriteItemViewHolder) convertView.getTag();
        }
        // Clears the icon and its tag first, because a recycled view still shows the previous
        // item's icon.
        viewHolder.getAppImage().setImageDrawable(null);
        viewHolder.getAppImage().setTag(null);
        viewHolder.getAppName().setText(name);
        // favor button
        if (activity.contextMenuDisabled) {
            bindFavorButton(viewHolder, item);
        } else {
            viewHolder.getFavorButton().setVisibility(View.GONE);
        }

        // An item whose group is unknown to FavoriteManager returns with just its name, skipping
        // the icon and config button setup below.
        if (FavoriteManager.getInstance().getGroup((String) item.get("rc_grp_id")) == null) {
            return convertView;
        }
        // Type 0 is web, 1 desktop, 2 pptp; any other value leaves the icon cleared.
        int resourceType = Integer.parseInt((String) item.get("type"));
        switch (resourceType) {
        case 0:// web
            viewHolder.getAppImage().setImageResource(R.drawable.icon_web);
            break;
        case 1: {// desktop app(rc)
            // The grid's tag is its window id; with window 3 and position 5 the image tag becomes
            // '3rc5'.
            Integer windowId = (Integer) parent.getTag();
            
            viewHolder.getAppImage().setTag(windowId
                    + "rc" + position);

            // Service names are compared in lower case, since svcType was lowered above.
            if (svcType.equals("Terminal Service".toLowerCase())) {
                viewHolder.getAppImage().setImageResource(R.drawable.icon_remote_rc);
            } else if (svcType.equals("SHAREDESK".toLowerCase())) {
                viewHolder.getAppImage().setImageResource(R.drawable.icon_remote_shrd);
            } else if (svcType.equals("VIRTUALDESK".toLowerCase())) {
                viewHolder.getAppImage().setImageResource(R.drawable.icon_remote_vtd);
            } else if (svcType.equals("REMOTEAPP".toLowerCase())) {
                // The icon loader is created on first need and kept on the activity, so all pages
                // share it.
                if (activity.gridIcons == null) {
                    activity.gridIcons = new ResourceIcons();
                }
                String uri = (String)item.get("rc_logo");
                // The load key is position plus window id times 100, so position 5 in window 3
                // gives 305; if no icon comes back, the generic remote app image is used.
                Drawable icon = activity.gridIcons.loadIcon(uri
                        , position + windowId * 100
                        , activity);
                if (icon != null) {
                    viewHolder.getAppImage().setImageDrawable(icon);
                } else {
                    viewHolder.getAppImage().setImageResource(R.drawable.icon_remote_app);
                }
            } else {
                // Any other service type of a desktop item falls back to the pptp icons, chosen by
                // whether the provider reports it as an HTTP service.
                if(((PptpResource) activity.selectProvider(item)).isHttpService(item)){
                    viewHolder.getAppImage().setImageResource(R.drawable.icon_pptp_web);
                }
                else{
                    viewHolder.getAppImage().setImageResource(R.drawable.icon_pptp_cs);
                }
            }

            break;
        }
        case 2: {// pptp
            if(((PptpResource) activity.selectProvider(item)).isHttpService(item)){
                viewHolder.getAppImage().setImageResource(R.drawable.icon_pptp_web);
            }
            else{
                viewHolder.getAppImage().setImageResource(R.drawable.icon_pptp_cs);
            }
            break;
        }
        }
        
        // Supported items show the config button in edit mode, with the id tag and the click
        // listener; all others hide it.
        if (activity.selectProvider(item).isSupported(item) && activity.contextMenuDisabled) {
            viewHolder.getConfigButton().setVisibility(View.VISIBLE);
            viewHolder.getConfigButton().setTag(item.get("id"));
            // The listener reads the item id back from this button's tag.
            viewHolder.getConfigButton()
                    .setOnClickListener(new FavoriteItemClickListener(this));
        } else {
            viewHolder.getConfigButton().setVisibility(View.GONE);
        }

        return convertView;
    }

}
