/*
 * Manages client certificates stored as files in the app's internal files directory. loadCertList
 * fills a CertListAdapter with CertEntry objects, reusing the adapter on each refresh. Importing
 * goes through ImportCertActivity for a result and is offered only when external storage is
 * mounted. Deleting works on selectedCert after a confirmation dialog built through
 * onCreateDialog. The activity result starts as RESULT_CANCELED and becomes RESULT_OK after a
 * successful import.
 */
package com.garsadex.vpn.client.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ListView;

import com.garsadex.vpn.client.phone.utils.ProcessUtils;
import com.garsadex.vpn.client.service.auth.CertEntry;
import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.utils.PasswordCipher;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.util.ArrayList;

public class CertManageActivity extends Activity {

	private static final String logTag = CertManageActivity.class
			.getSimpleName();
	/**
	 * Both constants equal 1 without clashing, because request codes and dialog ids are matched
	 * separately.
	 */
	private static final int REQUEST_IMPORT_CERT = 1;
	private static final int DIALOG_DELETE_CERT = 1;
	private ListView certListView = null;
	/**
	 * deleteSelectedCert reads this field, and when it is null nothing is deleted and false is
	 * returned.
	 */
	CertEntry selectedCert = null;

	private void setupViews() {
		this.findViewById(R.id.btn_add_cert).setOnClickListener(
				new CertManageButtonListener(this));
		loadCertList();
	}

	final void startImportCert() {
		boolean externalAvailble = true;
		String state = Environment.getExternalStorageState();
		// Both the read-write and the read-only mounted states count as available.
		if (!state.equals("mounted") && !state.equals("mounted_ro")) {
			externalAvailble = false;
		}

		if (externalAvailble) {
			Intent intent = new Intent(this, ImportCertActivity.class);
			startActivityForResult(intent, REQUEST_IMPORT_CERT);
		} else {
			(new android.app.AlertDialog.Builder(this)).setTitle(
					R.string.info).setMessage(R.string.cert_auth_need_sdcard)
					.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(
					R.string.ok, null).create().show();
		}
	}

	/**
	 * A fresh list is built on every call. The first call creates the adapter, and later calls
	 * swap the list into the existing adapter and notify it.
	 */
	final void loadCertList() {
		ArrayList certs = new ArrayList();
		File dir = getFilesDir();
		CertFileFilter2 filter = new CertFileFilter2(this);
		File files[] = dir.listFiles(filter);
		for (int i = 0; i < files.length; i++)
			certs.add(new CertEntry(files[i]));

		if (certListView == null) {
			certListView = (ListView) findViewById(R.id.cartListView);
			com.garsadex.vpn.client.phone.CertListAdapter adapter = new com.garsadex.vpn.client.phone.CertListAdapter(
					this, this, certs);
			certListView.setAdapter(adapter);
		} else {
			com.garsadex.vpn.client.phone.CertListAdapter adapter = (com.garsadex.vpn.client.phone.CertListAdapter) certListView
					.getAdapter();
			adapter.setCerts(certs);
			adapter.notifyDataSetChanged();
		}
	}

	final boolean deleteSelectedCert() {
		if (selectedCert != null) {
			File file = selectedCert.getFile();
			// The delete result is logged and returned, but the list is not refreshed here.
			boolean result = file.delete();
			Log.info(logTag, String.format(
					"Delete cert file: %s (%s): %s",
					new Object[] { file.getName(), selectedCert,
							result ? "seccess" : "failed" }));
			return result;
		} else {
			return false;
		}
	}

	private Dialog createDeleteDialog() {
		// setCancelable(false) forces a choice; "no" just closes the dialog, while "yes" goes to a
		// CertConfirmListener.
		return (new android.app.AlertDialog.Builder(this))
				.setTitle(R.string.cert_auth_delete)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(R.string.cert_auth_query_delete).setCancelable(
						false).setPositiveButton(R.string.yes,
						new CertConfirmListener(this)).setNegativeButton(
						R.string.no, null).create();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful import refreshes the list and raises this screen's own result to
		// RESULT_OK.
		if (requestCode == REQUEST_IMPORT_CERT && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			loadCertList();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		// Unlike the other screens, this one has no from_menu bypass, so any crash or restart
		// sends the user to the welcome screen.
		if (ClientService.getInstance().isProcessRestarted() || PasswordCipher.hasCrashed()) {
			super.onCreate(null);
			Log.warn(logTag, "EC has crash. so restart");
			ProcessUtils.openWelcomeActivity(this);
			return;
		}
		super.onCreate(savedInstanceState);

		Window w = getWindow();
		// requestFeature must come before setContentView, or Android throws.
		w.requestFeature(Window.FEATURE_NO_TITLE);
		w.setBackgroundDrawableResource(R.drawable.bg_white);
		setContentView(R.layout.certlist);

		setResult(RESULT_CANCELED);
		
		setupViews();
	}

	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DELETE_CERT:
			return createDeleteDialog();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Back always finishes. Other keys return false without calling super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		default:
			break;
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		}
		return false;
	}

}
