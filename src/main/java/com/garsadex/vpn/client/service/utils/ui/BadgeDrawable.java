/*
 * Draws the wrapped icon and, over it, a square badge drawable with an optional white bold count
 * centred on it. The setters each store one value and ask for a redraw. Bounds changes go only to
 * the icon, because the badge's square is worked out again from the current bounds, offset and
 * density on every draw.
 */
package com.garsadex.vpn.client.service.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * An icon with a badge in its top right corner showing a count (the open remote sessions). The
 * badge is drawn inset by the offset (in dp) from that corner and can be hidden.
 */
public class BadgeDrawable extends Drawable {

	private final Drawable icon;
	private final Drawable badge;
	private final float density;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int offsetX = 0;
	private int offsetY = 0;
	private boolean badgeVisible = true;
	private int count = 0;

	public BadgeDrawable(Context context, Drawable icon, Drawable badge) {
		this.icon = icon;
		this.badge = badge;
		this.density = context.getResources().getDisplayMetrics().density;
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);
	}

	public void setBadgeOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
		invalidateSelf();
	}

	public void setBadgeVisible(boolean visible) {
		badgeVisible = visible;
		invalidateSelf();
	}

	public void setBadgeCount(int count) {
		this.count = count;
		invalidateSelf();
	}

	@Override
	public int getIntrinsicWidth() {
		return icon.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return icon.getIntrinsicHeight();
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		icon.setBounds(bounds);
	}

	@Override
	public void draw(Canvas canvas) {
		icon.draw(canvas);
		if (!badgeVisible) {
			return;
		}
		Rect bounds = getBounds();
		// The badge side is the badge's own width or 16 dp, whichever is larger; at density 2 with
		// a 24 px badge this gives 32 px.
		int size = Math.max(badge.getIntrinsicWidth(), (int) (16 * density));
		// The badge centre sits the offset in dp inward from the top-right corner. The two clamps
		// below keep the square inside the bounds: with right 100, offsetX 4 at density 2 and size
		// 32, right is 100 - 8 + 16 = 108, which is clamped to 100.
		int right = bounds.right - (int) (offsetX * density) + size / 2;
		int top = bounds.top + (int) (offsetY * density) - size / 2;
		right = Math.min(right, bounds.right);
		top = Math.max(top, bounds.top);
		badge.setBounds(right - size, top, right, top + size);
		badge.draw(canvas);
		if (count > 0) {
			// A count above 99 shows as "99+" at 0.45 of the side so three characters fit; a count
			// of zero or less draws the badge with no text.
			String text = count > 99 ? "99+" : String.valueOf(count);
			textPaint.setTextSize(size * (text.length() > 2 ? 0.45f : 0.65f));
			// The ascent is negative, so subtracting half of descent plus ascent puts the middle
			// of the glyphs on the middle of the badge.
			float baseline = top + size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
			canvas.drawText(text, right - size / 2f, baseline, textPaint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		icon.setAlpha(alpha);
		badge.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		// Only the icon is filtered; the badge keeps its own colours.
		icon.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
