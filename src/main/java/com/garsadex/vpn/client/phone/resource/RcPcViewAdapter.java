/*
 * Supplies one page of resource maps to a GridView. The constructor and setPage both cut a window
 * of columns × rows entries out of the full list, using the sizes held by the activity. getView
 * builds each row from the map's keys: name, icon, favorite button and config button. The
 * activity's contextMenuDisabled flag decides whether the two buttons show, and icons for remote
 * apps come from the activity's shared gridIcons cache.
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
 * 资源界面GridView视图Adapter类实现
 * @see {@link RcListActivity}
 */
public class RcPcViewAdapter extends BaseAdapter {

	/**
	 * Context used to inflate row layouts.
	 */
	private Context context;

	/**
	 * Holds only the current page's entries, and is replaced as a whole on each setPage rather
	 * than edited in place.
	 */
	private ArrayList pageItems = new ArrayList();

	/**
	 * Owning activity, which supplies the rows, columns, contextMenuDisabled, gridIcons and
	 * selectProvider used here.
	 */
	final RcListActivity activity;

	/**
	 * 资源界面GridView视图Adapter类实现构建函数
	 */
	RcPcViewAdapter(RcListActivity param_activity, Context param_context, ArrayList param_list, int param_page,
			GridView param_gridView) {
		this.activity = param_activity;
		Log.trace();
		this.context = param_context;

		// 获取每页的资源列表
		this.pageItems = new ArrayList();

		// Start index of the page: with 3 columns and 4 rows, page 2 starts at 2 × 3 × 4 = 24.
		int i = param_page * param_activity.columns * param_activity.rows;
		// Exclusive end index, so page 2 covers indexes 24 to 35.
		int j = i + param_activity.columns * param_activity.rows;
		// The size check shortens the last page: with 30 items, page 2 gets indexes 24 to 29, and
		// a page past the end stays empty.
		while ((i < j) && (i < param_list.size())) {
			pageItems.add(param_list.get(i));
			i++;
		}
	}

	/**
	 * Shows the star button and picks the filled or empty image from current favorites membership.
	 * It then attaches a new FavoriteClickListener for this row's map and holder, which replaces
	 * any listener left on a recycled view.
	 */
	private void bindFavorButton(ResourceItemHolder param_holder, final Map param_map) {
		Log.trace();
		param_holder.getFavorButton().setVisibility(View.VISIBLE);

		if (FavoriteManager.getInstance().getFavorites().contains(param_map)) {
			Log.trace();
			param_holder.getFavorButton().setImageResource(R.drawable.es_favor);
		} else {
			Log.trace();
			param_holder.getFavorButton().setImageResource(R.drawable.es_unfavor);
		}

		param_holder.getFavorButton().setOnClickListener(new FavoriteClickListener(this, param_map, param_holder));
		return;
	}

	/**
	 * 设置当前显示分页号
	 * @param param_list 传入分页List
	 */
	public void setPage(ArrayList param_list, int param_page) {
		// Page分页列表
		pageItems = new ArrayList();
		// 获取每页的资源列表
		int i = param_page * activity.columns * activity.rows;
		// Same window arithmetic as the constructor; the two must stay in step or pages would
		// differ depending on how they were built.
		int j = i + activity.columns * activity.rows;
		while ((i < j) && (i < param_list.size())) {
			pageItems.add(param_list.get(i));
			i++;
		}

		// Notifying after pageItems is replaced makes the grid query getCount and getView again
		// for the new page.
		notifyDataSetChanged();
		return;
	}

	@Override
	public int getCount() {
		Log.trace();
		// At most columns × rows, and less on the last page.
		return pageItems.size();
	}

	@Override
	public Object getItem(int param_i) {
		Log.trace();
		return pageItems.get(param_i);
	}

	@Override
	public long getItemId(int param_i) {
		Log.trace();
		// The position doubles as the id, so ids are unique only within one page.
		return param_i;
	}

	@Override
	public View getView(int param_position, View param_view, ViewGroup param_viewGroup) {
		ResourceItemHolder localRcItemHolder;

		// Every item map must hold a non-null "svc" value, because toString is called on it
		// unconditionally. It is lower-cased for the service comparisons below.
		final Map localMap = (Map) pageItems.get(param_position);
		CharSequence localObject = (CharSequence) localMap.get("name");
		Integer localInteger;
		String s = localMap.get("svc").toString().toLowerCase();

		// A null convertView means a new row is inflated and its holder stored as the row's tag.
		// Otherwise the holder saved on the recycled row is reused.
		if (param_view == null) {
			param_view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.rc_pcview_listitem, param_viewGroup, false);
					
			// 装载Holder
			localRcItemHolder = new ResourceItemHolder(activity, param_view);
			param_view.setTag(localRcItemHolder);
		} else {
			localRcItemHolder = (ResourceItemHolder) param_view.getTag();
		}

