/*
 * List adapter over the certificate entries: each row shows an entry's toString text and a delete
 * button that carries its position as tag, which CertDeleteClickListener reads back.
 */
package com.garsadex.vpn.client.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

// 证书列表
class CertListAdapter extends BaseAdapter
{

    final CertManageActivity activity;
    private Context context;
    /**
     * Raw list whose elements are cast to CertEntry in getView and by the delete listener.
     */
    ArrayList certs;

    public CertListAdapter(CertManageActivity activity, Context context, ArrayList certs)
    {
        this.activity = activity;
        this.context = context;
        this.certs = certs;
    }

    /**
     * Replaces the backing list; getCount and getView read the new list from then on.
     */
    public void setCerts(ArrayList certs)
    {
        this.certs = certs;
    }

    @Override
    public int getCount()
    {
        return this.certs.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.certs.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated on each call; attaching is left to the list view because
        // attachToRoot is false.
        RelativeLayout layout = (RelativeLayout)LayoutInflater.from(this.context).inflate(R.layout.certlist_item, parent, false);

        com.garsadex.vpn.client.service.auth.CertEntry certEntry = (com.garsadex.vpn.client.service.auth.CertEntry)this.certs.get(position);
        TextView txtView = (TextView) layout.findViewById(R.id.certNameTipTextView);
        ImageButton btn = (ImageButton) layout.findViewById(R.id.certDelImageButton);

        txtView.setText(certEntry.toString());
        btn.setTag(position);
        btn.setOnClickListener(new CertDeleteClickListener(this));

        return layout;
    }

}
