package com.garsadex.vpn.client.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The certificate spinner's only row while no certificate is stored. The row shows its text; the
 * item behind it is no certificate (null), as CertSelectListener takes each item for a CertEntry.
 */
class EmptyCertAdapter extends ArrayAdapter<String>
{
    EmptyCertAdapter(Context context)
    {
        super(context, R.layout.spinner_item, new String[] { context.getString(R.string.cert_auth_check_nocert) });
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public String getItem(int position)
    {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.spinner_item, parent, false);
        row.setText(R.string.cert_auth_check_nocert);
        return row;
    }
}
