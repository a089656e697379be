/*
 * Two layout kinds, PHONE and TABLET, with ordinals 0 and 1.
 */
package com.garsadex.vpn.client.phone;

//设备类型
public enum DeviceLayout
{
    PHONE, TABLET
}
