/*
 * Handles the confirm button of a dialog with name and value fields. It saves the entries for the
 * selected host when the checkbox is ticked, then opens that host's resource with the entries
 * through its provider.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garsadex.vpn.client.service.data.FavoriteManager;

import java.util.Map;

/**
 * 资源界面保存资源按钮响应功能回调实现类
 * @see {@link RcListBaseActivity}
 */
class SaveDialogListener implements DialogInterface.OnClickListener {

	final RcListBaseActivity activity;

	final EditText nameInput;

	final EditText valueInput;

	final CheckBox checkBox;

	/**
	 * 资源界面保存资源按钮响应功能回调实现类构造函数
	 */
	SaveDialogListener(RcListBaseActivity param_activity, EditText param_editText1, EditText param_editText2, CheckBox param_checkBox) {
		this.activity = param_activity;
		this.nameInput = param_editText1;
		this.valueInput = param_editText2;
		this.checkBox = param_checkBox;
	}

	@Override
	public void onClick(DialogInterface param_dialogInterface, int param_i) {
		// Only the name is trimmed; the value is kept exactly as typed, including any leading or
		// trailing spaces.
		String localObject1 = this.nameInput.getText().toString().trim();
		String localObject2 = this.valueInput.getText().toString();

		if (checkBox.isChecked()) {
			activity.saveUsernameConfig(activity.selectedHostId, localObject1, localObject2);
		}

		// The resource is looked up by selectedHostId and combined with the two entries by
		// withCredentials. visit runs on that combined map whether or not the entries were saved.
		Map localMap = activity.withCredentials(FavoriteManager.getInstance().findResourceById(activity.selectedHostId),
				localObject1, localObject2);
		activity.selectProvider(localMap).visit(activity, localMap);
		return;
	}

}
