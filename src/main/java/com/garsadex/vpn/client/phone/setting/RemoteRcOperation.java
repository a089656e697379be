package com.garsadex.vpn.client.phone.setting;

/**
 * 远程控制对应的操作类型
 */
public enum RemoteRcOperation {
    /** 远程控制列表的添加新远程控制 */
    remoteRcOperationInsert,
    /** 远程控制列表对已有远程控制的编辑*/
    remoteRcOperationUpdate
}
