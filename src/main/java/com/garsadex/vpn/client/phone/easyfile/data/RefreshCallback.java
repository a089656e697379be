package com.garsadex.vpn.client.phone.easyfile.data;

/**下拉刷新回调函数**/

public interface RefreshCallback {
    /**开始刷新*/
    public void onRefresh();
}
