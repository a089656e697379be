/*
 * Text watcher for file-name and search fields. After each edit it deletes characters listed in
 * EsUtil.mSpecialStr, except in the activity's searchKey field. It also cuts values longer than
 * 255 bytes with EsUtil.subString and writes the result back only if it changed. For the search
 * field, onTextChanged shows or hides searchClean as text appears or empties.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.garsadex.vpn.client.service.easyfile.EsUtil;

public class FileNameTextWatcher implements TextWatcher {

	final EsBaseFileActivity activity;

	private EditText editText;

	public FileNameTextWatcher(EsBaseFileActivity activity, EditText editText) {
		this.activity = activity;
		this.editText = editText;
	}

	/**
	 * Deletes one character at each match and resumes searching at the same index. For example,
	 * with '/' listed, "a//b" becomes "a/b" and then "ab".
	 */
	private String removeSpecialChars(String str) {
		String value = str;
		for (int i = 0; i < EsUtil.mSpecialStr.length; i++) {
			int index = value.indexOf(EsUtil.mSpecialStr[i]);
			while (index >= 0) {
				if (index == 0) {
					value = value.substring(index + 1);
				} else {
					value = value.substring(0, index) + value.substring(index + 1);
				}
				index = value.indexOf(EsUtil.mSpecialStr[i], index);
			}
		}
		return value;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s == null) {
			return;
		}

		String str = s.toString();
		String value = str;
		if (this.editText != this.activity.searchKey) {
			value = removeSpecialChars(str);
		}

		if (value != null) {
			// The length is counted in bytes of the default charset, not in characters, so
			// multibyte names reach the limit sooner.
			if (value.getBytes().length > 255) {
				value = EsUtil.subString(value, 254);
			}
		}

		// setText fires this watcher again; the second pass finds nothing to change, and this
		// equality test ends the loop.
		if (!value.equals(str)) {
			this.editText.setText(value);
			// Puts the cursor back at the end after the rewrite.
			this.editText.setSelection(value.length());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only the search field toggles the clear button, and the null checks allow layouts
		// without searchClean.
		if (this.editText == activity.searchKey && null != s) {
			if (s.toString().equals("")) {
				if (this.activity.searchClean != null)
					this.activity.searchClean.setVisibility(View.GONE);
			} else {
				if (this.activity.searchClean != null)
					this.activity.searchClean.setVisibility(View.VISIBLE);
			}
		}
	}

}
