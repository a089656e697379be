/*
 * Builds the on-screen keyboard toolbar from kb_tool_bar and keeps its modifier and mode state.
 * Win, Ctrl and Alt are latching KtSelectButtons that press a modifier on the session view. Win
 * excludes Ctrl and Alt, while Ctrl and Alt can be held together. Combo and Fn are mode toggles
 * that exclude each other; turning one on asks the activity to show its keyboard, and turning one
 * off calls setKeyboardShown(true). Hot text shows a HotTextPanel that lives inside the same
 * layout and follows the same session.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.rdp.session.RdpSession;
import com.garsadex.vpn.client.service.utils.logger.Log;

public class KeyboardToolBar implements View.OnClickListener {

	private static final String LOG_TAG = "ai";
	/**
	 * Index 0 is the image that hideHotTextPanel puts back on HotTxtBtn.
	 */
	private int stateImages[] = { R.drawable.kt_text_key_normal,
			R.drawable.kt_text_key_active };
	/**
	 * Win, Ctrl and Alt must be KtSelectButtons so onClick routes them to onSelectButtonClick.
	 * Combo, Fn and HotTxt are cast to ImageButton in onActionButtonClick.
	 */
	private int selectButtonIds[] = { R.id.WinBtn, R.id.CtrlBtn, R.id.AltBtn,
			R.id.ComboBtn, R.id.FnBtn, R.id.HotTxtBtn };
	private Context context;
	private RdpSession session;
	private View buttons[];
	/**
	 * comboActive and fnActive are never both true, because turning either one on resets the other
	 * and hot text resets whichever is set.
	 */
	private boolean comboActive;
	private boolean fnActive;
	private ImageButton offButton;
	private RelativeLayout toolBar;
	private HotTextPanel hotTextPanel;

	public KeyboardToolBar(Context context, RdpSession session) {
		this.context = null;
		this.session = null;
		buttons = null;
		comboActive = false;
		fnActive = false;
		offButton = null;
		toolBar = null;
		hotTextPanel = null;
		this.context = context;
		this.session = session;
		toolBar = (RelativeLayout) ((LayoutInflater) context
				.getSystemService("layout_inflater")).inflate(
				R.layout.kb_tool_bar, null);
		offButton = (ImageButton) toolBar.findViewById(R.id.KtOffButton);
		offButton.setOnClickListener(this);
		// The panel finds its views inside toolBar and starts with the same session. setSession
		// keeps the two in step.
		hotTextPanel = new HotTextPanel(context, session, toolBar);
		buttons = new View[selectButtonIds.length];
		for (int i = 0; i < selectButtonIds.length; i++) {
			buttons[i] = toolBar.findViewById(selectButtonIds[i]);
			buttons[i].setOnClickListener(this);
		}

	}

	/**
	 * Asks the activity to hide the keyboards.
	 */
	private void onOffButtonClick(View view) {
		((RdpViewActivity) context).hideKeyboards();
	}

	/**
	 * Tapping a latched button releases it. Tapping an unlatched one first releases the modifiers
	 * it conflicts with and then presses its own code on the session's view.
	 */
	private void onSelectButtonClick(View view) {
		final KtSelectButton button = (KtSelectButton) view;

		switch (view.getId()) {
		case R.id.WinBtn:
			if (button.getSelectedState()) {
				releaseWin();
				return;
			}
			releaseAlt();
			releaseCtrl();
			// 219, 29 and 56 are also the codes passed by releaseWin, releaseCtrl and releaseAlt,
			// and each press must match its release.
			button.press(session.getView(), 219);
			// Pressing a modifier while combo is active turns combo off and calls
			// setKeyboardShown(true). Otherwise nothing more happens.
			if (comboActive)
				break;
			return;
		case R.id.CtrlBtn:
			if (button.getSelectedState()) {
				releaseCtrl();
				return;
			}
			releaseWin();
			button.press(session.getView(), 29);
			if (comboActive)
				break;
			return;
		case R.id.AltBtn:
			if (button.getSelectedState()) {
				releaseAlt();
				return;
			}
			releaseWin();
			button.press(session.getView(), 56);
			if (comboActive)
				break;
			return;
		default:
			Log.a(LOG_TAG, "unknow select button");
			return;
		}
		resetCombo();
		((RdpViewActivity) context).setKeyboardShown(true);
	}

	private void onActionButtonClick(View view) {
		ImageButton button = (ImageButton) view;
		switch (view.getId()) {
		case R.id.ComboBtn:
			// Turning combo on releases all modifiers, turns Fn off and hides the hot text panel.
			// Turning it off falls through to setKeyboardShown(true).
			if (!comboActive) {
				// Modifiers are cleared first so a combo row is not sent on top of a latched Ctrl,
				// Alt or Win.
				releaseWin();
				releaseAlt();
				releaseCtrl();
				resetFn();
				comboActive = true;
				// hide also moves focus back to the activity's input field.
				if (hotTextPanel.isShown())
					hotTextPanel.hide();
				button.setImageResource(R.drawable.kt_combo_key_active);
				((RdpViewActivity) context).showComboKeyboard();
				return;
			} else {
				comboActive = false;
				button.setImageResource(R.drawable.kt_combo_key_normal);
				break;
			}

		case R.id.FnBtn:
			// Turning Fn on does not release the modifiers, so a latched Ctrl or Alt still applies
			// to the next Fn key, which FnKeyboard then releases.
			if (!fnActive) {
				resetCombo();
				fnActive = true;
				if (hotTextPanel.isShown())
					hotTextPanel.hide();
				button.setImageResource(R.drawable.kt_fn_key_active);
				((RdpViewActivity) context).showFnKeyboard();
				return;
			} else {
				fnActive = false;
				button.setImageResource(R.drawable.kt_fn_key_normal);
				break;
			}

		case R.id.HotTxtBtn:
			// Hot text never toggles. It turns off whichever of combo or Fn is active, with
			// returnToKeyboardBar, then shows the panel even if it is already shown.
			if (comboActive) {
				resetCombo();
				((RdpViewActivity) context).returnToKeyboardBar();
			} else if (fnActive) {
				resetFn();
				((RdpViewActivity) context).returnToKeyboardBar();
			}

			// Runs on every tap: show slides the panel in again even when it is already visible.
			hotTextPanel.show();
			return;
		default:
			return;
		}
		((RdpViewActivity) context).setKeyboardShown(true);
	}

	/**
	 * Each helper looks its button up by id on every call and passes the same code that was used
	 * to press it.
	 */
	private void releaseWin() {
		((KtSelectButton) toolBar.findViewById(R.id.WinBtn)).release(session.getView(),
				219);
	}

	private void releaseCtrl() {
		((KtSelectButton) toolBar.findViewById(R.id.CtrlBtn)).release(session.getView(),
				29);
	}

	private void releaseAlt() {
		((KtSelectButton) toolBar.findViewById(R.id.AltBtn)).release(session.getView(),
				56);
	}

	public View getView() {
		return toolBar;
	}

	/**
	 * The panel is updated too, so typed text and modifier presses both reach the new session's
	 * view.
	 */
	public void setSession(RdpSession session) {
		this.session = session;
		hotTextPanel.setSession(session);
	}

	/**
	 * Only detaches when the toolbar has a parent, and that parent is cast to RelativeLayout.
	 */
	public void removeFromParent() {
		if (toolBar.getParent() != null)
			((RelativeLayout) toolBar.getParent()).removeView(toolBar);
	}

	/**
	 * Clears only the flag and the image. It hides no keyboard and makes no call to the activity.
	 */
	public void resetCombo() {
		comboActive = false;
		((ImageButton) toolBar.findViewById(R.id.ComboBtn))
				.setImageResource(R.drawable.kt_combo_key_normal);
	}

	public void resetFn() {
		fnActive = false;
		((ImageButton) toolBar.findViewById(R.id.FnBtn))
				.setImageResource(R.drawable.kt_fn_key_normal);
	}

	/**
	 * FnKeyboard calls this after every key except Tab.
	 */
	public void releaseModifiers() {
		releaseWin();
		releaseAlt();
		releaseCtrl();
	}

	/**
	 * Hides the panel at once as INVISIBLE (4), without the slide-out or focusInputField.
	 */
	public void hideHotTextPanel() {
		((ImageButton) toolBar.findViewById(R.id.HotTxtBtn))
				.setImageResource(stateImages[0]);
		hotTextPanel.setVisibility(View.INVISIBLE);
	}

	/**
	 * The pressed state is read from the button itself, with no separate field kept for it.
	 */
	public boolean isWinPressed() {
		return ((KtSelectButton) toolBar.findViewById(R.id.WinBtn))
				.getSelectedState();
	}

	public boolean isCtrlPressed() {
		return ((KtSelectButton) toolBar.findViewById(R.id.CtrlBtn))
				.getSelectedState();
	}

	public boolean isAltPressed() {
		return ((KtSelectButton) toolBar.findViewById(R.id.AltBtn))
				.getSelectedState();
	}

	public boolean isComboKeyboardShown() {
		return comboActive;
	}

	public boolean isFnKeyboardShown() {
		return fnActive;
	}

	/**
	 * The off button is checked first. After that, the class of the tapped view decides between
	 * the modifier and action handlers.
	 */
	public void onClick(View view) {
		if (view.equals(offButton))
			onOffButtonClick(view);
		else if (view instanceof KtSelectButton)
			onSelectButtonClick(view);
		else
			onActionButtonClick(view);
	}
}
