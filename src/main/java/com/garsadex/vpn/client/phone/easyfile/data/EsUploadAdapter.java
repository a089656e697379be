/*
 * Supplies list rows for ESFile entries, each with an icon, the name and, for non-directories, the
 * size and modification time. The file list is held by reference: setFiles stores the caller's
 * list unless it is null, and getFiles returns that same list, so the caller must call
 * notifyDataSetChanged after changing it. A separate selection list is replaced by copying in
 * setSelectedFiles; getView never reads it.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.vpn.client.phone.R;
import com.garsadex.vpn.client.service.easyfile.ESFile;
import com.garsadex.vpn.client.service.easyfile.EsUtil;

import java.util.ArrayList;

public class EsUploadAdapter extends BaseAdapter 
{
    /**
     * Starts empty, so getCount returns 0 until setFiles is called.
     */
    private ArrayList<ESFile> files = new ArrayList<ESFile>();
    private Context context = null;
    private LayoutInflater inflater;
    private ArrayList<ESFile> selectedFiles=new ArrayList<ESFile>();

    public EsUploadAdapter(Context context) 
    {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    public  ArrayList<ESFile> getFiles() 
    {
        return files;
    }

    public  void setFiles(ArrayList<ESFile> files) 
    {
        if (files == null)
        {
            return;
        }
        this.files = files;
    }
    public  ArrayList<ESFile> getSelectedFiles() 
    {
        return selectedFiles;
    }

    public  void setSelectedFiles(ArrayList<ESFile> files) 
    {
    	// The internal list is cleared and refilled, so later edits to the argument do not reach
    	// it; the argument must not be null.
    	selectedFiles .clear();
    	selectedFiles .addAll(files);
    }
    
    @Override
    public int getCount() 
    {
    	return files.size();
    }

    @Override
    public Object getItem(int position) 
    {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) 
    {
        // The id is the row position itself, not anything taken from the file.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {	
        ListItemViewHolder itemHolder = null;
        View view = null;
        // New rows cache their child views in a ListItemViewHolder stored as the tag; recycled
        // rows read the holder back instead of searching for the views again.
        if (convertView == null)
        {
            itemHolder = new ListItemViewHolder();

            view = inflater.inflate(R.layout.es_file_item, null);

            itemHolder.icon = (ImageView) view.findViewById(R.id.file_icon);
            itemHolder.name = (TextView) view.findViewById(R.id.file_name);
            itemHolder.checkBox = (CheckBox) view.findViewById(R.id.file_select);
            itemHolder.arrow = (ImageView) view.findViewById(R.id.file_arrow);
            itemHolder.detail = (TextView) view.findViewById(R.id.file_detail);
            view.setTag(itemHolder);
        } 
        else
        {
            view = convertView;
            itemHolder = (ListItemViewHolder) view.getTag();
        }
        // Checkbox and arrow are hidden on every bind, recycled rows included.
        itemHolder.checkBox.setVisibility(View.GONE);
        itemHolder.arrow.setVisibility(View.GONE);
        if (this.files.get(position).isDirectory()) 
        {
            // Directories hide the detail line; files show the size label, the converted size, a
            // space, the time label and the formatted modification time.
            itemHolder.detail.setVisibility(View.GONE);
        } else 
        {
            itemHolder.detail.setVisibility(View.VISIBLE);
            itemHolder.detail.setText(context.getString(R.string.detail_size) + EsUtil.convertUnit(context, this.files.get(position).getSize()) + " "
            		+ context.getString(R.string.detail_time) +EsUtil.formatModifyTime(context,this.files.get(position).getModifyTime()));
        }
        itemHolder.icon.setImageResource(EsUtil.getIcon(context,this.files.get(position).getImageName()));
        itemHolder.name.setText(this.files.get(position).getName());

        return view;
    }


}
