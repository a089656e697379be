/*
 * Binds AppInfo rows to the all-apps layout. Each row shows an icon, name, description, version
 * with size, a download percentage and an action button whose label and background depend on the
 * app's status. Icons come from an IconCache that calls back into onIconUpdated, which redraws the
 * list. Button clicks become row indexes through the button tag and go to the ItemActionListener.
 * updateItemProgress needs setListView first and patches only the visible row's percentage.
 */
package com.garsadex.vpn.client.phone.appstore;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.appstore.AppInfo;
import com.garsadex.vpn.client.service.appstore.IconCache;
import com.garsadex.vpn.client.service.appstore.IconCacheListener;

import java.util.List;

public class AppsListAdapter extends BaseAdapter implements View.OnClickListener, IconCacheListener {
	
	/**
	 * Maps status code to button label; status 3, which DownloadStartListener sets when a download
	 * starts, shows cancel, and 0, 4 and 6 all show install.
	 */
	private static final SparseIntArray labelResIds = new SparseIntArray();
	/**
	 * Maps status code to button background, keyed the same way as labelResIds.
	 */
	private static final SparseIntArray backgroundResIds = new SparseIntArray();
	
	private Context context = null;
	private List items = null;
	private ItemActionListener itemActionListener = null;
	private IconCache iconLoader = null;
	private ListView listView = null;
	
	static {
		labelResIds.put(0, R.string.appstore_install);
		labelResIds.put(3, R.string.appstore_cancel);
		labelResIds.put(2, R.string.appstore_update);
		labelResIds.put(1, R.string.appstore_execute);
		labelResIds.put(4, R.string.appstore_install);
		labelResIds.put(6, R.string.appstore_install);
		
		backgroundResIds.put(0, R.drawable.apps_item_install_bg);
		backgroundResIds.put(3, R.drawable.apps_item_install_bg);
		backgroundResIds.put(2, R.drawable.apps_item_update_bg);
		backgroundResIds.put(1, R.drawable.apps_item_open_bg);
		backgroundResIds.put(4, R.drawable.apps_item_install_bg);
		backgroundResIds.put(6, R.drawable.apps_item_install_bg);
	}
	
	public AppsListAdapter(Context ctx, List items) {
		context = ctx;
		iconLoader = new IconCache(ctx, 
				ctx.getResources().getDrawable(R.drawable.default_app_icon));
		iconLoader.setListener(this);
		this.items = items;
	}
	
	public void releaseIcons() {
		if (iconLoader != null) {
			iconLoader.clear();
		}
	}
	
	public void setListView(ListView lv) {
		 listView = lv;
	}
	
	public void setItemActionListener(ItemActionListener listener) {
		itemActionListener = listener;
	}
	
	/**
	 * Finds the row by object identity, not equals, so the caller must pass the same AppInfo
	 * instance held in items.
	 */
	public void updateItemProgress(AppInfo app) {
		if (items == null || listView == null) return;
		
		int pos = -1;
		for (int i=0; i<items.size(); i++) {
			if (app == items.get(i)) {
				pos = i;
				break;
			}
		}
		if (pos >= 0) {
	        int firstVisible = listView.getFirstVisiblePosition();
	        int lastVisible = listView.getLastVisiblePosition();
	        if (pos >= firstVisible && pos <= lastVisible) {
	        	// Child views are indexed from the first visible row: with firstVisible 5 and pos
	        	// 7 the row is child 2.
	        	View child = listView.getChildAt(pos - firstVisible);
	        	if (child == null) return;
	        	
	        	TextView percentView = (TextView)child.findViewById(R.id.apps_item_progress);
	        	if (percentView != null) {
	        		// Progress is a fraction truncated to a whole percent, so 0.456 shows 45%.
	        		int p = (int)(app.getProgress() * 100);
	        		percentView.setText(p + "%");
	        	}
	        }
		}
	}

	@Override
	public void onIconUpdated(String url) {
		Log.d("AppStore.AppsListAdapter", "IconCache Update: " + url);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		if (items == null || position < 0 || position >= items.size()) {
			return null;
		} else {
			return items.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		Button button = null;
		// The click listener is attached only when a row is inflated; recycled rows keep it and
		// just get a new tag below.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.all_apps_item, parent, false);
			button = (Button)view.findViewById(R.id.apps_item_action);
			button.setOnClickListener(this);
		}
		
		ImageView icon = (ImageView)view.findViewById(R.id.apps_item_icon);
		TextView name = (TextView)view.findViewById(R.id.apps_item_name);
		TextView version = (TextView)view.findViewById(R.id.apps_item_version_size);
		TextView desc = (TextView)view.findViewById(R.id.apps_item_desc);
		TextView percent = (TextView)view.findViewById(R.id.apps_item_progress);
		if (button == null) {
			button = (Button)view.findViewById(R.id.apps_item_action);
		}

		AppInfo item = (AppInfo)items.get(pos);
		// The cache key combines app id and icon version, so a new icon version misses the cache
		// and loads from the URL.
		icon.setImageDrawable(iconLoader.getIcon(item.getAppId()+"_"+item.getIconVersion(),  item.getIconUrl()));
		name.setText(item.getName());
		desc.setText(item.getDescription());
		version.setText(context.getString(R.string.appstore_version) + item.getVersion() + "（" + item.getSize() + "）");
		int p = (int)(item.getProgress() * 100);
		percent.setText(p + "%");
		int status = item.getStatus();
		// The percentage shows only in status 3; INVISIBLE keeps its space so the row layout does
		// not shift.
		percent.setVisibility(status == 3 ? View.VISIBLE : View.INVISIBLE);
		button.setBackgroundResource(backgroundResIds.get(status));
		button.setText(labelResIds.get(status));
		// Rewritten on every bind because a recycled row may now stand for a different position;
		// onClick reads it back.
		button.setTag(Integer.valueOf(pos));
		
		return view;
	}

	@Override
	public void onClick(View v) {
		int pos = ((Integer)v.getTag()).intValue();
		
		if (itemActionListener != null) {
			itemActionListener.onClick(pos);
		}
	}

}
