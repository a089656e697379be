/*
 * Builds a panel of single keys from fn_keyboard and sends one press and one release per tap.
 * Buttons and codes are matched by index across keyIds and keyCodes. After each tap the activity's
 * keyboard panel releases its latched modifiers, except after Tab, so a latched modifier applies
 * to one key. Before sending Delete, the code checks the panel's Ctrl and Alt state and the
 * session's rcType.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.rdp.session.RdpSession;

public class FnKeyboard implements View.OnClickListener {
	/**
	 * keyIds and keyCodes are parallel arrays of 24 entries each and must stay aligned. For
	 * example, DeleteButton at index 17 sends 211.
	 */
	private int keyIds[] = { R.id.F1Button, R.id.F2Button, R.id.F3Button,
			R.id.F4Button, R.id.F5Button, R.id.F6Button, R.id.F7Button,
			R.id.F8Button, R.id.F9Button, R.id.F10Button, R.id.F11Button,
			R.id.F12Button, R.id.TabButton, R.id.HomeButton, R.id.PgUpButton,
			R.id.InsertButton, R.id.UpButton, R.id.DeleteButton, R.id.EscButton,
			R.id.EndButton, R.id.PgDnButton, R.id.LeftButton, R.id.DownButton,
			R.id.RightButton };
	private int keyCodes[] = { 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 87, 88,
			15, 199, 201, 210, 200, 211, 1, 207, 209, 203, 208, 205 };
	private Context context;
	private RdpSession session;
	private View keyViews[];
	private RelativeLayout container;
	private LinearLayout view;

	public FnKeyboard(Context context, RdpSession session) {
		this.context = null;
		this.session = null;
		keyViews = null;
		container = null;
		view = null;
		this.context = context;
		this.session = session;
		view = (LinearLayout) ((LayoutInflater) context
				.getSystemService("layout_inflater")).inflate(
				R.layout.fn_keyboard, null);
		container = (RelativeLayout) view.findViewById(R.id.KTRelativeLayout);
		keyViews = new View[keyIds.length];
		for (int i = 0; i < keyViews.length; i++) {
			keyViews[i] = view.findViewById(keyIds[i]);
			keyViews[i].setOnClickListener(this);
		}

	}

	public View getView() {
		return view;
	}

	public void addView(View view) {
		android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(
				-1, -2);
		container.addView(view, lp);
	}

	public void setSession(RdpSession session) {
		this.session = session;
	}

	public void onClick(View view) {
		int i = 0;
		// Finds the tapped view's index by a linear search. Clicks on views outside keyViews fall
		// through and send nothing.
		while (i < keyViews.length) {
			if (!keyViews[i].equals(view)) {
				i++;
				continue;
			}
			// Only Delete looks at the modifier state, because Delete combined with the latched
			// Ctrl and Alt forms the chord that some rcType values block.
			if (keyIds[i] == R.id.DeleteButton) {
				boolean ctrlPressed = ((RdpViewActivity) context)
						.getKeyboardPanel().isCtrlPressed();
				boolean altPressed = ((RdpViewActivity) context)
						.getKeyboardPanel().isAltPressed();
				int rcType = ((RdpViewActivity) context)
						.getSession().getOptions().rcType;
				boolean swapKey = rcType == 2 || rcType == 5;
				// Ctrl+Alt+Del is not sent for rcType 2 and 5
				if (swapKey && ctrlPressed && altPressed) {
					((RdpViewActivity) context).getKeyboardPanel().releaseModifiers();
					// Even when nothing is sent, the latched Ctrl and Alt have already been
					// released, so the toolbar buttons reset.
					return;
				}
			}
			// Flag 0 is the press and 49152 the release, sent back to back to make a single tap.
			session.sendInputEvent(4, 0, keyCodes[i]);
			session.sendInputEvent(4, 49152, keyCodes[i]);
			// After Tab the modifiers stay latched, so a held Alt or Ctrl remains down across
			// repeated Tab taps. Any other key ends the chord.
			if (keyIds[i] != R.id.TabButton)
				((RdpViewActivity) context).getKeyboardPanel().releaseModifiers();
			break;
		}
	}
}
