/*
 * Holds five public static int arrays of fixed hexadecimal values for other code to read. Each
 * array lists its values in ascending order, and some values appear in more than one array. Adding
 * or removing a value shifts the index of every later entry in that array.
 */
package com.garsadex.vpn.client.phone;

public final class StyleableAttrs {
	public static final int[] attrsPrimary = new int[] { 0x010100c4,
			0x010100d4, 0x7f020000, 0x7f020005, 0x7f02000f, 0x7f020010,
			0x7f020013, 0x7f020014, 0x7f020015 };
	public static final int[] attrsSecondary = new int[] { 0x010100d4,
			0x7f020000, 0x7f02000c, 0x7f02000e, 0x7f020012, 0x7f020015,
			0x7f020018 };
	public static final int[] attrsTertiary = new int[] { 0x01010095, 0x01010098,
			0x010100d4, 0x7f020001, 0x7f020006, 0x7f020007, 0x7f020008,
			0x7f020009, 0x7f02000a, 0x7f02000b, 0x7f02000d, 0x7f020011,
			0x7f020012, 0x7f020016, 0x7f020017 };
	public static final int[] attrsQuaternary = new int[] { 0x010100d4,
			0x7f020002, 0x7f020003, 0x7f020004, 0x7f020012 };
	public static final int[] attrsQuinary = new int[] { 0x7f020019, 0x7f02001a,
			0x7f02001b, 0x7f02001c, 0x7f02001d, 0x7f02001e };
}
