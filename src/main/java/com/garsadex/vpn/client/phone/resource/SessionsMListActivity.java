/*
 * Activity listing RDP sessions from RdpSessionManager in a ListView, whose rows carry SessionItem
 * tags. Tapping a header row swaps its arrow icon and flips autoOpen. When the manager's connect
 * state is at least 4 and the item's type is not 1, 3 or 4, the flip applies to every item of the
 * same session and the list is redrawn; otherwise it applies to that row only.
 */
package com.garsadex.vpn.client.phone.resource;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.rdp.RdpSessionManager;

import java.util.List;

public class SessionsMListActivity extends Activity implements AdapterView.OnItemClickListener {
    static final String TAG = SessionsMListActivity.class.getSimpleName();
    
    private ListView listView = null;
	int position;
	int selectedIndex = 0;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.sm_title);
		
    	setContentView(R.layout.rdp_session_m_listview);
    	
    	// The list is looked up through the window, and it must exist in rdp_session_m_listview or
    	// the next line fails.
    	this.listView = (ListView) (this.getWindow().findViewById(R.id.SMListView));
    	this.listView.setOnItemClickListener(this);

		RdpSessionManager sm = RdpSessionManager.getInstance();
               
        SessionMListAdapter adapter = new SessionMListAdapter(this, sm.getSessions());
        this.listView.setAdapter(adapter);
	}
    
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Rows without a SessionItem tag are ignored.
		SessionItem item = (SessionItem) view.getTag();

		if (item == null) 
			return;
		if (!item.header) 
			return;//子项不需要handle

    		boolean autoOpen = item.autoOpen;
			ImageView icon = (ImageView) view.findViewById(R.id.SMIcon);
			// The icon is chosen from the value before the flip.
			icon.setImageResource(autoOpen ? R.drawable.sm_arrow_enter1 : R.drawable.sm_arrow_enter2);
    		
    		RdpSessionManager sm = RdpSessionManager.getInstance();
    		// In this case the flip is applied to every item whose sessionId matches, and the
    		// adapter redraws them all.
    		if (sm.getConnectState() >= 4
    			&& item.type != 1
    			&& item.type != 3
    			&& item.type != 4) {
    			// toggle every item that belongs to the same session
    			SessionMListAdapter adapter = (SessionMListAdapter) this.listView.getAdapter();
    			for (SessionItem sessionItem : (List<SessionItem>) adapter.items) {
    		    	if (sessionItem.sessionId == item.sessionId) {
    		    		sessionItem.autoOpen = !autoOpen;
    		    	}
    	        }
    	        adapter.notifyDataSetChanged();
    	        return;
    		}
    		// No redraw is requested here, so the icon set above is the only visible change.
    		item.autoOpen = !autoOpen;
	}
	
}
