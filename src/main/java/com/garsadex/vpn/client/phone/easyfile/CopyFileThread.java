/*
 * Background thread that copies selectedFiles from savedPath into targetDir with the overwrite
 * flag. The activity fields are read when run executes.
 */
package com.garsadex.vpn.client.phone.easyfile;

class CopyFileThread extends Thread {

	final EsBaseFileActivity activity;

	final boolean overwrite;

	CopyFileThread(EsBaseFileActivity activity, boolean overwrite) {
		this.activity = activity;
		this.overwrite = overwrite;
	}

	@Override
	public void run() {
		this.activity.fileManager.copyWithSrc(this.activity.savedPath, this.activity.selectedFiles, this.activity.targetDir, overwrite);
	}
}
