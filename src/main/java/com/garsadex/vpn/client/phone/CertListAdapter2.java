package com.garsadex.vpn.client.phone;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The folder browsed for a certificate to import: its parent ("..") first, then its folders, then
 * its files (with certOnly, only .p12/.pfx ones), each by name.
 */
class CertListAdapter2 extends BaseAdapter
{
    final ImportCertActivity activity;
    private File directory;
    private final List<File> files = new ArrayList<File>();

    CertListAdapter2(ImportCertActivity activity)
    {
        this.activity = activity;
    }

    void setDirectory(File dir, boolean certOnly)
    {
        directory = dir;
        files.clear();
        List<File> dirs = new ArrayList<File>();
        List<File> certs = new ArrayList<File>();
        File[] list = dir.listFiles();
        if (list != null)
        {
            Arrays.sort(list);
            for (File f : list)
            {
                if (f.isDirectory())
                    dirs.add(f);
                else if (!certOnly || f.getName().endsWith(".p12") || f.getName().endsWith(".pfx"))
                    certs.add(f);
            }
        }
        if (dir.getParentFile() != null)
            files.add(dir.getParentFile());
        files.addAll(dirs);
        files.addAll(certs);
        notifyDataSetChanged();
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false));
        File file = files.get(position);
        if (file.equals(directory.getParentFile()))
            view.setText("..");
        else
            view.setText(file.isDirectory() ? file.getName() + "/" : file.getName());
        return view;
    }
}
