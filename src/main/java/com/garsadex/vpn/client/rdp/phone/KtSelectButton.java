/*
 * A two-state button that latches on press and unlatches on release, swapping its background
 * between the off and on drawables. When given a sender, it emits one input event for each
 * transition. A press while already selected, or a release while not selected, does nothing.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.rdp.session.RdpInputSender;

public class KtSelectButton extends Button {
	private int[] stateDrawables = {
		R.drawable.kt_select_off_key,
		R.drawable.kt_select_on_key
	};
	
	private boolean selected = false;
	
	
	public KtSelectButton(Context context) {
		super(context);
	}

	public KtSelectButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KtSelectButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void press(RdpInputSender inputSender, int vk) {
		if (selected) {
			return;
		}
		selected = true;
		this.setBackgroundResource(stateDrawables[1]);
		
		
		if (inputSender != null) {
			int flags = 0;
			// Bit 0x80 of vk is treated as a flag: it is cleared from the code and turned into
			// 0x100 in flags, so vk 0xA2 is sent as code 0x22 with flags 0x100.
			if ((vk & 0x80) != 0) {
				flags |= 0x100;
				vk &= (~0x80);
			}
			inputSender.sendInput(4, flags, vk);
		}		
	}
	
	
	public boolean getSelectedState() {
		return selected;
	}
	
	
	public void release(RdpInputSender inputSender, int vk) {
		if (!selected) {
			return;
		}
		selected = false;
		this.setBackgroundResource(stateDrawables[0]);
		
		if (inputSender != null) {
			// Release starts from flags 0xC000 where press starts from 0, so the two sends for the
			// same key differ only in these bits.
			int flags = 0xC000;
			if ((vk & 0x80) != 0) {
				flags |= 0x100;
				vk &= (~0x80);
			}
			
			inputSender.sendInput(4, flags, vk);
		}	
	}
}
