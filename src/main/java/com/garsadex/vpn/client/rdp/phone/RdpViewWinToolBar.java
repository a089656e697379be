/*
 * Builds the bottom tool bar of the RDP view. Seven buttons and seven layouts are paired by index,
 * so tapping either member of a pair toggles the same KtExtImageButton. Clicks become calls on the
 * owning RdpViewActivity plus, for the mode buttons, a short toast. The bar folds to a draggable
 * toggle button and is docked back to its parent's bottom edge, while a fog image fades over the
 * tapped cell as feedback. The context must be an RdpViewActivity for most clicks, and docking
 * moves the bar only when its parent is a RelativeLayout.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.util.DensityUtils;
import com.garsadex.vpn.rdp.util.view.KtExtImageButton;

/** 工具栏*/
public class RdpViewWinToolBar implements View.OnClickListener, View.OnTouchListener {
	/** 调试信息标记 */
	private final static String logTag = RdpViewWinToolBar.class
			.getSimpleName();

	/**
	 * buttonIds and layoutIds are parallel arrays: index i in each names the same tool, so an
	 * index found in either array selects the matching entries of buttons and layouts.
	 */
	private int[] buttonIds = { R.id.Cursor1Button, R.id.Cursor2Button,
			R.id.KeyboardButton, R.id.ScrollerButton, R.id.RdpAppsButton,
			R.id.MenuButton, R.id.OffButton };

	private int[] layoutIds = { R.id.Cursor1Layout, R.id.Cursor2Layout,
			R.id.KeyboardLayout, R.id.ScrollerLayout, R.id.RdpAppsLayout,
			R.id.MenuLayout, R.id.OffLayout };

	/** 高低亮度范围 */
	private final static float[] alphaRange = new float[] { 0.3f, 1.0f };
	private Context context = null;

	private KtExtImageButton[] buttons = null;

	private RelativeLayout[] layouts = null;

	private RelativeLayout toolBarLayout = null;

	private LinearLayout cellLayout = null;

	private ImageButton toggleButton = null;

	ImageView fogView = null;

	private Button pnButton = null;

	private Toast toast = null;

	/**
	 * _xDown and _yDown hold the press point for the tap test, while _x and _y hold the last point
	 * seen.
	 */
	private float _xDown = 0;

	private float _yDown = 0;

	private float _x = 0;
	private float _y = 0;

	public RdpViewWinToolBar(Context context) {
		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		toolBarLayout = (RelativeLayout) inflater.inflate(
				R.layout.win_tool_bar, null);

		buttons = new KtExtImageButton[buttonIds.length];

		for (int i = 0; i < buttonIds.length; i++) {
			buttons[i] = (KtExtImageButton) toolBarLayout
					.findViewById(buttonIds[i]);
			buttons[i].setOnClickListener(this);
		}

		layouts = new RelativeLayout[layoutIds.length];

		for (int i = 0; i < layouts.length; i++) {
			layouts[i] = (RelativeLayout) toolBarLayout
					.findViewById(layoutIds[i]);
			layouts[i].setOnClickListener(this);
		}

		pnButton = (Button) toolBarLayout.findViewById(R.id.PNButton);
		pnButton.setOnClickListener(this);
		// The PN button's text is the session count; refreshSessionCount rewrites it.
		pnButton.setText(RdpSessionManager.getInstance().countSessions() + "");

		cellLayout = (LinearLayout) toolBarLayout
				.findViewById(R.id.WinToolBarCell);

		toggleButton = (ImageButton) toolBarLayout
				.findViewById(R.id.ToolOnButton);
		toggleButton.setOnTouchListener(this);

		// The fog view is created once and reused; it gets a parent only when animateFog fades it
		// in.
		fogView = new ImageView(context);
		fogView.setImageResource(R.drawable.fog);
	}

