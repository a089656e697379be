/*
 * Click handler in EIMPreviewActivity that selects scale type 0 and labels the preview with the
 * upload text and that scale's label.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

import com.garsadex.vpn.client.phone.R;

class UploadClickListener implements View.OnClickListener {

	final EIMPreviewActivity activity;

	UploadClickListener(EIMPreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		this.activity.selectScaleType(0);
		activity.previewName.setText(activity.getString(R.string.upload) + " : " + activity.getScaleLabel(0));
	}

}
