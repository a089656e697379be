/*
 * An ImageView that skips drawing its image while its size is below a minimum. The minimum is
 * given in dp and stored in pixels, and each constructor sets it to 70 by 70 dp using the screen
 * density. onSizeChanged decides whether the view is large enough, and onDraw checks that flag.
 */
package com.garsadex.vpn.client.phone;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NotTooSmallImageView extends ImageView
{
    private int minWidth;
    private int minHeight;
    /**
     * Starts false, so nothing is drawn until the first size change reports a large enough size.
     */
    private boolean largeEnough = false;

    private final float density;

    public NotTooSmallImageView(Context context)
    {
        super(context);

        this.density = context.getResources().getDisplayMetrics().density;
        setMinSize(70, 70);
    }

    public NotTooSmallImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.density = context.getResources().getDisplayMetrics().density;
        setMinSize(70, 70);
    }

    public NotTooSmallImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        this.density = context.getResources().getDisplayMetrics().density;
        setMinSize(70, 70);
    }

    /**
     * Converts dp to pixels by multiplying by density and truncating: 70 dp at density 1.5 is 105
     * px. It does not recheck largeEnough, so a new minimum applies only from the next size
     * change.
     */
    public void setMinSize(int minWidthDp, int minHeightDp)
    {
        this.minWidth = ((int) (minWidthDp * this.density));
        this.minHeight = ((int) (minHeightDp * this.density));
    }

    /**
     * Only ImageView's own drawing is skipped; View.draw still paints the background around this
     * call.
     */
    protected void onDraw(Canvas canvas)
    {
        if (this.largeEnough)
            super.onDraw(canvas);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // largeEnough is true only when both w and h reach the minimum. At density 1.5, a 104x200
        // view gives false, so the image is not drawn.
        this.largeEnough = ((w >= this.minWidth) && (h >= this.minHeight));
    }
}
