/*
 * Full-screen activity that shows one remote desktop session from RdpSessionManager at a time. It
 * puts the session's view and cursor view into an inflated frame and stacks a toolbar, scroller
 * panels, key panels, a program list and a help page over them in one RelativeLayout.
 * handleSessionEvent takes int event codes and uses their top four bits to show the remote view,
 * start a ReconnectionTimer or open a failure dialog, sharing one progress dialog. Orientation
 * changes go through switchOrientation, and applyScreenOrientation maps the session's landscape
 * and auto-rotate flags onto the requested orientation. onResume attaches the message handler and
 * activates the session, onPause undoes both, and switchSession repeats that hand-over for another
 * session. Camera and album picks tie a task id to an activity result, which is forwarded to
 * EIMPreviewActivity or cancelled on the session's eimVChannel.
 */
package com.garsadex.vpn.client.rdp.phone;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.SvpnActivity;
import com.garsadex.vpn.client.phone.easyfile.EIMPreviewActivity;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.rdp.session.InputWatcher;
import com.garsadex.vpn.client.rdp.session.RdpSession;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.rdp.proto.CursorInfo;
import com.garsadex.vpn.rdp.proto.RdpProgramInfo;
import com.garsadex.vpn.rdp.util.DensityUtils;
import com.garsadex.vpn.rdp.util.view.LightImageView;
import com.garsadex.vpn.rdp.util.view.OnViewSizeChangedListener;
import com.garsadex.vpn.rdp.util.view.SizeChangeRelativeLayout;

import java.util.Collection;
import java.util.Iterator;

public class RdpViewActivity extends SvpnActivity implements OnViewSizeChangedListener {

	private static final String TAG = "RdpViewActivity";
	
	/**
	 * Created in onCreate as an RdpMessageHandler. It is registered on the session with
	 * addHandler(1, ...) only between onResume and onPause, and postDelayedRedraw queues its
	 * redraw messages on it.
	 */
	Handler handler = null;
	/**
	 * The session on screen. switchSession can replace it and every method reads the current one,
	 * so nothing should cache it across a switch.
	 */
	RdpSession session = null;
	/**
	 * Non-null only while a reconnect is scheduled. startReconnect does nothing while it is set,
	 * and cancelReconnectTimer clears it.
	 */
	ReconnectionTimer reconnectTimer = null;
	
	RelativeLayout rootLayout = null;
	/**
	 * MediaStore row created by startCamera for the camera to write into. It is kept in the saved
	 * instance state so the result can still find it if the activity is recreated while the camera
	 * runs.
	 */
	private Uri pendingPhotoUri;
	/**
	 * Frame inflated from rdp_frame_layout that holds the session view, the cursor layer, the
	 * light view and the disconnect image. releaseRemoteView and closeSession empty it.
	 */
	private FrameLayout inflatedLayout = null;
	private FrameLayout rdpContainer = null;
	private FrameLayout cursorContainer = null;
	
	private EditText inputEditText = null;
	private InputWatcher inputWatcher = null;

	LightImageView lightView = null;
	private ImageView disconnectImage = null;
	private RdpHelpPage helpPage = null;
	
	/**
	 * Key bar that moves between rootLayout and the Fn or combo keyboard containers.
	 * removeFromParent is called before each re-add because an Android view may have only one
	 * parent.
	 */
	private KeyboardToolBar keyboardPanel = null;
	
	RdpViewWinToolBar toolBar = null;
	
	private RdpScrollerView sidePanel = null;
	RdpScrollerView bottomPanel = null;
	
	private FnKeyboard fnKeyboard = null;
	private ComboKeyboard comboKeyboard = null;
	ProgramListLayout programList = null;
	
	/**
	 * One spinner dialog shared by reconnect and orientation-switch progress.
	 * dismissProgressDialog nulls it, so the next show builds a fresh one.
	 */
	private ProgressDialog sessionProgressDialog = null;
	AlertDialog disconnectDialog = null;
	AlertDialog errorDialog = null;
	private AlertDialog orientDialog = null;
	private AlertDialog menuDialog = null;
	
	// flag to indicate app first visit time or not
    private boolean firstVisit = false;
    
    /**
     * Id read from the launching intent and passed to EIMPreviewActivity with each picked image.
     */
    private long sessionId = 0;
	/**
	 * Task id of the pending camera or album request. It is recorded only after
	 * startActivityForResult returned without throwing, and onActivityResult forwards or cancels
	 * it.
	 */
	private int taskId = 0;
	
	private void initProgramListLayout() {
		programList = new ProgramListLayout(this);
	}
	
	/**
	 * Needs initRdpView to have run first, because the field lives in inflatedLayout. The watcher
	 * receives both the text changes and the key events of the hidden field and sends them to the
	 * session view.
	 */
	@SuppressLint("InlinedApi") private void initInputEditText() {
		inputEditText = (EditText) inflatedLayout.findViewById(R.id.EditText);
		inputWatcher = new InputWatcher(this, session.getView());
		inputEditText.addTextChangedListener(inputWatcher);
		inputEditText.setOnKeyListener(inputWatcher);
		// IME_FLAG_NO_FULLSCREEN
		int imeOptions = inputEditText.getImeOptions();
		imeOptions |= 0x2000000;
        inputEditText.setImeOptions(imeOptions);
	}
	
	/**
	 * A missing key defaults to the current time, so the first call finds a value that is not
	 * earlier, writes the time and returns true. Later calls find an earlier stored time and
	 * return false. If the clock is set back below the stored time, the method writes again and
	 * returns true.
	 */
	private boolean checkFirstVisit()
	{
	    long currentTime = System.currentTimeMillis();
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    long startUpTime = settings.getLong("visit_rc_time_key", currentTime);
	    if (startUpTime < currentTime)
	    {
	        return false;
	    }
	    
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putLong("visit_rc_time_key", currentTime);
	    editor.commit();
	    
	    return true;
	}
	
