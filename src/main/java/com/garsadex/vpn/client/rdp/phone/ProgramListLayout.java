/*
 * Inflates the remote-application panel and fills its RPLinearLayout container with the list
 * widget of a newly built ProgramListView. It exposes the root view and the list controller to
 * callers. Touches on the root view are consumed so they stop at the panel.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.garsadex.vpn.client.phone.R;

/** 远程应用窗口布局 */
public class ProgramListLayout implements View.OnTouchListener
{
	/** 界面根布局 */
	private View rootView = null;
	private LinearLayout listContainer = null;
	private ProgramListView listView = null;
	
	public ProgramListLayout(Context context)
	{	//初始化布局界面
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.rdp_apps_list_layout, null);
		rootView.setOnTouchListener(this);
		
		listView = new ProgramListView(context);
		listContainer = (LinearLayout) rootView.findViewById(R.id.RPLinearLayout);
		// FILL_PARENT in both directions makes the list take the container's whole area.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		listContainer.addView(listView.getListWidget(), params);
	}
	
	/** 返回界面根布局视图 */
	public View getView()
	{
		return rootView;
	}
	
	
	public ProgramListView getController()
	{
		return listView;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Only the root view, the one view this listener is set on, reports the event as handled.
		if (view.equals(rootView)) {
			return true;//根布局上的触摸事件全部在此截获
		}
		return false;
	}
}
