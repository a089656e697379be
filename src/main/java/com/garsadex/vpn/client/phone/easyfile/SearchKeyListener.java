/*
 * Key listener for the search field that starts a search on Enter. It hides the keyboard and shows
 * a loading dialog on local screens. Other screens get a progress dialog and operationType 6,
 * which CancelTransferListener maps to cancelSearch. A blank keyword puts selectedFiles back in
 * the list; otherwise SearchThread runs the search.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garsadex.vpn.client.service.easyfile.ESFile;

import java.util.ArrayList;

class SearchKeyListener implements View.OnKeyListener {

	final EsBaseFileActivity activity;

	SearchKeyListener(EsBaseFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only ACTION_DOWN counts, so one press searches once; other keys return false and keep
		// their default handling.
		if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			if (activity instanceof EsLocalFileActivity) {
				activity.showLoadingDialog();
			} else {
				activity.showCustomProgressDialog();
				activity.operationType = 6;
			}

			activity.showingSearchResults = true;
			activity.searching = true;
			String keyword = activity.searchKey.getText().toString();
			keyword = keyword.trim();

			// The keyword is trimmed first, so input of only spaces also takes this branch.
			if (keyword.equals("")) {
				// empty search: restore the previous file list
				activity.dismissDialogs();
				activity.fileList.setEnabled(true);
				activity.switchMode(0);

				ArrayList<ESFile> entries = new ArrayList<ESFile>();
				// Copies selectedFiles into a new list, so updateFileList never receives that
				// shared list itself.
				entries.addAll(activity.selectedFiles);
				activity.updateFileList(entries);
			} else {
				new SearchThread(this).start();
			}
			// Returning true consumes the Enter press.
			return true;
		}
		return false;
	}
}
