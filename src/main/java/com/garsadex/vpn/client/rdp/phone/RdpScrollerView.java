/*
 * An image view that acts as a scroll handle for one axis of the RDP viewport. Dragging scrolls
 * the viewport in whole steps of 32 dp scaled by zoom and carries the leftover distance to the
 * next move. A tap in which no step was taken scrolls by the distance from the handle's center to
 * the touch. The pressed image shows from the down event until the up event.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.rdp.session.RdpInputSender;
import com.garsadex.vpn.rdp.util.DensityUtils;

// RDP滚动条视图
public class RdpScrollerView extends ImageView
{
    // 滚动条图片资源
    private int[][] scrollerImages = new int[][] {
        {R.drawable.scroller_h_normal, R.drawable.scroller_h_pressed},
        {R.drawable.scroller_v_normal, R.drawable.scroller_v_pressed},
    };

    // RDP会话输入视口
    private RdpInputSender viewport = null;
    // 滚动条轴方向 0代表水平X轴 1代表竖直Y轴
    private int axis = 0;
    // 滑动以及点击处理变量
    private float lastX = 0;
    /**
     * lastX and lastY start at the touch-down point and advance only by whole steps, so partial
     * distance accumulates across moves.
     */
    private float lastY = 0;
    // 是否处于拖动状态，防止点击处理误触发
    private boolean dragged = false;

    public RdpScrollerView(Context context, RdpInputSender viewport, int axis)
    {
        super(context);
        this.viewport = viewport;

        // Any other axis leaves axis at 0, so the handle acts as horizontal, but no initial image
        // is set.
        if (axis == 0 || axis == 1) {
            this.axis = axis;
            this.setImageResource(scrollerImages[axis][0]);
        }
    }

    // 从原点滚动至单击的位置
    private void scrollByTouch(MotionEvent event)
    {
        if (axis == 0) {
            // 水平X轴
            int centerX = (getLeft() + getRight()) / 2;
            // Scrolls by the distance from the handle's center to the touch; for example, center
            // 100 and raw X 160 scroll by 60.
            viewport.scrollByX((int)(event.getRawX() - centerX), 0, 0);
        } else {
            // 竖直Y轴
            int centerY = (getTop() + getBottom()) / 2;
            viewport.scrollByY((int)(event.getRawY() - centerY));
        }
    }

    // 竖直轴视图滚动处理
    private void scrollVertical(View view, MotionEvent event)
    {
        float curY = event.getRawY();
        // The step size is 32 dp converted to pixels for the viewport's context.
        float y = DensityUtils.dpToPx(viewport.getContext(), 32.0F);
        // The step count is the whole number of steps in the distance moved. For example, with a
        // 64 px step (32 dp at density 2), zoom 1 and a 150 px drag, steps is 2; each scrollByY
        // call moves 64 px, lastY advances 128, and the remaining 22 px carry into the next move.
        int steps = (int)(Math.abs(curY - lastY) / viewport.getZoom() / y);

        // 滚动至指定像素时分段隔离
        for (int i = 0; i < steps; i++) {
            // Each step scrolls by one step's size in the drag direction.
            viewport.scrollByY((int)((curY - lastY) < 0 ? -y * viewport.getZoom() : y * viewport.getZoom()));
        }

        // 调整lastY最后一次处理之后，以便启始计算偏移
        lastY = (curY - lastY) < 0 ?
            lastY - steps * y * viewport.getZoom() :
            lastY + steps * y * viewport.getZoom();
        // Any step taken marks a drag, so the up event is not treated as a tap.
        if (steps > 0) {
            dragged = true;
        }
    }

    // 水平轴视图滚动处理
    private void scrollHorizontal(View view, MotionEvent event)
    {
        float curX = event.getRawX();
        float x = DensityUtils.dpToPx(viewport.getContext(), 32.0F);
        // Works like the vertical case along X; scrollByX is called with two extra zero arguments.
        int steps = (int)(Math.abs(curX - lastX) / viewport.getZoom() / x);

        // 滚动至指定像素时分段隔离
        for (int i = 0; i < steps; i++) {
            viewport.scrollByX((int)((curX - lastX) < 0 ? -x * viewport.getZoom() : x * viewport.getZoom()), 0, 0);
        }

        // 调整lastX最后一次处理之后，以便启始计算偏移
        lastX = (curX - lastX) < 0 ?
            lastX - steps * x * viewport.getZoom() :
            lastX + steps * x * viewport.getZoom();

        if (steps > 0) {
            dragged = true;
        }
    }

    public void setViewport(RdpInputSender viewport)
    {
        // Later touches scroll the new viewport.
        this.viewport = viewport;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch(event.getAction()) {
        // 按下切换图标，拖动开始
        case MotionEvent.ACTION_DOWN:
            // The down event records the drag start and shows the pressed image.
            lastX  = event.getRawX();
            lastY  = event.getRawY();
            this.setImageResource(scrollerImages[axis][1]);
            break;

        // 拖动结束或点击切换图标
        case MotionEvent.ACTION_UP:
            this.setImageResource(scrollerImages[axis][0]);
            // A touch that never moved a whole step counts as a tap and scrolls to the touch
            // point; after a drag, the flag is only reset.
            if (dragged) {
                dragged = false;
            } else {
                // 从原点默认居中滚动至点击位置
                scrollByTouch(event);
            }

            break;

        case MotionEvent.ACTION_MOVE:
            if (axis == 0) {
                scrollHorizontal(this, event);
            } else if (axis == 1) {
                scrollVertical(this, event);
            }
            break;

        default:
            break;
        }

        // Returning true consumes every event; without it, the view would not receive the move and
        // up events after a down event.
        return true;
    }
}
