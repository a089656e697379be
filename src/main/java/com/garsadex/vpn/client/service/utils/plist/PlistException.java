package com.garsadex.vpn.client.service.utils.plist;

/**
 * Thrown when well-formed XML is not a valid property list.
 */
public class PlistException extends Exception {

	public PlistException(String message) {
		super(message);
	}
}