	/**
	 * Toggles the input method, then forces it visible over rootLayout. hideSoftKeyboard closes it
	 * through the window token of the same layout.
	 */
	private void showSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
    	imm.showSoftInput(rootLayout, InputMethodManager.SHOW_FORCED);
	}
	
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Used by onPrepareLogout when neither the Fn nor the combo keyboard is open. Unlike
	 * setKeyboardShown(true), it asks the input method with the SHOW_FORCED and SHOW_IMPLICIT
	 * flags.
	 */
	private void showKeyboardPanel() {
		// first layer: keyboard panel
		animateBottomPanel(false, toolBar.getVisibleHeight(), false);
		toolBar.getView().setVisibility(View.GONE);
		rootLayout.removeView(comboKeyboard.getView());
		rootLayout.removeView(fnKeyboard.getView());
		keyboardPanel.removeFromParent();
		keyboardPanel.hideHotTextPanel();
		// MATCH_PARENT width and WRAP_CONTENT height, pinned to the bottom so the key bar takes
		// the place of the hidden toolbar.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootLayout.addView(keyboardPanel.getView(), params);
		
		// second: soft keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
    	imm.showSoftInput(rootLayout, InputMethodManager.SHOW_IMPLICIT);
		focusInputField();
	}
	
	/**
	 * Acts only when the session has auto-rotate on, is not mid-switch and has bit 0x10000000 set
	 * in its state. It then aligns the session with the device's current configuration
	 * orientation.
	 */
	final void autoRotateIfNeeded() {
		if (!this.session.isAutoRotate() || this.session.isSwitchingOrientation()) {
			return;
		}
		if ((this.session.getState() & 0x10000000) == 0) {
			return;
		}
		this.switchOrientation(getResources().getConfiguration().orientation);
	}
	
	/**
	 * Ends a pending reconnect and its spinner, and makes the session view visible again after a
	 * switch or reconnect hid it.
	 */
	private void showRemoteView() {
		this.cancelReconnectTimer();
		this.dismissProgressDialog();
		this.session.getView().setVisibility(View.VISIBLE);
		this.disconnectImage.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Sessions with rcType 1 or 4, or reconnectable ones, get the disconnect dialog with a
	 * reconnect button. All others get a plain alert that can only be closed.
	 */
	private void handleConnectFailure() {
		this.setKeyboardShown(false);
		this.dismissProgressDialog();
		
		int rcType = this.session.getOptions().rcType;
		int id;
		int msgid;
		if (rcType != 1 && rcType != 4 && !session.isReconnectable()) {
			msgid = R.string.rdp_connect_fail_msg;
			id = R.string.rdp_connect_fail_title;
			if (rcType == 4)
			{
				msgid = R.string.vdi_connect_fail_msg;
				id = R.string.vdi_connect_fail_title;
			}

			showAlertDialog(id, msgid);
		} else {
			this.showDisconnectDialog(this);
		}
	}
	
	/**
	 * Skipped while an error dialog is open so that dialog stays readable. Otherwise it closes the
	 * session, which finishes the activity.
	 */
	private void showDisconnectPanel() {
		if (this.errorDialog != null && this.errorDialog.isShowing()) {
			return;
		}
		this.disconnectImage.setVisibility(View.VISIBLE);
		this.closeSession();
	}
	
	private void showOrientFailed() {
		this.dismissProgressDialog();
		showAlertDialog(R.string.rdp_switch_orient_fail_title, R.string.rdp_switch_orient_fail_msg);
	}

	/**
	 * Stops any reconnect, hides the spinner and shows the disconnect image, then picks the vdi_
	 * strings when rcType is 4 and the rdp_ strings otherwise.
	 */
	private void showConnectFailDialog() {
		this.cancelReconnectTimer();
		this.dismissProgressDialog();
		this.disconnectImage.setVisibility(View.VISIBLE);
		
		int id;
		int msgid;
		if (this.session.getOptions().rcType == 4)
		{
			msgid = R.string.vdi_connect_fail_msg;
			id = R.string.vdi_connect_fail_title;
		}
		else
		{
			msgid = R.string.rdp_connect_fail_msg;
			id = R.string.rdp_connect_fail_title;
		}
		
		this.showAlertDialog(id, msgid);
	}

	/**
	 * Same steps as showConnectFailDialog; only the title strings differ.
	 */
	private void showConfigInitFailed() {
		this.cancelReconnectTimer();
		this.dismissProgressDialog();
		this.disconnectImage.setVisibility(View.VISIBLE);
		
		int id;
		int msgid;
		if (this.session.getOptions().rcType == 4)
		{
			msgid = R.string.vdi_connect_fail_msg;
			id = R.string.vdi_config_init_fail_title;
		}
		else
		{
			msgid = R.string.rdp_connect_fail_msg;
			id = R.string.rdp_config_init_fail_title;
		}
		
		this.showAlertDialog(id, msgid);
	}
	
	private void cancelReconnectTimer() {
		if (this.reconnectTimer != null) {
		    this.reconnectTimer.cancel();
		    this.reconnectTimer = null;
		}
	}

	/**
	 * Nulls the field only when the dialog was showing, so a dialog that is not showing stays
	 * referenced.
	 */
	private void dismissErrorDialog() {
		if (this.errorDialog != null && this.errorDialog.isShowing()) {
			this.errorDialog.dismiss();
			this.errorDialog = null;
		}
	}

	private void dismissDisconnectDialog() {
		if (this.disconnectDialog != null && this.disconnectDialog.isShowing()) {
			this.disconnectDialog.dismiss();
			this.disconnectDialog = null;
		}
	}
	
	/**
	 * Counts programs from the context's rdpProgramMap only when the manager's connect state is at
	 * least 4 and rcType is not 1, 3 or 4. Otherwise the count is taken as 1, so the method then
	 * always returns false. It returns true only when both the count and the tray count are zero.
	 */
	private boolean hasNoRunningPrograms() {
		boolean b1 = true;
		int rcType  = this.session.getOptions().rcType;
		int version = RdpSessionManager.getInstance().getConnectState();
		int programCount;
		if (version >= 4 && rcType != 1 && rcType != 3 && rcType != 4) {
			// The map is locked while it is walked, which keeps out other threads that lock on the
			// same map.
			synchronized (this.session.getView().getRdpContext().rdpProgramMap) {
				programCount = 0;
				Iterator<RdpProgramInfo> it = ((Collection<RdpProgramInfo>) this.session.getView().getRdpContext().rdpProgramMap
						.values()).iterator();
				while (it.hasNext()) {
					RdpProgramInfo programInfo = it.next();
					// Hidden programs and programs with an empty title are not counted. For
					// example, two visible titled windows plus one hidden window give 2.
					if (programInfo.hidden) {
						continue;
					}
					if (programInfo.title.length() == 0) {
						continue;
					}
					programCount++;
				}
			}
		} else {
			programCount = 1;
		}
		int trayCount = this.session.getView().getRdpContext().getTrayCount();
		if ((programCount != 0) || (trayCount != 0)) {
			b1 = false;
		}
		return b1;
	}

	/**
	 * Refuses with a toast when no programs are running or the state lacks bit 0x10000000. Callers
	 * must return when it gives false.
	 */
	private boolean checkOrientationAllowed()
	{
		boolean b1 = true;
		if (this.hasNoRunningPrograms() || (this.session.getState() & 0x10000000) == 0) {
			this.toolBar.showToast(this, R.string.rdp_unable_switch_orient);
			b1 = false;
		}
		return b1;
	}

	private void dismissOrientDialog() {
		if (this.orientDialog != null && this.orientDialog.isShowing()) {
			this.orientDialog.dismiss();
			this.orientDialog = null;
		}
	}

	private void dismissProgressDialog() {
		if (this.sessionProgressDialog != null) {
			this.sessionProgressDialog.dismiss();
			this.sessionProgressDialog = null;
		}
	}

	/**
	 * Also unchecks the toolbar menu button, which stays checked while the menu is open.
	 */
	private void dismissMenuDialog() {
		if (this.menuDialog != null) {
			this.menuDialog.dismiss();
			this.menuDialog = null;
			this.toolBar.setButtonChecked(R.id.MenuButton, false);
		}
	}
	
	/**
	 * Worked example: a 1080x1920 display with a 1080x1794 decor view gives a bar size of 126.
	 * With a visible-frame top of 63, the result is 1920 - 126 - 63 = 1731 pixels.
	 */
	private int getVisibleRdpHeight() {
        Rect rect = new Rect();
        Display display = this.getWindowManager().getDefaultDisplay();
        View localView = this.getWindow().getDecorView();
        localView.getWindowVisibleDisplayFrame(rect);
        // size of the display not covered by the decor view
        int barSize = display.getWidth() + display.getHeight() - localView.getWidth() - localView.getHeight();
        return display.getHeight() - barSize - rect.top;
	}

	/**
	 * True only when the program list view is attached directly to rootLayout. A list attached
	 * elsewhere or detached gives false.
	 */
	final boolean isProgramListShown()
	{
		boolean b1 = false;
		ViewParent viewParent = this.programList.getView().getParent();
		if (viewParent != null) {
			if (viewParent.equals(this.rootLayout)) {
				b1 = true;
			}
			return b1;
		}
		return b1;
	}

	/**
	 * Also false when no help page has been created yet.
	 */
	final boolean isHelpPageShown() {
		boolean bool = false;
		if (this.helpPage == null) {
			return bool;
		}
		ViewParent localViewParent = this.helpPage.getView().getParent();
		if (localViewParent != null) {
			if (localViewParent.equals(this.rootLayout)) {
				bool = true;
			}
			return bool;
		}
		return bool;
	}

	/**
	 * Only one error dialog exists at a time, so a call while one is showing is dropped and the
	 * first message wins. Back cannot cancel it; only the OK button's RdpDialogDismissListener
	 * closes it.
	 */
	void showAlertDialog(int titleId, int messageId)
	{
		if (this.errorDialog != null && this.errorDialog.isShowing()) {
			return;    	
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setCancelable(false);
		builder.setTitle(titleId);
		builder.setMessage(messageId);
		builder.setPositiveButton(R.string.ok, new RdpDialogDismissListener(this));
		this.errorDialog = builder.create();
		this.errorDialog.show();
	}

	/**
	 * A single progress dialog is reused, and only its message changes. Cancelling it goes to
	 * RdpSessionCancelListener.
	 */
	void showProgressDialog(Context paramContext, String paramString)
	{
		if (this.sessionProgressDialog == null) {
			this.sessionProgressDialog = new ProgressDialog(paramContext);
			this.sessionProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.sessionProgressDialog.setIndeterminate(false);
			this.sessionProgressDialog.setCancelable(true);
			this.sessionProgressDialog.setCanceledOnTouchOutside(false);
			this.sessionProgressDialog.setOnCancelListener(new RdpSessionCancelListener(this));
		}
		// The message is replaced on every call, so a later reconnect reuses the same dialog with
		// new text.
		this.sessionProgressDialog.setMessage(paramString);
		this.sessionProgressDialog.show();	
	}

	/**
	 * onResume, onPause, switchSession and releaseRemoteView all switch session activity through
	 * this method.
	 */
	private void setSessionActive(RdpSession paramRdpSession, boolean paramBoolean)
	{
		if (paramBoolean) {
			paramRdpSession.activate();
		}
		else
		{
			paramRdpSession.deactivate();	  
		}
	}
	
	/**
	 * requestCode is not read. resultCode indexes the open_document_result array: 0 or less shows
	 * nothing, and with four strings a code of 2 shows the third one while 4 or more shows
	 * nothing.
	 */
	void showOpenDocumentResult(int requestCode, int resultCode) {
		if (resultCode <= 0) {
			return;
		}
		String[] messages = this.getResources().getStringArray(R.array.open_document_result);
		if (messages != null && resultCode < messages.length) {
			this.showToast(messages[resultCode], false);
		}
	}
	
	/**
	 * Invalidates the session view at once, then may queue message 15 carrying the session and n -
	 * 1 after 100 ms. With n > 0 and no repost flag, any queued 15 is dropped first, so n = 3
	 * leaves one message with arg1 = 2. A negative n, or the repost flag with a 15 already queued,
	 * stops after the invalidate. n = 0 without the flag still queues one with arg1 = -1.
	 */
	void postDelayedRedraw(int n, boolean needRepostRedraw) {
		this.getSession().getView().postInvalidate();
		if (n > 0 && !needRepostRedraw) {
			this.handler.removeMessages(15);
		} else if (n < 0 || needRepostRedraw && this.handler.hasMessages(15)) {
			return;
		}
		Message m = Message.obtain();
		m.what = 15;
		m.obj = this.session;
		m.arg1 = n - 1;
		this.handler.sendMessageDelayed(m, 100);
	}
	
    /**
     * Works out how far to shift the remote view so the pointer stays above a keyboard of
     * keyboardHeight pixels. The distance from the pointer to the bottom of the visible area comes
     * from the cursor position when a cursor mode is set and a cursor exists, and from the last
     * touch Y otherwise.
     */
    final void updateVisibleArea(int keyboardHeight, boolean needPostCursor) {
    	Log.info("rdp", "updateRdpVisibleArea, keyboardHeight:" + keyboardHeight + " needPostCursor:" + needPostCursor);
        int cursorY;
        if (session.getView().getCursorMode() != 0 && session.getView().getRdpContext().cursor != null) {
        	cursorY = getVisibleRdpHeight() - session.getView().getRdpContext().cursor.cursorY;
        } else {
        	cursorY = getVisibleRdpHeight() - (int) session.getView().getTouchY();
        }
        
        int sy = 0;
        // Example: visible height 1731, keyboard 800 and pointer at 1200 give a distance of 531.
        // With 40 dp as 120 px, the shift is min(1731, 920) - 531 = 389. A pointer already above
        // the keyboard gives 0.
        if (cursorY < keyboardHeight) {
	        sy = Math.min(getVisibleRdpHeight(), DensityUtils.dpToPx(this, 40.0F) + keyboardHeight) - cursorY;
        }
        
        session.getView().adjustVisibleArea(0.0F, keyboardHeight, sy, needPostCursor);
    }
    
    /**
     * Only one disconnect dialog is shown at a time. Reconnect goes to RdpConnectDialogListener,
     * while the cancel button and the back key use their own listeners.
     */
    private void showDisconnectDialog(Context paramContext)
    {
		if ((this.disconnectDialog != null) && (this.disconnectDialog.isShowing()))
		{
		  return;
		}
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(paramContext);
		localBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		localBuilder.setTitle(R.string.rdp_disconnected);
		localBuilder.setPositiveButton(R.string.rdp_reconnect, new RdpConnectDialogListener(this));
		localBuilder.setNegativeButton(R.string.cancel, new NoOpDialogClickListener(this));
		localBuilder.setOnCancelListener(new CancelDialogListener(this));
		this.disconnectDialog = localBuilder.create();
		this.disconnectDialog.show();
    }
    
    /**
     * The margin lifts the panel 4 dp above the visible part of the toolbar. Hiding keeps the
     * panel in the layout as INVISIBLE.
     */
    private void setBottomPanelVisible(boolean paramBoolean)
    {
		if (paramBoolean)
		{
		  ((RelativeLayout.LayoutParams)this.bottomPanel.getLayoutParams()).bottomMargin = (this.toolBar.getVisibleHeight() + DensityUtils.dpToPx(this, 4.0F));
		  this.bottomPanel.setVisibility(View.VISIBLE);
		  return;
		}
		this.bottomPanel.setVisibility(View.INVISIBLE);
    }
    
    /**
     * paramInt is a Configuration orientation, where 2 is landscape. It does nothing while a
     * disconnect or error dialog, the help page or the program list is up, or when the session
     * already has that orientation. Otherwise it closes the menu and keyboards, clears cursor mode
     * and the scroller button, hides the session view and shows the switching spinner before the
     * session begins the switch.
     */
    private void switchOrientation(int paramInt)
    {
		if ((this.disconnectDialog != null) && (this.disconnectDialog.isShowing()))
		{
		  return;
		}
		if ((this.errorDialog != null) && (this.errorDialog.isShowing()))
		{
		  return;
		}
		if ((isHelpPageShown()) || (isProgramListShown()))
		{
		  return;
		}
		boolean bool1 = paramInt == 2 ? true : false;
		if (this.session.isLandscape() == bool1)
		{
		  return;
		}
		dismissMenuDialog();
		hideKeyboards();
		setCursorMode(0);
		this.toolBar.setButtonChecked(R.id.Cursor1Button, false);
		this.toolBar.setButtonChecked(R.id.Cursor2Button, false);
		this.toolBar.setButtonChecked(R.id.ScrollerButton, false);
		setSidePanelsVisible(false);
		this.session.getView().setVisibility(View.INVISIBLE);
		showProgressDialog(this, getString(R.string.rdp_switching));
		this.session.beginOrientationSwitch();
    }
    
    /**
     * Only a true argument does anything. It requests the opposite of the session's orientation
     * from Android, SCREEN_ORIENTATION_LANDSCAPE (0) or PORTRAIT (1), and passes the matching
     * configuration value, 2 or 1, to switchOrientation.
     */
    void requestOrientationChange(boolean paramBoolean)
    {
		int j;
		if (paramBoolean)
		{
		  if (!checkOrientationAllowed())
		  {
			return;
		  }
		  if (!this.session.isLandscape())
		  {
			j = 2;
			setRequestedOrientation(0);
		  }
		  else
		  {
			j = 1;
			setRequestedOrientation(1);
		  }
		  switchOrientation(j);
		}
    }
    
    /**
     * The top four bits of the event pick a group: 0x10000000 shows the remote view, 0x20000000
     * may start a reconnect, and 0x40000000 handles failures. Any other group is ignored. Any
     * event without bit 0x10000000 closes the orientation confirmation dialog first.
     */
    final void handleSessionEvent(int paramInt)
    {
		if ((paramInt & 0x10000000) == 0)
		{
		  dismissOrientDialog();
		}
		switch (0xF0000000 & paramInt)
		{
		  // 268435456 is 0x10000000. While an orientation switch runs, the view stays hidden here.
		  case 268435456: 
			if (this.session.isSwitchingOrientation())
			{
			  break;
			}
			showRemoteView();
			if ((paramInt & 0x10000002) != 0) {
				autoRotateIfNeeded();
			}
			break;
		  // 536870912 is 0x20000000. Code 0x20000002 is ignored, 0x20000001 starts a reconnect in
		  // mode 1, and any other code shows the disconnect image unless a switch is running.
		  case 536870912:
			if (paramInt == 536870914)
			{
			  break;
			}
			if (paramInt == 536870913)
			{
			  startReconnect(1);
			}
			else if (!this.session.isSwitchingOrientation())
			{
			  this.disconnectImage.setVisibility(View.VISIBLE);
			}
			break;
		  // 1073741824 is 0x40000000, and every code here shows the disconnect image. Then low
		  // values 1 and 5 close the session, 2 reports a failed switch, 3 a connect failure, 4 a
		  // config failure, and 0 goes to handleConnectFailure; other values stop after the image.
		  case 1073741824:
			this.disconnectImage.setVisibility(View.VISIBLE);
			if (paramInt == 1073741825 || paramInt == 1073741829)
			{
			  showDisconnectPanel();
			}
			else if (paramInt == 1073741826)
			{
			  showOrientFailed();
			}
			else if (paramInt == 1073741827)
			{
			  showConnectFailDialog();
			}
			else if (paramInt == 1073741828)
			{
			  showConfigInitFailed();
			}
			else if (paramInt == 1073741824)
			{
			  handleConnectFailure();
			}
			break;
		}
    }
     
    /**
     * A reconnect starts only when none is scheduled and the session state lacks bit 0x10000000.
     * Mode 1 shows the reconnecting text, mode 2 the continue text, and other modes schedule
     * without a spinner.
     */
    final void startReconnect(int paramInt)
    {
		if ((this.reconnectTimer == null) && ((0x10000000 & this.session.getState()) == 0))
		{
			  dismissMenuDialog();
			  setKeyboardShown(false);
			  this.reconnectTimer = new ReconnectionTimer(this);
			  this.reconnectTimer.scheduleReconnect(paramInt);
			  this.disconnectImage.setVisibility(View.VISIBLE);
			  int i;
			  if (paramInt == 1)
			  {
				i = R.string.rdp_reconnecting;
				showProgressDialog(this, getString(i));
			  }
			  else if (paramInt == 2) 
			  {
				i = R.string.rdp_continue_reconnect;
				showProgressDialog(this, getString(i));
			  }
		}
    }
    
    /**
     * Creates an empty MediaStore image row first so the camera writes to a known URI, which
     * onActivityResult forwards or deletes under request code 5. Any exception cancels the task on
     * eimVChannel with the id cast to short and shows a toast.
     */
    final void startCamera(int paramInt)
    {
		try
		{
		  Log.debug(TAG, "startCamera taskId:" + paramInt);
		  Intent localIntent = new Intent("android.media.action.IMAGE_CAPTURE");
		  ContentValues localContentValues = new ContentValues(2);
		  String str = EsUtil.generatePhotoFileName();
		  localContentValues.put("_display_name", str);
		  localContentValues.put("mime_type", "image/jpeg");
		  // The URI is stored before launch so onSaveInstanceState can keep it if the activity is
		  // recreated in the meantime.
		  this.pendingPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localContentValues);
		  localIntent.putExtra("output", this.pendingPhotoUri);
		  EsUtil.getSystemIntent(this, localIntent);
		  startActivityForResult(localIntent, 5);
		  this.taskId = paramInt;
		}
		catch (Exception localException)
		{
		  Log.error(TAG, "startCamera failed", localException);
		  this.session.getView().getRdpContext().eimVChannel.cancelTask((short)paramInt);
		  Toast.makeText(this, R.string.fail_opem_camera, Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Same pattern as startCamera with request code 6 and no pending URI; the picked content URI
     * comes back in the result intent.
     */
    final void startAlbumPick(int paramInt)
    {
		try
		{
		  Intent localIntent = new Intent();
		  localIntent.setAction("android.intent.action.GET_CONTENT");
		  localIntent.setType("image/*");
		  EsUtil.getSystemIntent(this, localIntent);
		  startActivityForResult(localIntent, 6);
		  this.taskId = paramInt;
		}
		catch (Exception localException)
		{
		  this.session.getView().getRdpContext().eimVChannel.cancelTask((short)paramInt);
		  Toast.makeText(this, R.string.fail_opem_album, Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Auto-rotate sessions request 4, SCREEN_ORIENTATION_SENSOR, so the device decides. Otherwise
     * landscape sessions request 0 (landscape) and others 1 (portrait). Called from onCreate,
     * onStart, switchSession and hideHelpPage so the lock follows the current session.
     */
    private void applyScreenOrientation()
    {
		int paramInt = this.session.isLandscape() ? 2 : 1;
		if (this.session.isAutoRotate())
		{
		  paramInt = 4;
		}
		else
		{
		  if (paramInt == 2)
		  {
			setRequestedOrientation(0);
			return;
		  }
		  setRequestedOrientation(1);
		  return;
		}
		setRequestedOrientation(paramInt);
    }
    
    /**
     * The session's view and cursor view may still sit in a container from an earlier activity.
     * They are detached first because Android throws when adding a view that already has a parent.
     */
    private void initRdpView()
    {
		this.inflatedLayout = ((FrameLayout)((LayoutInflater)getSystemService("layout_inflater")).inflate(R.layout.rdp_frame_layout, null));
		RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(-1, -1);
		this.rootLayout.addView(this.inflatedLayout, localLayoutParams);
		this.lightView = ((LightImageView)this.inflatedLayout.findViewById(R.id.LightView));
		this.disconnectImage = ((ImageView)this.inflatedLayout.findViewById(R.id.DisconnectImageView));
		this.rdpContainer = ((FrameLayout)this.inflatedLayout.findViewById(R.id.RdpViewFrameLayout));
		if (session.getView().getParent() != null ) {
			((FrameLayout)session.getView().getParent()).removeAllViews();
		}
		FrameLayout.LayoutParams localLayoutParams2 = new FrameLayout.LayoutParams(-1, -1);
		this.rdpContainer.addView(session.getView(), localLayoutParams2);	
		
		this.cursorContainer = ((FrameLayout)this.inflatedLayout.findViewById(R.id.RdpViewEmptyLayout));
		View localView = session.getCursorView();
		if (localView != null && localView.getParent() != null) {
			((FrameLayout)localView.getParent()).removeView(localView);
		}
		// Brought to front so the cursor draws above other children of its container.
		if (localView != null) {
			this.cursorContainer.addView(localView);
			localView.bringToFront();
		}
	}
		
	/**
	 * Adds the toolbar at the bottom of rootLayout and checks the cursor button that matches the
	 * view's cursor mode; mode 0 checks none.
	 */
	private void initToolBar() 
	{
		this.toolBar = new RdpViewWinToolBar(this);
		RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(-1, -2);
		localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.rootLayout.addView(this.toolBar.getView(), localLayoutParams);
		int i;
		if (this.session.getView().getCursorMode() == 1) {
			i = R.id.Cursor1Button;
			this.toolBar.setButtonChecked(i, true);
		} else if (this.session.getView().getCursorMode() == 2) {
			i = R.id.Cursor2Button;
			this.toolBar.setButtonChecked(i, true);
        }
	}
	
	/**
	 * The two panels differ only in their last argument, 1 and 0. Both are built here but are
	 * attached only by setSidePanelsVisible(true).
	 */
	private void initSidePanels() {
		this.sidePanel = new RdpScrollerView(this, this.session.getView(), 1);
		this.bottomPanel = new RdpScrollerView(this, this.session.getView(), 0);
	}

	private void initKeyboardPanel() {
		this.keyboardPanel = new KeyboardToolBar(this, this.session);
	}
	
	private void initKeyboards() {
		this.fnKeyboard = new FnKeyboard(this, this.session);
		this.comboKeyboard = new ComboKeyboard(this, this.session, false);			
	}

	/**
	 * Flips between cursor mode 0 and 1 based on whether the Cursor1 button is checked. It then
	 * reuses the same variable for the toast's string id.
	 */
	public void toggleCursorMode()
	{
	    int localInt = R.id.Cursor1Button;
	    RdpViewWinToolBar localRVWinToolBar;
	    if (this.toolBar.isButtonChecked(localInt))
	    {
		  setCursorMode(0);
		  this.toolBar.setButtonChecked(localInt, false);
		  localRVWinToolBar = this.toolBar;
		  localInt = R.string.wt_closed_cursor_mode;
	    }
	    else
	    {
		  setCursorMode(1);
		  this.toolBar.setButtonChecked(localInt, true);
		  localRVWinToolBar = this.toolBar;
		  localInt = R.string.wt_started_cursor_mode;
		}
	    localRVWinToolBar.showToast(this, localInt);
	}
     
    /**
     * The cursor view is removed before the mode changes because getCursorView can return a
     * different view afterwards. The new view is then detached from any parent and added to
     * cursorContainer. When leaving mode 0, the cursor info first gets the session's orientation.
     */
    public void setCursorMode(int paramInt)
    {
		View localView = this.session.getCursorView();
		if (localView != null)
		{
		  this.cursorContainer.removeView(localView);
		}
		
		int oldMode = this.session.getView().getCursorMode();
		this.session.getView().setCursorMode(paramInt);
		localView = this.session.getCursorView();
		if (localView != null)
		{
		  if (localView.getParent() != null)
		  {
		    ((FrameLayout)localView.getParent()).removeView(localView);
		  }
		  if (oldMode == 0)
		  {
		    CursorInfo localCursorInfo = this.session.getView().getRdpContext().cursor;
		    if (localCursorInfo != null)
		    {
		      localCursorInfo.setLandscape(this.session.isLandscape());
			}
		  }
		  this.cursorContainer.addView(localView);
		}
    }

	/**
	 * rootLayout is built with this activity as its size-change listener. When the new height h
	 * differs from the visible height and the display height differs from oldw, the gap plus the
	 * toolbar height is passed as the keyboard height; for example, visible 1731, h 931 and
	 * toolbar 150 give 950. Otherwise, if neither the Fn nor the combo keyboard is open, the key
	 * bar is removed, modifiers are released, and the toolbar, bottom panel and view position are
	 * restored.
	 */
	@Override
	public void onViewSizeChanged(int w, int h, int oldw, int oldh) {
		Log.debug("test", "rdpview change w:" + w + ", h:" + h + ", oldw:" + oldw + ", oldh:" + oldh);
		int rdpHeidht = this.getVisibleRdpHeight();
		Display display = this.getWindowManager().getDefaultDisplay();
		if (h != rdpHeidht && display.getHeight() != oldw) {
			int toolBarHeight = this.toolBar.getView().getHeight();
			Log.debug("test", "rdpview change h:" + h + ", rdpHeidht:"+ rdpHeidht+ ", toolBarHeight:"+ toolBarHeight);
			this.updateVisibleArea(rdpHeidht - h + toolBarHeight, false);
		} else if (!this.keyboardPanel.isFnKeyboardShown() && !this.keyboardPanel.isComboKeyboardShown()) {
			this.keyboardPanel.releaseModifiers();
			this.keyboardPanel.removeFromParent();
			this.toolBar.getView().setVisibility(View.VISIBLE);
			this.postDelayedRedraw(3, false);
			animateBottomPanel(true, this.toolBar.getVisibleHeight(), false);
			this.updateVisibleArea(0, false);
		}
	}
    
	/**
	 * Returns with a toast when switching is not allowed. Sessions with rcType 1 or 4, or
	 * reconnectable ones, switch at once. Other sessions first get a confirmation dialog whose OK
	 * goes to RdpReconnectDialogListener; handleSessionEvent closes that dialog on any event
	 * without bit 0x10000000.
	 */
	public void showSwitchOrientationDialog(Context context) 
	{
		if (!this.checkOrientationAllowed()) {
			return;
		}
		this.setKeyboardShown(false);
		int i = this.session.getView().getRdpContext().options.rcType;
		if (i == 1 || i == 4 || this.session.isReconnectable()) {
			this.requestOrientationChange(true);
		} else {
			if (this.orientDialog == null || !this.orientDialog.isShowing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.rdp_switch_orient_title);
				builder.setMessage(R.string.rdp_switch_orient_msg);
				builder.setPositiveButton(R.string.ok, new RdpReconnectDialogListener(this));
				builder.setNegativeButton(R.string.back, new NoOpDialogClickListener(this));
				this.orientDialog = builder.create();
				this.orientDialog.show();
			}
		}

	}

	
	/**
	 * Does nothing for null or the current session. The old session loses the handler and is
	 * deactivated before its views leave the containers. The new session's views are moved in,
	 * every panel and the input watcher are rebound to it, and it is activated before it gets the
	 * handler, the same order onResume uses.
	 */
	public void switchSession(RdpSession newSession){
		if (newSession == null || newSession.equals(session)) {
			return;
		}
		session.removeHandler(1, handler);
		setSessionActive(session, false);
		rdpContainer.removeView(session.getView());
		cursorContainer.removeView(session.getCursorView());
		session = newSession;
		
		if (session.getView().getParent() != null ) {
			((FrameLayout)session.getView().getParent()).removeAllViews();
		}
		FrameLayout.LayoutParams localLayoutParams2 = new FrameLayout.LayoutParams(-1, -1);
		rdpContainer.addView(session.getView(), localLayoutParams2);
			
		View localView = session.getCursorView();
		if (localView != null) {
			if (localView.getParent() != null) {
				((FrameLayout)localView.getParent()).removeView(localView);
			}
			cursorContainer.addView(localView);
			localView.bringToFront();
		}
		
		keyboardPanel.setSession(session);
		comboKeyboard.setSession(session);
		fnKeyboard.setSession(session);
		sidePanel.setViewport(session.getView());
		bottomPanel.setViewport(session.getView());
		inputWatcher.setRdpView(session.getView());
		
		// The bottom panel is re-evaluated only when the scroller button is checked. It shows only
		// for rcType other than 1 with a connect state of at least 4.
		if (toolBar.isButtonChecked(R.id.ScrollerButton)) {
			if (session.getOptions().rcType != 1 && RdpSessionManager.getInstance().getConnectState() >= 4) {
				setBottomPanelVisible(true);
			} else {
				setBottomPanelVisible(false);
			}
		}
		
		// The toolbar cursor buttons follow the new session's mode. Mode 1 or 2 checks one button
		// without clearing the other.
		if (session.getView().getCursorMode() == 1) {
			toolBar.setButtonChecked(R.id.Cursor1Button, true);
		} else if (session.getView().getCursorMode() == 2) {
			toolBar.setButtonChecked(R.id.Cursor2Button, true);
		} else {
			toolBar.setButtonChecked(R.id.Cursor1Button, false);
			toolBar.setButtonChecked(R.id.Cursor2Button, false);
		}
				
		applyScreenOrientation();
		setSessionActive(session, true);
		session.addHandler(1, handler);
	}

	/**
	 * True hides the toolbar and bottom panel, puts the key bar alone at the bottom, opens the
	 * soft keyboard and focuses the hidden field. False only hides the soft keyboard and leaves
	 * the key bar where it is.
	 */
	public void setKeyboardShown(boolean hasEth) {
		if (hasEth) {
			this.animateBottomPanel(false, this.toolBar.getVisibleHeight(), false);
			this.toolBar.getView().setVisibility(View.GONE);
			this.rootLayout.removeView(this.fnKeyboard.getView());
			this.rootLayout.removeView(this.comboKeyboard.getView());
			this.keyboardPanel.removeFromParent();
			this.keyboardPanel.hideHotTextPanel();
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -2);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			this.rootLayout.addView(this.keyboardPanel.getView(), lp);
			this.showSoftKeyboard();
			this.focusInputField();
		} else {
			this.hideSoftKeyboard();
		}
	}

	/**
	 * Skips when the panel is detached, rcType is 1 or the connect state is below 4. Without save,
	 * or when the margin already matches, visibility and margin change at once. Otherwise the
	 * panel slides by the old margin minus the new one over 300 ms, and RdpBottomBarAnimListener
	 * gets the target margin and visibility. Example: an old margin of 162 and a height of 0, with
	 * 4 dp as 12 px, give a 150 px slide.
	 */
	public void animateBottomPanel(boolean visible, int height, boolean save) {
		if (bottomPanel.getParent() == null) {
			return;
		}
		if (session.getOptions().rcType == 1) {
			return;
		}
		if (RdpSessionManager.getInstance().getConnectState() < 4) {
			return;
		}
		
		int margin = height + DensityUtils.dpToPx(this, 4.0F);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();
		if (!save || lp.bottomMargin == margin) {
			if (visible) {
				bottomPanel.setVisibility(View.VISIBLE);
			} else {
				bottomPanel.setVisibility(View.INVISIBLE);
			}
			if (lp.bottomMargin != margin) {
				lp.bottomMargin = margin;
			}
			return;		
		}
		
		Animation anim = new TranslateAnimation(0, 0, 0, lp.bottomMargin - margin);
		anim.setDuration(300);
		anim.setAnimationListener(new RdpBottomBarAnimListener(this, margin, visible));
		if (visible) {
			bottomPanel.setVisibility(View.VISIBLE);
		}
		bottomPanel.startAnimation(anim);
	}

	/**
	 * Closes the soft keyboard and hides the toolbar and bottom panel. It then nests the key bar
	 * inside the Fn keyboard, adds the Fn keyboard 200 dp tall at the bottom, and slides it up
	 * from mh pixels below over 200 ms.
	 */
	public void showFnKeyboard() {
		this.hideSoftKeyboard();
		this.animateBottomPanel(false, this.toolBar.getVisibleHeight(), false);
		this.toolBar.getView().setVisibility(View.GONE);
		this.rootLayout.removeView(this.comboKeyboard.getView());
		this.rootLayout.removeView(this.fnKeyboard.getView());
		this.keyboardPanel.removeFromParent();
		// The key bar can be added here only because removeFromParent above took it out of its
		// previous parent.
		this.fnKeyboard.addView(this.keyboardPanel.getView());
		int mh = DensityUtils.dpToPx(this, 200.0F);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, mh);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootLayout.addView(fnKeyboard.getView(), lp);
		Animation anim = new TranslateAnimation(0, 0, mh, 0);
		anim.setDuration(200);
		anim.setAnimationListener(new RdpToggleAnimListener(this, mh));
		fnKeyboard.getView().startAnimation(anim);	
	}

	/**
	 * Auto-rotate sessions get only home and help; other sessions also get a switch to the
	 * orientation they are not in. menuItems holds the string ids in the same order as the labels,
	 * so RdpMenuItemClickListener can map a position to an entry.
	 */
	public void showMenuDialog(Context context) {
		if (this.menuDialog != null && this.menuDialog.isShowing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		CharSequence[] cs;
		int[] menuItems;
		if (this.session.isAutoRotate()) {
			cs = new CharSequence[] { getText(R.string.rdp_home),
					getText(R.string.rdp_help) };
			menuItems = new int[] { R.string.rdp_home, R.string.rdp_help };
		} else if (this.session.isLandscape()) {
			cs = new CharSequence[] { getText(R.string.rdp_home),
					getText(R.string.rdp_switch_portrait),
					getText(R.string.rdp_help) };
			menuItems = new int[] { R.string.rdp_home,
					R.string.rdp_switch_portrait, R.string.rdp_help };
		} else {
			cs = new CharSequence[] { getText(R.string.rdp_home),
					getText(R.string.rdp_switch_landscape),
					getText(R.string.rdp_help) };
			menuItems = new int[] { R.string.rdp_home,
					R.string.rdp_switch_landscape, R.string.rdp_help };
		}
		builder.setItems(cs, new RdpMenuItemClickListener(this, menuItems));
		builder.setOnCancelListener(new RdpMenuCancelListener(this));
		this.menuDialog = builder.create();
		this.menuDialog.show();
	}

	/**
	 * Acts only for the current session and walks the manager's sessions in map order. A
	 * same-orientation session with a higher id is taken at once; one with a lower or equal id is
	 * held until something better appears; a higher id of the other orientation is used only if
	 * nothing is held. With no pick, the last session seen is used, and an empty map finishes the
	 * activity. Example: current id 3 landscape with sessions 1 landscape, 2 portrait and 5
	 * landscape picks 5.
	 */
	public void switchToNextSession(RdpSession paramRdpSession)
	{
		if (paramRdpSession == null)
		{
		  return;
		}
		if (!paramRdpSession.equals(this.session))
		{
			return;
		}
		Iterator localIterator = RdpSessionManager.getInstance().getSessions().values().iterator();
		RdpSession candidate = null;
		RdpSession nextSession = null;
		while (localIterator.hasNext())
		{
		  candidate	= (RdpSession)localIterator.next();
		  if (candidate.isLandscape() == paramRdpSession.isLandscape())
		  {
			if (candidate.id > paramRdpSession.id)
			{
			  nextSession = candidate;
			  break;
			}
			nextSession = candidate;
		  }
		  if (nextSession == null && candidate.id > paramRdpSession.id)
		  {
			nextSession = candidate;
		  }
		}
		if (nextSession == null) {
			nextSession = candidate;
		}
		// If the pick is the current session itself, switchSession ignores it and the activity
		// stays on that session.
		if (nextSession == null) {
			finish();
		} else {
			switchSession(nextSession);
		}
	}
    
    /**
     * Calls itself with false first so neither panel is added while it is already attached. The
     * side panel goes centered on the right edge and the bottom panel at the bottom above the
     * toolbar. The bottom panel stays INVISIBLE for rcType 1 or a connect state below 4.
     */
    public void setSidePanelsVisible(boolean v)
	{
		if (v) {
			this.setSidePanelsVisible(false);
			RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
			localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			localLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			localLayoutParams.rightMargin = DensityUtils.dpToPx(this, 4.0F);
			this.rootLayout.addView(this.sidePanel, localLayoutParams);
			localLayoutParams = new RelativeLayout.LayoutParams(-2, -2);
			localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			localLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			localLayoutParams.bottomMargin = (this.toolBar.getVisibleHeight() + DensityUtils.dpToPx(this, 4.0F));
			this.rootLayout.addView(this.bottomPanel, localLayoutParams);
			if (this.session.getOptions().rcType == 1) {
				this.bottomPanel.setVisibility(View.INVISIBLE);
			} else if (RdpSessionManager.getInstance().getConnectState() < 4) {
				this.bottomPanel.setVisibility(View.INVISIBLE);
			}
		} else {
			this.rootLayout.removeView(this.sidePanel);
			this.rootLayout.removeView(this.bottomPanel);
		}
	}
	
	/**
	 * Same steps as showFnKeyboard, but with the combo keyboard and RdpToggleAnimListenerB.
	 */
	public void showComboKeyboard()
	{
		this.hideSoftKeyboard();
		this.animateBottomPanel(false, this.toolBar.getVisibleHeight(), false);
		this.toolBar.getView().setVisibility(View.GONE);
		this.rootLayout.removeView(this.comboKeyboard.getView());
		this.rootLayout.removeView(this.fnKeyboard.getView());
		this.keyboardPanel.removeFromParent();
		this.comboKeyboard.addView(this.keyboardPanel.getView());
		int mh = DensityUtils.dpToPx(this, 200.0F);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, mh);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.rootLayout.addView(this.comboKeyboard.getView(), lp);
		Animation anim = new TranslateAnimation(0, 0, mh, 0);
		anim.setDuration(200);
		anim.setAnimationListener(new RdpToggleAnimListenerB(this, mh));
		comboKeyboard.getView().startAnimation(anim);
	}

	/**
	 * Focus on the hidden EditText sends typed text to the InputWatcher, and the watcher is reset
	 * every time focus is taken.
	 */
	public void focusInputField() {
		this.inputEditText.requestFocus();
        this.inputWatcher.reset();
	}

	/**
	 * Takes the key bar out of either keyboard container, puts it back at the bottom of
	 * rootLayout, and reopens the soft keyboard.
	 */
	public void returnToKeyboardBar() {
		this.rootLayout.removeView(this.fnKeyboard.getView());
		this.rootLayout.removeView(this.comboKeyboard.getView());
		this.keyboardPanel.removeFromParent();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -2);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.rootLayout.addView(this.keyboardPanel.getView(), lp);
		this.showSoftKeyboard();
	}

	/**
	 * With no Fn or combo keyboard open, it shows the key bar and the soft keyboard. Otherwise it
	 * clears both keyboard states, removes their containers, and brings back the toolbar and
	 * bottom panel.
	 */
	public void onPrepareLogout() {
		if (!this.keyboardPanel.isFnKeyboardShown() && !this.keyboardPanel.isComboKeyboardShown()) {
			this.showKeyboardPanel();
		} else {
			this.keyboardPanel.resetCombo();
			this.keyboardPanel.resetFn();
			this.rootLayout.removeView(this.fnKeyboard.getView());
			this.rootLayout.removeView(this.comboKeyboard.getView());
			this.toolBar.getView().setVisibility(View.VISIBLE);
			this.animateBottomPanel(true, this.toolBar.getVisibleHeight(), false);
		}
	}
	
	/**
	 * v is read before resetFn and resetCombo so it still tells whether one of those keyboards was
	 * open. It is passed to updateVisibleArea as needPostCursor while the view shifts back to a
	 * zero keyboard height.
	 */
	public void hideKeyboards() {
		boolean v = this.keyboardPanel.isFnKeyboardShown() || this.keyboardPanel.isComboKeyboardShown();
		this.keyboardPanel.resetFn();
		this.keyboardPanel.resetCombo();
		this.keyboardPanel.releaseModifiers();
		this.keyboardPanel.removeFromParent();
		this.toolBar.getView().setVisibility(View.VISIBLE);
		this.animateBottomPanel(true, this.toolBar.getVisibleHeight(), false);
		this.rootLayout.removeView(this.fnKeyboard.getView());
		this.rootLayout.removeView(this.comboKeyboard.getView());
		this.hideSoftKeyboard();
		this.updateVisibleArea(0, v);		
	}
	
	/**
	 * Removes the list first so a second call cannot add it twice. It then loads programs,
	 * registers the controller's listener, and slides the list in from the left over 200 ms.
	 */
	public void showProgramList() {
		int width = getWindowManager().getDefaultDisplay().getWidth();
		rootLayout.removeView(programList.getView());
		programList.getController().loadPrograms(this);
		programList.getController().registerListener();
		RelativeLayout.LayoutParams lsParent = new RelativeLayout.LayoutParams(
				-1, -1);
		rootLayout.addView(programList.getView(), lsParent);
		Animation anim = new TranslateAnimation(-width, 0, 0, 0);
		anim.setDuration(200);
		programList.getView().startAnimation(anim);
		toolBar.refreshSessionCount();
	}

	/**
	 * Does not detach the view itself. It unregisters the listener, starts a slide to the left,
	 * and hands the animation to RdpAppsPanelAnimListener, which is set after the start.
	 */
	public void hideProgramList() {
		int width = getWindowManager().getDefaultDisplay().getWidth();
		programList.getController().unregisterListener();
		toolBar.refreshSessionCount();
		Animation anim = new TranslateAnimation(0, -width, 0, 0);
		anim.setDuration(200);
		programList.getView().startAnimation(anim);
        anim.setAnimationListener(new RdpAppsPanelAnimListener(this));
	}

	/**
	 * Shown only when the session state has bit 0x10000000. Landscape is locked and the toolbar
	 * hidden and disabled before the attached check, so a second call while the page is up repeats
	 * those steps and returns.
	 */
	public void showHelpPage() {
		if ((this.session.getState() & 0x10000000) == 0) {
			return;
		}
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		this.toolBar.setToolBarVisibility(View.INVISIBLE);
		this.toolBar.getView().setEnabled(false);

		if (helpPage == null) {
			helpPage = new RdpHelpPage(this);
		}
    
		ViewParent localViewParent = this.helpPage.getView().getParent();
		if (localViewParent != null) {
			return;
		}
		this.helpPage.reset();
		RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(-1, -1);
		this.rootLayout.addView(this.helpPage.getView(), localLayoutParams);
	}

	/**
	 * Clears firstVisit so back can close the page later, and drops the page so the next
	 * showHelpPage builds a new one. It then restores the toolbar and orientation and resumes the
	 * session.
	 */
	public void hideHelpPage() {
		firstVisit = false;
		if (helpPage != null) {
			rootLayout.removeView(helpPage.getView());
			helpPage.reset();
		}
		helpPage = null;
		toolBar.setToolBarVisibility(View.VISIBLE);
		toolBar.getView().setEnabled(true);
		applyScreenOrientation();
		toolBar.refreshSessionCount();
		session.resume();
	}

	/**
	 * Deactivates the session and empties inflatedLayout, which detaches the session view and
	 * cursor layer from this activity.
	 */
	public void releaseRemoteView() {
		this.setSessionActive(this.session, false);
		this.inflatedLayout.removeAllViews();		
	}

	/**
	 * The preview intent always gets the session id and task id, but it is started only for a
	 * successful camera (5) or album (6) request. Any other outcome deletes the pending camera row
	 * when the request was 5, then cancels the task on eimVChannel if the state has bit
	 * 0x10000000, or shows a disconnect toast otherwise.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    Intent intent = new Intent();
	    intent.setClass(this, EIMPreviewActivity.class);

	    intent.putExtra("sessionID", sessionId);
	    intent.putExtra("TASK_ID", taskId);
	    	
	    if (resultCode == RESULT_OK && requestCode == 5)
	    {
	    	intent.setData(pendingPhotoUri);
	    	intent.putExtra("start_type", 5);
	    	startActivity(intent);
	    } 
	    else if (resultCode == RESULT_OK && requestCode == 6)
	    {
	    	intent.setData(data.getData());
	    	intent.putExtra("start_type", 6);
	    	startActivity(intent);
	    }
	    else
	    {
	    	if (requestCode == 5 && null != pendingPhotoUri)
	    	{
	    		getContentResolver().delete(pendingPhotoUri, null, null);
	    	}
	    	if (session != null && ((session.getState() & 0x10000000) != 0))
			{
				session.getView().getRdpContext().eimVChannel.cancelTask((short)taskId);
			}
			else
			{
				Toast.makeText(this, R.string.disconnect, Toast.LENGTH_SHORT).show();
			}	    	
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Back closes, in this order, an open Fn or combo keyboard, the program list, or the help
	 * page; on a first visit the help page does not close this way. Only when none of them is open
	 * does the default back action run.
	 */
	@Override
	public void onBackPressed() {
		if (this.keyboardPanel.isFnKeyboardShown() || this.keyboardPanel.isComboKeyboardShown()) {
			this.keyboardPanel.resetFn();
			this.keyboardPanel.resetCombo();
			this.rootLayout.removeView(this.comboKeyboard.getView());
			this.rootLayout.removeView(this.fnKeyboard.getView());
			this.toolBar.getView().setVisibility(View.VISIBLE);
			this.animateBottomPanel(true, this.toolBar.getVisibleHeight(), false);
			this.updateVisibleArea(0, true);
		} else if (this.programList.getView().getParent() != null) {
			this.hideProgramList();
		} else if (this.helpPage != null && this.helpPage.getView().getParent() != null) {
			if (!this.firstVisit) {
				this.hideHelpPage();
			}
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * A hardware keyboard that is present moves focus to the hidden field. An auto-rotate session
	 * that is not mid-switch and has bit 0x10000000 in its state follows the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration paramConfiguration) {
		super.onConfigurationChanged(paramConfiguration);
		Log.info("rdp", "onConfigurationChanged, orientation:" + paramConfiguration.orientation);
		if (paramConfiguration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) 
		{
			this.focusInputField();
		}
		if (!this.session.isSwitchingOrientation() && this.session.isAutoRotate() && (this.session.getState() & 0x10000000) != 0) {
			switchOrientation(paramConfiguration.orientation);
		}
	}

	
	/**
	 * restartingEc comes from the superclass. When it is set, nothing below runs, and onPause,
	 * onResume and onDestroy return early too.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The camera URI is restored before the restartingEc return, so a pending result can still
		// be matched.
		if (null != savedInstanceState) {
			pendingPhotoUri = savedInstanceState.getParcelable("photo_uri");
		}
		if (restartingEc) {
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.rootLayout = new SizeChangeRelativeLayout(this, this);
		setContentView(this.rootLayout);
		Bundle extras = getIntent().getExtras();
		long sessionID = extras.getLong("sessionID");
		// A session id the manager does not know finishes the activity before any view is built.
		this.session = RdpSessionManager.getInstance().getSession(sessionID);
		if (this.session == null) {
			Log.warn(TAG, "the sessions do not contains the session, session id is " + sessionID);
			finish();
			return;
		}
		this.sessionId = sessionID;
		this.handler = new RdpMessageHandler(this);
		applyScreenOrientation();
		// initRdpView must run before initInputEditText, which looks up its field in
		// inflatedLayout. The toolbar must exist before the later steps and help page use it.
		initRdpView();
		initToolBar();
		initSidePanels();
		initInputEditText();
		
		initKeyboards();
		initKeyboardPanel();
		initProgramListLayout();
		
		// A first visit shows the help page, which locks landscape. Otherwise an auto-rotate
		// session gets RdpActivityRefreshTask posted to run on rootLayout's queue.
		this.firstVisit = this.checkFirstVisit();
		if (this.firstVisit) {
			this.showHelpPage();
		} else if (this.session.isAutoRotate()) {
			this.rootLayout.post(new RdpActivityRefreshTask(this));
		}
	}
	
	/**
	 * Every dialog id gets a dialog from the program list controller's factory.
	 */
	@Override
	protected Dialog onCreateDialog(int propertyId) {
		Dialog dialog = this.programList.getController().getDialogFactory().createDialog();
		return dialog;
	}

	/**
	 * Only the pending camera URI is saved; the session is found again through the intent's
	 * sessionID.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photo_uri", pendingPhotoUri);
	}

	/**
	 * Does no cleanup when onCreate returned early. Otherwise it closes timers and dialogs and
	 * empties every container, so the session view, which RdpSessionManager keeps, has no parent
	 * when another activity adds it.
	 */
	@Override
	public void onDestroy() {
		if (restartingEc || this.session == null) {
			super.onDestroy();
			return;
		}

		cancelReconnectTimer();
		this.dismissProgressDialog();
		this.dismissErrorDialog();
		this.dismissOrientDialog();
		session.getView().setVisibility(View.INVISIBLE);
		if (rdpContainer != null) {
			rdpContainer.removeAllViews();
		}
		if (this.cursorContainer != null) {
			this.cursorContainer.removeAllViews();
		}
		if (this.rootLayout != null) {
			this.rootLayout.removeAllViews();
		}
		super.onDestroy();

	}

	@Override
	public void onPause()
	{
		super.onPause();
		// When the check_remote config is 1, its default, file transfers are resumed here and
		// paused in onResume.
		boolean isResumeTransTask = EsUtil.getConfig(this, "check_remote", 1) == 1;
		if (isResumeTransTask)
		{
			TransferFM.getInstance().resumeLastAllTask();
		}
		
		if (restartingEc || session == null)
		{
			return;
		}
		
		// The session loses the handler, queued messages such as redraws are dropped, the session
		// is deactivated and keyboards are hidden. Its orientation is then saved under
		// rdp_session_landscape.
		session.removeHandler(1, handler);
		handler.removeCallbacksAndMessages(null);
		setSessionActive(session, false);
		hideKeyboards();
		
		SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor localEditor = localSharedPreferences.edit();
		localEditor.putBoolean("rdp_session_landscape", session.isLandscape());
		localEditor.commit();
		dismissDisconnectDialog();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		boolean isPauseTransTask = EsUtil.getConfig(this, "check_remote", 1) == 1;
		if (isPauseTransTask)
		{
			TransferFM.getInstance().pauseAllTask();
		}
		
		if (restartingEc || session == null)
		{
			return;
		}
		
		// Finishes if the manager no longer holds the session. Otherwise it re-registers the
		// handler, refreshes the session count and activates the session.
		if (RdpSessionManager.getInstance().getSession(session.id) == null)
		{
			finish();
			return;
		}
		
		session.addHandler(1, handler);
	    toolBar.refreshSessionCount();
		setSessionActive(session, true);
		
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD
				|| Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
			// request the other orientation first, then the current one again
			if (this.session.isLandscape()) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reapplies the orientation lock each time the activity becomes visible.
		this.applyScreenOrientation();
	}
	
	/**
	 * Hides and detaches the session view, removes the session from the manager, and finishes the
	 * activity.
	 */
	public void closeSession()
	{
		session.getView().setVisibility(View.INVISIBLE);
		inflatedLayout.removeAllViews();
		RdpSessionManager.getInstance().removeSession(session);
		finish();
	}

	public RdpSession getSession() {
		return this.session;
	}

	public RdpViewWinToolBar getToolBar() {
		return this.toolBar;
	}

	public KeyboardToolBar getKeyboardPanel() {
		return this.keyboardPanel;
	}
}
