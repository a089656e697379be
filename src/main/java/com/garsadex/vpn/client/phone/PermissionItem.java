/*
 * Plain record for one permission-list row. The constructor always sets viewType 0, a permission
 * row, so a separator row needs viewType set to 1 afterwards.
 */
package com.garsadex.vpn.client.phone;

public class PermissionItem {

	public int viewType;
	public String title;
	public String summary;
	public int sortOrder;
	public boolean enabled;
	public int code;

	public PermissionItem(int code, String title, String summary,
			boolean enabled, int sortOrder) {
		this.code = code;
		viewType = 0;

		this.title = title;
		this.summary = summary;
		this.enabled = enabled;
		this.sortOrder = sortOrder;
	}
}
