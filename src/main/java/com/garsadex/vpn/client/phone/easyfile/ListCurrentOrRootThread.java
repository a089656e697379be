package com.garsadex.vpn.client.phone.easyfile;

import com.garsadex.vpn.client.service.easyfile.BaseFM;

class ListCurrentOrRootThread extends Thread {

	final EsLocalFileActivity activity;

	ListCurrentOrRootThread(EsLocalFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {

		BaseFM fm;
		String path;
		boolean refresh;
		
		// With no savedCurrentDir, falls back to the root with flag false; otherwise lists savedCurrentDir
		// with flag true.
		if (this.activity.savedCurrentDir != null) {
			fm = this.activity.fileManager;
			path = this.activity.savedCurrentDir;
			refresh = true;
			 
		} else {
			fm = this.activity.fileManager;
			path = "/";
			refresh = false;
		}
		fm.listDirectory(path, refresh);
	}
}
