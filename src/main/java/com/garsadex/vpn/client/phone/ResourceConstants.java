/*
 * Final class with no members; it declares no constants.
 */
package com.garsadex.vpn.client.phone;

public final class ResourceConstants
{
}
