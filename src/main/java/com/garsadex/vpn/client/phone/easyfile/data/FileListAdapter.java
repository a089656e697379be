/*
 * Adapter that builds ESFile rows with an icon, a name, a detail line, a selection checkbox, an
 * arrow and a transfer indicator. It shows the files list and keeps an allFiles snapshot from
 * setFiles, so restoreFiles can undo removeSelectedDirectories. Selection is held twice, as ESFile
 * objects and as Integer positions, and each selection method here and CheckChangeListener update
 * both together; all except clearSelection then report count and total to the
 * SelectionChangeListener. Arrow clicks reach the activity through listeners that read the
 * position tag.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.phone.easyfile.EsBaseFileActivity;
import com.garsadex.vpn.client.service.easyfile.ESCommon;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;
import com.garsadex.vpn.client.service.settings.SettingsStore;

import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter{
    private LayoutInflater inflater;
    /**
     * Rows currently shown; setFiles stores the caller's list itself, so removeSelectedDirectories
     * and restoreFiles also change that caller's list.
     */
    ArrayList files = new ArrayList();
    /**
     * Snapshot of the last setFiles list, used by restoreFiles to refill files.
     */
    private ArrayList allFiles = new ArrayList();
    SelectionChangeListener selectionListener;
    EsBaseFileActivity activity = null;
    private Context context = null;
    /**
     * Selected ESFile objects, kept parallel to selectedPositions.
     */
    ArrayList selectedFiles = new ArrayList();
    /**
     * Row indexes held as Integer objects, so removal must use Integer.valueOf to remove by value.
     */
    ArrayList selectedPositions = new ArrayList();
    
    protected boolean selectionMode = false;
    protected boolean showArrow = true;
    protected boolean hidden = false;
    
    public FileListAdapter(EsBaseFileActivity activity) {
        super();
        this.activity = activity;
        this.context = activity;
        inflater = LayoutInflater.from(this.context);
    }
    
    /**
     * Tags the view with its position and picks the handler by type: directories go to
     * onFileItemClick through ItemClickListener, files to showFileOptions through
     * ItemArrowClickListener.
     */
    private void bindItemClick(View view, int position) {
        view.setTag(position);
        if (((ESFile) files.get(position)).isDirectory()) {
            view.setOnClickListener(new ItemClickListener(this));
        } else {
            view.setOnClickListener(new ItemArrowClickListener(this));
        }
    }

    /**
     * Empties both selection lists without notifying the listener or redrawing rows.
     */
    public void clearSelection() {
        selectedFiles.clear();
        selectedPositions.clear();
    }

    /**
     * Flips row i in both lists, then redraws and reports; a listener must be set first, since it
     * is called here without a null check.
     */
    public void toggleSelection(int i) {
        if (selectedPositions.contains(i)) {
            selectedFiles.remove(files.get(i));
            selectedPositions.remove(Integer.valueOf(i));
        } else {
            selectedFiles.add(files.get(i));
            selectedPositions.add(i);
        }
        notifyDataSetChanged();
        selectionListener.onSelectionChanged(selectedPositions.size(), files.size());
    }

    public void setSelectionListener(SelectionChangeListener listener) {
        // A null listener is ignored, keeping any previous one.
        if (listener != null) {
            selectionListener = listener;
        }
    }
    
    public void setFiles(ArrayList fileList){
        if(fileList == null)
            return;
        allFiles.clear();
        this.files = fileList;
        allFiles.addAll(fileList);
    }
    
    public void setSelectionMode(boolean flag){
        this.selectionMode = flag;
    }
    
    public ArrayList getSelectedFiles(){
        return this.selectedFiles;
    }
    
    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
    }
    
    public ArrayList getSelectedPositions(){
        return this.selectedPositions;
    }
    
    public void setHidden(boolean val){
        hidden = val;
    }
    
    public ArrayList<ESFile> getFiles(){
        return this.files;
    }
    
    public ArrayList getAllFiles(){
        return this.allFiles;
    }
    
    //remove selected directories from the list
    public void removeSelectedDirectories(){
        // For each selected directory, drops rows in files whose path equals its path; selections
        // and allFiles are left untouched.
        for(int i = 0; i < selectedFiles.size(); i++){
            for(int j = 0; j < files.size(); j++){
                if(((ESFile)selectedFiles.get(i)).isDirectory() &&
                        ((ESFile)selectedFiles.get(i)).getPath().equals(((ESFile)files.get(j)).getPath())){
                    files.remove(j);
                }
            }
        }
    }
    
    public void restoreFiles(){
        files.clear();
        files.addAll(allFiles);
    }
    
    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        FileItemHolder holder;
        // A new row inflates es_file_item and caches its child views in a holder stored as the
        // view tag; recycled rows reuse that holder.
        if (view == null) {
            holder = new FileItemHolder();
            view = inflater.inflate(R.layout.es_file_item, null);
            holder.icon = (ImageView) view.findViewById(R.id.file_icon);
            holder.nameView = (TextView) view.findViewById(R.id.file_name);
            holder.checkBox = (CheckBox) view.findViewById(R.id.file_select);
            holder.arrowView = (ImageView) view.findViewById(R.id.file_arrow);
            holder.detailView = (TextView) view.findViewById(R.id.file_detail);
            holder.indicator = (ImageView) view.findViewById(R.id.file_type_statue);
            view.setTag(holder);
        } else {
            holder = (FileItemHolder) view.getTag();
        }
        if(selectionMode)
            holder.checkBox.setVisibility(View.VISIBLE);
        else
            holder.checkBox.setVisibility(View.GONE);
        
        // Directories get es_arrow and files es_right_arrow; the arrow is also the click target
        // bound below.
        if (showArrow) {
            holder.arrowView.setVisibility(View.VISIBLE);
            if (((ESFile) files.get(position)).isDirectory()) {
                holder.arrowView.setImageResource(R.drawable.es_arrow);
            } else {
                holder.arrowView.setImageResource(R.drawable.es_right_arrow);
            }
        } else {
            holder.arrowView.setVisibility(View.GONE);
        }

        // While searching in view modes below 3, the detail line shows the parent folder instead
        // of size and time.
        if(activity.isSearching()
                && activity.getViewMode() < 3){ //处于搜索状态时显示文件所在位置
            holder.detailView.setVisibility(View.VISIBLE);
            holder.detailView.setSingleLine(true);
            holder.detailView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            String path = ((ESFile) files.get(position)).getPath();
            // The path is cut at the last slash, so /a/b/c.txt gives /a/b; when the only slash is
            // at index 0, or there is none, the full path is kept.
            int index = path.lastIndexOf("/");
            path = path.substring(0, (index > 0) ? index : path.length());// 处于查询状态时，只显示目录
            holder.detailView.setText(context.getString(R.string.location)
                    + ESCommon.getInstance().displayPathFromAbsolutePath(
                            context, path, R.string.file_local, R.string.file_private, R.string.file_public));
        } else {
            if (((ESFile)files.get(position)).isDirectory()) {
                holder.detailView.setVisibility(View.GONE);
            } else {
                holder.detailView.setSingleLine(true);
                holder.detailView.setEllipsize(TextUtils.TruncateAt.END);
                holder.checkBox.setTag(position);
                holder.detailView.setVisibility(View.VISIBLE);
                holder.detailView.setText(context.getString(R.string.detail_size) +
                    EsUtil.convertUnit(context, ((ESFile)files.get(position)).getSize()) +
                    " " +
                    context.getString(R.string.detail_time) +
                    EsUtil.formatModifyTime(context, ((ESFile)files.get(position)).getModifyTime()));
            }
        }
        
        // Rebound on each call because a recycled row may switch between file and directory.
        bindItemClick(holder.arrowView, position);
        
        // 清理监听器防止多次响应
        holder.checkBox.setOnCheckedChangeListener(null);
        // The old listener was removed so that restoring the checked state does not fire
        // CheckChangeListener and alter the selection.
        if (selectedPositions.contains(position)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        // The tag is set before the new listener is attached, since CheckChangeListener reads the
        // position from it.
        holder.checkBox.setTag(position);
        holder.checkBox.setOnCheckedChangeListener(new CheckChangeListener(this));

        holder.icon.setImageResource(EsUtil.getIcon(context, ((ESFile)files.get(position)).getImageName()));
        holder.nameView.setText(((ESFile)files.get(position)).getName());
        
        // Scans the stored transfer list for an entry with the same path; only a task with status
        // 1 shows the indicator, upload for /__local paths and download for /__cloud paths.
        ArrayList transList = SettingsStore.getInstance().getTransferFiles();
        // Reset first because the row view may be recycled from a row that showed the indicator.
        holder.indicator.setVisibility(View.GONE);
        if(transList != null){
            for(int i = 0; i < transList.size(); i++){
                ESFile file = ((ESFile)transList.get(i));
                if(((ESFile)files.get(position)).getPath().startsWith("/__local") &&
                                       ((ESFile)files.get(position)).getPath().equals(file.getPath())){
                    if(file.getEsTransferTask().getStatus() == 1){
                        holder.indicator.setVisibility(View.VISIBLE);
                        holder.indicator.setImageResource(R.drawable.es_transfer_upload);
                    } else {
                        // A matching entry with another status is skipped, so a later entry for
                        // the same path with status 1 can still show the indicator.
                        continue;
                    }
                    break;
                } else if(((ESFile)files.get(position)).getPath().startsWith("/__cloud") &&
                                          ((ESFile)files.get(position)).getPath().equals(file.getPath())){
                    if(file.getEsTransferTask().getStatus() == 1){
                        holder.indicator.setVisibility(View.VISIBLE);
                        holder.indicator.setImageResource(R.drawable.es_transfer_download);
                    } else {
                        continue;
                    }
                    break;
                }
            }
        }

        if (hidden) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * With no rows, the selection is left as it was and the listener still gets the current count
     * with total 0.
     */
    public void selectAll() {
        if (files.size() > 0) {
            // The current selection is cleared first, so each position is added once.
            clearSelection();
            for (int i = 0; i < files.size(); i++) {
                selectedFiles.add(files.get(i));
                selectedPositions.add(i);
            }
            notifyDataSetChanged();
        }
        if (selectionListener != null)
            selectionListener.onSelectionChanged(selectedPositions.size(), files.size());
    }

    /**
     * Reports 0 selected with the current total when a listener is set.
     */
    public void deselectAll() {
        selectedFiles.clear();
        selectedPositions.clear();
        notifyDataSetChanged();
        if (selectionListener != null)
            selectionListener.onSelectionChanged(selectedPositions.size(), files.size());
    }
}
