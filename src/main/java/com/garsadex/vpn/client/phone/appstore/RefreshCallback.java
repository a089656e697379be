/*
 * Callback that PullRefreshTask invokes on its background thread to start a refresh.
 */
package com.garsadex.vpn.client.phone.appstore;

public  interface RefreshCallback
{
  public abstract void onRefresh();
}
