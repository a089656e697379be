/*
 * Click handler that sets the preview activity's scale type to 1. It then shows the upload string
 * joined by " : " to type 1's label in the preview name.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.view.View;

import com.garsadex.vpn.client.phone.R;

class EimUploadClickListener implements View.OnClickListener
{
	private final EIMPreviewActivity activity;
	
	EimUploadClickListener(EIMPreviewActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.selectScaleType(1);
		activity.previewName.setText(activity.getString(R.string.upload) + " : " + activity.getScaleLabel(1));
	}
}
