/*
 * Shows local files in a pull-to-refresh list and handles item clicks, back navigation and the
 * results of file operations. Clicks and back presses branch on viewMode and the search state
 * (showingSearchResults, searching, searchPath, pendingFiles), then either call fileManager (a
 * LocalFM) or start a helper thread. Results come back later through didSuccessWithOperationType
 * or didFailedWithOperationType, which update the list, dialogs and toasts. onPause writes the
 * current directory and any active search key into the parent ResourceTabActivity, and initScreen
 * reads them back so a search can be resumed. The media mount receiver is registered in onResume
 * and unregistered in onPause.
 */
package com.garsadex.vpn.client.phone.easyfile;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.ResourceTabActivity;
import com.garsadex.vpn.client.phone.easyfile.data.RefreshListView;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.easyfile.LocalFM;
import com.garsadex.vpn.client.service.easyfile.TransferFM;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.ArrayList;

/**
 * 该Activity用于以列表方式显示本地文件.
 */
public class EsLocalFileActivity extends EsBaseFileActivity implements
        AdapterView.OnItemClickListener {

    /**
     * Matches media eject and mount broadcasts with the file scheme; it is built once in onCreate
     * and reused on every onResume registration.
     */
    private IntentFilter intentFilter = null;
    /**
     * Registered in onResume and unregistered in onPause, so it receives broadcasts only between
     * those two calls.
     */
    private MediaMountReceiver mediaReceiver = null;

    /**
     * Holds the directory the parent stored at the last onPause; initScreen copies it in.
     */
    String savedCurrentDir = null;

    /**
     * Codes of 100 and above index es_local_error_type after subtracting 100, and lower codes
     * index es_error_type. An index that is zero, negative or past the array end is replaced by 28
     * or 23. For example, error 103 shows local entry 3, while error 100 gives index 0 and shows
     * entry 28, so entry 0 of either array is never shown.
     */
    private void showErrorToast(int error) {
        String msg = "";
        if (error >= 100) {
            int type = error - 100;
            if (type >= getResources().getStringArray(R.array.es_local_error_type).length
                    || type <= 0) {
                type = 28;
            }
            msg = getResources().getStringArray(R.array.es_local_error_type)[type];
        } else {
            if (error >= getResources().getStringArray(R.array.es_error_type).length
                || error <= 0) {
                error = 23;
            }
            msg = getResources().getStringArray(R.array.es_error_type)[error];
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 列表项的点击事件
     */
    @Override
    public void onFileItemClick(ESFile info, int position) {
        // This branch covers viewMode 2 or higher, or any mode while no search results are shown.
        // Otherwise, in search results with a lower mode, only directories get special handling.
        if ((viewMode >= 2) || (!showingSearchResults)) {
            if (viewMode == 2) {
                // In mode 2 a click only toggles the row's selection and never opens anything.
                fileListAdapter.toggleSelection(position);
                return;
            } else if (viewMode == 4) {
                // In mode 4 (choosing a destination), the click is ignored unless the storage of
                // the clicked path grants permission 4.
                if (!ESCommon.getInstance().getPermissions(ESCommon
                        .getInstance().getStorageControlFromAbsolutePath(info.getPath()), 4)) {
                    return;
                }
                if (info.isDirectory()) {
                    operationBack.setVisibility(View.VISIBLE);
                    operationNew.setVisibility(View.VISIBLE);
                    destinationDir = info.getPath();
                    // OK stays enabled only while EsUtil.checkUpLoadFile accepts the selected
                    // files for the new destination, and New requires permission 1 there.
                    operationOk.setEnabled(EsUtil.checkUpLoadFile(selectedFiles, destinationDir));
                    operationNew.setEnabled(ESCommon
                            .getInstance()
                            .getPermissions(
                                    ESCommon.getInstance()
                                            .getStorageControlFromAbsolutePath(
                                                    destinationDir),
                                    1));
                    showLoadingDialog();
                    // The listing comes back as type 0 in didSuccessWithOperationType, where mode
                    // 4 labels the path from destinationDir.
                    new ListCloudFileThread(this, info).start();
                }
                return;
            } else if (viewMode == 3) {
                // In mode 3 only directories can be entered; clicks on files are ignored.
                if (info.isDirectory()) {
                    operationBack.setVisibility(View.VISIBLE);
                    showLoadingDialog();
                    new ListFilePathThread(this, info).start();
                }
                return;
            }
            // Directories are listed on a thread, while files fall through to openFile below.
            if (info.isDirectory()) {
                showLoadingDialog();
                new ListSelectedFileThread(this, info).start();
                return;
            }
        } else if (info.isDirectory()) {
            // 从搜索结果进入目录时，保存搜索结果以便返回
            if (searching) {
                // When the first directory is entered from the results, the result list is saved
                // in pendingFiles and the path in searchPath, so onBackAction can restore the
                // results on returning to that path. Clearing searching stops deeper directories
                // from overwriting the saved results.
                searching = false;
                pendingFiles.clear();
                pendingFiles.addAll(fileListAdapter.getFiles());
                searchPath = info.getPath();
            }
            searchEditor.setVisibility(View.VISIBLE);
            showLoadingDialog();
            fileManager.listDirectory(info.getPath(), true);
            return;
        }

        // Reached for files in normal mode and for files inside search results.
        fileManager.openFile(info);
    }

    @Override
    public void didFailedWithOperationType(int type, int error) {
        Log.c("EsLocalFile", "did fail msg type=" + type + "error=" + error);
        // Results can arrive after finishing has begun, so they are dropped instead of touching
        // views.
        if (isFinishing()) {
            return;
        }
        switch (type) {
        // A failed listing stops the refresh animation and re-enables the controls disabled in
        // onRefresh, then falls through to the generic error handling after the switch.
        case 0:
            ((RefreshListView) fileList).finishRefresh(false);
            enableControls();
            break;
        case 6:
            // This type/error pair shows cover_file in place of the generic error toast.
            if (error == 3) {
                dismissDialogs();
                Toast.makeText(this, R.string.cover_file, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            break;

        case 20:
            // When this pair arrives while a progress indicator is visible, the root is reloaded
            // and delete_fail is shown, skipping the generic toast.
            if (error == 21) {
                if (progressDialog != null && progressDialog.isShowing()
                        || toolView.isLoadingProgressShowing()) {
                    ReloadRootThread reload = new ReloadRootThread(this);
                    reload.start();
                    Toast.makeText(this, R.string.delete_fail,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            break;
        }

        // Every failure not returned above reaches this point and is mapped to text by
        // showErrorToast.
        dismissDialogs();
        toolView.dismissLoadingProgress();
        showErrorToast(error);

    }

    @SuppressWarnings("unchecked")
    @Override
    public void didSuccessWithOperationType(int type, Object data) {
        Log.c("EsLocalFile", "did sucess msg type=" + type);
        if (isFinishing()) {
            return;
        }
        ArrayList<ESFile> flist = null;

        switch (type) {
        // Type 0 carries a directory listing. The refresh finishes with !showingSearchResults as
        // its argument. Modes 3 and 4 use the data directly, and other modes pick the list below.
        case 0:
            ((RefreshListView) fileList).finishRefresh(!showingSearchResults);
            enableControls();
            ArrayList<ESFile> selected = new ArrayList<ESFile>();
            dismissDialogs();
            if (viewMode == 3) {
                fileDir.setText(ESCommon.getInstance()
                        .displayPathFromAbsolutePath(this,
                                fileManager.getCurrentAbsoluteDir(),
                                R.string.file_local, R.string.file_private,
                                R.string.file_public));
                selected = (ArrayList<ESFile>) data;
            } else if (viewMode == 4) {
                fileDir.setText(ESCommon.getInstance()
                        .displayPathFromAbsolutePath(this, destinationDir,
                                R.string.file_local, R.string.file_private,
                                R.string.file_public));
                selected = (ArrayList<ESFile>) data;
            } else {
                // While both search flags are set, the saved results in pendingFiles are shown
                // again and data is ignored.
                if (showingSearchResults && searching) {
                    titleView.setText(R.string.search_result);
                    selected.addAll(pendingFiles);
                } else {
                    titleView.setText(ESCommon
                            .getInstance()
                            .displayContentName(appContext,
                                    fileManager.getCurrentAbsoluteDir(),
                                    R.string.file_local, R.string.file_private,
                                    R.string.file_public));
                    selected = (ArrayList<ESFile>) data;
                }
            }
            updateFileList(selected);
            return;
        case 18:
            // The directory is reloaded only if the progress dialog is showing, but the toast is
            // shown in either case.
            if (progressDialog != null && progressDialog.isShowing()) {
                ListWorkingDirThread listRoot = new ListWorkingDirThread(this);
                listRoot.start();
            }

            Toast.makeText(this, R.string.copy_sucess, Toast.LENGTH_SHORT)
                    .show();
            return;
        case 19:
            if (progressDialog != null && progressDialog.isShowing()) {
                ListLocalCurrentThread moveRefresh = new ListLocalCurrentThread(this);
                moveRefresh.start();
            }

            Toast.makeText(this, R.string.move_sucess, Toast.LENGTH_SHORT)
                    .show();
            return;
        case 20:
            // Nothing is reloaded or toasted unless a progress indicator is visible; otherwise the
            // else branch only closes the dialogs.
            if (progressDialog != null && progressDialog.isShowing()
                    || toolView.isLoadingProgressShowing()) {
                if (showingSearchResults && searching) {
                    // Every returned file equal to a saved result is removed from pendingFiles,
                    // and the rest are redisplayed. For example, saved [a, b, c] with data [b]
                    // shows [a, c]. The loop indexes the copy ref, which stays unchanged while
                    // pendingFiles shrinks.
                    flist = (ArrayList<ESFile>) data;
                    ArrayList<ESFile> ref = new ArrayList<ESFile>();
                    ref.addAll(pendingFiles);
                    int size = ref.size();
                    for (ESFile info : flist) {
                        for (int i = 0; i < size; i++) {
                            if (ref.get(i).equals(info)) {
                                pendingFiles.remove(ref.get(i));
                            }
                        }
                    }
                    dismissDialogs();
                    toolView.dismissLoadingProgress();
                    ref.clear();
                    ref.addAll(pendingFiles);
                    updateFileList(ref);
                    return;
                }
                // Outside a search, the root is relisted and delete_sucess is shown.
                ListRootThread listRoot = new ListRootThread(this);
                listRoot.start();
                Toast.makeText(this, R.string.delete_sucess, Toast.LENGTH_SHORT)
                        .show();
            } else {
                dismissDialogs();
                toolView.dismissLoadingProgress();
            }
            return;
        case 3:
            dismissDialogs();
            // data is an Intent; if startActivity throws, the no_application hint is shown
            // instead.
            int hint = R.string.no_application;
            try {
                startActivity((Intent) data);
            } catch (Exception ex) {
                Toast.makeText(this, hint, Toast.LENGTH_SHORT).show();
            }
            break;

        case 1:
        case 4:
            dismissDialogs();
            flist = (ArrayList<ESFile>) data;
            updateFileList(flist);
            break;
        case 5:
            dismissDialogs();
            toolView.dismissLoadingProgress();
            updateFileList((ArrayList<ESFile>) data);
            return;
        case 7:
        case 8:
            dismissDialogs();
            // Types 7 and 8 force multi-select: viewMode is set to 2 and switchMode(2) runs after
            // the list update.
            viewMode = 2;
            updateFileList((ArrayList<ESFile>) data);
            switchMode(2);
            break;
        case 6:
            dismissDialogs();
            // Type 6 switches to mode 2 before updating the list, the reverse of the order used
            // for 7 and 8.
            switchMode(2);
            updateFileList((ArrayList<ESFile>) data);
            break;
        case 2:
            dismissDialogs();
            flist = (ArrayList<ESFile>) data;
            fileList.setEnabled(true);
            updateFileList(flist);

            // Both lists are cleared first, so the returned files become exactly the selection and
            // the pending set.
            selectedFiles.clear();
            selectedFiles.addAll(flist);

            pendingFiles.clear();
            pendingFiles.addAll(flist);
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackAction() {

        // In mode 4, back removes the last path segment, e.g. "/__cloud/a/b" becomes "/__cloud/a".
        // Reaching "/__cloud" shows the upload list root again with destinationDir "", "/" as the
        // label, and OK and New disabled.
        if (viewMode == 4) {
            // With an empty destinationDir, lastIndexOf returns -1 and substring would throw, so
            // back does nothing at the upload root.
            if (!destinationDir.equals("")) {
                int sp = destinationDir.lastIndexOf("/");
                destinationDir = destinationDir.substring(0, sp);
                if (destinationDir.equals("/__cloud")) {
                    fileListAdapter.setFiles(ESCommon.getInstance().getUploadList(this,
                            R.string.file_private, R.string.file_public));
                    fileListAdapter.notifyDataSetChanged();
                    operationOk.setEnabled(false);
                    destinationDir = "";
                    fileDir.setText("/");
                    operationBack.setVisibility(View.GONE);
                    operationNew.setEnabled(false);
                } else {
                    // Other levels are relisted on ListCloudPathThread, and OK is re-checked
                    // against the shorter destination.
                    showLoadingDialog();
                    ListCloudPathThread listSelect = new ListCloudPathThread(
                            this);
                    listSelect.start();
                    operationOk.setEnabled(EsUtil.checkUpLoadFile(
                            selectedFiles, destinationDir));
                }
            }

        } else if (viewMode >= 2 || (!showingSearchResults)) {
            if (viewMode == 2) {
                switchMode(0);
                return;
            } else if (viewMode == 3) {
                String dir = fileManager.getCurrentAbsoluteDir();
                String[] filename = dir.split("/");
                // A path like "/__local/x" splits into three parts ("", "__local", "x"), so the
                // back button is hidden one level above currentDir. The parent is listed only if
                // the current directory differs from currentDir.
                if (filename.length == 3) {
                    operationBack.setVisibility(View.INVISIBLE);
                }
                if (!fileManager.getCurrentAbsoluteDir().equals(currentDir)) {
                    showLoadingDialog();
                    ListParentThread listParent = new ListParentThread(this);
                    listParent.start();
                }
                return;
            } else if (fileManager.getCurrentAbsoluteDir() != null
                    && !fileManager.getCurrentAbsoluteDir().equals(currentDir)) {
                showLoadingDialog();
                fileManager.listDirectory("..", false);
            } else {
                ResourceTabActivity parent = (ResourceTabActivity) getParent();
                parent.setPendingFileActivity(null);
                parent.setPendingDirectory(null);
                finish();
            }
        } else {
            // Returning to the directory first entered from the results restores the saved
            // results, disables pull-to-refresh, resets fileManager to searchOriginDir and clears
            // searchPath.
            if (fileManager.getCurrentAbsoluteDir().equals(searchPath)) {
                ((RefreshListView) fileList).setPullEnabled(false);
                searchEditor.setVisibility(View.GONE);
                searchCancel.setVisibility(View.VISIBLE);
                searching = true;
                titleView.setText(getString(R.string.search_result));

                ArrayList<ESFile> ref = new ArrayList<ESFile>();
                ref.addAll(pendingFiles);
                updateFileList(ref);
                fileManager.setCurrentAbsolutePath(searchOriginDir);
                searchPath = "";
            } else {
                // An empty searchPath means the results themselves are on screen, so back leaves
                // the search and relists searchOriginDir. Otherwise back goes up one level inside
                // the entered directory tree.
                if (searchPath.equals("")) {
                    showingSearchResults = false;
                    searching = false;
                    pendingFiles.clear();
                    switchMode(0);
                    searchKey.setText("");

                    titleView.setText(ESCommon.getInstance().displayContentName(
                            appContext, searchOriginDir, R.string.file_local,
                            R.string.file_private, R.string.file_public));

                    showLoadingDialog();
                    fileManager.listDirectory(searchOriginDir, true);
                } else {
                    showLoadingDialog();
                    fileManager.listDirectory("..", false);
                }
            }

        }

    }

    @Override
    public void onRefresh() {
        // The controls stay disabled until a type 0 result, success or failure, calls
        // enableControls.
        disableControls();
        super.onRefresh();
    }

    @Override
    public void onBackPressed() {
        // The system back key runs the same navigation instead of finishing directly.
        onBackAction();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.es_file_local);

        // The receiver and filter are created once here; registration happens in onResume.
        mediaReceiver = new MediaMountReceiver(this);
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addDataScheme("file");

        // fileManager must exist before initScreen, which calls fileManager.init().
        fileManager = new LocalFM(this, this);
        initScreen();
        fileList.setOnItemClickListener(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Taps are ignored during a refresh, and a tap flagged by the pull-down gesture is
        // consumed once.
        if (((RefreshListView) fileList).isRefreshing()) {
            return;
        }

        if (((RefreshListView) fileList).consumePullDownFlag()) {
            return;
        }

        // List positions are offset by one from the adapter's files, so position 1 maps to file
        // index 0.
        onFileItemClick(fileListAdapter.getFiles().get(position - 1), position - 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ResourceTabActivity parent = (ResourceTabActivity) getParent();
        // The directory is saved so the parent can know where this screen was.
        parent.setPendingDirectory(fileManager.getCurrentAbsoluteDir());

        String text = null;
        // The search key is saved only while results are shown and searching is set. Otherwise
        // null is saved, which makes initScreen list a directory instead of searching. Blank
        // characters are removed from the saved key.
        if (showingSearchResults && searching) {
            text = EsUtil.removeBlankString(searchKey.getText()
                    .toString());
            parent.setPendingSearchOriginDir(searchOriginDir);
        }
        parent.setPendingSearchKey(text);
        // Pairs with the registration in onResume.
        unregisterReceiver(mediaReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // TransferFM is a shared singleton, so this screen becomes its listener again on every
        // resume.
        TransferFM.getInstance().setListener(this);
        registerReceiver(mediaReceiver, intentFilter);
        setTitle(null);
    }

    /**
     * 显示加载界面，初始化List和button事件，并开启List刷新线程
     */
    public void initScreen() {
        super.initViews("");
        ResourceTabActivity parent = ((ResourceTabActivity) getParent());
        // currentDir marks the root where back navigation stops and the activity finishes.
        currentDir = "/__local";
        fileManager.init();

        savedCurrentDir = parent.getPendingDirectory();

        showLoadingDialog();
        String savedSearchKey = parent.getPendingSearchKey();
        // A saved key restores search mode 1 and reruns the search. The key is cleared in the
        // parent, so it is restored only once.
        if (savedSearchKey != null) {
            showingSearchResults = true;
            searching = true;
            searchPath = "";
            searchEditor.setVisibility(View.GONE);
            searchCancel.setVisibility(View.VISIBLE);
            searchOriginDir = parent.getPendingSearchOriginDir();
            searchKey.setText(savedSearchKey);
            viewMode = 1;
            parent.setPendingSearchKey(null);
            switchMode(1);
            SearchLocalThread search = new SearchLocalThread(this, savedSearchKey);
            search.start();
        } else {
            ListCurrentOrRootThread listCurrent = new ListCurrentOrRootThread(
                    this);
            listCurrent.start();
        }

        // The parent records this screen as the pending file activity; onBackAction clears it when
        // leaving from the root.
        parent.setPendingFileActivity(EsLocalFileActivity.class.getName());
    }
}
