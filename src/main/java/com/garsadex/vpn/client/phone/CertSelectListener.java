/*
 * Stores the selected certificate entry in the spinner's tag, so other code can read the current
 * choice from the view, and resets the tag to null when nothing is selected.
 */
package com.garsadex.vpn.client.phone;

import android.view.View;
import android.widget.AdapterView;

import com.garsadex.vpn.client.service.auth.CertEntry;
import com.garsadex.vpn.client.service.utils.logger.Log;

class CertSelectListener implements AdapterView.OnItemSelectedListener
{
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id)
    {
        CertEntry item = (CertEntry) parent.getItemAtPosition(position);
        // A null item is logged as "null" rather than dereferenced.
        Log.d(AuthActivity.TAG, "Using cert file: " + (null == item ? "null" : item.getFile().getName()));
        parent.setTag(item);
    }

    @Override
    public void onNothingSelected(AdapterView parent)
    {
        parent.setTag(null);
    }
}
