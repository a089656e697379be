/*
 * Previews one image picked from the camera or gallery, lets the user choose an upload size, and
 * sends the file over the session's eimVChannel while showing progress. onCreate calls initViews,
 * which binds the views, looks up the RdpSession from the "sessionID" extra and registers a
 * handler under id 1. It then calls loadImage, which resolves the file path, decodes a
 * screen-sized bitmap rotated by EXIF and settles scaleType. applyScaleLimit computes middleScale
 * and smallScale, which the popup labels and the progress text read, and the chosen scaleType is
 * kept in the "scale_type" config. When the user leaves without uploading, the code cancels the
 * task by taskId and then exits through closePreview.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.SvpnActivity;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.rdp.session.RdpSession;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.io.File;
import java.io.IOException;

public class EIMPreviewActivity extends SvpnActivity implements OnClickListener {
    final static String TAG = "EIMPreviewActivity";
    ImageView previewIcon = null;
    private ImageView previewBack = null;
    Button uploadButton = null;
    Button cancelButton = null;
    private ImageView previewImage = null;
    private Uri photoUri;
    private Bitmap bitmap;
    private File imageFile;
    private int startType = 0;
    PopupWindow scalePopup = null;
    private View popupView = null;
    private LinearLayout scaleRawLayout = null;
    private LinearLayout scaleMiddleLayout = null;
    private LinearLayout scaleSmallLayout = null;
    private LinearLayout scaleCancelLayout = null;
    private TextView scaleRawName = null;
    private TextView scaleMiddleName = null;
    private TextView scaleSmallName = null;
    TextView previewName = null;
    RdpSession session = null;
    int taskId = 0;
    RelativeLayout progressLayout = null;
    ProgressBar progressBar = null;
    private TextView progressValue = null;
    private int scaleType = 0;
    private final int noneState = -1;
    private final int rawState = 0;
    private final int middleState = 1;
    private final int smallState = 2;
    /**
     * Indexed by scale state: rawState 0, middleState 1 and smallState 2 each pick the check view
     * at that position.
     */
    private int scaleCheckIds[] = {
            R.id.scale_raw_check, R.id.scale_middle_check, R.id.scale_small_check };
    private final int maxProgress = 100;
    private final int defaultStartType = 0;
    private Dialog dialog = null;
    /**
     * Ratio from 0 to 1 that applyScaleLimit sets so that the longer side of the image becomes
     * 1024 pixels; it stays 1.0 when that option is hidden.
     */
    private float middleScale = 1.0f;
    /**
     * Same as middleScale, but with an 800 pixel limit for the longer side.
     */
    private float smallScale = 1.0f;
    /**
     * Raw pixel size read from the file's bounds before any EXIF rotation, so labels show the
     * stored orientation.
     */
    private int imageHeight = 0;
    private int imageWidth = 0;
    /**
     * Set only when no "scale_type" config existed at start, so the size popup opens once on first
     * focus.
     */
    private boolean firstShow = false;
    
    // Applies the chosen scale type and stores it in the config
    void selectScaleType(int scaleType) {
        // The popup is dismissed even when the choice does not change, so tapping the current
        // option still closes it.
        if (null != scalePopup && scalePopup.isShowing()) {
            scalePopup.dismiss();
        }
        
        if(scaleType == this.scaleType) {
            return;
        }
        this.scaleType = scaleType;
        // updateScaleChecks reads popupView, so this needs showScalePopup to have inflated it
        // first.
        updateScaleChecks();
        EsUtil.putConfig(this,"scale_type",this.scaleType);
    }
    
    private void loadImage(Uri uri) {
        Cursor cursor = managedQuery(uri, new String[] {
            MediaStore.Images.Media.DATA
        }, null, null, null);
        // An empty or missing cursor row means the picked item can't be found; the pending task is
        // cancelled before the activity closes so it is not left open.
        if (null == cursor || !cursor.moveToFirst()) {
            if (null != session) {
                session.getClient().getChannels().eimVChannel.cancelTask((short) taskId);
            }
            Toast.makeText(this, R.string.read_file_error, Toast.LENGTH_SHORT).show();
            closePreview();
            return;
        }
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String img_path = cursor.getString(column_index);
        // An empty data column is reported with the file_remote message rather than the read
        // error.
        if (null == img_path || img_path.equals("")) {
            if (null != session) {
                session.getClient().getChannels().eimVChannel.cancelTask((short) taskId);
            }
            Toast.makeText(this, R.string.file_remote, Toast.LENGTH_SHORT).show();
            closePreview();
            return;
        }
        
        imageFile = new File(img_path);
        if (!imageFile.exists() || !imageFile.canRead()) {
            if (null != session) {
                session.getClient().getChannels().eimVChannel.cancelTask((short) taskId);
            }
            Toast.makeText(this, R.string.read_file_error, Toast.LENGTH_SHORT).show();
            closePreview();
            return;
        }
        Log.info(TAG, "img_path=" + img_path);
        // Frees the previous bitmap before decoding, since a retake or re-pick calls this method
        // again on the same activity.
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
            System.gc();
        }
        Options options = new Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels; the bitmap
        // it returns is replaced below.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        bitmap = BitmapFactory.decodeFile(img_path, options);
        imageHeight = options.outHeight;
        imageWidth = options.outWidth;
        Display currentDisplay = getWindowManager().getDefaultDisplay();
        
        options.inJustDecodeBounds = false;
        // Ratios are rounded up so the decoded image fits the display. For example, a 2000x4000
        // image on a 1080x1920 display gives hRatio ceil(2.08)=3 and wRatio ceil(1.85)=2, so
        // inSampleSize becomes 3.
        int hRatio = (int) Math.ceil(options.outHeight / (float) currentDisplay.getHeight());
        int wRatio = (int) Math.ceil(options.outWidth / (float) currentDisplay.getWidth());
        if (hRatio > 1 || wRatio > 1) {
            if (hRatio > wRatio) {
                options.inSampleSize = hRatio;
            } else {
                options.inSampleSize = wRatio;
            }
        }
        
        // Retry with a larger sample size while decoding fails
        int tryNum = 1;
        // A null result doubles the sample size and counts a try, so there are at most five
        // decodes that fail without an exception. An OutOfMemoryError doubles the sample size
        // without counting a try.
        while (true) {
            try {
                bitmap = BitmapFactory.decodeFile(img_path, options);
                if (bitmap != null || tryNum > 4) {
                    break;
                }
                tryNum++;
                options.inSampleSize *= 2;
            } catch (OutOfMemoryError e) {
                options.inSampleSize *= 2;
            }
        }
        
        // If every decode failed, no preview is set, but the scale type and label below are still
        // worked out from the file.
        if (bitmap != null) {
            int exifRotation = getExifRotation(img_path);
            
            Matrix m = new Matrix();
            // Rotates about the bitmap's centre; createBitmap with filtering returns the rotated
            // copy, which becomes the shown bitmap.
            m.setRotate(exifRotation, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            previewImage.setImageBitmap(bitmap);
        }
        
        // Files of 4194304 bytes or more are always sent raw, because applyScaleLimit hides the
        // middle and small options for them.
        if (imageFile.length() >= 4194304L) {
            scaleType = rawState;
        } else {
            scaleType = EsUtil.getConfig(EIMPreviewActivity.this,"scale_type",noneState);
            if (scaleType == noneState) {
                scaleType = middleState;
            }
        }
        
        // This call may reset scaleType to raw when the image is already no larger than the
        // option's limit, so the label below uses the updated value.
        applyScaleLimit(scaleType);
        previewName.setText(getString(R.string.upload) + " : " + getScaleLabel(scaleType));
    }
    
    private void initViews() {
        previewName = (TextView) findViewById(R.id.preview_name);
        previewIcon = (ImageView) findViewById(R.id.preview_icon);
        previewBack = (ImageView) findViewById(R.id.preview_back);
        uploadButton = (Button) findViewById(R.id.preview_upload);
        previewImage = (ImageView) findViewById(R.id.preview_image);
        cancelButton = (Button) findViewById(R.id.preview_cancel);
        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) findViewById(R.id.eim_progressBar);
        progressValue = (TextView) findViewById(R.id.eim_progress_value);
        
        previewIcon.setOnClickListener(this);
        previewBack.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        
        // The caller must supply both extras; taskId is later cast to short for every channel
        // call.
        Bundle bundle = getIntent().getExtras();
        long sessionID = bundle.getLong("sessionID");
        session = RdpSessionManager.getInstance().getSession(sessionID);
        taskId = bundle.getInt("TASK_ID");
        if (null == session) {
            Toast.makeText(this, R.string.disconnect, Toast.LENGTH_SHORT).show();
            closePreview();
            return;
        }
        
        // The same id 1 is used by removeHandler in closePreview and onDestroy.
        session.addHandler(1, handler);
    }
    
    /**
     * EimPreviewHandler receives this activity; it is the handler that initViews registers on the
     * session.
     */
    private Handler handler = new EimPreviewHandler(this);
    
    private void showDisconnectedDialog() {
        // Kept in a local variable instead of the dialog field, so showUploadFailed does not
        // dismiss this dialog.
        Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.eim_disconnect_title)
                .setMessage(R.string.eim_disconnect_info)
                .setPositiveButton(R.string.ok, new PreviewDialogClickListener(this)).show();
        // 此处setCancelable、setCanceledOnTouchOutside 必须设置为false 作用是：点击取消按钮或窗口以外不关闭
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }
    
    final void updateProgress(int progress) {
        Log.debug("test", "progress=" + progress);
        // Updates are ignored unless the progress panel is visible, meaning an upload was started
        // from onClick. Values above 100 are dropped.
        if (View.VISIBLE == progressLayout.getVisibility()) {
            if (progress > maxProgress) {
                return;
            }
            progressBar.setProgress(progress);
            // The total is the file length times the linear scale. For example, 2,000,000 bytes at
            // middleScale 0.256 gives sendSize 512,000, and progress 50 gives curSize 256,000.
            long sendSize = imageFile.length();
            if (scaleType == middleState) {
                sendSize = (long) (sendSize * middleScale);
            } else if (scaleType == smallState) {
                sendSize = (long) (sendSize * smallScale);
            }
            
            long curSize = (long) (progress * sendSize) / 100;
            progressValue.setText(getString(R.string.uploading_file) + "\n(" + progress + "%, "
                    + EsUtil.convertUnit(this, curSize) + "/"
                    + EsUtil.convertUnit(this, sendSize) + ")");
        }
    }
    
    final void setUploadState(int state) {
        // State 0 marks a cancel in progress, 1 an upload that has started, and 2 the end of the
        // upload, which also closes the activity. Other values change nothing.
        if (state == 0) {
            cancelButton.setEnabled(false);
        } else if (state == 1) {
            uploadButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            previewIcon.setEnabled(false);
            previewBack.setEnabled(false);
            cancelButton.setEnabled(true);
        } else if (state == 2) {
            uploadButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            previewIcon.setEnabled(true);
            previewBack.setEnabled(true);
            closePreview();
        }
    }
    
    private void updateScaleChecks() {
        // The check-view index equals the scale state (raw 0, middle 1, small 2). noneState (-1)
        // leaves every check hidden. popupView must already be inflated by showScalePopup.
        for (int i = 0; i < scaleCheckIds.length; ++i) {
            if (i == scaleType) {
                popupView.findViewById(scaleCheckIds[i]).setVisibility(View.VISIBLE);
            } else {
                popupView.findViewById(scaleCheckIds[i]).setVisibility(View.INVISIBLE);
            }
        }
    }
    
    final void showUploadFailed(int msg_res_id) {
        // Only one failure dialog is kept in the field, so any earlier one is dismissed before a
        // new one is shown.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        
        dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_failed)
                .setMessage(msg_res_id)
                .setPositiveButton(R.string.ok, new PreviewConfirmDialogListener(this)).show();
        // 此处setCancelable、setCanceledOnTouchOutside 必须设置为false 作用是：点击取消按钮或窗口以外不关闭
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }
    
    /** 启动拍照 */
    private Intent createCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The MediaStore row is inserted before the camera starts so that its URI can be passed as
        // EXTRA_OUTPUT. photoUri keeps the URI for onActivityResult, which deletes the row if the
        // capture is cancelled.
        ContentValues values = new ContentValues(2);
        values.put(Images.Media.DISPLAY_NAME, EsUtil.generatePhotoFileName());
        values.put(Images.Media.MIME_TYPE, "image/jpeg");
        
        photoUri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        
        EsUtil.getSystemIntent(this, intent);
        
        return intent;
    }
    
    final String getScaleLabel(int scaleType) {
        StringBuilder middle = new StringBuilder();
        long scaleLength = 0l;
        // Returns an empty label when the file is gone, so the popup rows then show no text.
        if (!imageFile.exists()) {
            return "";
        }
        switch (scaleType) {
            case 0:
                scaleLength = imageFile.length();
                middle.append("");
                middle.append(getString(R.string.raw_size));
                middle.append("(");
                middle.append(imageWidth);
                middle.append("x");
                middle.append(imageHeight);
                middle.append(", ");
                break;
            
            case 1:
                middle.append("");
                middle.append(getString(R.string.middle_size));
                middle.append("(");
                middle.append((int) (imageWidth * middleScale));
                middle.append("x");
                middle.append((int) (imageHeight * middleScale));
                middle.append(", ");
                // The estimate scales the file length by the square of the ratio and then halves
                // it. For example, 2,000,000 bytes at 0.256 gives 2,000,000 × 0.065536 × 0.5 =
                // 65,536 bytes.
                scaleLength = (long) (imageFile.length() * middleScale * middleScale * 0.5f);
                break;
            case 2:
                middle.append("");
                middle.append(getString(R.string.small_size));
                middle.append("(");
                middle.append((int) (imageWidth * smallScale));
                middle.append("x");
                middle.append((int) (imageHeight * smallScale));
                middle.append(", ");
                scaleLength = (long) (imageFile.length() * smallScale * smallScale * 0.5f);
                break;
            default:
                // An unknown scale type returns an empty string and gets no size suffix.
                return middle.toString();
        }
        middle.append(EsUtil.convertUnit(this, scaleLength));
        middle.append(")");
        return middle.toString();
    }
    
    /**
     * Returns the visibility for the option's popup row and sets middleScale or smallScale as a
     * side effect. If the image is already within the limit and that option is the current
     * scaleType, it also switches scaleType to raw and stores that choice.
     */
    private int applyScaleLimit(int scaleType) {
        boolean isLimit = imageFile.length() < 4194304L;
        if (scaleType == rawState) {
            return View.VISIBLE;
        }
        
        // Files at or above the size limit fall through to the last branch, so their middle and
        // small options are hidden.
        if (isLimit && scaleType == middleState) {
            int maxScale = 1024;
            middleScale = 1.0f;
            // Only the longer side is compared with the limit; a square image goes to the width
            // branch. A 3000x4000 image gives middleScale 1024/4000 = 0.256, shown as 768x1024.
            if (imageHeight > imageWidth) {
                if (imageHeight > maxScale) {
                    middleScale = (float) maxScale / imageHeight;
                    return View.VISIBLE;
                } else {
                    if (this.scaleType == middleState) {
                        this.scaleType = rawState;
                        EsUtil.putConfig(this,"scale_type",this.scaleType);
                    }
                    return View.GONE;
                }
            }
            
            if (imageWidth > maxScale) {
                middleScale = (float) maxScale / imageWidth;
                return View.VISIBLE;
            } else {
                if (this.scaleType == middleState) {
                    this.scaleType = rawState;
                    EsUtil.putConfig(this,"scale_type",this.scaleType);
                }
                return View.GONE;
            }
        } else if (isLimit && scaleType == smallState) {
            int maxScale = 800;
            smallScale = 1.0f;
            // With an 800 pixel limit, the same 3000x4000 image gets smallScale 0.2 and is shown
            // as 600x800.
            if (imageHeight > imageWidth) {
                
                if (imageHeight > maxScale) {
                    smallScale = (float) maxScale / imageHeight;
                    return View.VISIBLE;
                } else {
                    if (this.scaleType == smallState) {
                        this.scaleType = rawState;
                        EsUtil.putConfig(this,"scale_type",this.scaleType);
                    }
                    return View.GONE;
                }
            } else {
                if (imageWidth > maxScale) {
                    smallScale = (float) maxScale / imageWidth;
                    return View.VISIBLE;
                } else {
                    if (this.scaleType == smallState) {
                        this.scaleType = rawState;
                        EsUtil.putConfig(this,"scale_type",this.scaleType);
                    }
                }
                return View.GONE;
            }
        } else {
            return View.GONE;
        }
    }
    
    /** 启动图库 */
    private Intent createGalleryIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        
        EsUtil.getSystemIntent(this, intent);
        
        return intent;
    }
    
    /**
     * This is the common exit path. It unregisters the handler under the same id 1 used in
     * initViews, dismisses the popup and finishes.
     */
    final void closePreview() {
        Log.info(TAG, "recycle");
        
        if (session != null) {
            session.removeHandler(1, handler);
        }
        
        if (scalePopup != null && scalePopup.isShowing()) {
            Log.info(TAG, "dissmiss");
            scalePopup.dismiss();
        }
        
        finish();
    }
    
    /**
     * Only the three rotation tags map to degrees. Normal, flipped, transposed or unknown
     * orientations, and any IOException, give 0, so the image is shown unrotated.
     */
    public int getExifRotation(String filepath) {
        int degree = 0;
        try {
            ExifInterface exif = new ExifInterface(filepath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                case 0:
                case 1:
                case 2:
                case 4:
                case 5:
                case 7:
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }
    
    protected void showScalePopup() {
        // 已经在显示了不应该重复显示
        if (null != scalePopup && scalePopup.isShowing()) {
            return;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        popupView = layoutInflater.inflate(R.layout.es_popwindow_preview, null);
        scaleRawLayout = (LinearLayout) popupView.findViewById(R.id.scale_raw);
        scaleMiddleLayout = (LinearLayout) popupView.findViewById(R.id.scale_middle);
        scaleSmallLayout = (LinearLayout) popupView.findViewById(R.id.scale_small);
        scaleCancelLayout = (LinearLayout) popupView.findViewById(R.id.scale_cancel);
        scaleRawName = (TextView) popupView.findViewById(R.id.scale_raw_name);
        scaleMiddleName = (TextView) popupView.findViewById(R.id.scale_middle_name);
        scaleSmallName = (TextView) popupView.findViewById(R.id.scale_small_name);
        // Each hidden option takes 0.2 off the multiplier. With both hidden and a preview 1600
        // pixels tall, the popup height is 0.6 × 0.75 × 1600 = 720.
        float popWindowMutipe = 1.0f;
        // These calls also refresh middleScale and smallScale, which the labels built below depend
        // on. They can also reset scaleType to raw before updateScaleChecks runs.
        if (applyScaleLimit(middleState) == View.GONE) {
            popWindowMutipe -= 0.2f;
        }
        
        if (applyScaleLimit(smallState) == View.GONE) {
            popWindowMutipe -= 0.2f;
        }
        // Sized from previewImage, so the image view needs to be laid out first; the first-time
        // call comes from onWindowFocusChanged.
        scalePopup = new PopupWindow(popupView, previewImage.getWidth(),
                (int) (popWindowMutipe * 0.75f * previewImage.getHeight()), true);
        // A non-null background drawable is set together with outside-touchable, so the popup can
        // close when the user touches outside it.
        scalePopup.setBackgroundDrawable(new ColorDrawable(0));
        scalePopup.setOutsideTouchable(true);
        scalePopup.setFocusable(true);
        
        scalePopup.setContentView(popupView);
        scalePopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
        
        scaleMiddleLayout.setVisibility(applyScaleLimit(middleState));
        scaleSmallLayout.setVisibility(applyScaleLimit(smallState));
        scaleRawName.setText(getScaleLabel(rawState));
        scaleMiddleName.setText(getScaleLabel(middleState));
        scaleSmallName.setText(getScaleLabel(smallState));
        popupView.findViewById(R.id.scale_middle_grap).setVisibility(
                applyScaleLimit(middleState));
        popupView.findViewById(R.id.scale_small_grap).setVisibility(
                applyScaleLimit(smallState));
        
        /** 初始化监听器*/
        scaleRawLayout.setOnClickListener(new UploadClickListener(this)); 
        // Each row's listener class receives this activity; which scale each one selects is set in
        // those classes.
        scaleMiddleLayout.setOnClickListener(new EimUploadClickListener(this));    
        scaleSmallLayout.setOnClickListener(new EimDownloadClickListener(this));
        scaleCancelLayout.setOnClickListener(new DismissPreviewDialogListener(this));
        
        updateScaleChecks();
    }
    
    @Override
    public void onLogoutCleanup() {
        closePreview();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that arrives after the activity has started finishing is ignored.
        if(isFinishing()) {
            return;
        }
        
        Uri uri = null;
        // request code 5: camera capture, 6: gallery pick
        if (resultCode == RESULT_OK && requestCode == 5) {
            uri = photoUri;
        } else if (resultCode == RESULT_OK && requestCode == 6) {
            uri = data.getData();
        } else {
            // A cancelled or failed capture leaves an empty MediaStore row from
            // createCameraIntent, which is deleted here. After that, the task is cancelled and the
            // preview closes.
            if (requestCode == 5 && null != photoUri) {
                getContentResolver().delete(photoUri, null, null);
            }
            if (null != session) {
                session.getClient().getChannels().eimVChannel.cancelTask((short) taskId);
            }
            closePreview();
            return;
        }
        // A new pick reloads into the same activity, so the scale type and its limits are worked
        // out again for the new file.
        loadImage(uri);
    }
    
    @Override
    public void onBackPressed() {
        // Back is ignored while an upload is in progress; the user has to press cancel instead.
        if (View.VISIBLE == progressLayout.getVisibility()) {
            return;
        }
        if (null != session) {
            session.getClient().getChannels().eimVChannel.cancelTask((short) taskId);
        }
        closePreview();
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View src) {
        int id = src.getId();
        switch (id) {
            case R.id.preview_icon:
                showScalePopup();
                break;
            case R.id.preview_back:
                Intent intent = null;
                int requestCode = 0;
                // The preview_back view retakes or re-picks the image according to start_type, and
                // reuses request codes 5 and 6 so onActivityResult handles the new result. Any
                // other start type just closes.
                if (startType == 5) {
                    intent = createCameraIntent();
                    requestCode = 5;
                } else if (startType == 6) {
                    requestCode = 6;
                    intent = createGalleryIntent();
                } else {
                    closePreview();
                    break;
                }
                
                startActivityForResult(intent, requestCode);
                break;
            case R.id.preview_upload:
                // An upload starts only while the channel reports it is connected; otherwise a
                // dialog that can't be cancelled is shown. After sendFile, the progress panel
                // becomes visible so that updateProgress accepts updates.
                if (null != session && !session.getClient().getChannels().eimVChannel.isDisconnected()) {
                    session.getClient().getChannels().eimVChannel.sendFile(imageFile.getPath(), (short) taskId, scaleType);
                    progressLayout.setVisibility(View.VISIBLE);
                    updateProgress(0);
                    setUploadState(1);
                } else {
                    Log.info(TAG, "eim network disconnect.");
                    showDisconnectedDialog();
                }
                break;
            case R.id.preview_cancel:
                // Disables cancel so it can't be pressed twice, then cancels the task on the
                // channel. The activity stays open.
                setUploadState(0);
                progressValue.setText(R.string.trans_canceling);
                if (null != session) {
                    session.getClient().getChannels().eimVChannel.cancelTask((short) taskId);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // photoUri is restored here because the camera result brings no data, so the restored
        // value is all onActivityResult has to find the captured photo.
        if (null != savedInstanceState) {
            photoUri = savedInstanceState.getParcelable("photo_uri");
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.es_preview);
        initViews();
        
        // A missing config means first use: middle is used as the default and the popup is shown
        // once on focus. loadImage below may still override this choice.
        scaleType = EsUtil.getConfig(this,"scale_type",noneState);
        if(scaleType == noneState) {
            scaleType = middleState;
            firstShow = true;
        }
        
        if (getIntent().getData() != null) {
            loadImage(getIntent().getData());
            // 启动类型
            startType = getIntent().getIntExtra("start_type",
                    defaultStartType);
        } else {
            // Without an image URI in the intent there is nothing to preview, so the activity
            // closes at once.
            closePreview();
        }
    }
    
    @Override
    protected void onDestroy() {
        // progressBar is bound in initViews, so this relies on onCreate having reached it.
        Log.info(TAG, "onDestroy =" + progressBar.getProgress());
        
        if (null != previewImage) {
            previewImage.destroyDrawingCache();
            previewImage = null;
        }
        // The bitmap decoded by loadImage is recycled here. The handler is removed as well, in
        // case the activity is destroyed without closePreview.
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (session != null) {
            session.removeHandler(1, handler);
        }
        super.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo_uri", photoUri);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
       super.onWindowFocusChanged(hasFocus);
       // The focus callback runs after layout, so showScalePopup gets nonzero preview sizes.
       // Storing middleState afterwards means later launches start with middle and skip this
       // automatic popup.
       if(hasFocus && firstShow) {
           firstShow = false;
           showScalePopup();
           EsUtil.putConfig(this,"scale_type",middleState);
       }
    }
    
}
