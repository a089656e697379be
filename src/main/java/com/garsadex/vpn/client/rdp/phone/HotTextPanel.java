/*
 * Drives a slide-in text box on the keyboard toolbar whose typed text is replayed to the remote
 * session as key events. It does not inflate its own views; it binds to ones that already exist
 * inside the view it is given. show focuses the edit box and slides the cell in from the right.
 * hide gives focus back to the activity's input field and slides the cell out, and
 * HotTextHideListener handles the end of that animation. Sending converts each character through
 * KeyboardMapper and then clears the box.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.rdp.session.KeyboardMapper;
import com.garsadex.vpn.client.rdp.session.RdpSession;

public class HotTextPanel implements View.OnClickListener {
	private Context context;
	private RdpSession session;
	private KeyboardMapper keyMapper;
	private Button closeButton;
	private Button sendButton;
	private EditText editText;
	LinearLayout container;

	/**
	 * The view passed in must contain HotTxtCloseButton, HotTxtSendButton, HotEditText and
	 * KtHotTxtCell.
	 */
	public HotTextPanel(Context context, RdpSession session, View view) {
		this.context = null;
		this.session = null;
		keyMapper = null;
		closeButton = null;
		sendButton = null;
		editText = null;
		container = null;
		this.context = context;
		this.session = session;
		keyMapper = KeyboardMapper.getInstance(context);
		closeButton = (Button) view.findViewById(R.id.HotTxtCloseButton);
		sendButton = (Button) view.findViewById(R.id.HotTxtSendButton);
		editText = (EditText) view.findViewById(R.id.HotEditText);
		editText.setImeOptions(editText.getImeOptions() | 0x82000000);
		container = (LinearLayout) view.findViewById(R.id.KtHotTxtCell);
		closeButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
	}

	private void focusEditText() {
		editText.requestFocus();
	}

	private void returnFocusToInput() {
		((RdpViewActivity) context).focusInputField();
	}

	private void sendText() {
		String s = editText.getText().toString();
		// Empty text returns early and leaves the box untouched.
		if (s == null || s.length() == 0)
			return;
		int keyCode;
		// Each character below 128 that maps to a nonzero scan code is sent as a type-4 event. Any
		// other character, whether non-ASCII or unmapped, is sent as a type-5 event carrying the
		// char value itself; for example 'é' goes out as 233 down and then 233 up.
		for (int i = 0; i < s.length(); i++) {
			char key = s.charAt(i);
			if (key < '\200') {
				keyCode = keyMapper.getScanCode((int) key);
				if (keyCode != 0) {
					boolean needShift = keyMapper.needsShift(key);
					// 54 is the Shift scan code; 49152 marks a key release
					if (key >= 'A' && key <= 'Z' || needShift) {
						// Uppercase A–Z always get Shift, even when needsShift says no. The key's
						// press and its release are each wrapped in their own Shift press. For 'A'
						// the order is 54↓, code↓, 54↑, 54↓, code↑, 54↑.
						session.sendInputEvent(4, 0, 54);
						session.sendInputEvent(4, 0, keyCode);
						session.sendInputEvent(4, 49152, 54);
						session.sendInputEvent(4, 0, 54);
						session.sendInputEvent(4, 49152, keyCode);
						session.sendInputEvent(4, 49152, 54);
						continue;
					}
					session.sendInputEvent(4, 0, keyCode);
					session.sendInputEvent(4, 49152, keyCode);
					continue;
				}
			}
			// Characters without a scan code are sent as unicode events
			session.sendInputEvent(5, 0, key);
			session.sendInputEvent(5, 49152, key);
		}

		// The box is cleared only after every character has been sent.
		editText.setText("");
	}

	public void setVisibility(int visible) {
		container.setVisibility(visible);
	}

	public void setSession(RdpSession session) {
		this.session = session;
	}

	public boolean isShown() {
		return container.isShown();
	}

	/**
	 * The cell slides from x = width to 0, which brings it in from the right over 150 ms. It is
	 * made VISIBLE before the animation starts so the slide can be seen.
	 */
	public void show() {
		focusEditText();
		Animation animation = new TranslateAnimation(container
				.getWidth(), 0.0F, 0.0F, 0.0F);
		animation.setDuration(150L);
		container.setVisibility(View.VISIBLE);
		container.startAnimation(animation);
	}

	/**
	 * Calls focusInputField on the activity first, then slides out to the right over 200 ms. The
	 * visibility is not changed here.
	 */
	public void hide() {
		returnFocusToInput();
		Animation animation = new TranslateAnimation(0.0F, container
				.getWidth(), 0.0F, 0.0F);
		animation.setDuration(200L);
		container.startAnimation(animation);
		animation.setAnimationListener(new HotTextHideListener(this));
	}

	/**
	 * Send does not hide the panel, so several texts can be sent in a row.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.HotTxtCloseButton:
			hide();
			break;
		case R.id.HotTxtSendButton:
			sendText();
			break;
		default:
			break;
		}
	}
}
