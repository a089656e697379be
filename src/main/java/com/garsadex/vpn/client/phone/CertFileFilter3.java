/*
 * Accepts only files whose names end in lowercase .p12 or .pfx; the match is case-sensitive, so a
 * name ending in .P12 is rejected.
 */
package com.garsadex.vpn.client.phone;

import java.io.File;
import java.io.FileFilter;

class CertFileFilter3 implements FileFilter {
	final AuthActivity activity;

	CertFileFilter3(AuthActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean accept(File file) {
		return file.getName().endsWith(".p12")
				|| file.getName().endsWith(".pfx");
	}
}
