/*
 * Keeps a dialog's positive button disabled until both EditTexts hold text. afterTextChanged reads
 * both fields, not only the edited one, so a single instance gives the right result whichever
 * field changes.
 */
package com.garsadex.vpn.client.phone.resource;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 资源界面文本填入完整性检查监听对象
 * @see {@link RcListBaseActivity}
 */
class RequiredFieldWatcher implements TextWatcher {

	final RcListBaseActivity activity;

	final AlertDialog dialog;

	final EditText firstInput;

	final EditText secondInput;

	/**
	 * 资源界面文本填入完整性检查监听对象构建函数
	 */
	RequiredFieldWatcher(RcListBaseActivity param_activity, AlertDialog param_dialog,
			EditText param_editText1, EditText param_editText2) {
		this.activity = param_activity;
		this.dialog = param_dialog;
		this.firstInput = param_editText1;
		this.secondInput = param_editText2;
	}

	/**
	 * Button -1 is DialogInterface.BUTTON_POSITIVE. An AlertDialog has no buttons before it is
	 * shown, so text must not change on a watched field before then.
	 */
	@Override
	public void afterTextChanged(Editable param_editable) {
		// 两个输入框均不为空时才启用确认按钮
		dialog.getButton(-1).setEnabled(
				(this.firstInput.length() > 0) && (this.secondInput.length() > 0));
		return;
	}

	/**
	 * The other two TextWatcher callbacks are required by the interface and do nothing.
	 */
	@Override
	public void beforeTextChanged(CharSequence param_charSequence, int param_i1, int param_i2,
			int param_i3) {
	}

	@Override
	public void onTextChanged(CharSequence param_charSequence, int param_i1, int param_i2,
			int param_i3) {
	}

}
