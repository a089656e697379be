/*
 * Base screen for browsing files: it builds the list, title bar, search box, selection toolbar and
 * popups, and moves between five view modes (0 browse, 1 search, 2 multi-select, 3 directory-only
 * destination list, 4 upload target list) through switchMode. Shared fields carry a task across
 * modes: selectedFiles, operationType, destinationDir and savedFiles are filled in one mode and
 * read when the OK or cancel button is pressed in another. The OK button goes through
 * confirmTransfer, which either asks about overwriting or calls executeOperation to start a copy
 * or move thread or to hand files to TransferFM. Subclasses must assign fileManager and set the
 * content view before initViews, since initViews looks up views and loadSortConfig calls
 * fileManager. Transfer broadcasts are received only between onResume and onPause.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.ResourceTabActivity;
import com.garsadex.vpn.client.phone.easyfile.data.EsToolView;
import com.garsadex.vpn.client.phone.easyfile.data.EsTransferBroadReciver;
import com.garsadex.vpn.client.phone.easyfile.data.FileListAdapter;
import com.garsadex.vpn.client.phone.easyfile.data.RefreshCallback;
import com.garsadex.vpn.client.phone.easyfile.data.RefreshListView;
import com.garsadex.vpn.client.rdp.RdpSessionManager;
import com.garsadex.vpn.client.service.easyfile.BaseFM;
import com.garsadex.vpn.client.service.easyfile.DelegateListener;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.settings.SettingsStore;
import com.garsadex.vpn.client.service.utils.logger.Log;
import com.garsadex.vpn.client.service.utils.ui.BadgeDrawable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;

public class EsBaseFileActivity extends Activity implements View.OnClickListener,
        View.OnTouchListener, RefreshCallback, DelegateListener
{
    protected View titleBar = null;
    protected View fakeTitle = null;
    protected ImageView backButton = null;
    protected TextView titleView = null;
    protected ImageView programListButton = null;
    protected ImageView sortSetting = null;
    protected LinearLayout sortNameLayout = null;
    protected LinearLayout sortSizeLayout = null;
    protected LinearLayout sortTimeLayout = null;
    protected LinearLayout sortClassLayout = null;
    protected PopupWindow sortPopup = null;
    protected View sortView = null;

    protected View rootLayout = null;

    // menu
    protected View menuParent = null;
    protected View editorParent = null;
    /**
     * Set to this activity in onCreate; the dialogs, toasts and network checks below use it as
     * their context, so none of them work before onCreate has run.
     */
    public Context appContext;
    protected TextView checkCount = null;
    protected TextView downloadMenu = null;
    protected TextView uploadMenu = null;
    protected TextView newMenu = null;
    protected TextView deleteMenu = null;
    protected TextView moreMenu = null;
    protected Button copyButton = null;
    protected Button moveButton = null;
    protected Button renameButton = null;
    protected Button cancelButton = null;
    protected PopupWindow morePopup = null;

    // editor
    protected ImageView selectAll = null;
    protected Button searchEditor = null;
    protected Button editorSuccess = null;
    protected View searchParent = null;

    // search
    protected Button searchCancel = null;
    protected EditText searchKey = null;
    protected ImageView searchClean = null;

    // upload & download
    protected View operationTitle = null;
    protected View operationDir = null;
    protected Button operationBack = null;
    protected Button operationNew = null;
    protected Button operationOk = null;
    protected Button operationCancel = null;
    protected TextView operationName = null;
    protected TextView fileDir = null;
    protected TextView fileName = null;

    /**
     * Wraps the session icon and draws a red count badge over it; updateProgramIcon toggles and
     * sets that badge.
     */
    private BadgeDrawable badgeDrawable;
    /**
     * Created in startRefreshTimer and cancelled in onDestroy; its task fires once a second on the
     * timer's own thread.
     */
    private Timer refreshTimer = null;
    /**
     * Last session count drawn on the program button; startRefreshTimer resets it to -1 so the
     * next comparison differs from any non-negative count.
     */
    private int lastProgramState = -1;

    /**
     * Holds a RefreshListView built in initViews; several methods cast it back to RefreshListView
     * to reach the pull-to-refresh switch.
     */
    protected ListView fileList = null;
    protected FileListAdapter fileListAdapter = null;
    protected ProgressDialog progressDialog = null;
    protected Dialog loadingDialog = null;

    /**
     * Index of the active sort: 0 name, 1 size, 2 time, 3 class, matching the onClick cases and
     * the order of sortCheckIds.
     */
    int sortType = 0;
    /**
     * Current mode last passed to switchMode; updateFileList and the operation buttons branch on
     * it.
     */
    protected int viewMode = 0;
    /**
     * Check-mark views in the sort popup, indexed by sortType so updateSortChecks can show exactly
     * one of them.
     */
    private int[] sortCheckIds = new int[] { R.id.sort_name_check,
            R.id.sort_size_check, R.id.sort_time_check, R.id.sort_class_check };

    /**
     * Path handed back to fileManager when the operation cancel button is pressed outside upload
     * mode.
     */
    protected String savedPath = null;
    /**
     * Destination picked when the OK button is pressed outside upload mode: the manager's current
     * directory for local screens, destinationDir otherwise.
     */
    protected String targetDir = null;
    /**
     * Directory the manager was in when search mode began.
     */
    protected String searchOriginDir = null;
    protected String searchPath = null;

    /**
     * Chosen operation: 1 copy, 2 move, 3 upload, 4 download, as labelled in executeOperation;
     * confirmTransfer also accepts 5.
     */
    public int operationType = 0;
    /**
     * Files the pending operation acts on, snapshotted from the adapter's selection before the
     * mode changes; executeOperation and confirmTransfer read it.
     */
    public ArrayList<ESFile> selectedFiles = new ArrayList<ESFile>();
    /**
     * Copy of the adapter's list taken when choice mode starts; the operation cancel button puts
     * it back into the adapter.
     */
    protected ArrayList savedFiles = new ArrayList();
    /**
     * Copy of the list shown when search mode starts; mode 3 uses it instead of the adapter's list
     * while showingSearchResults is true.
     */
    protected ArrayList searchResults = new ArrayList();
    protected ArrayList pendingFiles = new ArrayList();
    protected Dialog rejectDialog = null;
    protected String title = "";
    /**
     * Directory whose storage control type decides which toolbar and more-popup actions are
     * enabled.
     */
    protected String currentDir = "";
    /**
     * Target directory for remote operations; mode 3 sets it to the manager's current directory,
     * or to the empty string when only the cloud roots are listed.
     */
    protected String destinationDir = "";
    protected EsTransferBroadReciver transferReceiver = null;
    protected boolean searching = false;
    protected boolean showingSearchResults = false;
    protected EsToolView toolView;
    private int networkType;
    private int networkSubtype;
    protected BaseFM fileManager;

    /**
     * Dismisses the sort popup first, so a tap on the already active sort still closes it; a new
     * type updates the check marks and the file manager, while the same type returns without
     * changes.
     */
    private void changeSortType(int type)
    {
        if (sortPopup != null && sortPopup.isShowing())
        {
            sortPopup.dismiss();
        }

        if (type == sortType)
        {
            return;
        }

        sortType = type;
        updateSortChecks();
        fileManager.setCurrentSortType(sortType);
    }

    /**
     * update toolbar state
     * 
     * @param notSelect
     */
    void setOperationEnabled(boolean notSelect)
    {
        // Each enable flag combines a permission for the storage control type of currentDir with
        // the selection flag and an EsUtil check on the adapter's current selection; permission
        // code 2 governs download and code 1 governs delete and new folder.
        int controlType = ESCommon.getInstance()
                .getStorageControlFromAbsolutePath(currentDir);
        /** checked permissions of down */
        downloadMenu.setEnabled(
                ESCommon.getInstance().getPermissions(controlType, 2)
                && notSelect
                && EsUtil.checkDownFile(fileListAdapter
                        .getSelectedFiles()));
        /** checked permissions of up */
        uploadMenu.setEnabled(
                notSelect
                && EsUtil.checkUpLoadFile(fileListAdapter.getSelectedFiles(),
                        ""));
        // Restricted settings disable upload after the general rule, whatever the selection holds.
        if (SettingsStore.getInstance().isRestricted())
        {
            uploadMenu.setEnabled(false);
        }
        deleteMenu.setEnabled(
                ESCommon.getInstance().getPermissions(controlType, 1)
                && notSelect
                && EsUtil.checkTransferFile(fileListAdapter
                        .getSelectedFiles()));
        moreMenu.setEnabled(notSelect);
        newMenu.setEnabled(ESCommon.getInstance().getPermissions(controlType, 1));
    }

    /**
     * The saved config and the SortThread run even when changeSortType returned early for an
     * unchanged type, so picking the same sort still reloads the list behind a loading dialog.
     */
    private void sortBy(int sortType)
    {
        changeSortType(sortType);
        EsUtil.putConfig(this, "sort_type", sortType);
        // update file list
        showLoadingDialog();
        new SortThread(this).start();
    }

    /**
     * Renames the first selected file, so at least one file must be selected or get(0) throws; the
     * more popup enables rename only when exactly one position is selected.
     */
    void showRenameFileDialog()
    {
        View dialogView = LayoutInflater.from(this).inflate(
                R.layout.es_new_menu_dialog, null);
        EditText dialogText = (EditText) dialogView
                .findViewById(R.id.new_menu_dialog);
        // A null entry at position 0 ends the method before any dialog is built.
        ESFile file = (ESFile) fileListAdapter.getSelectedFiles().get(0);
        if (file == null)
        {
            return;
        }
        dialogText.setText(file.getName());
        dialogText.addTextChangedListener(new FileNameTextWatcher(this,
                dialogText));
        // The positive slot carries the cancel label and cancel listener, while the neutral slot
        // carries OK and the rename listener that reads dialogText.
        final Dialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setTitle(R.string.rename_opeater)
                .setPositiveButton(R.string.cancel, new DialogCancelListener(this))
                .setNeutralButton(R.string.ok,
                        new RenameDialogListener(this, dialogText)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        // The window is asked for a visible keyboard, then the input manager shows it for the text
        // field and toggles it once more.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(dialogText, 0);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        // The more popup is closed only after the dialog is up, so the rename dialog replaces it
        // on screen.
        if (morePopup != null && morePopup.isShowing())
        {
            morePopup.dismiss();
        }
    }

    /**
     * Must run after badgeDrawable and programListButton exist, since it calls updateProgramIcon
     * at once; the timer then calls back after 1000 ms and every 1000 ms after that.
     */
    private void startRefreshTimer()
    {
        lastProgramState = -1;
        updateProgramIcon();
        refreshTimer = new Timer("Program Counter Refresh Timer");
        RefreshTimerTask2 refreshTimerTask = new RefreshTimerTask2(this);
        refreshTimer.schedule(refreshTimerTask, 1000, 1000);
    }

    /**
     * Reads the session count from RdpSessionManager and changes the view only when it differs
     * from lastProgramState: zero hides both the badge and the button, any other count shows the
     * button with that number, e.g. 3 sessions shows a badge of 3.
     */
    void updateProgramIcon()
    {
        int currentState = RdpSessionManager.getInstance().countSessions();
        if (currentState != lastProgramState)
        {
            if (currentState == 0)
            {
                badgeDrawable.setBadgeVisible(false);
                programListButton.setVisibility(View.INVISIBLE);
            } else
            {
                badgeDrawable.setBadgeVisible(true);
                badgeDrawable.setBadgeCount(currentState);
                programListButton.setVisibility(View.VISIBLE);
            }

            programListButton.invalidate();
        }
    }

    /**
     * Reads the saved sort index, defaulting to 0 (name), and passes it to the file manager;
     * fileManager must already be assigned.
     */
    private void loadSortConfig()
    {
        sortType = EsUtil.getConfig(this, "sort_type", 0);
        fileManager.setCurrentSortType(sortType);
    }

    /**
     * Needs sortView, which showSortPopup inflates; the loop marks only the row whose index equals
     * sortType, e.g. sortType 2 shows the time check and hides the other three.
     */
    private void updateSortChecks()
    {
        int i = 0;
        for (; i < sortCheckIds.length; i++)
        {
            if (i == sortType)
            {
                sortView.findViewById(sortCheckIds[i])
                        .setVisibility(View.VISIBLE);
            } else
            {
                sortView.findViewById(sortCheckIds[i])
                        .setVisibility(View.INVISIBLE);
            }
        }
    }

    private void registerAdapterListener()
    {
        // The listener gets this activity so selection changes in the adapter can update the count
        // text and toolbar.
        fileListAdapter.setSelectionListener(new SelectionCountListener(this));
    }

    private void showSdcardLowDialog()
    {
        // Both buttons end up in a CancelDialogListener; the dialog only reports low space, and
        // executeOperation returns without starting the download.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.sdcard_size_low))
                .setPositiveButton(R.string.ok, new CancelDialogListener(this)).create();
        alertDialog.show();
    }

    final void refreshUi()
    {
        // Background work can call this; the SuccessCallbackRunnable is handed to
        // EsUtil.runOnUiThread instead of running on the caller's thread.
        EsUtil.runOnUiThread(new SuccessCallbackRunnable(this));
    }

    /**
     * 功能描述：展示用户拒绝使用外置卡提示框
     * 
     */
    public void showRejectSdcardDialog()
    {
        // Cannot be dismissed by touch or back; its single OK button goes to
        // DismissAndFinishListener, and the dialog is kept in rejectDialog.
        rejectDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.reject_sdcard)
                .setPositiveButton(R.string.ok, new DismissAndFinishListener(this)).create();
        rejectDialog.setCanceledOnTouchOutside(false);
        rejectDialog.setCancelable(false);
        rejectDialog.show();
    }

    // mode switch
    protected void switchMode(int mode)
    {
        // The parent must be a ResourceTabActivity, otherwise the cast throws; its tab widget is
        // hidden in choice mode and shown again in browse mode.
        int visible = View.VISIBLE;
        final View topLine = ((ResourceTabActivity) getParent()).tabHost
                .getTabWidget();
        viewMode = mode;
        switch (mode)
        {
            // Browse mode resets the screen: pull-to-refresh on, search and title visible, menus
            // and operation bars hidden, search text cleared, and the adapter restored, deselected
            // and redrawn.
            case 0:// general mode
                if (topLine != null)
                {
                    visible = View.VISIBLE;
                    topLine.setVisibility(visible);
                }
                if (morePopup != null && morePopup.isShowing())
                {
                    morePopup.dismiss();
                }
                ((RefreshListView) fileList).setPullEnabled(true);
                selectAll.setVisibility(View.VISIBLE);
                titleBar.setVisibility(View.VISIBLE);
                sortSetting.setVisibility(View.VISIBLE);
                searchEditor.setVisibility(View.VISIBLE);
                searchParent.setVisibility(View.VISIBLE);
                fakeTitle.setVisibility(View.VISIBLE);
                editorParent.setVisibility(View.GONE);
                searchCancel.setVisibility(View.GONE);
                menuParent.setVisibility(View.GONE);
                operationTitle.setVisibility(View.GONE);
                operationDir.setVisibility(View.GONE);
                operationBack.setVisibility(View.GONE);
                operationNew.setVisibility(View.GONE);
                searchKey.setText("");
                fileListAdapter.setSelectionMode(false);
                fileListAdapter.setShowArrow(true);
                fileListAdapter.restoreFiles();
                fileListAdapter.deselectAll();
                fileListAdapter.notifyDataSetChanged();
                fileList.setEnabled(true);
                break;

            // Search mode disables the list and pull-to-refresh, records the manager's directory
            // in searchOriginDir, and copies the visible files into searchResults before showing
            // the search result title.
            case 1:// search mode
                ((RefreshListView) fileList).setPullEnabled(false);
                titleBar.setVisibility(View.GONE);
                sortSetting.setVisibility(View.GONE);
                searchEditor.setVisibility(View.GONE);
                searchCancel.setVisibility(View.VISIBLE);
                fileListAdapter.setSelectionMode(false);
                fileListAdapter.setShowArrow(false);
                fileListAdapter.notifyDataSetChanged();
                fileList.setEnabled(false);
                this.searching = true;
                this.searchPath = "";
                this.searchOriginDir = fileManager.getCurrentAbsoluteDir();
                searchResults.clear();
                searchResults.addAll(fileListAdapter.getFiles());
                titleView
                        .setText(getString(R.string.search_result));
                break;

            // Choice mode shows the selection menu and editor bar, turns on selection in the
            // adapter, and snapshots the current list into savedFiles for the operation cancel
            // button.
            case 2:// choice mode
                if (topLine != null)
                {
                    visible = View.GONE;
                    topLine.setVisibility(visible);
                }
                ((RefreshListView) fileList).setPullEnabled(false);
                titleBar.setVisibility(View.VISIBLE);
                fakeTitle.setVisibility(View.VISIBLE);
                searchParent.setVisibility(View.GONE);
                operationTitle.setVisibility(View.GONE);
                operationDir.setVisibility(View.GONE);
                operationBack.setVisibility(View.GONE);
                operationNew.setVisibility(View.GONE);
                menuParent.setVisibility(View.VISIBLE);
                editorParent.setVisibility(View.VISIBLE);
                fileListAdapter.setSelectionMode(true);
                fileListAdapter.setShowArrow(false);
                fileListAdapter.notifyDataSetChanged();
                savedFiles.clear();
                savedFiles.addAll(fileListAdapter.getFiles());
                break;

            // Builds a destination list from a copy of either searchResults or the adapter's
            // files; updateFileList then trims it to permitted directories because viewMode is
            // already 3.
            case 3:// 编辑模式处理
                ((RefreshListView) fileList).setPullEnabled(false);
                editorParent.setVisibility(View.GONE);
                fakeTitle.setVisibility(View.GONE);
                menuParent.setVisibility(View.GONE);
                operationTitle.setVisibility(View.VISIBLE);
                operationDir.setVisibility(View.VISIBLE);
                operationOk.setEnabled(true);
                fileDir.setText("");
                ArrayList list = new ArrayList();
                list.addAll(showingSearchResults ? searchResults : fileListAdapter
                        .getFiles());
                // On the local screen the back button is hidden only while the manager is still in
                // currentDir, so the user cannot go above the folder the operation started from.
                if (this instanceof EsLocalFileActivity)
                {
                    if (currentDir
                            .equals(fileManager.getCurrentAbsoluteDir()))
                    {
                        operationBack.setVisibility(View.INVISIBLE);
                    } else
                    {
                        operationBack.setVisibility(View.VISIBLE);
                    }
                    operationNew.setEnabled(true);
                } else
                {
                    // On other screens, lacking permission code 1 for currentDir swaps the list
                    // for the cloud root entries, clears destinationDir and disables new folder;
                    // with it, the current directory becomes destinationDir and new folder follows
                    // that directory's permission.
                    int controlType = ESCommon.getInstance()
                            .getStorageControlFromAbsolutePath(currentDir);
                    if (!ESCommon.getInstance().getPermissions(controlType, 1))
                    {
                        list.clear();
                        list.addAll(ESCommon.getInstance().getRootCloud(this,
                                R.string.file_private, R.string.file_public));
                        destinationDir = "";
                        operationBack.setVisibility(View.INVISIBLE);
                        operationNew.setEnabled(false);
                    } else
                    {
                        destinationDir = fileManager.getCurrentAbsoluteDir();
                        controlType = ESCommon.getInstance()
                                .getStorageControlFromAbsolutePath(destinationDir);
                        operationNew.setEnabled(ESCommon.getInstance()
                                .getPermissions(controlType, 1));
                        operationBack.setVisibility(View.VISIBLE);
                    }
                }
                operationNew.setVisibility(View.VISIBLE);
                fileListAdapter.setSelectionMode(false);
                fileListAdapter.setShowArrow(false);
                updateFileList(list);
                fileListAdapter.notifyDataSetChanged();
                break;

            // 文件上传处理
            case 4:
                ((RefreshListView) fileList).setPullEnabled(false);
                searchParent.setVisibility(View.GONE);
                editorParent.setVisibility(View.GONE);
                menuParent.setVisibility(View.GONE);
                fakeTitle.setVisibility(View.GONE);
                operationTitle.setVisibility(View.VISIBLE);
                operationBack.setVisibility(View.GONE);
                operationNew.setVisibility(View.VISIBLE);
                operationNew.setEnabled(false);
                operationDir.setVisibility(View.VISIBLE);
                fileDir.setText("/");
                String showFileName = getString(R.string.operater_info,
                        ((ESFile) (fileListAdapter.getSelectedFiles().get(0))).getName())
                        + fileListAdapter.getSelectedFiles().size()
                        + getString(R.string.upload_action);
                fileName.setText(showFileName);
                operationOk.setText(R.string.menu_upload);
                // The adapter is loaded with the upload root list and stripped of selected
                // directories; OK stays disabled until something else enables it.
                fileListAdapter.setFiles(ESCommon.getInstance().getUploadList(
                        this, R.string.file_private, R.string.file_public));
                fileListAdapter.setSelectionMode(false);
                fileListAdapter.setShowArrow(false);
                fileListAdapter.removeSelectedDirectories();
                fileListAdapter.notifyDataSetChanged();
                operationOk.setEnabled(false);
                break;
            // Any other mode value only turns pull-to-refresh back on and leaves views unchanged.
            default:
                ((RefreshListView) fileList).setPullEnabled(true);
                break;
        }
    }

    /**
     * Uses reflection to set a field named mShowing declared on the dialog's superclass; if the
     * field is missing or inaccessible, the exception is printed and the call does nothing else.
     */
    protected void setDialogShowing(DialogInterface dialog, boolean showing)
    {
        try
        {
            Field field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, showing);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the tool view, passing the list, the tapped view, the file manager and the file
     * the menu acts on.
     */
    public void showFileOptions(View v, ESFile selectedFile)
    {
        toolView.showToolMenu(fileList, v, fileManager, selectedFile);
    }

    public void onFileItemClick(ESFile file, int state)
    {

    }

    /**
     * Call after the content view is set and fileManager is assigned: views are looked up by id,
     * the RefreshListView is added to the R.id.liner container, click and touch handlers go to
     * this activity, the session timer starts, and the saved sort is loaded last.
     */
    protected void initViews(String title)
    {
        this.title = title;
        titleView = (TextView) findViewById(R.id.file_parent_title);
        backButton = (ImageView) findViewById(R.id.file_parent_back);
        titleBar = findViewById(R.id.title_bar);
        sortSetting = (ImageView) findViewById(R.id.file_sort_setting);
        fileListAdapter = new FileListAdapter(this);
        fileList = new RefreshListView(this);
        ((RefreshListView) fileList).setRefreshCallback(this);
        ((LinearLayout) findViewById(R.id.liner)).addView(fileList);
        rootLayout = findViewById(R.id.root_layout);

        searchEditor = (Button) findViewById(R.id.file_search_editor);
        searchClean = (ImageView) findViewById(R.id.file_search_clean);
        searchKey = (EditText) findViewById(R.id.file_search_key);
        searchCancel = (Button) findViewById(R.id.file_search_cancel);
        checkCount = (TextView) findViewById(R.id.check_count);
        searchParent = findViewById(R.id.search_parent);
        menuParent = findViewById(R.id.menu_parent);
        editorParent = findViewById(R.id.editor_parent);
        selectAll = (ImageView) findViewById(R.id.select_all);
        downloadMenu = (TextView) findViewById(R.id.menu_download);
        uploadMenu = (TextView) findViewById(R.id.menu_upload);
        newMenu = (TextView) findViewById(R.id.menu_new);
        deleteMenu = (TextView) findViewById(R.id.menu_delete);
        moreMenu = (TextView) findViewById(R.id.menu_more);
        editorSuccess = (Button) findViewById(R.id.editor_success);
        operationOk = (Button) findViewById(R.id.opeater_ok);
        operationCancel = (Button) findViewById(R.id.opeater_cancel);
        operationBack = (Button) findViewById(R.id.opeater_back);
        operationNew = (Button) findViewById(R.id.opeater_new);
        operationName = (TextView) findViewById(R.id.opeater_name);
        fileName = (TextView) findViewById(R.id.file_name);
        fileDir = (TextView) findViewById(R.id.file_dir);
        operationTitle = findViewById(R.id.opeater_title);
        operationDir = findViewById(R.id.opeater_dir);
        fakeTitle = findViewById(R.id.fake_title);

        titleView.setText(title);
        selectAll.setOnClickListener(this);
        searchEditor.setOnClickListener(this);
        searchCancel.setOnClickListener(this);
        backButton.setOnClickListener(this);
        sortSetting.setOnClickListener(this);
        searchKey.setOnClickListener(this);
        // The same FileNameTextWatcher type used by the dialogs is attached to the search field.
        searchKey.addTextChangedListener(new FileNameTextWatcher(this,
                searchKey));
        newMenu.setOnClickListener(this);
        deleteMenu.setOnClickListener(this);
        uploadMenu.setOnClickListener(this);
        moreMenu.setOnClickListener(this);
        editorSuccess.setOnClickListener(this);
        operationOk.setOnClickListener(this);
        operationCancel.setOnClickListener(this);
        operationBack.setOnClickListener(this);
        operationNew.setOnClickListener(this);
        fileList.setOnTouchListener(this);
        searchCancel.setOnTouchListener(this);
        titleBar.setOnTouchListener(this);
        searchClean.setOnTouchListener(this);
        searchClean.setOnClickListener(this);

        final Resources resources = getResources();
        programListButton = (ImageView) findViewById(R.id.btn_program_list);
        // The badge draws the red point over the session icon, offset by 7 and 7 and hidden until
        // updateProgramIcon sees at least one session.
        badgeDrawable = new BadgeDrawable(this,
                resources.getDrawable(R.drawable.btn_session_home),
                resources.getDrawable(R.drawable.redpoint));
        badgeDrawable.setBadgeOffset(7, 7);
        badgeDrawable.setBadgeVisible(false);
        programListButton.setImageDrawable(badgeDrawable);

        startRefreshTimer();
        programListButton.setOnClickListener(new OpenProgramListListener(this));

        searchKey.setOnFocusChangeListener(new FocusSearchListener(this));
        searchKey.setOnKeyListener(new SearchKeyListener(this));
        registerAdapterListener();
        loadSortConfig();
    }

    /**
     * Shows a non-cancelable prompt with a "no more hints" checkbox; both buttons receive the
     * checkbox and the config key in action, e.g. "check_wifi" from the upload OK path.
     */
    public void showNoWifiDialog(final String action, final String content)
    {
        final View layout = LayoutInflater.from(appContext).inflate(
                R.layout.welcome_nowifi_dialog, null);
        final CheckBox cb = (CheckBox) layout
                .findViewById(R.id.welcome_nowifi_chkNoMoreHints);

        TextView textView = (TextView) layout
                .findViewById(R.id.welcome_nowifi_text);
        textView.setText(content);
        new AlertDialog.Builder(appContext)
                .setTitle(R.string.info)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(R.string.ok,
                        new ConfirmActionListener(this, cb, action))
                .setNegativeButton(R.string.cancel,
                        new PromptConfigListener(this, cb, action)).create()
                .show();

    }

    /**
     * update file list
     * 
     * @param files
     */
    protected void updateFileList(ArrayList<ESFile> files)
    {
        // An empty or null list becomes a single blank ESFile, so the adapter never gets an empty
        // list.
        if (files == null || files.size() == 0)
        {
            files = new ArrayList();
            files.add(new ESFile());
        }
        final int fileSize = files.size();
        // A single entry with modify time 0 and size 0 is treated as the blank placeholder and
        // hides the adapter's content; a real file of zero bytes and time 0 alone in a folder
        // matches too.
        if (fileSize == 1 && files.get(0).getModifyTime() == 0
                && files.get(0).getSize() == 0)
        {
            fileListAdapter.setHidden(true);
        } else
        {
            fileListAdapter.setHidden(false);
        }
        fileListAdapter.setFiles(files);
        fileList.setAdapter(fileListAdapter);
        // The mode filters run after setFiles and change the passed list in place: mode 3 drops
        // forbidden and selected directories and then plain files, mode 4 keeps only directories,
        // mode 2 clears the selection, and mode 1 brings back the title bar and sort button.
        if (viewMode == 3)
        {
            removeForbiddenDirs(files);
            keepDirectoriesOnly(files);
        } else if (viewMode == 4)
        {
            keepDirectoriesOnly(files);
        } else if (viewMode == 2)
        {
            fileListAdapter.deselectAll();
        } else if (viewMode == 1)
        {
            fileListAdapter.setShowArrow(true);
            titleBar.setVisibility(View.VISIBLE);
            sortSetting.setVisibility(View.VISIBLE);
        }
    }

    /**
     * execute move/copy/upload/download
     * 
     * @param overwrite
     */
    protected void executeOperation(boolean overwrite)
    {
        // Copy and move show the plain loading dialog on the local screen and the cancelable
        // progress dialog elsewhere, then run on a new thread with the overwrite flag.
        if (operationType == 1)// copy
        {
            if (this instanceof EsLocalFileActivity)
            {
                showLoadingDialog();
            } else
            {
                showCustomProgressDialog();
            }
            new CopyFileThread(this, overwrite).start();
        } else if (operationType == 2)// move
        {
            if (this instanceof EsLocalFileActivity)
            {
                showLoadingDialog();
            } else
            {
                showCustomProgressDialog();
            }
            new MoveFileThread(this, overwrite).start();
        } else if (operationType == 3)// upload
        {
            // Upload runs in this call: TransferFM is initialised with appContext and given the
            // selection and destinationDir, and the result code picks the toast, e.g. with 3 files
            // a code of 1 or 2 is a partial failure and 3 is a total failure.
            final int errorCode = TransferFM.getInstance()
                    .initContext(appContext)
                    .uploadFile(selectedFiles, destinationDir,
                            0, overwrite, null);
            if (errorCode == 0)
            {
                Toast.makeText(appContext, R.string.dwonload_hint,
                        Toast.LENGTH_SHORT).show();
            } else
            {
                Toast.makeText(
                        appContext,
                        errorCode < selectedFiles.size() ? R.string.upload_part_fail
                                : R.string.upload_all_fail, Toast.LENGTH_SHORT)
                        .show();
            }
            // After any upload result the screen returns to choice mode and the manager lists the
            // root path "/".
            switchMode(2);
            fileManager.listDirectory("/", true);
        } else if (operationType == 4)// download
        {
            // check capacity
            long fileSize = 0;
            for (int i = 0; i < selectedFiles.size(); i++)
            {
                fileSize = fileSize
                        + selectedFiles.get(i).getSize();
            }
            if (fileSize > EsUtil.getAvailaleSize(appContext))
            {
                showSdcardLowDialog();
                return;
            }
            TransferFM.getInstance().downloadFile(selectedFiles,
                    0, overwrite, null);
            Toast.makeText(appContext, R.string.dwonload_hint,
                    Toast.LENGTH_SHORT).show();
            fileListAdapter.deselectAll();
        }
    }

    /**
     * display load dialog
     */
    protected void showLoadingDialog()
    {
        // Only one loading dialog is kept; a call while it is showing does nothing, and a later
        // dismissDialogs closes it.
        if (progressDialog != null && progressDialog.isShowing())
        {

            return;
        }
        progressDialog = new ProgressDialog(appContext);
        progressDialog.setMessage(appContext.getString(R.string.load_now));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * delete forbidden directories
     * 
     * @param files
     */
    public void removeForbiddenDirs(ArrayList files)
    {
        // For each selected file the inner loop walks the list, dropping directories without
        // permission code 1 and any directory whose path equals a selected directory's path; j is
        // stepped back after a removal so the shifted item is checked. With no selected files the
        // outer loop never runs and nothing is removed.
        if (files != null && files.size() > 0)
        {
            for (int i = 0; i < selectedFiles.size(); i++)
            {
                for (int j = 0; j < files.size(); j++)
                {
                    if (((ESFile) files.get(j)).isDirectory())
                    {
                        int controlType = ESCommon.getInstance()
                                .getStorageControlFromAbsolutePath(
                                        ((ESFile) files.get(j)).getPath());
                        if (!ESCommon.getInstance().getPermissions(controlType,
                                1))
                        {
                            files.remove(j);
                            j--;
                            continue;
                        }
                    }
                    if (selectedFiles.get(i).isDirectory()
                            && selectedFiles.get(i).getPath()
                                    .equals(((ESFile) (files.get(j))).getPath()))
                    {
                        files.remove(j);
                        j--;
                    }
                }
            }
        }
    }

    /**
     * remove files then keep directories
     * 
     * @param files
     */
    public ArrayList keepDirectoriesOnly(final ArrayList files)
    {
        // Filters the same list object in place and returns it, e.g. [dir A, file B, dir C]
        // becomes [dir A, dir C]; null or empty lists are returned unchanged.
        if (files != null && files.size() > 0)
        {
            ArrayList temps = new ArrayList();
            for (int j = 0; j < files.size(); j++)
            {
                if (((ESFile) files.get(j)).isDirectory())
                {
                    temps.add(files.get(j));
                }
            }
            files.clear();
            files.addAll(temps);
        }
        return files;
    }

    protected void showCustomProgressDialog()
    {
        // The early return looks at progressDialog; otherwise a new loadingDialog is built with a
        // cancel button wired to CancelTransferListener.
        if (progressDialog != null && progressDialog.isShowing())
        {

            return;
        }
        final View progressView = LayoutInflater.from(EsBaseFileActivity.this)
                .inflate(R.layout.es_progress_dialog, null);
        loadingDialog = new AlertDialog.Builder(EsBaseFileActivity.this)
                .setView(progressView).create();
        TextView textView = (TextView) progressView
                .findViewById(R.id.progress_msg);
        textView.setText(R.string.load_now);
        View buttonView = progressView
                .findViewById(R.id.progress_cancel);
        buttonView.setOnClickListener(new CancelTransferListener(this));
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    public void dismissDialogs()
    {
        // Closes whichever of the two progress dialogs is currently showing.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        if (loadingDialog != null && loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }

    }

    @Override
    public void didSuccessWithOperationType(int operationType, Object sender)
    {

    }

    @Override
    public void didFailedWithOperationType(int operationType, int errorCode)
    {

    }

    // show dialog for new folder
    protected void showNewFolderDialog()
    {
        // Same layout and keyboard handling as the rename dialog, but the field starts empty and
        // the neutral OK button goes to NewFolderDialogListener.
        View dialogView = LayoutInflater.from(EsBaseFileActivity.this).inflate(
                R.layout.es_new_menu_dialog, null);
        EditText dialogText = (EditText) dialogView
                .findViewById(R.id.new_menu_dialog);
        dialogText.addTextChangedListener(new FileNameTextWatcher(this,
                dialogText));
        final Dialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setTitle(R.string.new_menu_dialog)
                .setPositiveButton(R.string.cancel, new DialogConfirmListener(this))
                .setNeutralButton(R.string.ok,
                        new NewFolderDialogListener(this, dialogText)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(dialogText, 0);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // back action
    protected void onBackAction()
    {
    }

    // on create
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The tool view and appContext are set here, so initViews and every dialog method depend
        // on this running first.
        super.onCreate(savedInstanceState);
        toolView = new EsToolView(this);
        appContext = this;
    }

    @Override
    protected void onDestroy()
    {
        // Stops the session timer so its task no longer fires after the activity is gone.
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume; the receiver is only registered while the
        // activity is in the foreground.
        unregisterReceiver(transferReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The shared receiver gets a new listener bound to this activity on each resume, replacing
        // whatever listener it had.
        transferReceiver = EsTransferBroadReciver.getInstance();
        transferReceiver.setListener(new IntentRefreshListener(this));
        IntentFilter intentFilter = new IntentFilter(
                "com.garsadex.efs.transfer");
        registerReceiver(transferReceiver, intentFilter);
        // The cast expects ListView to have wrapped the adapter in a HeaderViewListAdapter; the
        // wrapped adapter is then told to redraw so transfer state changes while paused show up.
        if (fileList != null && fileList.getAdapter() != null)
        {
            ((BaseAdapter) ((HeaderViewListAdapter) fileList.getAdapter())
                    .getWrappedAdapter()).notifyDataSetChanged();
        }
    }

    // down sort
    protected void showSortPopup()
    {
        // Returns if the popup is already open; otherwise a new sort view is inflated each time,
        // which is why updateSortChecks runs after it is shown.
        if (sortPopup != null && sortPopup.isShowing())
        {

            return;
        }
        sortView = LayoutInflater.from(EsBaseFileActivity.this).inflate(
                R.layout.es_file_sort, null);
        sortNameLayout = (LinearLayout) sortView.findViewById(R.id.sort_name);
        sortSizeLayout = (LinearLayout) sortView.findViewById(R.id.sort_size);
        sortTimeLayout = (LinearLayout) sortView.findViewById(R.id.sort_time);
        sortClassLayout = (LinearLayout) sortView
                .findViewById(R.id.sort_class);
        sortNameLayout.setOnClickListener(this);
        sortSizeLayout.setOnClickListener(this);
        sortTimeLayout.setOnClickListener(this);
        sortClassLayout.setOnClickListener(this);
        // Places the popup at the top of the list container and at half the sort button's left
        // edge, e.g. a left of 600 gives x 300.
        int y = findViewById(R.id.liner).getTop();
        int x = sortSetting.getLeft() / 2;
        sortPopup = new PopupWindow(sortView, LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT, true);
        sortPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        sortPopup.setOutsideTouchable(true);
        sortPopup.setFocusable(true);
        sortPopup.setContentView(sortView);
        sortPopup.showAtLocation(rootLayout, Gravity.TOP
                | Gravity.LEFT, x, y);
        updateSortChecks();
    }

    // show more
    protected void showMorePopup()
    {
        // The copy, move and rename buttons follow the selection count: none disables all three,
        // one enables copy and ties move and rename to permission code 1 on currentDir, more than
        // one keeps rename off.
        if (morePopup != null && morePopup.isShowing())
        {
            return;
        }
        View moreView = LayoutInflater.from(EsBaseFileActivity.this).inflate(
                R.layout.es_popwindow_more, null);
        copyButton = (Button) moreView.findViewById(R.id.copy_opeater);
        moveButton = (Button) moreView.findViewById(R.id.move_opeater);
        renameButton = (Button) moreView.findViewById(R.id.rename_opeater);
        cancelButton = (Button) moreView.findViewById(R.id.cacenl_opeater);
        int controlType = ESCommon.getInstance()
                .getStorageControlFromAbsolutePath(currentDir);
        if (fileListAdapter.getSelectedPositions().size() == 0)
        {
            copyButton.setEnabled(false);
            moveButton.setEnabled(false);
            renameButton.setEnabled(false);
        } else if (fileListAdapter.getSelectedPositions().size() == 1)
        {
            copyButton.setEnabled(true);
            moveButton.setEnabled(ESCommon.getInstance().getPermissions(
                    controlType, 1));
            renameButton.setEnabled(ESCommon.getInstance().getPermissions(
                    controlType, 1));
        } else
        {
            copyButton.setEnabled(true);
            moveButton.setEnabled(ESCommon.getInstance().getPermissions(
                    controlType, 1));
            renameButton.setEnabled(false);
        }
        // The popup takes two thirds of the display width and two fifths of its height, e.g. 1080
        // by 1920 gives 720 by 768, and sits at the bottom of the root layout.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        morePopup = new PopupWindow(moreView, width * 2 / 3, height * 2 / 5,
                true);
        morePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        morePopup.setOutsideTouchable(true);
        morePopup.setFocusable(true);

        morePopup.setContentView(moreView);
        morePopup.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
        copyButton.setOnClickListener(new CopyClickListener(this));
        moveButton.setOnClickListener(new MoveClickListener(this));
        renameButton.setOnClickListener(new ActionBarClickListener(this));
        cancelButton.setOnClickListener(new DismissPopupListener(this));
    }

    /**
     * 功能描述：展示文件覆盖操作确认框
     * 
     */
    public void showCoverConfirm()
    {
        // The positive slot carries cancel and the neutral slot carries the overwrite
        // confirmation, each with its own listener.
        Dialog alertDialog = new AlertDialog.Builder(appContext)
                .setTitle(R.string.cover_file)
                .setPositiveButton(R.string.cancel, new DismissDialogListener(this))
                .setNeutralButton(R.string.cover_ok, new DialogDismissListener(this)).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * 判断网络类型
     * 
     * @return
     */
    public boolean checkNetworkAllowed()
    {
        // Wi-Fi always returns true; a mobile link is logged as 2G for GPRS or EDGE and 3G
        // otherwise, and returns true only when the "check_wifi" config is not 1, so the default
        // of 1 leads the caller to the no-Wi-Fi prompt.
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo infoNetwork = connectivityManager.getActiveNetworkInfo();
        if (infoNetwork != null && infoNetwork.isConnected())
        {
            networkType = infoNetwork.getType();
            networkSubtype = infoNetwork.getSubtype();
            if (networkType == ConnectivityManager.TYPE_WIFI)
            {
                Log.info("EsBaseFile", "Detected network type: Wifi.");
                return true;
            } else
            {
                boolean is2G = networkSubtype == TelephonyManager.NETWORK_TYPE_GPRS
                        || networkSubtype == TelephonyManager.NETWORK_TYPE_EDGE;
                String subtype = is2G ? " (2G)" : " (3G)";
                Log.info("EsBaseFile",
                        "Detected network type: "
                                + infoNetwork.getSubtypeName() + subtype);
                return EsUtil.getConfig(appContext,
                        "check_wifi",
                        1) != 1;
            }
        } else
        {
            // With no active connection the method still returns true, showing a connection toast
            // unless settings are restricted.
            if (!SettingsStore.getInstance().isRestricted())
            {
                Toast.makeText(appContext,
                        R.string.connect_failed,
                        Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    }

    /**
     * show storage capacity info dialog
     */
    protected void showCapacityDialog()
    {
        // Both buttons close over this activity: cancel goes to ConfirmRefreshListener and OK to
        // ActionDialogListener.
        new AlertDialog.Builder(appContext)
                .setTitle(R.string.capacity_precent)
                .setNegativeButton(R.string.cancel,
                        new ConfirmRefreshListener(this)).setPositiveButton(
                        R.string.ok, new ActionDialogListener(this)).create()
                .show();
    }

    /**
     * confirm move/copy
     * 
     * @return
     */
    public boolean confirmTransfer()
    {
        // For copy, move and upload, any adapter file whose name matches a selected name ignoring
        // case, e.g. "Report.doc" and "report.DOC", opens the overwrite prompt and returns true
        // without starting the operation.
        if (operationType == 3
                || operationType == 2
                || operationType == 1)
        {
            ArrayList files = fileListAdapter.getAllFiles();
            for (int i = 0; i < files.size(); i++)
            {
                for (int j = 0; j < selectedFiles.size(); j++)
                {
                    if (selectedFiles.get(j)
                            .getName().equalsIgnoreCase(
                                    ((ESFile) files.get(i)).getName()))
                    {
                        // overwrite confirm
                        showCoverConfirm();
                        return true;
                    }
                }
            }
        } else if (operationType == 4
                || operationType == 5)
        {
            executeOperation(false);
            return true;
        }
        // Reached when no name clashed or the type is none of 1 to 5; the operation runs with
        // overwrite on and false is returned.
        executeOperation(true);
        return false;
    }

    public boolean isSearching()
    {
        return this.searching;
    }

    public int getViewMode()
    {
        return this.viewMode;
    }

    /**
     * Pull-to-refresh locks the navigation and search controls before reloading on a new thread;
     * enableControls unlocks them again.
     */
    @Override
    public void onRefresh()
    {
        disableControls();
        new ReloadDirectoryThread(this).start();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.file_parent_back:
            case R.id.opeater_back:
                onBackAction();
                break;
            // Cancelling search clears both search flags and the text, returns to browse mode, and
            // lists the directory again on a new thread behind a loading dialog.
            case R.id.file_search_cancel:// search cancel
                searchKey.setText("");
                showingSearchResults = false;
                searching = false;
                switchMode(0);
                showLoadingDialog();
                new DirectoryListThread(this).start();
                break;

            case R.id.file_search_key: // search key
                switchMode(1);
                break;

            case R.id.file_search_clean:// search clean key
                searchKey.setText("");
                break;

            case R.id.editor_success:// editor
                switchMode(0);
                break;

            // Entering choice mode clears the selection and shows "0/N", where N is 0 and
            // select-all is hidden when the list holds only the blank placeholder, otherwise N is
            // the adapter's count.
            case R.id.file_search_editor://choice mode
                fileListAdapter.clearSelection();
                int totalCount = 0;
                selectAll.setBackgroundResource(R.drawable.es_select_all);
                if (fileListAdapter.getCount() == 1
                        && fileListAdapter.getFiles()
                                .get(0).getModifyTime() == 0
                        && fileListAdapter.getFiles()
                                .get(0).getSize() == 0)
                {
                    totalCount = 0;
                    selectAll.setVisibility(View.GONE);

                } else
                {
                    totalCount = fileListAdapter.getCount();
                    selectAll.setVisibility(View.VISIBLE);
                }
                checkCount.setText("0" + "/" + totalCount);
                setOperationEnabled(false);
                switchMode(2);
                break;
            case R.id.select_all://select all
                int selectedSize = fileListAdapter.getSelectedPositions()
                        .size();
                // Acts as a toggle: with anything selected it clears the selection, with nothing
                // selected it selects everything, and the icon changes to match.
                if (selectedSize > 0)
                {
                    fileListAdapter.deselectAll();
                    selectAll.setBackgroundResource(R.drawable.es_select_all);
                } else
                {
                    fileListAdapter.selectAll();
                    selectAll.setBackgroundResource(R.drawable.es_clean_all);
                }
                break;

            case R.id.menu_upload: //file upload
                // The selection is copied out of the adapter before switchMode(4) replaces the
                // adapter's list with the upload targets.
                selectedFiles.clear();
                selectedFiles.addAll(fileListAdapter.getSelectedFiles());
                operationType = 3;
                switchMode(4);
                break;

            case R.id.menu_new:// new folder
                showNewFolderDialog();
                break;

            case R.id.menu_delete:// delete
                AlertDialog alertDialog = new AlertDialog.Builder(
                        EsBaseFileActivity.this).setTitle(
                        getString(R.string.delete_hint)).setNegativeButton(
                        R.string.cancel, new CancelDialogListener(this)).setPositiveButton(
                        R.string.ok, new ConfirmDeleteListener(this)).create();
                alertDialog.show();
                break;

            case R.id.menu_more:// more
                showMorePopup();
                break;

            case R.id.file_sort_setting:
                showSortPopup();
                break;

            case R.id.sort_name:
                sortBy(0);
                break;

            case R.id.sort_size:
                sortBy(1);
                break;

            case R.id.sort_time:
                sortBy(2);
                break;

            case R.id.sort_class:
                sortBy(3);
                break;

            // Restores the list saved when choice mode began; outside upload mode the manager's
            // path is reset to savedPath first, then the screen goes back to choice mode.
            case R.id.opeater_cancel:// operation;状态中的取消按钮
                fileListAdapter.setHidden(false);
                ArrayList list = null;
                if (viewMode == 4)
                {
                    list = new ArrayList();
                } else
                {
                    fileManager.setCurrentAbsolutePath(savedPath);
                    list = new ArrayList();
                }
                list.addAll(savedFiles);
                fileListAdapter.setFiles(list);
                switchMode(2);
                break;

            case R.id.opeater_new:
                showNewFolderDialog();
                break;

            case R.id.opeater_ok:// operater 状态中的执行按钮
                // An upload first rejects oversized selections, then runs at once on Wi-Fi or when
                // the check is turned off, and otherwise shows the size in the no-Wi-Fi prompt.
                if (viewMode == 4)
                {
                    if (EsUtil.isFileSizeLarge(selectedFiles))
                    {
                        Toast.makeText(this, R.string.upload_size,
                                Toast.LENGTH_SHORT).show();
                        switchMode(2);
                        return;
                    }
                    if (checkNetworkAllowed())
                    {
                        confirmTransfer();
                    } else
                    {
                        showNoWifiDialog("check_wifi",
                                getString(R.string.check_file_size,
                                        EsUtil.convertUnit(this, EsUtil
                                                .getFileSize(selectedFiles))));
                    }
                } else
                {
                    // Local copies must pass two checks before confirmTransfer: enough capacity
                    // for the selection, or a toast, and EsUtil.isAvailable, or the capacity
                    // dialog.
                    targetDir = (this instanceof EsLocalFileActivity) ? fileManager
                            .getCurrentAbsoluteDir() : destinationDir;
                    if (this instanceof EsLocalFileActivity
                            && operationType == 1)// copy
                    {
                        // calculate capacity
                        if (!EsUtil.capacityEnough(this, selectedFiles))
                        {
                            Toast.makeText(this, R.string.capacity_enough,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!EsUtil.isAvailable(this))
                        {

                            showCapacityDialog();
                            return;
                        }
                    }
                    confirmTransfer();
                }
                break;

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Touches on any view other than the search field hide the keyboard; returning false lets
        // the touch continue to the view's own handling.
        if (v.getId() != R.id.file_search_key)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (fileList != null)
        {
            // Touches the activity receives but no view handled are sent to the list while
            // pull-to-refresh is on, so the pull gesture works from outside the list's bounds.
            if (((RefreshListView) fileList).isPullEnabled())
            {
                return fileList.onTouchEvent(event);
            }
        }
        return super.onTouchEvent(event);
    }

    // disable controls
    protected void disableControls()
    {
        // Locks the same five controls that enableControls unlocks.
        operationBack.setEnabled(false);
        searchKey.setEnabled(false);
        sortSetting.setEnabled(false);
        searchEditor.setEnabled(false);
        searchCancel.setEnabled(false);
    }

    // enable controls
    protected void enableControls()
    {
        operationBack.setEnabled(true);
        searchKey.setEnabled(true);
        sortSetting.setEnabled(true);
        searchEditor.setEnabled(true);
        searchCancel.setEnabled(true);
        // Also clears the adapter's hidden flag, so a list hidden as a placeholder shows again
        // after a reload.
        fileListAdapter.setHidden(false);
    }
}
