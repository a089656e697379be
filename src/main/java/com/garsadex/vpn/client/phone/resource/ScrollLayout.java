/*
 * Horizontal pager that lays its children side by side, each measured to the full size of the
 * layout, and scrolls so that one child fills the view. goToPage, scrollToNext and
 * scrollToPrevious notify pageListener and then call scrollToPage. scrollToPage clamps the target
 * page, records it in currentPage and starts a Scroller animation, which computeScroll steps
 * forward on each redraw. onMeasure refreshes pageCount and keeps the scroll offset aligned to the
 * current page. Both dimensions must be measured EXACTLY.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

public class ScrollLayout extends ViewGroup {

    /**
     * Must be set through setPageListener before any page-change method runs.
     */
    private IntValueListener pageListener;

    /**
     * Child count recorded in onMeasure; GONE children are included.
     */
    private int pageCount;

    private int currentPage = 0;

    private Scroller scroller;

    private Context context;

    public ScrollLayout(Context context, AttributeSet attrs) {

        this(context, attrs, 0);

        this.context = context;
    }

    public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        scroller = new Scroller(context);

        // initialPage's initializer runs before this body, so currentPage starts at 0.
        currentPage = initialPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    private int initialPage = 0;

    public void goToPage(int page) {
        // While currentPage is above 0, any requested page passes this check. The listener
        // receives the page as requested, while scrollToPage clamps it to the child range.
        if ((currentPage > 0)

                || (page >= 0 && page <= pageCount - 1)) {

            pageListener.onIndexChanged(page);

            scrollToPage(page);
        }
    }

    public void scrollToNext(View view) {

        // At the last page or beyond, nothing happens and the listener is not called.
        if (currentPage >= pageCount - 1)

            return;

        pageListener.onIndexChanged(currentPage + 1);

        scrollToPage(currentPage + 1);

    }

    public void setPageListener(IntValueListener mLayChange) {
        this.pageListener = mLayChange;
    }

    public int getCurrentScreen() {
        return currentPage;
    }

    public void scrollToPrevious(View view) {

        // At page 0, nothing happens and the listener is not called.
        if (currentPage <= 0)

            return;

        pageListener.onIndexChanged(currentPage - 1);

        scrollToPage(currentPage - 1);
    }

    public void scrollToPage(int screen) {

        // Duration is in milliseconds per pixel of travel; for example, a 720 px move animates for
        // 720 ms.
        final int Duration = 1;

        // Clamps the target to [0, childCount-1]; for example, 7 with five children becomes 4.
        screen = Math.max(0, Math.min(screen, getChildCount() - 1));

        // If the view is already at the target, currentPage is not updated and no animation
        // starts.
        if (getScrollX() != (screen * getWidth())) {

            final int delta = screen * getWidth() - getScrollX();

            scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * Duration);

            currentPage = screen;

            invalidate();
        }
    }

    @Override
    public void computeScroll() {

        // Called by the framework while drawing; each step applies the scroller's position and
        // requests another frame until the animation ends.
        if (scroller.computeScrollOffset()) {

            scrollTo(scroller.getCurrX(), scroller.getCurrY());

            postInvalidate();
        }
    }

    /**
     * Places each visible child to the right of the previous one, starting at x=0; GONE children
     * take no space.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int childLeft = 0;

        final int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {

            final View childView = getChildAt(i);

            if (childView.getVisibility() != View.GONE) {

                final int childWidth = childView.getMeasuredWidth();

                childView.layout(childLeft, 0, childLeft + childWidth, childView.getMeasuredHeight());

                childLeft += childWidth;
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Each child is measured with the layout's own specs, so every page is exactly one view
        // wide.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        if (widthMode != MeasureSpec.EXACTLY) {

            throw new IllegalStateException("ScrollLayout only canmCurScreen run at EXACTLY mode!");
        }

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (heightMode != MeasureSpec.EXACTLY) {

            throw new IllegalStateException("ScrollLayout only can run at EXACTLY mode!");
        }

        final int count = getChildCount();

        pageCount = count;

        for (int i = 0; i < count; i++) {

            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }

        // Realigns the offset to the current page after a size change, for example a rotation, so
        // no page is left half shown.
        scrollTo(currentPage * width, 0);
    }

}
