/*
 * Package-private class with no members or behavior.
 */
package com.garsadex.vpn.client.rdp.phone;

class RdpEmptyStubB
{
}
