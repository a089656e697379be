/*
 * Plain mutable record for one settings row: order, a type code matching PreferenceAdapter's
 * ITEM_TYPE constants, title, optional summary, checked flag and id. The shorter constructor
 * leaves summary null, which makes the adapter hide the summary line.
 */
package com.garsadex.vpn.client.phone;

public class PreferenceItem {
    public int order;
    public String title;
    public String summary;
    public int type;
    public int id;
    public boolean checked;

    public PreferenceItem(int order, int type, String title, String summary, boolean checked, int id) {
        this.order = order;
        this.type = type;
        this.title = title;
        this.summary = summary;
        this.checked = checked;
        this.id = id;
    }

    public PreferenceItem(int order, int type, String title, boolean checked, int id) {
        this.order = order;
        this.type = type;
        this.title = title;
        this.summary = null;
        this.checked = checked;
        this.id = id;
    }
}
