/*
 * Shows the resources of one favorite group, named by the "grpId" intent extra. They appear either
 * as a list, through the inherited list methods, or as pages of 4-by-3 icon grids inside
 * scrollLayout with a page indicator. The choice is stored under "settings.iconMode" in
 * SettingsStore, defaults to icons, and is applied by restoreMode after onCreate loads the
 * resources and wires the buttons. setMode switches the toolbar between browsing, searching and
 * editing, and showSearchResult fills the same pages and list with search results. While resumed,
 * the activity reloads on resource-change events and runs a one-second timer next to a
 * session-count badge; onPause stops both.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.ResourceTabActivity;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.data.FavoriteManager;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.resource.ResourceIcons;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.ui.BadgeDrawable;
import com.garsadex.vpn.client.service.work.ClientTypeHolder;
import com.garsadex.vpn.client.service.work.ResourceEvent;
import com.garsadex.vpn.client.service.work.ResourceListener;
import com.garsadex.vpn.client.service.work.TaskScheduler;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

public class RcListActivity extends RcListBaseActivity
        implements View.OnTouchListener, ResourceListener
{

    /**
     * The group's resources as loaded from FavoriteManager; never null after loading, because a
     * null result is replaced with an empty list.
     */
    ArrayList resources;
    ResourceIcons gridIcons;
    private TextView titleView;
    protected EditText searchKey;

    private int lastCounter = -1;
    private BadgeDrawable counterDrawable;
    private ImageView programListButton;
    private Timer refreshTimer4;
    private GridView gridView;
    private FrameLayout listParent = null;
    private PageControlView pageControl = null;
    protected RelativeLayout listTitle = null;

    protected ImageView searchClean = null;
    protected ImageView backButton = null;

    private ImageView modeToggle = null;

    public boolean iconMode;
    private Button editDoneButton = null;
    private Button editButton = null;
    private Button cancelButton = null;
    private RelativeLayout globalSearch = null;
    /**
     * 4 columns by 3 rows gives 12 resources per icon page in the page-count arithmetic.
     */
    int columns = 4;
    int rows = 3;
    /**
     * Index of the last icon page, not the number of pages: buildIconPages creates pageCount + 1
     * grids.
     */
    private int pageCount = 0;
    /**
     * One RcPcViewAdapter per icon page, in page order, so position i in this list is the page
     * index passed to setPage.
     */
    ArrayList pageAdapters = new ArrayList();
    private ArrayList items = new ArrayList();

    /**
     * Values handled by setMode; modeSwitch and modeRestore are transitions that end in another
     * arrangement rather than arrangements of their own.
     */
    private final int modeNormal = 1;
    private final int modeSearch = 2;
    private final int modeEditing = 3;
    private final int modeSwitch = 4;
    private final int modeRestore = 5;

    void setMode(int newMode)
    {
        switch (newMode)
        {
        case modeNormal:
            // Hides cancel, edit and the mode toggle, shows the done button, and keeps the search
            // bar's space while making it invisible.
            cancelButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            modeToggle.setVisibility(View.GONE);
            editDoneButton.setVisibility(View.VISIBLE);
            globalSearch.setVisibility(View.INVISIBLE);
            break;
        case modeSearch:
            editDoneButton.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
            modeToggle.setVisibility(View.VISIBLE);
            // Restricted clients drop the search bar from the layout entirely; other clients keep
            // its space and show it only when global search is enabled.
            if (ClientTypeHolder.getInstance().isRestrictedClient())
            {
                globalSearch.setVisibility(View.GONE);
            }
            else
            {
                boolean bEnable = FavoriteManager.getInstance().isGlobalSearchEnabled();
                globalSearch.setVisibility(bEnable ? View.VISIBLE : View.INVISIBLE);
            }
            break;
        case modeEditing:
            listTitle.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            modeToggle.setVisibility(View.GONE);
            // Whichever view is showing is disabled so taps reach no resource while editing: the
            // list when the grid is hidden, otherwise the scroll layout and its current page.
            if (gridLayout.getVisibility() == View.GONE)
            {
                getListView().setEnabled(false);
            }
            else
            {
                scrollLayout.setEnabled(false);
                // The child check guards against an empty scroll layout, where getChildAt gives
                // null.
                if (scrollLayout.getChildCount() > 0)
                {
                    scrollLayout.getChildAt(scrollLayout.getCurrentScreen()).setEnabled(false);
                }
            }
            cancelButton.setVisibility(View.VISIBLE);
            searchClean.setVisibility(View.VISIBLE);
            break;
        case modeSwitch:
            // contextMenuDisabled is inherited; when it is set the toolbar falls back to
            // modeNormal, otherwise to modeSearch.
            if (contextMenuDisabled)
            {
                setMode(modeNormal);
            }
            else
            {
                setMode(modeSearch);
            }
            break;
        case modeRestore:
            // The group's own resources come back in place of a search's.
            refreshList();
            cancelButton.setVisibility(View.GONE);
            searchClean.setVisibility(View.GONE);
            listTitle.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            modeToggle.setVisibility(View.VISIBLE);
            // Re-enables the same view that modeEditing disabled, chosen by the same
            // grid-visibility test.
            if (gridLayout.getVisibility() == View.GONE)
            {
                getListView().setEnabled(true);
            }
            else
            {
                scrollLayout.setEnabled(true);
                if (scrollLayout.getChildCount() > 0)
                {
                    scrollLayout.getChildAt(scrollLayout.getCurrentScreen()).setEnabled(true);
                }
            }
            break;
        default:
        }
    }

    private void loadGroupResources()
    {
        // Load the resources of the selected group.
        Intent intent = getIntent();
        String grpId = intent.getStringExtra("grpId");
        // A null result from FavoriteManager is replaced with an empty list, so paging and list
        // setup work on zero items.
        resources = FavoriteManager.getInstance().getGroupResources(grpId);
        if (null == resources)
        {
            resources = new ArrayList();
        }

        // Setup the adapter to list view.
        setupListView(resources);

        ((ResourceTabActivity) getParent()).setPendingGroupId(grpId);
    }

    /**
     * Start the timer that refreshes the program counter.
     */
    private void startCounterTimer()
    {
        // Resetting to -1 keeps the call below from skipping as unchanged, so the badge is right
        // as soon as the screen resumes.
        lastCounter = -1;
        updateSessionCounter();

        refreshTimer4 = new Timer("Program Counter Refresh Timer");
        // UiRefreshTask first runs after one second and then every second, on the Timer's
        // background thread.
        refreshTimer4.schedule(new UiRefreshTask(this), 1000, 1000);
    }

    /**
     * Update the number of running programs.
     */
    final void updateSessionCounter()
    {
        int number = RdpSessionManager.getInstance().countSessions();
        // counterDrawable stays null when initViews returned early for a missing group id, so in
        // that case the badge is never drawn.
        if (number == lastCounter || counterDrawable == null)
        {
            return;
        }

        // E.g. three sessions make the button visible with a badge reading 3; zero hides the whole
        // button.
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

    /**
     * Toggle between icon and list mode.
     */
    final void toggleIconMode()
    {
        // Both branches save the new value at once, so restoreMode in a later onCreate returns to
        // the mode left here.
        if (this.iconMode == true)
        {
            this.iconMode = false;

            SettingsStore store = SettingsStore.getInstance();
            store.put("settings.iconMode", Boolean.valueOf(this.iconMode));
            store.save();

            listParent.setVisibility(View.VISIBLE);
            gridLayout.setVisibility(View.GONE);
            modeToggle.setImageResource(R.drawable.es_list);

            // Back in list mode the list is refreshed; switching the other way rebuilds the icon
            // pages from scratch.
            this.refreshListView();
        }
        else
        {
            this.iconMode = true;

            SettingsStore store = SettingsStore.getInstance();
            store.put("settings.iconMode", Boolean.valueOf(this.iconMode));
            store.save();

            listParent.setVisibility(View.GONE);
            gridLayout.setVisibility(View.VISIBLE);
            modeToggle.setImageResource(R.drawable.es_icon);

            this.buildIconPages();
        }
    }

    private void restoreMode()
    {
        // Applies the saved mode without writing it back, unlike toggleIconMode.
        if (this.iconMode)
        {
            listParent.setVisibility(View.GONE);
            gridLayout.setVisibility(View.VISIBLE);
            modeToggle.setImageResource(R.drawable.es_icon);
            this.buildIconPages();
        }
        else
        {
            listParent.setVisibility(View.VISIBLE);
            gridLayout.setVisibility(View.GONE);
            modeToggle.setImageResource(R.drawable.es_list);
            this.refreshListView();
        }
    }

    /**
     * Create pages for icon view mode.
     */
    private void buildIconPages()
    {
        Log.trace();

        // Pages are always rebuilt from empty, so earlier grids are removed from the layout.
        scrollLayout.removeAllViews();

        WindowManager manage = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        manage.getDefaultDisplay().getWidth();
        manage.getDefaultDisplay().getHeight();

        // Both operands are int, so the quotient is already rounded down before Math.ceil; the
        // remainder check then takes one off when the count divides evenly. Traced: 13 resources
        // give 1, which stays 1 (two pages); 12 give 1, then 0 (one page); 0 give 0, then -1 (no
        // pages).
        this.pageCount = (int) Math.ceil(this.resources.size() / (columns * rows));
        if (this.resources.size() % (columns * rows) == 0)
        {
            this.pageCount -= 1;
        }

        // Limit the number of pages.
        if (pageCount > 4)
        {
            pageCount = 4;
        }

        // Cleared in step with removeAllViews so the adapter list matches the grids built below.
        pageAdapters.clear();

        for (int i = 0; i <= this.pageCount; i++)
        {
            // The field ends up holding the last page's grid; refreshList only checks it for null
            // to tell whether any page was built.
            gridView = new GridView(this);
            gridView.setTag(i);

            android.view.ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            gridView.setLayoutParams(params);

            gridView.setVerticalSpacing(18);
            gridView.setHorizontalSpacing(18);
            gridView.setNumColumns(columns);
            // Each grid sends touches to onTouch for fling detection and item taps to
            // RcListItemClickListener.
            gridView.setOnTouchListener(this);
            gridView.setOnItemClickListener(new RcListItemClickListener(this));

            // Each adapter receives the full resource list together with its page index i.
            RcPcViewAdapter pageAdapter = new RcPcViewAdapter(this, this, this.resources, i, gridView);
            this.pageAdapters.add(pageAdapter);

            gridView.setAdapter(pageAdapter);
            gridView.invalidate();

            scrollLayout.addView(gridView);

        }

        // Bound after all grids are added, so the indicator sees the final set of pages.
        pageControl.bindScrollLayout(scrollLayout);
        pageControl.setVisibility(View.VISIBLE);
    }

    /**
     * The search's resources fill the icon pages and the list, which take taps again.
     */
    @Override
    public void showSearchResult(ArrayList found)
    {
        // The existing page adapters are reused; no pages are added or removed for the results,
        // whatever their number.
        for (int i = 0; i < this.pageAdapters.size(); i++)
        {
            ((RcPcViewAdapter) this.pageAdapters.get(i)).setPage(found, i);
        }
        this.updateItems(found);
        // Re-enables the views that modeEditing disabled, so the results can be tapped.
        getListView().setEnabled(true);
        if (scrollLayout.getChildCount() > 0)
        {
            scrollLayout.setEnabled(true);
            scrollLayout.getChildAt(scrollLayout.getCurrentScreen()).setEnabled(true);
        }
    }

    private void refreshList()
    {
        Log.info("RcListActivity", "Refresh resource list.");

        // Reload the resources of the group.
        Intent intent = getIntent();
        String grpId = intent.getStringExtra("grpId");
        this.resources = FavoriteManager.getInstance().getGroupResources(grpId);
        if (null == this.resources)
        {
            this.resources = new ArrayList();
        }

        // gridView is non-null only once buildIconPages has created a grid; until then only the
        // list items are updated.
        if (gridView != null)
        {
            if (this.pageAdapters.size() > 0)
            {
                for (int i = 0; i < this.pageAdapters.size(); i++)
                {
                    RcPcViewAdapter adapter = (RcPcViewAdapter) this.pageAdapters.get(i);
                    // Each adapter keeps its page index and receives the reloaded list; the number
                    // of pages is not recalculated here.
                    adapter.setPage(this.resources, i);
                }
            }
        }

        // With no resources, the page indicator is hidden and pageCount is reset to 0.
        if (this.resources.isEmpty())
        {
            pageControl.setVisibility(View.INVISIBLE);
            pageCount = 0;
        }
        this.updateItems(this.resources);
    }

    @Override
    protected void setupGlobalBar()
    {
        // The URL bar is hidden on this screen for every client type.
        findViewById(R.id.globalUrlBar).setVisibility(View.GONE);

        // Global search bar.
        if (ClientTypeHolder.getInstance().isRestrictedClient())
        {
            // Restricted clients return here, leaving the search bar's visibility as setMode or
            // the layout set it.
            return;
        }

        boolean bEnable = FavoriteManager.getInstance().isGlobalSearchEnabled();

        // Add global search bar if enabled.
        if (false == bEnable)
        {
            // Global search bar is disabled.
            globalSearch.setVisibility(View.INVISIBLE);
        }
        else
        {
            globalSearch.setVisibility(View.VISIBLE);
            // Runs from initViews and again on every onResume; each set call replaces the previous
            // listener, so repeated calls do not stack handlers.
            searchKey = (EditText) findViewById(R.id.rc_search_key);
            // Hook events.
            searchKey.setOnClickListener(new SearchFocusClickListener(this));
            searchKey.setOnFocusChangeListener(new RcFocusChangeListener(this));
            searchKey.setOnKeyListener(new SearchKeyListener(this));
            cancelButton.setOnClickListener(new SearchClearListener(this));
        }
    }

    /**
     * Reference resources update.
     */
    @Override
    public void onResourceEvent(ResourceEvent event)
    {
        switch (event)
        {
        // Other event types fall to the empty default and are ignored.
        case EVENT_RES_CHANGED:
            refreshList();
            break;

        default:
        }
    }

    protected void initViews()
    {
        // Get the resource group name.
        Intent intent = getIntent();
        String grpId = intent.getStringExtra("grpId");
        // Without a group id, nothing below runs: no title, no badge, no button listeners and no
        // search bar.
        if (grpId == null)
        {
            return;
        }
        Map group = FavoriteManager.getInstance().getGroup(grpId);
        // An unknown group id gives an empty title instead of null.
        String grpName = group != null ? (String) group.get("name") : "";
        titleView.setText(grpName);

        setTitle(null);

        // Setup process number view.
        Resources res = getResources();
        counterDrawable = new BadgeDrawable(this, res.getDrawable(R.drawable.btn_session_home), res.getDrawable(R.drawable.redpoint));
        counterDrawable.setBadgeOffset(7, 7);
        counterDrawable.setBadgeVisible(false);

        programListButton.setImageDrawable(counterDrawable);
        programListButton.setOnClickListener(new OpenProgramListListener(this));

        // Add global search bar if it is enable.
        this.setupGlobalBar();

        // Setup buttons.
        modeToggle.setOnClickListener(new ListRefreshListener(this));
        editDoneButton.setOnClickListener(new FavoriteOffListener(this));
        editButton.setOnClickListener(new FavoriteOnListener(this));
        searchClean.setOnClickListener(new SearchTextClearListener(this));
        backButton.setOnClickListener(new BackToTabListener(this));
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Every touch in the window reaches gridLayout first, wherever it lands; its return value
        // is ignored, so normal dispatch always follows.
        this.gridLayout.onTouchEvent(ev);

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed()
    {
        // Clear the selected group in the parent tab.
        ((ResourceTabActivity) getParent()).setPendingGroupId(null);

        // The parent is cast to ResourceTabActivity, so this activity must be hosted in it;
        // clearing the pending id pairs with loadGroupResources setting it.
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the client service is exiting, no layout is inflated and no views or resources are
        // bound.
        if (!ClientService.getInstance().isExiting())
        {
            setContentView(R.layout.rc_rclist);

            titleView = (TextView) findViewById(R.id.title);
            programListButton = (ImageView) findViewById(R.id.btn_program_list);
            listParent = (FrameLayout) findViewById(R.id.list_parent);

            gridLayout = (LinearLayout) findViewById(R.id.icon_linearlayout);
            scrollLayout = (ScrollLayout) findViewById(R.id.icon_mode_container);
            pageControl = (PageControlView) findViewById(R.id.page_control);

            modeToggle = (ImageView) findViewById(R.id.rc_icon_mode);
            editDoneButton = (Button) findViewById(R.id.rc_icon_sucess);
            editButton = (Button) findViewById(R.id.rc_icon_editor);
            cancelButton = (Button) findViewById(R.id.rc_icon_cancel);
            globalSearch = (RelativeLayout) findViewById(R.id.rc_gobal_search);
            listTitle = (RelativeLayout) findViewById(R.id.list_title);

            searchClean = (ImageView) findViewById(R.id.rc_search_clean);
            backButton = (ImageView) findViewById(R.id.rc_back);

            gridLayout.setOnTouchListener(this);

            // Defaults to icon mode when no preference has been saved.
            iconMode = SettingsStore.getInstance().getBoolean("settings.iconMode", true);

            // Created before any grid exists, because onTouch uses it without a null check.
            this.gestureDetector = new GestureDetector(this, new ResourcePageFlingListener(this));

            // Resources are loaded before restoreMode builds pages from them; initViews sets the
            // title, badge and button listeners in between.
            this.loadGroupResources();
            this.initViews();

            // Restore icon mode or list mode.
            this.restoreMode();

        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stop receiving resource events.
        TaskScheduler.getInstance(this).removeListener(this);

        // Cancel the running timer.
        if (refreshTimer4 != null)
        {
            refreshTimer4.cancel();
            refreshTimer4.purge();
            refreshTimer4 = null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Need to keep latest resource list.
        TaskScheduler.getInstance(this).addListener(this);

        // Reload the resources.
        refreshList();

        final View view = findViewById(R.id.rcListView);
        view.post(new FocusRequester(this, view));

        if (refreshTimer4 == null)
        {
            // The timer is null only after onPause or on the first resume, so at most one counter
            // timer runs.
            startCounterTimer();
        }

        // Rechecks the global-search setting each time the screen returns.
        setupGlobalBar();
    }

    private GestureDetector gestureDetector = null;

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        gestureDetector.onTouchEvent(event);
        // Returning false leaves the event unconsumed, so the grid still handles item taps and
        // scrolling.
        return false;
    }

}
