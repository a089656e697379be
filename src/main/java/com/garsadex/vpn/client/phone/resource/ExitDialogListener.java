/*
 * Dialog button handler that exits the application. It resets the shared work state to NONE,
 * finishes the activity, then calls ProcessUtils.exitApp.
 */
package com.garsadex.vpn.client.phone.resource;

import android.content.DialogInterface;

import com.garsadex.vpn.client.phone.utils.ProcessUtils;
import com.garsadex.vpn.client.service.work.WorkState;

/**
 * 资源界面退出应用回调实现
 * @see {@link BaseActivity}
 */
class ExitDialogListener implements DialogInterface.OnClickListener {

	final BaseActivity activity;

	/**
	 * 资源界面退出应用回调实现构建函数
	 */
	ExitDialogListener(BaseActivity param_activity) {
		this.activity = param_activity;
	}

	@Override
	public void onClick(DialogInterface param_dialogInterface, int param_i) {
		// The state is reset first, so it is already NONE before finish and exitApp run.
		activity.stateHolder.setState(WorkState.NONE);

		activity.finish();
		ProcessUtils.exitApp(activity);
		return;
	}

}
