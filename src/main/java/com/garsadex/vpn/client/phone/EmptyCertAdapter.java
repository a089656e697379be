package com.garsadex.vpn.client.phone;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The certificate spinner's only row while no certificate is stored.
 */
class EmptyCertAdapter extends ArrayAdapter<String>
{
    EmptyCertAdapter(Context context)
    {
        super(context, R.layout.spinner_item, new String[] { context.getString(R.string.cert_auth_check_nocert) });
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
