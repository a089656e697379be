package com.garsadex.vpn.client.rdp.session;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;

/**
 * Watches the hidden edit field that the soft keyboard types into, and sends what is typed to
 * the remote desktop: ASCII as scan codes, other characters as unicode input, deletions as
 * Backspace.
 */
public class InputWatcher implements TextWatcher, View.OnKeyListener {
	private static final int SCAN_BACKSPACE = 14;
	private static final int SCAN_ENTER = 28;
	private static final int SCAN_SHIFT = 54;
	private static final int RELEASE = 49152;

	private RdpInputSender rdpView;
	private final KeyboardMapper keyMapper;
	/** Set while the field is cleared, so the clearing is not sent as Backspace. */
	private boolean resetting = false;
	private Editable editable = null;

	public InputWatcher(Context context, RdpInputSender rdpView) {
		this.rdpView = rdpView;
		this.keyMapper = KeyboardMapper.getInstance(context);
	}

	public void setRdpView(RdpInputSender rdpView) {
		this.rdpView = rdpView;
	}

	/** Empties the field without sending anything. */
	public void reset() {
		if (editable != null && editable.length() > 0) {
			resetting = true;
			editable.clear();
			resetting = false;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (resetting) {
			return;
		}
		for (int i = 0; i < before; i++) {
			sendKey(SCAN_BACKSPACE, false);
		}
		for (int i = start; i < start + count; i++) {
			sendChar(s.charAt(i));
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		editable = s;
	}

	/** Backspace on an empty field and Enter have no text to watch, so they are sent here. */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_DEL && (editable == null || editable.length() == 0)) {
			sendKey(SCAN_BACKSPACE, false);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			sendKey(SCAN_ENTER, false);
			return true;
		}
		return false;
	}

	private void sendChar(char ch) {
		int code = ch < 128 ? keyMapper.getScanCode(ch) : 0;
		if (code == 0) {
			rdpView.sendInput(5, 0, ch);
			rdpView.sendInput(5, RELEASE, ch);
			return;
		}
		sendKey(code, keyMapper.needsShift(ch));
	}

	private void sendKey(int code, boolean shift) {
		if (shift) {
			rdpView.sendInput(4, 0, SCAN_SHIFT);
		}
		rdpView.sendInput(4, 0, code);
		rdpView.sendInput(4, RELEASE, code);
		if (shift) {
			rdpView.sendInput(4, RELEASE, SCAN_SHIFT);
		}
	}
}
