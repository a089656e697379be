/*
 * Lists the favorite groups from FavoriteManager and, when one is tapped, opens RcListActivity
 * with that group's "id" as the "grpId" extra. onCreate reads the groups and binds the views, and
 * initViews attaches an adapter only when there are groups, otherwise showing the empty-state
 * tips. While resumed, the activity is registered with TaskScheduler so resource events reload the
 * list. A one-second timer also runs next to a badge on the program-list button that shows the
 * RdpSessionManager session count, and onPause stops both.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.ui.BadgeDrawable;
import com.garsadex.vpn.client.service.work.ResourceEvent;
import com.garsadex.vpn.client.service.work.ResourceListener;
import com.garsadex.vpn.client.service.work.TaskScheduler;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

public class RcGrpActivity extends RcBaseActivity
        implements View.OnKeyListener, AdapterView.OnItemClickListener, ResourceListener
{
    private static final String TAG = "RcGrpActivity";
    /**
     * Rows given to the SimpleAdapter; each is read as a map holding a "name" entry, which is
     * displayed, and an "id" entry, which is passed on a tap.
     */
    private ArrayList groups = null;
    ListView groupListView;
    private TextView titleView;
    private View emptyTips;

    /**
     * Session count last drawn on the badge; -1 means nothing has been drawn yet, so the next
     * update always applies.
     */
    private int lastCounter = -1;
    private BadgeDrawable counterDrawable;
    private ImageView programListButton;

    /**
     * Non-null only between startCounterTimer and onPause, which is how onResume avoids starting a
     * second timer.
     */
    private Timer refreshTimer3;

    private SimpleAdapter adapter = null;

    /**
     * Start the timer that refreshes the program counter.
     */
    private void startCounterTimer()
    {
        // Resetting to -1 keeps the call below from skipping as unchanged, so the badge matches
        // the current count as soon as the screen resumes.
        lastCounter = -1;
        updateSessionCounter();

        refreshTimer3 = new Timer("Program Counter Refresh Timer");
        // First run after one second, then every second, on the Timer's own background thread.
        refreshTimer3.schedule(new RefreshTimerTask(this), 1000, 1000);
    }

    /**
     * Update the number of running programs.
     */
    final void updateSessionCounter()
    {
        int number = RdpSessionManager.getInstance().countSessions();
        // Skipping an unchanged count avoids redrawing the button on every tick.
        if (number == lastCounter)
        {
            return;
        }

        // With no sessions the whole button is hidden but keeps its layout space; otherwise it
        // shows with the count, e.g. 2 sessions gives a visible badge reading 2.
        if (number == 0)
        {
            counterDrawable.setBadgeVisible(false);
            programListButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            counterDrawable.setBadgeVisible(true);
            counterDrawable.setBadgeCount(number);
            programListButton.setVisibility(View.VISIBLE);
        }

        programListButton.invalidate();
        lastCounter = number;
    }

    private void loadGroups()
    {
        // A null result leaves the current rows and the empty tips as they were.
        ArrayList allGroups = FavoriteManager.getInstance().getGroups();
        if (null == allGroups)
        {
            return;
        }

        groups = allGroups;

        // Update the list view.
        if (null != adapter)
        {
            adapter.notifyDataSetChanged();
        }
        else if (groups.size() > 0)
        {
            // The adapter is created at most once, the first time the list has rows; while the
            // list is empty the view has no adapter and the tips show instead.
            adapter = new SimpleAdapter(this, groups, R.layout.rc_grp_list_item, new String[] { "name" },
                    new int[] { R.id.grpNameTextView });
            groupListView.setAdapter(adapter);
            groupListView.setOnItemClickListener(this);
            groupListView.requestFocus();
        }

        // The tips show exactly when there are zero groups, e.g. after a reload returns an empty
        // list.
        emptyTips.setVisibility(groups.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Received async resource event.
     */
    @Override
    public void onResourceEvent(ResourceEvent event)
    {
        switch (event)
        {
        // Only resource-changed events matter here; all others fall to the empty default.
        case EVENT_RES_CHANGED:
            Log.info(TAG, "Get event of resource changed.");
            loadGroups();
            break;

        default:
        }
    }

    protected void initViews()
    {
        // onCreate binds groupListView and programListButton before calling this method, because
        // both are used below.
        emptyTips = findViewById(R.id.no_rc_tips);

        // Add a group list view.
        if (null != groups && groups.size() > 0)
        {
            adapter = new SimpleAdapter(this, groups, R.layout.rc_grp_list_item, new String[] { "name" },
                    new int[] { R.id.grpNameTextView });
            groupListView.setAdapter(adapter);
            groupListView.setOnItemClickListener(this);
            groupListView.requestFocus();

            emptyTips.setVisibility(View.GONE);
        }
        else
        {
            emptyTips.setVisibility(View.VISIBLE);
        }

        // Setup process number view.
        Resources res = getResources();
        // The badge draws the red point over the session-home image at offset 7,7 and starts
        // hidden until the first counter update.
        counterDrawable = new BadgeDrawable(this, res.getDrawable(R.drawable.btn_session_home), res.getDrawable(R.drawable.redpoint));
        counterDrawable.setBadgeOffset(7, 7);
        counterDrawable.setBadgeVisible(false);

        programListButton.setImageDrawable(counterDrawable);
        programListButton.setOnClickListener(new OpenProgramListClickListener(this));
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rc_grp);

        // Read before initViews, which decides from it whether to attach an adapter.
        groups = FavoriteManager.getInstance().getGroups();
        groupListView = (ListView) findViewById(R.id.grpListView);
        titleView = (TextView) findViewById(R.id.title);
        programListButton = (ImageView) findViewById(R.id.btn_program_list);

        initViews();
        // The URL bar of this screen.
        setupGlobalBar();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // Rows are the maps given to the adapter, so the tapped row's "id" entry names the group
        // to open.
        Map<String, String> grp = (Map<String, String>) parent.getItemAtPosition(position);
        String grpId = grp.get("id");

        Intent intent = new Intent(this, RcListActivity.class);
        intent.putExtra("grpId", grpId);
        // If a RcListActivity is already in the task, the activities above it are cleared and that
        // instance receives the intent, instead of a new one being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        hideKeyboard();

        // Stop receiving resource events.
        TaskScheduler.getInstance(this).removeListener(this);

        // Cancel the running timer.
        if (refreshTimer3 != null)
        {
            // Cancel stops future runs and purge drops the cancelled task from the queue; nulling
            // the field lets the next onResume start a fresh timer.
            refreshTimer3.cancel();
            refreshTimer3.purge();
            refreshTimer3 = null;
        }
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG, "onResume");
        super.onResume();

        // Need to keep latest resource list.
        TaskScheduler.getInstance(this).addListener(this);

        // Reload the group list.
        loadGroups();

        titleView.setText(R.string.rcnav_title);

        setTitle(null);

        // Posting defers the focus request to the view's message queue, so it runs after the
        // current resume pass.
        groupListView.post(new RequestFocusRunnable(this));

        if (refreshTimer3 == null)
        {
            startCounterTimer();
        }
    }
}
