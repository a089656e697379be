/*
 * On each tab switch it removes the previous tab's view, destroys stacked child activities and
 * resets time query and search state, then starts a list or file activity inside the tab's host
 * activity, or for other tabs returns early, loading the app store first when needed.
 */
package com.garsadex.vpn.client.phone;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;

import com.garsadex.vpn.client.phone.resource.RcListActivity;
import com.garsadex.vpn.client.service.utils.logger.Log;

class ResourceTabChangeListener implements TabHost.OnTabChangeListener {
	final ResourceTabActivity activity;

	ResourceTabChangeListener(ResourceTabActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTabChanged(String tabId) {
        Log.info("ResourceTabActivity", "get tab id" + tabId);

        //启动新的Activity前销毁原有的Activity实例
        if (activity.currentView != null&&(activity.currentView.getId()!=R.id.dummy_tab )){
            if(activity.currentView.getParent()!=null){
                activity.currentView.setVisibility(View.GONE);
                activity.tabContent.removeView(activity.currentView);
            }
        }
        activity.currentView = activity.tabHost.getCurrentView();
        Log.debug("ResourceTabActivity", "mCurrentView = " + activity.currentView);

        // Destroys the activities tagged levelTags[1], levelTags[2] and onward, stopping at the
        // first call that returns null; the index advances inside the call itself.
        activity.tabDepth = 0;
        for (int i = 1; activity.childActivityManager.destroyActivity
                (ResourceTabActivity.levelTags[i++], true) != null;) {
            continue;
        }

        activity.dispatchTimeQry();
        activity.setPendingSearchKey(null);

        Activity tabActivity;
        Intent intent;
        // RcGrp opens RcListActivity for pendingGroupId; FileManager loads the class named by
        // pendingFileActivity by reflection and passes storage id and directory. Each branch needs
        // its pending value set, otherwise control reaches the final else.
        if (tabId.equals("RcGrp") && activity.pendingGroupId != null) {
            tabActivity = activity.childActivityManager.getActivity("RcGrp");
            intent = new Intent(tabActivity, RcListActivity.class);
            intent.putExtra("grpId", activity.pendingGroupId);
        } else if (tabId.equals("FileManager") && activity.pendingFileActivity != null) {
            tabActivity = activity.childActivityManager.getActivity("FileManager");
            intent = null;
            try {
                intent = new Intent(tabActivity, Class.forName(activity.pendingFileActivity));
                intent.putExtra("visitFile", activity.pendingFileActivity);
                intent.putExtra("storage_id",activity.pendingStorageId);
                intent.putExtra("visitDirctory",activity.pendingDirectory);
            } catch (ClassNotFoundException e) {
                Log.error("ResourceTabActivity", e.toString());
                e.printStackTrace();
            }
            // A class name that cannot be loaded leaves intent null, so the tab switch ends
            // without starting anything.
            if (intent == null) {
                return;
            }
        }else {
        	if(tabId.equals("AppStore")){
        		activity.appStoreLoader.load();
        		activity.appStoreLoaded=true;
        	}

            return;
        }

        // CLEAR_TOP removes any activities above an existing instance of the target in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        activity.startActivityFromChild(tabActivity, intent, 0);
	}

}
