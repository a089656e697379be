/*
 * ListView with a pull-down refresh header added as its first item. Drags at the top of the list
 * grow or shrink the header through movePull, scaled down by pullRatio, and movePull sets state 1
 * above 80 px and state 0 between 1 and 80. Releasing in state 1 calls startRefresh, which sets
 * state 2, holds the header at 80 and invokes the RefreshCallback. The refresh lasts until
 * finishRefresh collapses the header and clears the refreshing and pull-down flags.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.garsadex.vpn.client.phone.R;

/**
 * 下拉刷新列表
 */
public class RefreshListView extends ListView {
    // 下拉座标
    private float downY;
    // 起始座标
    private float startY;
    // 下拉刷新的视图
    private HeaderView headerView;
    // 拖拽倍率
    private float pullRatio = 2.3f;
    // 刷新监听器
    private RefreshCallback refreshCallback;

    public RefreshListView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Outside state 2 the state follows the header container's height; at 0 or less the previous
     * state stays.
     */
    public void movePull(float y) {
        headerView.setHeaderHeight((int) (headerView.getHeaderHeight() + y));
        switch (headerView.getState()) {
            case 2: {
                //正在刷新，忽略
                break;
            }

            default: {
                //根据拉动的高度修改状态
                if (headerView.getHeaderContainer().getHeight() > 80) {
                    headerView.setState((byte) 1);
                } else if (headerView.getHeaderContainer().getHeight() > 0) {
                    headerView.setState((byte) 0);
                }

                break;
            }
        }
    }

    public void init(Context context) {
        headerView = new HeaderView(context);
        headerView.updateTime();
        setSelector(R.drawable.rcgrp_indicator);

        setFastScrollEnabled(true);
        setHeaderDividersEnabled(true);
        setCacheColorHint(Color.argb(0, 0, 0, 0));
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        setDividerHeight(0);

        // Being item 0 is what lets getFirstVisiblePosition() == 0 mark the top of the list.
        addHeaderView(headerView);
    }

    public void setRefreshCallback(RefreshCallback refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    /**
     * 完成刷新
     */
    public void finishRefresh(boolean updateTime) {
        headerView.setState((byte) 0);
        if (updateTime) {
            headerView.updateTime();
        }
        // Shifting by minus the current height takes the header to 0, so 80 becomes 0; state 0 was
        // set first so movePull recalculates the state instead of ignoring it as in state 2.
        movePull(-headerView.getHeaderHeight());
        refreshing=false;
        pullDownFlag=false;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * 设置是否启用下拉刷新
     *
     * @param pullEnabled 是否启用下拉刷新
     */
    public void setPullEnabled(boolean pullEnabled) {
        this.pullEnabled = pullEnabled;
    }

    public boolean consumePullDownFlag() {
        boolean flag = pullDownFlag;
        pullDownFlag = false;
        return flag;
    }

    public void startRefresh() {
        headerView.setState((byte) 2);
        // Shifting by 80 minus the current height leaves exactly 80, so a height of 130 moves by
        // -50; state 2 was set first so movePull keeps it.
        movePull(80 - headerView.getHeaderHeight());
        if (refreshCallback != null) {
            refreshCallback.onRefresh();
        }
    }

    public boolean isPullEnabled() {
        return pullEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The press is consumed without recording coordinates, so the list does not see
                // it.
                if(refreshing) return true;
                downY = event.getY();
                startY = event.getY();
                break;
            }

            // 刷新列表
            case MotionEvent.ACTION_UP:
                switch (headerView.getState()) {
                    //下拉刷新状态，收起头部
                    case 0:
                        movePull(-headerView.getHeight());
                        break;
                    //放开刷新状态
                    case 1: {
                        // 放开刷新，开始刷新
                        startRefresh();
                        // This flag is set after startRefresh returns, so onRefresh still sees
                        // isRefreshing() as false. It is only set if the refresh is still running.
                        if (headerView.getState() == 2) {
                            refreshing = true;
                        }
                        break;
                    }
                }

                break;

            // 开始移动
            case MotionEvent.ACTION_MOVE: {
                // 计算下拉偏移量
                float moveY = event.getY();
                // y is the change since the last move event, not since the press, because downY
                // moves forward each time.
                float y = moveY - downY;
                downY = event.getY();

                if (event.getY() - startY > 20) {
                    pullDownFlag = true;
                }

                // 不是正在刷新状态，而且当前页的第1项等于列表的第1项
                if ((headerView.getState() != 2)
                    && (getFirstVisiblePosition() == 0)) {
                    // A drag up that would take the header below 0 falls through to normal
                    // scrolling; with header 10 and y -46, -46 / 2.3 + 10 = -10.
                    if (y / pullRatio + headerView.getHeaderHeight() < 0) {
                        break;
                    }
                    if (pullEnabled) {
                        movePull(y / pullRatio);
                    }
                    // Even with pull disabled, moves at the top are consumed here, so the list
                    // does not scroll them.
                    return true;
                }
            }
        }

        return super.onTouchEvent(event);
    }

    private boolean refreshing = false;
    /**
     * Set by a drag over 20 px below the press point and cleared by consumePullDownFlag or
     * finishRefresh.
     */
    private boolean pullDownFlag = false;
    private boolean pullEnabled = true; //是否启用下拉刷新功能
}
