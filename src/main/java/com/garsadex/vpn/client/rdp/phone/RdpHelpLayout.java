/*
 * Builds a help screen from a Gallery fed by RdpHelpAdapter, with a PageIndicator centred in the
 * layout. Selecting a gallery item moves the indicator. Selecting a position at or past the
 * adapter's guideImages closes the help page of the owning RdpViewActivity. decodeImage loads
 * drawable resources with this layout's context.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garsadex.vpn.client.phone.R;

public class RdpHelpLayout implements AdapterView.OnItemSelectedListener
{
	Context context;
	
	private RdpHelpAdapter galleryAdapter = null;
	
	private Gallery gallery = null;
	
	private PageIndicator dotIndicator;
	
	private LinearLayout rootLayout = null;
	
	public RdpHelpLayout(Context context)
	{
		this.context = context;
		//初始化布局界面
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootLayout = (LinearLayout) inflater.inflate(R.layout.rdp_help, null);
		
		gallery = (Gallery) rootLayout.findViewById(R.id.RdpGallery);
		galleryAdapter = new RdpHelpAdapter(this);
		gallery.setAdapter(galleryAdapter);
		gallery.setOnItemSelectedListener(this);
		
		//加入指示点
		dotIndicator = new PageIndicator(context, galleryAdapter.getCount()-1);
		RelativeLayout mainLayout = (RelativeLayout) rootLayout.findViewById(R.id.RelativeLayout);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		mainLayout.addView(dotIndicator.getRootView(), params);
	}
	
	/** 从资源中解码图像 */
	final Bitmap decodeImage(int drawable) 
	{
		Bitmap image = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		opts.inJustDecodeBounds = false;
		// Images are decoded at full size in ARGB_4444. An OutOfMemoryError is swallowed and null
		// is returned, so callers must accept a null bitmap.
		opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
		try {
			image = BitmapFactory.decodeResource(context.getResources(), drawable, opts);
		} catch (OutOfMemoryError e) {
		}
		return image;
	}
	
	@Override
	public void onItemSelected(AdapterView arg0, View arg1, int position, long arg3) {
		dotIndicator.animateToPage(position);
		// Reaching a position at or past the end of guideImages closes the activity's help
		// page; the context must be an RdpViewActivity.
		if(position >= galleryAdapter.guideImages.length) {
			((RdpViewActivity)context).hideHelpPage();
		}
	}

	@Override
	public void onNothingSelected(AdapterView arg0) {
		//nop
	}
}
