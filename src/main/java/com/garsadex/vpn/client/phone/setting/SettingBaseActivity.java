package com.garsadex.vpn.client.phone.setting;

import com.garsadex.vpn.client.phone.resource.BaseActivity;

/**
 * 个人设置类别基类
 */
public class SettingBaseActivity extends BaseActivity {

}
