/*
 * Builds a panel of key-combination buttons from the combo_keyboard layout and sends each button's
 * key sequence to the remote session when it is tapped. The constructor inflates the layout and
 * registers this object as the click listener of every button. onClick finds the tapped button's
 * index and uses that same index in keyCodes. addView stacks extra views into the inner container,
 * and setSession points later input at another session.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.rdp.session.RdpSession;

public class ComboKeyboard implements View.OnClickListener {
	/**
	 * keyIds and keyCodes are parallel arrays: row i of keyCodes is the sequence sent for the
	 * button with keyIds[i], so both must keep the same length and order. For example, index 0
	 * (CtrlCButton) sends {29, 46}.
	 */
	private int keyIds[] = { R.id.CtrlCButton, R.id.CtrlXButton,
			R.id.CtrlVButton, R.id.CtrlZButton, R.id.CtrlAltButton,
			R.id.CtrlTabButton, R.id.AltTabButton, R.id.AltF4Button,
			R.id.CtrlF4Button, R.id.CtrlEscButton, R.id.CtrlAltDelButton };
	/**
	 * The three-code row must stay last, because onClick treats index keyButtons.length - 1 as the
	 * key that is skipped for some rcType values.
	 */
	private int keyCodes[][] = { { 29, 46 }, { 29, 45 }, { 29, 47 }, { 29, 44 },
			{ 29, 56 }, { 29, 15 }, { 56, 15 }, { 56, 62 }, { 29, 62 },
			{ 29, 1 }, { 29, 56, 211 } };
	private Context context;
	private RdpSession session;
	private Button keyButtons[];
	private RelativeLayout container;
	private LinearLayout view;

	public ComboKeyboard(Context context, RdpSession session, boolean flag) {
		this.context = null;
		this.session = null;
		keyButtons = null;
		container = null;
		view = null;
		this.context = context;
		this.session = session;
		// The layout is inflated with no parent, so the caller has to attach getView() to a
		// hierarchy itself.
		view = (LinearLayout) ((LayoutInflater) context
				.getSystemService("layout_inflater")).inflate(
				R.layout.combo_keyboard, null);
		container = (RelativeLayout) view.findViewById(R.id.KTRelativeLayout);
		keyButtons = new Button[keyIds.length];
		for (int i = 0; i < keyButtons.length; i++) {
			keyButtons[i] = (Button) view.findViewById(keyIds[i]);
			// Every id in keyIds must exist in combo_keyboard, or this line throws a
			// NullPointerException.
			keyButtons[i].setOnClickListener(this);
		}

	}

	public View getView() {
		return view;
	}

	public void addView(View view) {
		// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
		android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(
				-1, -2);
		container.addView(view, lp);
	}

	public void setSession(RdpSession session) {
		this.session = session;
	}

	/**
	 * Finds the tapped button by a linear equality search. A view that is not in keyButtons sends
	 * nothing.
	 */
	public void onClick(View view) {
		int i = 0;
		while (i < keyButtons.length) {
			if (!keyButtons[i].equals(view)) {
				i++;
				continue;
			}
			// context must be an RdpViewActivity, or this cast fails.
			int rcType = ((RdpViewActivity) context)
					.getSession().getOptions().rcType;
			boolean swapKey = rcType == 2 || rcType == 5;
			// The last key (Ctrl+Alt+Del) is not sent for rcType 2 and 5
			if (swapKey && i == keyButtons.length - 1) {
				return;
			}
			// Press the keys in order, then release them in reverse order
			for (int j = 0; j < keyCodes[i].length; j++)
				session.sendInputEvent(4, 0, keyCodes[i][j]);

			// For the row {29, 56, 211}, the loops send 29, 56, 211 down and then 211, 56, 29 up.
			for (int k = keyCodes[i].length - 1; k >= 0; k--)
				session.sendInputEvent(4, 49152, keyCodes[i][k]);

			break;
		}
	}
}
