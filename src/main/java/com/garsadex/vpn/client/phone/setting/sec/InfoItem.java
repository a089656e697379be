/*
 * Holds one label and its display text for an InfoAdapter row.
 */
package com.garsadex.vpn.client.phone.setting.sec;

class InfoItem {
	String label;
	String value;

	InfoItem(String mLabel, String mValue) {
		label = mLabel;
		value = mValue;
	}
}
