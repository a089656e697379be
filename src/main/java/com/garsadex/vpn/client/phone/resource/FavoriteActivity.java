/*
 * Shows the user's favorites or history as either a list or a paged icon grid, with a badge that
 * counts open remote sessions. onCreate creates the badge, loads the favorites and binds the
 * views. onResume then reads the saved icon-mode flag and calls switchTab, which refills the
 * shared favoriteItems list from FavoriteManager and hands off to updateViewMode, which builds the
 * grid pages or refreshes the list. setFavorLayout swaps which buttons and which search bar are
 * visible for the done, normal, edit and cancel states. Resource events run refreshUI, which in
 * emm component mode reloads both lists and pushes them into every page adapter, while a
 * one-second timer keeps the session badge current.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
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
import java.util.Timer;

/**
 * 书签与历史页面
 */
public class FavoriteActivity extends com.garsadex.vpn.client.phone.resource.RcListBaseActivity
        implements View.OnTouchListener, ResourceListener {
    /* 图标模式 */
    public boolean iconMode;
    protected LinearLayout favoriteTitle = null;
    protected EditText searchKeyEdit;
    protected ImageView searchCleanButton = null;
    protected ImageView iconModeButton = null;
    protected Button successButton = null;
    protected Button editorButton = null;
    protected Button cancelButton = null;
    protected RelativeLayout globalSearchLayout = null;
    /**
     * One adapter per grid page, in page order, so the adapter at index i serves page i;
     * buildPages clears and refills this list and refreshUI relies on the same index when
     * resetting page items.
     */
    ArrayList<FavoriteAdapter> pageAdapters = new ArrayList<FavoriteAdapter>();
    ResourceIcons gridIcons;
    /**
     * Each grid page is 4 columns by 3 rows, so it holds 12 icons; buildPages divides by this
     * product to count pages.
     */
    int columnCount = 4;
    int rowCount = 3;
    /**
     * Items of the current tab. The list is cleared and refilled in place rather than replaced,
     * and the same object is passed to setupListView and to each FavoriteAdapter.
     */
    ArrayList favoriteItems = new ArrayList();
    private PageControlView pageControl = null;
    private GridView gridView;
    private GestureDetector gestureDetector;
    /**
     * True while the favorites tab is shown, false for history; switchTab sets it, and onResume,
     * onContextItemSelected and refreshUI read it to restore or refill the same tab.
     */
    boolean favoriteTab;
    private View normalFrame;
    private ImageView programListButton;
    private ImageView logoutButton;
    private Button favoriteButton;
    private Button historyButton;
    private BadgeDrawable sessionIndicator;
    /**
     * Session-count timer. It is non-null only while running, so onResume starts a new one only
     * after onPause or onDestroy has cancelled it and set it to null.
     */
    private Timer refreshTimer2;

    /**
     * Last count drawn on the badge. The value -1 makes the first updateSessionCounter call after
     * startCounterTimer redraw unless the count is also -1, and later ticks skip the redraw while
     * the count is unchanged.
     */
    private int lastCounter = -1;

    /**
     * Arguments for setFavorLayout. Toggle picks between success and normal, and cancel undoes what
     * edit hid and disabled.
     */
    private final int modeSuccess = 1;
    private final int modeNormal = 2;
    private final int modeEdit = 3;
    private final int modeToggle = 4;
    private final int modeCancel = 5;

    /**
     * Success shows only the done button and makes the search bar invisible while keeping its
     * space. Normal restores the edit and icon-mode buttons and shows the search bar according to
     * the global-search setting. Edit hides the title and disables whichever view is shown, the
     * list or the scroll layout with its current page. Cancel reverses what edit did.
     */
    void setFavorLayout(int mode) {
        switch (mode) {
            case modeSuccess:
                cancelButton.setVisibility(View.GONE);
                editorButton.setVisibility(View.GONE);
                iconModeButton.setVisibility(View.GONE);

                successButton.setVisibility(View.VISIBLE);
                globalSearchLayout.setVisibility(View.INVISIBLE);

                break;

            case modeNormal:
                successButton.setVisibility(View.GONE);
                editorButton.setVisibility(View.VISIBLE);
                iconModeButton.setVisibility(View.VISIBLE);

                // In emm mode the bar is GONE here, freeing its space, whereas setupGlobalBar only
                // makes it INVISIBLE.
                if (ClientTypeHolder.getInstance().isEmm()) {
                    // emm组件时隐藏搜索栏
                    globalSearchLayout.setVisibility(View.GONE);
                } else {
                    // 非emm组件, 根据配置确定
                    boolean isGobalSearch_on = FavoriteManager.getInstance().isGlobalSearchOn();
                    globalSearchLayout.setVisibility(isGobalSearch_on ? View.VISIBLE : View.INVISIBLE);
                }
                break;

            case modeEdit:
                favoriteTitle.setVisibility(View.GONE);

                editorButton.setVisibility(View.GONE);
                iconModeButton.setVisibility(View.GONE);

                // A GONE grid means list mode, so only the list is disabled; otherwise the grid
                // container and the page on screen are disabled.
                if (gridLayout.getVisibility() == View.GONE) {
                    getListView().setEnabled(false);
                } else {
                    scrollLayout.setEnabled(false);
                    // A page child is touched only when items exist, because buildPages adds no
                    // pages for an empty list and getChildAt would then return null.
                    if (favoriteItems != null && favoriteItems.size() > 0) {
                        scrollLayout.getChildAt(scrollLayout.getCurrentScreen()).setEnabled(false);
                    }
                }

                cancelButton.setVisibility(View.VISIBLE);
                searchCleanButton.setVisibility(View.VISIBLE);
                break;

            case modeToggle:
                // contextMenuDisabled comes from the base class; when it is set the done-button
                // layout is chosen, otherwise the normal one.
                if (contextMenuDisabled) {
                    setFavorLayout(modeSuccess);
                } else {
                    setFavorLayout(modeNormal);
                }
                break;

            case modeCancel:
                cancelButton.setVisibility(View.GONE);
                searchCleanButton.setVisibility(View.GONE);

                favoriteTitle.setVisibility(View.VISIBLE);

                editorButton.setVisibility(View.VISIBLE);
                iconModeButton.setVisibility(View.VISIBLE);

                if (gridLayout.getVisibility() == View.GONE) {
                    getListView().setEnabled(true);
                } else {
                    scrollLayout.setEnabled(true);
                    if (favoriteItems != null && favoriteItems.size() > 0) {
                        scrollLayout.getChildAt(scrollLayout.getCurrentScreen()).setEnabled(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化书签和历史tab
     */
    void switchTab(boolean favorite) {
        // The empty-state views are looked up on each call. Each branch sets the tab button
        // backgrounds and either refills favoriteItems from the chosen source or empties it.
        View noFavoriteFrame = findViewById(R.id.frame_no_favorite);
        View noRcTips = findViewById(R.id.no_rc_tips);
        FavoriteManager favoriteManager = FavoriteManager.getInstance();

        if (favorite) {
            favoriteButton.setBackgroundResource(R.drawable.btn_favorite_on);
            historyButton.setBackgroundResource(R.drawable.btn_history_off);
            favoriteTab = true;

            noRcTips.setVisibility(View.GONE);

            // A null or empty favorites list hides the grid, the pager and the list and shows the
            // no-favorites frame. favoriteItems is emptied so that a later buildPages adds no
            // pages.
            if (favoriteManager.getFavorites() == null || favoriteManager.getFavorites().size() == 0) {
                // 书签为空且历史为空或非空
                gridLayout.setVisibility(View.GONE);
                scrollLayout.setVisibility(View.GONE);
                normalFrame.setVisibility(View.GONE);
                noFavoriteFrame.setVisibility(View.VISIBLE);
                this.favoriteItems.clear();
            } else {
                // 书签非空且历史为空或非空
                normalFrame.setVisibility(View.VISIBLE);
                noFavoriteFrame.setVisibility(View.GONE);
                this.favoriteItems.clear();
                favoriteItems.addAll(favoriteManager.getFavorites());
            }
        } else {
            favoriteButton.setBackgroundResource(R.drawable.btn_favorite_off);
            historyButton.setBackgroundResource(R.drawable.btn_history_on);
            favoriteTab = false;

            noFavoriteFrame.setVisibility(View.GONE);

            // Same handling for history, except that its empty state is the no_rc_tips view.
            if (favoriteManager.getHistory() == null || favoriteManager.getHistory().size() == 0) {
                // 历史为空且书签为空或非空
                gridLayout.setVisibility(View.GONE);
                scrollLayout.setVisibility(View.GONE);
                noRcTips.setVisibility(View.VISIBLE);
                normalFrame.setVisibility(View.GONE);
                this.favoriteItems.clear();
            } else {
                // 历史非空且书签为空或非空
                noRcTips.setVisibility(View.GONE);
                normalFrame.setVisibility(View.VISIBLE);
                this.favoriteItems.clear();
                favoriteItems.addAll(favoriteManager.getHistory());
            }
        }
        // Runs after favoriteItems is refilled, so icon mode builds its pages from the new tab's
        // items. In icon mode it also hides normalFrame again, even if a branch above showed it.
        updateViewMode();
    }

    /**
     * 初始化ListView
     */
    private void initListView() {
        // Always starts from the favorites data, before bindViews decides favoriteTab; onResume
        // later refills the list through switchTab.
        favoriteItems.clear();
        favoriteItems.addAll(FavoriteManager.getInstance().getFavorites());
        setupListView(favoriteItems);
    }

    /**
     * 绑定listener
     */
    private void bindViews() {
        logoutButton = (ImageView) findViewById(R.id.btn_logout);
        logoutButton.setOnClickListener(new ParentTabClickListener(this));
        // sessionIndicator must already exist here; onCreate creates it before calling bindViews.
        programListButton.setImageDrawable(sessionIndicator);
        programListButton.setOnClickListener(new OpenProgramListClickListener2(this));

        FavoriteTabSwitchListener switchListener = new FavoriteTabSwitchListener(this);
        findViewById(R.id.btn_favorite).setOnClickListener(switchListener);
        findViewById(R.id.btn_history).setOnClickListener(switchListener);

        normalFrame = findViewById(R.id.frame_normal);
        // gridLayout and scrollLayout are not declared in this class and are assigned here, so
        // setFavorLayout, switchTab and buildPages must not run before bindViews.
        gridLayout = (LinearLayout) findViewById(R.id.icon_linearlayout);
        scrollLayout = (ScrollLayout) findViewById(R.id.icon_mode_container);
        pageControl = (PageControlView) findViewById(R.id.page_control);
        iconModeButton = (ImageView) findViewById(R.id.rc_icon_mode);
        favoriteTitle = (LinearLayout) findViewById(R.id.favorite_title);
        successButton = (Button) findViewById(R.id.rc_icon_sucess);
        editorButton = (Button) findViewById(R.id.rc_icon_editor);
        cancelButton = (Button) findViewById(R.id.rc_icon_cancel);
        globalSearchLayout = (RelativeLayout) findViewById(R.id.rc_gobal_search);
        searchCleanButton = (ImageView) findViewById(R.id.rc_search_clean);
        // Touches on the grid area reach the gesture detector through onTouch.
        gridLayout.setOnTouchListener(this);
        gestureDetector = new GestureDetector(this, new FavoriteGestureListener(this));
        // The global search bar and cancelButton must be looked up before this call, because
        // setupGlobalBar uses them.
        setupGlobalBar();
        iconModeButton.setOnClickListener(new FavoriteRefreshListener(this));
        successButton.setOnClickListener(new FavoriteNormalModeListener(this));
        editorButton.setOnClickListener(new FavoriteEditModeListener(this));
        searchCleanButton.setOnClickListener(new FavoriteClearTextListener(this));

        FavoriteManager favoritemanager = FavoriteManager.getInstance();
        // Opens on favorites unless favorites are empty and history is not. For example, 0
        // favorites with 3 history entries picks history, while 0 and 0 picks favorites.
        favoriteTab = !favoritemanager.getFavorites().isEmpty() || favoritemanager.getHistory().isEmpty();
    }

    /**
     * 启动刷新会话数目的定时器
     */
    private void startCounterTimer() {
        // Resetting to -1 makes the immediate update below redraw the badge even if the count
        // matches the one shown before the pause.
        lastCounter = -1;
        updateSessionCounter();
        refreshTimer2 = new Timer("Program Counter Refresh Timer");
        // Runs FavoriteRefreshTask on the Timer's own background thread every 1000 ms, starting
        // after a 1000 ms delay.
        refreshTimer2.schedule(new FavoriteRefreshTask(this), 1000, 1000);
    }

    /**
     * 刷新会话数目的显示
     */
    final void updateSessionCounter() {
        int counter = RdpSessionManager.getInstance().countSessions();
        if (counter != lastCounter) {
            // With no sessions the program list button is hidden entirely; with one or more the
            // badge shows the count, so 2 sessions show 2.
            if (counter == 0) {
                sessionIndicator.setBadgeVisible(false);
                programListButton.setVisibility(View.INVISIBLE);
            } else {
                sessionIndicator.setBadgeVisible(true);
                sessionIndicator.setBadgeCount(counter);
                programListButton.setVisibility(View.VISIBLE);
            }
            // Invalidates the button so it redraws with the changed badge drawable.
            programListButton.invalidate();
            lastCounter = counter;
        }
    }

    /**
     * 切换图标和列表显示
     */
    final void toggleIconMode() {
        // Only flips and stores the flag; nothing here redraws the view, and updateViewMode reads
        // the new value on its next call.
        iconMode = !iconMode;

        SettingsStore settingsStore = SettingsStore.getInstance();
        // Saved under settings.iconMode, which onResume reads back with true as the default.
        settingsStore.put("settings.iconMode", Boolean.valueOf(iconMode));
        settingsStore.save();
    }

    /**
     * 更新视图显示
     */
    private void updateViewMode() {
        // Icon mode hides the list frame, shows the grid only when there are items, and rebuilds
        // the pages; list mode hides the grid and refreshes the list.
        if (iconMode) {
            normalFrame.setVisibility(View.GONE);
            iconModeButton.setImageResource(R.drawable.es_icon);
            if (favoriteItems == null || favoriteItems.size() == 0) {
                gridLayout.setVisibility(View.GONE);
                scrollLayout.setVisibility(View.GONE);
            } else {
                gridLayout.setVisibility(View.VISIBLE);
                scrollLayout.setVisibility(View.VISIBLE);
            }
            buildPages();
        } else {
            normalFrame.setVisibility(View.VISIBLE);
            gridLayout.setVisibility(View.GONE);

            iconModeButton.setImageResource(R.drawable.es_list);
            refreshListView();

        }
    }

    /**
     * iconMode的模式之下翻页界面的构造
     */
    final void buildPages() {
        Log.trace();
        // Old pages and dots are removed first, so an empty list leaves both containers empty.
        scrollLayout.removeAllViews();
        pageControl.removeAllViews();
        if (favoriteItems == null || favoriteItems.size() == 0) {
            return;
        }

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // pageCount ends up as the index of the last page. With 12 items per page, 5 items give 0;
        // 12 items give 1, then 0 after the exact-multiple decrement; 13 items give 1. That builds
        // 1, 1 and 2 pages.
        int pageCount = (int) Math.ceil(favoriteItems.size() / (this.columnCount * this.rowCount));
        if (favoriteItems.size() % (columnCount * rowCount) == 0) {
            pageCount--;
        }
        // Capped at index 4, so at most five pages are built.
        if (pageCount > 4) {
            pageCount = 4;
        }

        pageAdapters.clear();
        // The bound is inclusive because pageCount is the last page index. Each page gets its own
        // GridView tagged with its index and a FavoriteAdapter given the full item list plus that
        // index.
        for (int i = 0; i <= pageCount; i++) {
            // The gridView field keeps only the last page built; refreshUI uses it only as a sign
            // that pages exist.
            this.gridView = new GridView(this);
            this.gridView.setTag(i);

            ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            gridView.setLayoutParams(params);
            gridView.setVerticalSpacing(18);
            gridView.setHorizontalSpacing(18);
            gridView.setNumColumns(columnCount);
            gridView.setOnTouchListener(this);

            gridView.setOnItemClickListener(new RcListItemClickListener(this));

            FavoriteAdapter adapter = new FavoriteAdapter(this, this, favoriteItems, i, gridView);
            pageAdapters.add(adapter);
            gridView.setAdapter(adapter);
            gridView.invalidate();
            scrollLayout.addView(this.gridView);
        }

        // If the list shrank below the page that was showing, for example screen 3 with only 2
        // pages left, the view jumps back to the first page.
        if (scrollLayout.getCurrentScreen() > scrollLayout.getChildCount() - 1) {
            scrollLayout.scrollToPage(0);
        }

        // Binding after all pages are added lets the page control read the final child count.
        pageControl.bindScrollLayout(scrollLayout);
        pageControl.setVisibility(View.VISIBLE);
    }

    /**
     * 刷新UI
     */
    private void refreshUI() {
        Log.info("Activity-Favorite", "refresh UI'");
        // Outside the component model nothing is refreshed.
        if (!ClientTypeHolder.getInstance().isComponentModel()) {
            Log.info("Activity-Favorite", "Not component model.");
            return;
        }
        boolean isEmm = ClientTypeHolder.getInstance().isEmm();
        Log.info("Activity-Favorite", "Current component is emm:" + isEmm);
        // logoutButton 可能为null; emm组件时隐藏注销按钮
        if(logoutButton != null) {
            logoutButton.setVisibility( (isEmm ? View.INVISIBLE : View.VISIBLE) );
        }

        if (isEmm) {
            // 获取最新的书签与历史
            FavoriteManager manager = FavoriteManager.getInstance();

            // Both lists go to the scheduler before favoriteItems is refilled from the one for the
            // current tab.
            TaskScheduler.getInstance(this).updateFromResources(manager.getFavorites());
            TaskScheduler.getInstance(this).updateFromResources(manager.getHistory());

            // 刷新 UI
            if (favoriteTab) {
                this.favoriteItems.clear();
                this.favoriteItems.addAll(manager.getFavorites());
            } else {
                this.favoriteItems.clear();
                this.favoriteItems.addAll(manager.getHistory());
            }

            // 更新数据
            if (null != gridView && pageAdapters.size() > 0) {
                // Each existing adapter gets the new list and its own page index. The number of
                // pages is not changed here; pages are added or removed only by buildPages.
                for (int i = 0; i < pageAdapters.size(); i++) {
                    pageAdapters.get(i).setPageItems(this.favoriteItems, i);
                }
            }
            // 如果当前列表已经为空的话，隐藏掉翻页控制器
            if (this.favoriteItems.isEmpty()) {
                this.pageControl.setVisibility(View.INVISIBLE);
            }
            // 刷新Icon数据
            updateItems(this.favoriteItems);
        }
    }

    /**
     * 注册搜索主机的listener
     */
    @Override
    protected void setupGlobalBar() {
        // Overrides the base version to use this screen's search layout. In emm mode, or with
        // global search off, the bar is only made invisible and no listeners are attached, so
        // searchKeyEdit stays null.
        boolean isGobalSearch_on = FavoriteManager.getInstance().isGlobalSearchOn();
        if (ClientTypeHolder.getInstance().isEmm()) {
            // emm组件时隐藏搜索栏
            globalSearchLayout.setVisibility(View.INVISIBLE);
            return ;
        }

        // 非emm组件, 根据配置确定
        if (! isGobalSearch_on) {
            globalSearchLayout.setVisibility(View.INVISIBLE);
        } else {
            globalSearchLayout.setVisibility(View.VISIBLE);
            searchKeyEdit = (EditText) findViewById(R.id.rc_search_key);
            searchKeyEdit.setOnClickListener(new FavoriteSearchTabListener(this));
            searchKeyEdit.setOnFocusChangeListener(new FavoriteSearchFocusListener(this));
            searchKeyEdit.setOnKeyListener(new FavoriteSearchKeyListener(this));
            // The cancel button gets its click listener only here, so with global search off it
            // has none.
            cancelButton.setOnClickListener(new FavoriteSearchClearListener(this));
        }
    }

    @Override
    public void onResourceEvent(ResourceEvent event) {
        // Resource changes and ec model changes both rebuild through refreshUI; all other events
        // are ignored.
        switch (event) {
            case EVENT_RES_CHANGED:
            case EVENT_EC_MODEL_CHANGED:
                refreshUI();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // When the base class handled the menu item, the current tab is reloaded to show the
        // change.
        boolean selected = super.onContextItemSelected(item);
        if (selected) {
            switchTab(favoriteTab);
        }
        return selected;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.favorite);
        // Clears the static first-run flag kept in RcListBaseActivity.
        RcListBaseActivity.sFirstRun = false;
        favoriteButton = (Button) findViewById(R.id.btn_favorite);
        historyButton = (Button) findViewById(R.id.btn_history);
        programListButton = (ImageView) findViewById(R.id.btn_program_list);
        Resources rx = getResources();
        // Created before bindViews, which puts it on the program list button.
        sessionIndicator = new BadgeDrawable(this, rx.getDrawable(R.drawable.btn_session_home),
                rx.getDrawable(R.drawable.redpoint));
        // The badge sits at offset 7, 7 and stays hidden until updateSessionCounter sees a
        // session.
        sessionIndicator.setBadgeOffset(7, 7);
        sessionIndicator.setBadgeVisible(false);
        // Fills favoriteItems before bindViews finds the views that switchTab needs later.
        initListView();
        bindViews();
    }

    @Override
    protected void onDestroy() {
        // Same stop as in onPause, for the case where the timer is still set.
        if (refreshTimer2 != null) {
            refreshTimer2.cancel();
            refreshTimer2.purge();
            refreshTimer2 = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops resource events while paused; the listener is registered again in onStart.
        TaskScheduler.getInstance(this).removeListener((ResourceListener) this);

        // cancel stops future runs and purge drops the cancelled tasks. The field is set to null
        // because a cancelled Timer cannot schedule again, which lets onResume create a fresh one.
        if (refreshTimer2 != null) {
            refreshTimer2.cancel();
            refreshTimer2.purge();
            refreshTimer2 = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // refreshUI runs before switchTab, so in emm mode favoriteItems is filled once there and
        // then refilled from the tab by switchTab.
        refreshUI();

        setupListView(favoriteItems);

        SettingsStore store = SettingsStore.getInstance();
        // Read before switchTab because updateViewMode branches on it; it defaults to icon mode.
        iconMode = store.getBoolean("settings.iconMode", true);
        switchTab(favoriteTab);
        setTitle(null);
        if (refreshTimer2 == null) {
            startCounterTimer();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onPause.
        TaskScheduler.getInstance(this).addListener((ResourceListener) this);
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent event) {
        // Returns false so the touched view still handles the event, such as a grid item click,
        // after the gesture detector has seen it.
        gestureDetector.onTouchEvent(event);
        return false;
    }

}
