/*
 * Callback receiving the selected-row count and the total row count.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

public interface SelectionChangeListener {
    public void onSelectionChanged(int current, int total);
}
