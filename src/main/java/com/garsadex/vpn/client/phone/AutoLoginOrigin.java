/*
 * Enum of five caller markers; notaoto has ordinal 0 and FromRes has ordinal 4.
 */
package com.garsadex.vpn.client.phone;

public enum AutoLoginOrigin
{
    notaoto, FromAuto, FromCon, FromAuth, FromRes;
    
    // 自动登录意图处理时的调用源标记
   
}
