/*
 * Single-method callback whose implementers receive the Intent passed to onResult.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

import android.content.Intent;

public interface ResultListener {
    /**
     * 返回结果回调
     */
    public void onResult(Intent data);
}