		// 初始化视图内容
		localRcItemHolder.getIconView().setImageDrawable(null);
		// The image and tag are cleared first so a recycled row does not show the previous item's
		// icon, even when the method returns early below.
		localRcItemHolder.getIconView().setTag(null);
		localRcItemHolder.getNameView().setText(localObject);

		// Obtain the visibility value from activity
		// 设置收藏夹Buttton值
		if (activity.contextMenuDisabled) {
			// With contextMenuDisabled set, every row shows a star button.
			bindFavorButton(localRcItemHolder, localMap);
		} else {
			localRcItemHolder.getFavorButton().setVisibility(View.GONE);
		}
		// Obtain the RC_GROUP_ID and then found data from FavoriteManager
		// 根据条目id值找到FavoriteManager中的数据
		if (FavoriteManager.getInstance().getGroup((String) localMap.get("rc_grp_id")) == null) {
			// Items whose rc_grp_id is unknown to FavoriteManager return here, before any icon or
			// config button is set.
			return param_view;
		}

		// "type" must be a decimal string, or parseInt throws. Type 0 gets icon_web, type 1 is
		// split by service name, type 2 by the provider's HTTP check, and any other value sets no
		// icon.
		int i = Integer.parseInt((String) localMap.get("type"));
		if (1 == i) {
			// The parent's tag is read as an Integer and joined with the position, so tag 2 and
			// position 5 tag the icon "2rc5".
			localInteger = (Integer) param_viewGroup.getTag();
			localRcItemHolder.getIconView().setTag(localInteger + "rc" + param_position);
			// Both sides are lower-cased, so service names match regardless of case.
			if (s.equals("Terminal Service".toLowerCase()) == true) {
				localRcItemHolder.getIconView().setImageResource(R.drawable.icon_remote_rc);
			} else if (s.equals("SHAREDESK".toLowerCase()) == true) {
				localRcItemHolder.getIconView().setImageResource(R.drawable.icon_remote_shrd);
			} else if (s.equals("VIRTUALDESK".toLowerCase()) == true) {
				localRcItemHolder.getIconView().setImageResource(R.drawable.icon_remote_vtd);
			} else if (s.equals("REMOTEAPP".toLowerCase()) == true) {
				// The icon cache is created on the first REMOTEAPP row and kept on the activity,
				// so every adapter of that activity shares it.
				if (activity.gridIcons == null) {
					activity.gridIcons = new ResourceIcons();
				}

				String rc_logo = (String) localMap.get("rc_logo");
				// The cache key is tag × 100 + position, so tag 2 and position 5 give 205. A null
				// drawable falls back to the default remote-app icon.
				Drawable localDrawable = activity.gridIcons.loadIcon(rc_logo, localInteger * 100 + param_position, activity);
				if (localDrawable == null) {
					localRcItemHolder.getIconView().setImageResource(R.drawable.icon_remote_app);
				} else {
					localRcItemHolder.getIconView().setImageDrawable(localDrawable);
				}
			} else {
				// Only For unknown type of RCResource Icon
				PptpResource pr = (PptpResource) activity.selectProvider(localMap);
				// The cast above requires selectProvider to return a PptpResource for any other
				// type-1 service. isHttpService then chooses between the web and client-server
				// icons.
				if (pr.isHttpService(localMap)) {
					localRcItemHolder.getIconView().setImageResource(R.drawable.icon_pptp_web);
				} else {
					localRcItemHolder.getIconView().setImageResource(R.drawable.icon_pptp_cs);
				}
			}
		} else if (0 == i) {
			localRcItemHolder.getIconView().setImageResource(R.drawable.icon_web);
		} else if (2 == i) {
			// Type 2 goes through the same PptpResource cast and HTTP check.
			PptpResource pr = (PptpResource) activity.selectProvider(localMap);
			if (pr.isHttpService(localMap)) {
				localRcItemHolder.getIconView().setImageResource(R.drawable.icon_pptp_web);
			} else {
				localRcItemHolder.getIconView().setImageResource(R.drawable.icon_pptp_cs);
			}
		}

		// 设置配置按钮
		if ((activity.selectProvider(localMap).isSupported(localMap)) && (activity.contextMenuDisabled)) {
			// The button appears only when the provider supports this map and contextMenuDisabled
			// is set. The item's "id" becomes the tag that ConfigClickListener hands to
			// openRemoteConfig.
			localRcItemHolder.getConfigButton().setVisibility(View.VISIBLE);
			localRcItemHolder.getConfigButton().setTag(localMap.get("id"));
			localRcItemHolder.getConfigButton().setOnClickListener(new ConfigClickListener(this));
		} else {
			// Hiding it explicitly keeps a recycled row from showing a stale config button.
			localRcItemHolder.getConfigButton().setVisibility(View.GONE);
		}

		return param_view;
	}

}
