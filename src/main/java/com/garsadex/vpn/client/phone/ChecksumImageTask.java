/*
 * Loads the verification image in the background and switches one view between three states:
 * progress while loading, the image on success, and the error image on a null result or a cancel.
 * onPreExecute, onPostExecute and onCancelled run on the UI thread and set the visibility of all
 * three views each time, so only one of them shows.
 */
package com.garsadex.vpn.client.phone;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

// 验证图片下载线程类
class ChecksumImageTask extends AsyncTask<Void, Integer, Drawable>
{   
    private ImageView errorImage;
    private ImageView checksumImage;
    private View progressBar;
    
    /**
     * The passed view must contain the checksum progress, error and image ids; these lookups run
     * here, on the calling thread.
     */
    public ChecksumImageTask(View view)
    {
        this.progressBar = view.findViewById(R.id.checksum_progress);
        this.errorImage = (ImageView)view.findViewById(R.id.checksum_imgError);
        this.checksumImage = (ImageView)view.findViewById(R.id.checksum_imgChecksum);
    }
    
    protected Drawable loadDrawable(Void ...params)
    {
        // 下载验证图片
        com.garsadex.vpn.client.service.auth.ChecksumDrawableSource loader = new com.garsadex.vpn.client.service.auth.ChecksumDrawableSource();
        Drawable drawable = loader.loadChecksumImage();
        
        return drawable;
    }
    
    protected void showDrawable(Drawable drawable)
    {
        // A null result means the image could not be loaded.
        if (null == drawable)
        {
            // 下载图片失败时，显示错误提示图
            this.progressBar.setVisibility(View.GONE);
            this.errorImage.setVisibility(View.VISIBLE);
            this.checksumImage.setVisibility(View.GONE);
        }
        else
        {
            // 下载图片成功时，显示验证码图片
            this.progressBar.setVisibility(View.GONE);
            this.errorImage.setVisibility(View.GONE);
            this.checksumImage.setVisibility(View.VISIBLE);
            this.checksumImage.setImageDrawable(drawable);
            // The tag records when this image was shown, in milliseconds since the epoch.
            this.checksumImage.setTag(System.currentTimeMillis());
        }
    }
    
    @Override
    protected Drawable doInBackground(Void ...params)
    {
        return this.loadDrawable(params);
    }
    
    @Override
    protected void onCancelled()
    {
        // A cancelled load shows the error image, the same as a failed one.
        this.progressBar.setVisibility(View.GONE);
        this.errorImage.setVisibility(View.VISIBLE);
        this.checksumImage.setVisibility(View.GONE);
    }
    
    @Override
    protected void onPostExecute(Drawable result)
    {
        this.showDrawable(result);
    }
    
    @Override
    protected void onPreExecute()
    {
        this.progressBar.setVisibility(View.VISIBLE);
        this.errorImage.setVisibility(View.GONE);
        this.checksumImage.setVisibility(View.GONE);
    }
    
}