	/**
	 * Returns the bright (btn2) or dim (btn1) drawable for the button's id. For an id with no
	 * case, such as OffButton, it returns -1, and callers then skip the state change.
	 */
	private int getButtonDrawable(KtExtImageButton button, boolean bright) {
		int drawable = -1;

		switch (button.getId()) {
		case R.id.Cursor1Button:
		case R.id.Cursor1Layout:
			if (bright) {
				drawable = R.drawable.w_toolbar_cursor_btn2;
			} else {
				drawable = R.drawable.w_toolbar_cursor_btn1;
			}
			break;

		case R.id.Cursor2Button:
		case R.id.Cursor2Layout:
			if (bright) {
				drawable = R.drawable.w_toolbar_extcursor_btn2;
			} else {
				drawable = R.drawable.w_toolbar_extcursor_btn1;
			}
			break;

		case R.id.KeyboardButton:
		case R.id.KeyboardLayout:
			if (bright) {
				drawable = R.drawable.w_toolbar_keyboard_btn2;
			} else {
				drawable = R.drawable.w_toolbar_keyboard_btn1;
			}
			break;

		case R.id.ScrollerButton:
		case R.id.ScrollerLayout:
			if (bright) {
				drawable = R.drawable.w_toolbar_scroller_btn2;
			} else {
				drawable = R.drawable.w_toolbar_scroller_btn1;
			}
			break;

		case R.id.RdpAppsButton:
		case R.id.RdpAppsLayout:
			if (bright) {
				drawable = R.drawable.w_toolbar_apps_btn2;
			} else {
				drawable = R.drawable.w_toolbar_apps_btn1;
			}
			break;

		case R.id.MenuButton:
		case R.id.MenuLayout:
			if (bright) {
				drawable = R.drawable.w_toolbar_menu_btn2;
			} else {
				drawable = R.drawable.w_toolbar_menu_btn1;
			}
			break;
		}

		return drawable;
	}

	/**
	 * Fading in is skipped while the fog still has a parent, so repeated taps do not add it twice.
	 * The fog is sized to a square of the layout's height and centred. It fades in over 150 ms
	 * from alpha 0.3 to 1.0 and back out over 350 ms. WinToolBarHideListener receives the
	 * direction and the layout.
	 */
	void animateFog(boolean in, RelativeLayout layout) {
		Animation anim = null;
		long duration = 0;

		if (in) {
			if (fogView.getParent() != null) {
				return;
			}

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					layout.getHeight(), layout.getHeight());

			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.addView(fogView, lp);
			anim = new AlphaAnimation(alphaRange[0], alphaRange[1]);
			duration = 150;
		} else {
			anim = new AlphaAnimation(alphaRange[1], alphaRange[0]);
			duration = 350;
		}

