/*
 * Turns horizontal flings on the favorites screen into page changes of the activity's
 * scrollLayout. After each change it refreshes the adapter of the page that becomes current. It
 * relies on the activity keeping one adapter per screen in pageAdapters, indexed the same way as
 * scrollLayout's screens.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.Context;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * @brief Favorite手势监听器
 * 
 */
class FavoriteGestureListener extends GestureDetector.SimpleOnGestureListener{

    final FavoriteActivity activity;

    FavoriteGestureListener(FavoriteActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean onDown(MotionEvent e){
        return super.onDown(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // 首先判断手势是否合法
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = display.getWidth();
        // A fling must travel a tenth of the screen width; on a 1080 px screen that is 108 px.
        int filterMin = screenWidth / 10;
        
        if (activity.scrollLayout == null || e1 == null){
            return false;
        }
        
        // 判断滑动手势
        if (e2.getX()-e1.getX() < -filterMin){
            activity.scrollLayout.scrollToNext((View) null);
            activity.pageAdapters.get(activity.scrollLayout.getCurrentScreen()).notifyDataSetChanged();
        }else if (e2.getX()-e1.getX() > filterMin){
            activity.scrollLayout.scrollToPrevious(null);
            activity.pageAdapters.get(activity.scrollLayout.getCurrentScreen()).notifyDataSetChanged();
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
        return super.onScroll(e1, e2, distanceX, distanceY);
    }
}
