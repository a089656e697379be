/*
 * Shows a message in a dialog sized and placed over the owning activity's content area, with a
 * transparent window laid out under the system bars. The constructor inflates the layout. show
 * copies the activity content's size and top offset into the layout parameters before the dialog
 * is created. onCreate then configures the window, attaches the content with those parameters and
 * fills in the message.
 */
package com.garsadex.vpn.client.phone.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;

public class FullScreenDialog extends Dialog {

    private final Activity     activity;
    private final View         contentView;
    private String             message;
    private TextView           messageView;

    /**
     * 一个全屏的对话框，覆盖状态栏和导航栏。标题栏不会覆盖
     */
    public FullScreenDialog(Activity activity, String message) {
        super(activity, R.style.garsadex_TransparentDialog);
        this.activity = activity;
        // Inflating with a null parent leaves the view without layout parameters until show
        // supplies them.
        this.contentView = LayoutInflater.from(this.getContext()).inflate(
                R.layout.full_screen_dialog, null, false);
        this.message = message;
    }

    /**
     * A null or empty message leaves the layout's own text unchanged.
     */
    private void updateMessageText() {
        if (this.message == null || this.message.isEmpty()) {
            return;
        }
        this.messageView.setText(this.message);
    }

    private void configureWindow() {
        this.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        this.getWindow().getAttributes().format = PixelFormat.TRANSPARENT;

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        /* 默认全屏覆盖 */
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT);

        /* 内容布局延伸到系统栏区域 */
        this.getWindow().getDecorView().setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        this.getWindow().setBackgroundDrawable(null);

        // API 19 clears translucent status; API 20 sets translucent status and navigation. API 21
        // and later clear both, make the status bar transparent and add
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, which bar colors need in order to take effect.
        if(android.os.Build.VERSION.SDK_INT == 19) {
            //ignore status bar
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        }else if(android.os.Build.VERSION.SDK_INT == 20){

            int flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            setWindowFlag(flags, true);
        }else if(android.os.Build.VERSION.SDK_INT >= 21){
            //fit status bar
            int flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            setWindowFlag(flags, false);
            this.getWindow().setStatusBarColor(Color.TRANSPARENT);

            int naviColor = getNavigationBarColor();
            if(naviColor != Color.TRANSPARENT){
                this.getWindow().setNavigationBarColor(naviColor);
            }

            flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
            this.getWindow().addFlags(flags);

        }
        setWindowFlag(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, true);
    }

    private void findMessageView() {
        this.messageView = (TextView) this.findViewById(R.id.tv_message);
    }

    private int getNavigationBarColor(){
        return Color.TRANSPARENT;
    }


    /**
     * Adds fullscreen and stable-layout flags to the decor view's existing flags instead of
     * replacing them.
     */
    private void setImmersiveFlags(){
         ViewGroup decorView = (ViewGroup) this.getWindow().getDecorView();
        int uiFlags = decorView.getSystemUiVisibility();

        uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        this.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    public void checkSdkVersion(){
        int version = android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Reads the window attributes, sets or clears the given bits and writes them back; other flags
     * are kept.
     */
    public void setWindowFlag(int flag, boolean on) {
        WindowManager.LayoutParams params = getWindow().getAttributes();

        if (on) {
            params.flags |= flag;
        } else {
            params.flags &= ~flag;
        }

        getWindow().setAttributes(params);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a window nothing is configured and no content is set.
        if (this.getWindow() == null) {
            return;
        }
        this.configureWindow();

        this.setImmersiveFlags();

        checkSdkVersion();


        /* 设置内容视图 */
        ViewGroup.LayoutParams contentParams = this.contentView.getLayoutParams();
        // After show has run, the content view has parameters matching the activity's content
        // area, and they are used here.
        if (contentParams != null) {
            this.setContentView(this.contentView, contentParams);
        } else {
            this.setContentView(this.contentView);
        }

        this.findMessageView();
        this.updateMessageText();
    }

    /**
     * The immersive flags are reapplied on every focus change.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        this.setImmersiveFlags();

        checkSdkVersion();
    }

    /**
     * Dialog.show creates the dialog (running onCreate) on its first call, so the layout
     * parameters must be set before super.show. With no activity, the dialog is never shown.
     */
    @Override
    public void show() {
        if (this.activity == null) {
            return;
        }

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.contentView.getLayoutParams();
        ViewGroup actContainer = (ViewGroup) this.activity.getWindow().getDecorView();
        View actContentView = actContainer.getChildAt(0);

        /* 如果没有实例化布局参数，则使用相同的参数实例化后设置给内容视图 */
        if (layoutParams == null) {
            layoutParams = new ViewGroup.MarginLayoutParams(actContentView.getWidth(),
                    actContentView.getHeight());
        } else {
            layoutParams.width = actContentView.getWidth();
            layoutParams.height = actContentView.getHeight();
        }
        layoutParams.leftMargin = 0;
        // The top margin equals the activity content's top offset, so the dialog starts where the
        // content starts and leaves anything above it uncovered.
        layoutParams.topMargin = actContentView.getTop();
        this.contentView.setLayoutParams(layoutParams);

        super.show();
    }
}
