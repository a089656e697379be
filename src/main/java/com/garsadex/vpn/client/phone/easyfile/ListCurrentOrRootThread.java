package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.BaseFM;

class ListCurrentOrRootThread extends Thread {

	final EsLocalFileActivity activity;

	ListCurrentOrRootThread(EsLocalFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {

		BaseFM f;
		String path;
		boolean b;
		
		// With no savedPath2, falls back to the root with flag false; otherwise lists savedPath2
		// with flag true.
		if (this.activity.savedPath2 != null) {
			f = this.activity.fileManager;
			path = this.activity.savedPath2;
			b = true;
			 
		} else {
			f = this.activity.fileManager;
			path = "/";
			b = false;
		}
		f.listDirectory(path, b);
	}
}
