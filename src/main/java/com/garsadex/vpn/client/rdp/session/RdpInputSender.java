package com.garsadex.vpn.client.rdp.session;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.rdp.proto.CursorInfo;
import com.garsadex.vpn.rdp.proto.Options;
import com.garsadex.vpn.rdp.proto.RdpSessionInfo;

/**
 * The session's view: it takes touches and passes them to the session as mouse input, scrolls
 * over the remote desktop, and shows the cursor or magnifier in cursor modes 1 and 2. The remote
 * screen itself is drawn by the engine.
 */
public class RdpInputSender extends View {
	/** RDP input event types: key scan code, unicode character, mouse. */
	static final int INPUT_MOUSE = 0x8001;
	private static final int PTR_MOVE = 0x0800;
	private static final int PTR_DOWN = 0x8000;
	private static final int PTR_BUTTON1 = 0x1000;

	private final RdpSession session;
	private int cursorMode = 0;
	private ImageView cursorView = null;
	private float touchX = 0;
	private float touchY = 0;
	private float downX = 0;
	private float downY = 0;

	public RdpInputSender(Context context, RdpSession session) {
		super(context);
		this.session = session;
		setBackgroundColor(0xff000000);
	}

	public RdpSessionInfo getRdpContext() {
		return session.getClient().getSessionInfo();
	}

	public int getCursorMode() {
		return cursorMode;
	}

	/** 0 touch, 1 cursor, 2 magnifier. */
	public void setCursorMode(int mode) {
		cursorMode = mode;
		if (mode == 0) {
			cursorView = null;
			getRdpContext().cursor = null;
			return;
		}
		if (getRdpContext().cursor == null) {
			CursorInfo cursor = new CursorInfo();
			cursor.cursorX = getWidth() / 2;
			cursor.cursorY = getHeight() / 2;
			getRdpContext().cursor = cursor;
		}
		cursorView = new ImageView(getContext());
		cursorView.setImageResource(mode == 1 ? R.drawable.w_toolbar_cursor_btn2
				: R.drawable.w_toolbar_extcursor_btn2);
		moveCursorView();
	}

	View getCursorView() {
		return cursorView;
	}

	public float getTouchY() {
		return touchY;
	}

	/** Screen pixels per desktop pixel. */
	public float getZoom() {
		Options options = session.getOptions();
		if (getWidth() == 0 || options.width == 0) {
			return 1.0f;
		}
		return (float) getWidth() / options.width;
	}

	/**
	 * Moves the desktop up by sy pixels so the point under the keyboard stays visible; with
	 * needPostCursor the cursor position is sent again.
	 */
	public void adjustVisibleArea(float x, int keyboardHeight, int sy, boolean needPostCursor) {
		setTranslationX(-x);
		setTranslationY(-sy);
		CursorInfo cursor = getRdpContext().cursor;
		if (needPostCursor && cursorMode != 0 && cursor != null) {
			sendMouse(PTR_MOVE, cursor.cursorX, cursor.cursorY);
		}
	}

	public void scrollByX(int dx, int unusedY, int unusedFlags) {
		int max = Math.max(0, (int) (session.getOptions().width * getZoom()) - getWidth());
		scrollTo(Math.max(0, Math.min(max, getScrollX() + dx)), getScrollY());
	}

	public void scrollByY(int dy) {
		int max = Math.max(0, (int) (session.getOptions().height * getZoom()) - getHeight());
		scrollTo(getScrollX(), Math.max(0, Math.min(max, getScrollY() + dy)));
	}

	public void sendInput(int type, int flags, int code) {
		session.sendInputEvent(type, flags, code);
	}

	/** In cursor modes a drag moves the cursor and a tap clicks where it is. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		CursorInfo cursor = getRdpContext().cursor;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			if (cursorMode == 0 || cursor == null) {
				sendMouse(PTR_DOWN | PTR_BUTTON1, (int) x, (int) y);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (cursorMode != 0 && cursor != null) {
				cursor.cursorX += (int) (x - touchX);
				cursor.cursorY += (int) (y - touchY);
				moveCursorView();
				sendMouse(PTR_MOVE, cursor.cursorX, cursor.cursorY);
			} else {
				sendMouse(PTR_MOVE, (int) x, (int) y);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (cursorMode != 0 && cursor != null) {
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				if (Math.abs(x - downX) <= slop && Math.abs(y - downY) <= slop) {
					sendMouse(PTR_DOWN | PTR_BUTTON1, cursor.cursorX, cursor.cursorY);
					sendMouse(PTR_BUTTON1, cursor.cursorX, cursor.cursorY);
				}
			} else {
				sendMouse(PTR_BUTTON1, (int) x, (int) y);
			}
			break;
		default:
			break;
		}
		touchX = x;
		touchY = y;
		return true;
	}

	private void moveCursorView() {
		CursorInfo cursor = getRdpContext().cursor;
		if (cursorView != null && cursor != null) {
			cursorView.setTranslationX(cursor.cursorX);
			cursorView.setTranslationY(cursor.cursorY);
		}
	}

	/** Screen point to desktop point; x and y are packed into the code. */
	private void sendMouse(int flags, int x, int y) {
		float zoom = getZoom();
		int dx = (int) ((x + getScrollX()) / zoom);
		int dy = (int) ((y + getScrollY()) / zoom);
		session.sendInputEvent(INPUT_MOUSE, flags, (dx << 16) | (dy & 0xffff));
	}
}
