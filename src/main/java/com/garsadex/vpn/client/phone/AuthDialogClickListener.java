/*
 * Dialog button handler for AuthActivity: any button click hides the soft keyboard for the stored
 * view and then asks the activity to start pre-authentication.
 */
package com.garsadex.vpn.client.phone;

import android.content.DialogInterface;
import android.view.View;

import com.garsadex.vpn.client.service.utils.logger.Log;

class AuthDialogClickListener implements DialogInterface.OnClickListener {

    final AuthActivity authActivity;
    final View view;

    AuthDialogClickListener(AuthActivity activity, View view) {
        this.authActivity = activity;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        Log.debug("Coverage","");
        authActivity.hideKeyboard(view);
        authActivity.requestPreAuth();
    }
}
