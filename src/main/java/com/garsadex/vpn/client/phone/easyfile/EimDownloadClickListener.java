/*
 * Click handler that sets the preview activity's scale type to 2. It then relabels the preview
 * name with the upload string, " : " and type 2's label.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

import com.garsadex.vpn.client.phone.R;

class EimDownloadClickListener implements View.OnClickListener
{
	private final EIMPreviewActivity activity;
	
	EimDownloadClickListener(EIMPreviewActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		// The label is built after selectScaleType, and getScaleLabel is passed the same value 2.
		activity.selectScaleType(2);
		activity.previewName.setText(activity.getString(R.string.upload) + " : " + activity.getScaleLabel(2));
	}
}
