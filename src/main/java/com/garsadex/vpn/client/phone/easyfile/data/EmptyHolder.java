/*
 * Holder type with no fields, so it carries no row views.
 */
package com.garsadex.vpn.client.phone.easyfile.data;

class EmptyHolder
{
}
