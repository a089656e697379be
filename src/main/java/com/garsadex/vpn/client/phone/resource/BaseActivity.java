/*
 * Base activity that reacts to the state of the work component. When the client-type holder
 * reports enabled, it listens for resource events while started. On resume, or after an uninstall
 * or model-change event, it checks the current state and shows a non-cancelable dialog if the
 * component is not installed or its type has changed. Subclasses also get error dialogs and
 * keyboard hiding. onCreate must run first because it sets the scheduler, holder and state manager
 * the other methods use.
 */
package com.garsadex.vpn.client.phone.resource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.bus.BusProvider;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.state.WorkStateManager;
import com.garsadex.vpn.client.service.timeqry.TimeQryService;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.work.ClientTypeHolder;
import com.garsadex.vpn.client.service.work.ComponentTypeState;
import com.garsadex.vpn.client.service.work.ResourceEvent;
import com.garsadex.vpn.client.service.work.ResourceListener;
import com.garsadex.vpn.client.service.work.ResourceStateHolder;
import com.garsadex.vpn.client.service.work.TaskScheduler;

public class BaseActivity extends Activity implements ResourceListener {

	/**
	 * Keeps only the latest error dialog; each showErrorDialog overwrites it, so onStart and
	 * onStop act on the last one shown.
	 */
	private Dialog dialog = null;

	private TaskScheduler workManager = null;

	private ClientTypeHolder workState = null;
	WorkStateManager stateHolder = null;

	/**
	 * Kept apart from dialog so the component dialog and an error dialog are tracked at the same
	 * time.
	 */
	private Dialog componentDialog = null;
	
	private void registerListener() {
		if (workState.isEnabled()) {
			workManager.addListener(this);
		}
	}
	
	/**
	 * The checks run in order: if disabled it returns silently, a missing install takes precedence
	 * over a type change, and the type dialog is skipped when the activity is already finishing.
	 */
	private void refreshState(ResourceStateHolder state) {
	    if (!workState.isEnabled()) {
		    return;
	    }
		Log.info("BaseActivity", "refresh UI, current state:" + state.initState);
		if (!workManager.isInstalled()) {
			showNotInstalledDialog();
			return;
		}
		if (state.typeState == ComponentTypeState.CHANGED && !isFinishing()) {
			showTypeChangedDialog();
		}
	}

	private void unregisterListener() {
		if (workState.isEnabled()) {
			workManager.removeListener(this);
		}
	}

	private void showNotInstalledDialog() {
		componentDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.rcnav_sys_tip)
				.setMessage(R.string.awork_not_install).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new FinishOnClickListener(this))
				.create();

		componentDialog.show();
	}

	private void showTypeChangedDialog() {
		componentDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.rcnav_sys_tip)
				.setMessage(R.string.sec_component_type_changed)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new ExitDialogListener(this)).create();
		componentDialog.show();
	}
	
	protected void showErrorDialog(Context context, int msgId) {
		String msg = context.getResources().getString(msgId);
		showErrorDialog(context, msg);
	}

	/**
	 * The builder uses the given context, while the title and button text come from this
	 * activity's resources.
	 */
	protected void showErrorDialog(Context context, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.error))
				.setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg)
				.setPositiveButton(getString(R.string.ok), null);
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * The OK button runs listener instead of simply closing the dialog.
	 */
	protected void showErrorDialog(Context context, String msg, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.error))
				.setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg)
				.setPositiveButton(getString(R.string.ok), listener);
		dialog = builder.create();
		dialog.show();
	}

	public void onTimeQry(TimeQryService req) {

	}

	@Override
	public void onResourceEvent(ResourceEvent event) {
		Log.info("BaseActivity", "Get aWork event:" + event);
		// Only uninstall and model-change events trigger a re-check; every other event is logged
		// and ignored.
		switch(event) {
		case EVENT_UNINSTALL:
		case EVENT_EC_MODEL_CHANGED:
			refreshState(stateHolder.getState());
			break;
		default:
			break;
		}
	}
	
	/**
	 * With no focused view there is no window token to hide the keyboard from, so nothing happens.
	 */
	protected void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if(view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

	protected void notifyTimeQryUpdate() {
		SettingsStore.getInstance().put("timeqry_update", Integer.valueOf(0));
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		workManager = TaskScheduler.getInstance(this);
		workState = ClientTypeHolder.getInstance();
		this.stateHolder = BusProvider.getInstance().getWorkStateManager();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The state is checked again on every resume because the listener is removed in onStop, so
		// events that arrived while stopped are never delivered.
		refreshState(stateHolder.getState());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with the removal in onStop, so resource events arrive only between onStart and
		// onStop.
		registerListener();
		if (dialog != null && dialog.isShowing()) {
			// Forces the still-showing error dialog to lay out again when the activity returns to
			// the foreground.
			dialog.getWindow().getDecorView().requestLayout();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterListener();
		// Dialogs are dismissed only when the activity is finishing, so a merely stopped activity
		// keeps them for when it returns, while a finishing one does not leak their windows.
		if (isFinishing()) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (this.componentDialog != null && this.componentDialog.isShowing()) {
				this.componentDialog.dismiss();
			}
		}
	}

}
