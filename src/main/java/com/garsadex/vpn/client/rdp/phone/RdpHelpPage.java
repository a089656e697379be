/*
 * Builds a guide screen as a ViewPager whose pages are the six pageLayouts. All six are inflated
 * up front in the constructor and handed to RdpHelpPagerAdapter through pageViews. Page changes
 * are reported to RdpHelpPageChangeListener, and a PageIndicator is centred in the dot layout.
 * pageBitmaps starts as five null slots, one for each entry in pageDrawables. reset moves the
 * indicator back to page 0.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garsadex.vpn.client.phone.R;

import java.util.ArrayList;

public class RdpHelpPage
{
	Context context = null;
	
	private LinearLayout rootLayout = null;

	/** 指示点对象 */
	PageIndicator dotIndicator = null;
	
	/** viewpager适配器 */
	private RdpHelpPagerAdapter pagerAdapter;
	
	private ViewPager viewPager;
	
	/** 引导界面视图 */
	ArrayList pageViews = new ArrayList();

	/** 引导页编号 */
	private int pageIndex;
	
	/** 引导页布局 */
	private int[] pageLayouts = {
			R.layout.rdppage1,
			R.layout.rdppage2,
			R.layout.rdppage3,
			R.layout.rdppage4,
			R.layout.rdppage5,
			R.layout.rdppage6
		};
	
	/** 引导页图像资源 */
	int[] pageDrawables = {
		R.drawable.guide_01,
		R.drawable.guide_02,
		R.drawable.guide_03,
		R.drawable.guide_04,
		R.drawable.guide_05
	};
	
	Bitmap[] pageBitmaps = new Bitmap[] {null, null, null, null, null};
	View currentView = null;
	ImageView imageView = null;
	
	public RdpHelpPage(Context context)
	{
		this.context = context;
		//初始化布局界面
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		rootLayout = (LinearLayout) inflater.inflate(R.layout.rdphelppage, null);		
		
		viewPager = (ViewPager) rootLayout.findViewById(R.id.viewpager);
		// The adapter is created before pageViews is filled, but it is set on the pager only after
		// the loop, so the pager first sees all six views.
		pagerAdapter = new RdpHelpPagerAdapter(this);
		
		LayoutInflater pageInflater = LayoutInflater.from(this.context); 
		// pageIndex and currentView are fields used as loop state; after construction pageIndex is
		// 6 and currentView holds the last page inflated.
		for (pageIndex = 0; pageIndex < pageLayouts.length; ++pageIndex) { 
			currentView = pageInflater.inflate(pageLayouts[pageIndex], null); 
			pageViews.add(currentView);
		} 
		
		viewPager.setAdapter(pagerAdapter); 		
		
		//注册页面变化监听
		viewPager.setOnPageChangeListener(new RdpHelpPageChangeListener(this)); 	
		
		//加入指示点
		dotIndicator = new PageIndicator(context, pagerAdapter.getCount()-1);
		RelativeLayout mainLayout = (RelativeLayout) rootLayout.
				findViewById(R.id.dotLayout);		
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
		// Decodes to RGB_565, which has no alpha channel. An OutOfMemoryError is swallowed and
		// null is returned.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		try {
			image = BitmapFactory.decodeResource(context.getResources(), drawable, opts);
		} catch (OutOfMemoryError e) {
		}
		return image;
	}
	
	/** 返回根布局*/
	public View getView()
	{
		return rootLayout;
	}
	
	public void reset() {
		dotIndicator.setCurrentPage(0);
	}
}
