package com.garsadex.vpn.client.service.utils.plist;

/**
 * The node type that dictionaries and arrays hold; every concrete node extends it.
 */
public abstract class PlistKey extends PlistObject {
}