		anim.setDuration(duration);
		anim.setAnimationListener(new WinToolBarHideListener(this, in, layout));
		fogView.startAnimation(anim);
	}

	/**
	 * The toggle, off and keyboard views never flip a button's state in onClick's toggle step.
	 */
	private boolean isClickableButton(View view) {
		return (view.getId() != R.id.ToolOnButton
				&& view.getId() != R.id.OffButton
				&& view.getId() != R.id.OffLayout
				&& view.getId() != R.id.KeyboardButton && view.getId() != R.id.KeyboardLayout);
	}

	/**
	 * A release counts as a tap when it lands within half the view's width and half its height of
	 * the press point. On a 100 px wide button, a release 60 px to the side is a drag.
	 */
	private boolean isTouchInside(View view, MotionEvent event) {
		return Math.abs(event.getRawX() - _xDown) < view.getWidth() / 2
				&& Math.abs(event.getRawY() - _yDown) < view.getHeight() / 2;
	}

	/**
	 * PNButton maps to the apps button's index, so the counter and the apps icon share one state.
	 * Button ids are searched before layout ids, and -1 means neither array holds the id.
	 */
	private int indexOfButton(int id) {
		if (id == R.id.PNButton) {
			id = R.id.RdpAppsButton;
		}

		for (int i = 0; i < buttonIds.length; i++) {
			if (buttonIds[i] == id) {
				return i;
			}
		}

		for (int i = 0; i < layoutIds.length; i++) {
			if (layoutIds[i] == id) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * The cells become visible even when the bar is detached. When it is attached, it is re-added
	 * with full width, wrapped height and parent-bottom alignment, replacing any position left by
	 * dragging in onTouch.
	 */
	private void dockToolBar() {
		toggleButton.setVisibility(View.INVISIBLE);
		cellLayout.setVisibility(View.VISIBLE);

		if (toolBarLayout.getParent() == null) {
			return;
		}

		RelativeLayout parent = (RelativeLayout) toolBarLayout.getParent();

		parent.removeView(toolBarLayout);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		parent.addView(toolBarLayout, lp);
	}

	private void showToggleButton() {
		toggleButton.setVisibility(View.VISIBLE);
		cellLayout.setVisibility(View.INVISIBLE);
	}

	public View getView() {
		return toolBarLayout;
	}

	public void setToolBarVisibility(int visible) {
		toolBarLayout.setVisibility(visible);
	}

	/** 设置工具栏上按钮的状态 */
	public void setButtonChecked(int id, boolean on) {
		int index = indexOfButton(id);

		if (index == -1) {
			return;
		}

		KtExtImageButton button = buttons[index];

		int drawable = getButtonDrawable(button, on);
		if (drawable == -1) {
			return;
		}
		button.setState(on, drawable);

		// Switching either cursor mode on dims the other one, keeping the two modes exclusive;
		// switching one off leaves the other as it is.
		if (id == R.id.Cursor1Button || id == R.id.Cursor1Layout) {
			if (on) {
				buttons[1].setState(false,
						R.drawable.w_toolbar_extcursor_btn1);
			}
		} else if (id == R.id.Cursor2Button || id == R.id.Cursor2Layout) {
			if (on) {
				buttons[0].setState(false,
						R.drawable.w_toolbar_cursor_btn1);
			}
		}
	}

	/** 显示文本提示 */
	public void showToast(Context context, int resId) {
		// A single Toast is reused, so a new message replaces the shown text; the context from the
		// first call is the one the Toast keeps.
		if (toast == null) {
			toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
		} else {
			toast.setText(resId);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		toast.show();
	}

	/** 刷新“PN”处显示的会话个数 */
	public void refreshSessionCount() {
		pnButton.setText(RdpSessionManager.getInstance().countSessions() + "");
	}

	/** 查询某个按钮的当前状态 */
	public boolean isButtonChecked(int id) {
		int index = indexOfButton(id);

		if (index == -1) {
			Log.warn(logTag,
					"winToolbar do not contain button, id is:" + id);
			return false;
		}

		// Reads the button's on flag, so a layout id or PNButton reports the state of its paired
		// button.
		return buttons[index].on;
	}

	public int getVisibleHeight() {
		// Reports 43 dp, converted by DensityUtils, while the cells are shown, and 0 when the bar
		// is folded or hidden.
		if (cellLayout.isShown()) {
			return DensityUtils.dpToPx(context, 43f);
		} else {
			return 0;
		}
	}

	@Override
	public void onClick(View view) {
		KtExtImageButton button = null;
		RelativeLayout layout = null;

		// The state is flipped before the switch, so the cases below read the new value of
		// button.on. For non-toggling views, button and layout stay null, and their cases never
		// use them.
		if (isClickableButton(view)) {
			// 切换按钮状态
			int index = indexOfButton(view.getId());
			if (index == -1) {
				return;
			}
			button = buttons[index];
			layout = layouts[index];

			int dr = getButtonDrawable(button, ! button.on);
			if (dr == -1) {
				return;
			}
			button.setState( ! button.on, dr);
		}

		int info = -1;

		switch (view.getId()) {
		case R.id.Cursor1Button:
		case R.id.Cursor1Layout: // 单光标
			animateFog(true, layout);
			// The activity receives cursor mode 1 here, 2 for the magnifier, and 0 when either is
			// switched off.
			if (button.on) {
				info = R.string.wt_started_cursor_mode;
				buttons[1].setState(false,
						R.drawable.w_toolbar_extcursor_btn1);
				((RdpViewActivity) context)
						.setCursorMode(1);
			} else {
				info = R.string.wt_closed_cursor_mode;

				((RdpViewActivity) context)
						.setCursorMode(0);
			}
			break;

		case R.id.Cursor2Button:
		case R.id.Cursor2Layout: // 放大镜
			animateFog(true, layout);
			if (button.on) {
				info = R.string.wt_started_magnifier_mode;
				buttons[0].setState(false,
						R.drawable.w_toolbar_cursor_btn1);

				((RdpViewActivity) context)
						.setCursorMode(2);
			} else {
				info = R.string.wt_closed_magnifier_mode;

				((RdpViewActivity) context)
						.setCursorMode(0);
			}
			break;

		case R.id.KeyboardButton:
		case R.id.KeyboardLayout: // 键盘
			((RdpViewActivity) context).setKeyboardShown(true);
			// The keyboard is never toggled or toasted; the activity is only asked to show it.
			return;

		case R.id.ScrollerButton:
		case R.id.ScrollerLayout: // 界面卷动器
			animateFog(true, layout);
			if (button.on) {
				((RdpViewActivity) context).setSidePanelsVisible(true);

				info = R.string.wt_started_scroller_mode;
			} else {
				((RdpViewActivity) context).setSidePanelsVisible(false);

				info = R.string.wt_closed_scroller_mode;
			}
			break;

		case R.id.PNButton:
		case R.id.RdpAppsButton:
		case R.id.RdpAppsLayout: // 程序
			animateFog(true, layout);
			// The apps, PN and menu cases act only when switched on, and return before the toast.
			if (button.on) {
				((RdpViewActivity) context).showProgramList();
			}
			return;

		case R.id.MenuButton:
		case R.id.MenuLayout: // 菜单
			animateFog(true, layout);
			if (button.on) {
				((RdpViewActivity) context).showMenuDialog(context);
			}
			return;

		case R.id.ToolOnButton:
			// Unfolding docks the bar and animates the panel with the bar's height; the off case
			// folds the bar and animates with 0.
			dockToolBar();
			((RdpViewActivity) context).animateBottomPanel(toolBarLayout
					.isShown(), toolBarLayout.getHeight(), true);
			return;

		case R.id.OffButton:
		case R.id.OffLayout:
			showToggleButton();
			((RdpViewActivity) context).animateBottomPanel(toolBarLayout
					.isShown(), 0, true);
			return;

		default:
			Log.info(logTag, "unknown view id:" + view.getId());
			return;
		}

		// Only the cursor, magnifier and scroller cases reach this line, and each of them sets
		// info first.
		showToast(context, info);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Touches on the toggle button drag the whole bar. Down records the press point, and each
		// move lays the bar out shifted by the raw delta since the previous event. Up docks the
		// bar only when the release is a tap by isTouchInside. Returning false leaves the event to
		// the button's own handling.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			_xDown = event.getRawX();
			_yDown = event.getRawY();
			break;

		case MotionEvent.ACTION_MOVE:
			int left = toolBarLayout.getLeft() + (int) (event.getRawX() - _x);
			int top = toolBarLayout.getTop() + (int) (event.getRawY() - _y);
			toolBarLayout.layout(left, top, left + toolBarLayout.getWidth(),
					top + toolBarLayout.getHeight());
			break;

		case MotionEvent.ACTION_UP:
			if (isTouchInside(toggleButton, event)) {
				dockToolBar();
				((RdpViewActivity) context).animateBottomPanel(toolBarLayout
						.isShown(), toolBarLayout.getHeight(), true);
			}
			return false;

		default:
			return false;
		}

		// Only down and move reach this line, so the next move measures its delta from this point.
		_x = event.getRawX();
		_y = event.getRawY();

		return false;
	}
}
