/*
 * Background thread that moves selectedFiles from savedPath into targetDir with the replace flag.
 * The activity fields are read when run executes.
 */
package com.garsadex.vpn.client.phone.easyfile;

class MoveFileThread extends Thread {

	final EsBaseFileActivity activity;

	final boolean replace;

	MoveFileThread(EsBaseFileActivity activity, boolean replace) {
		this.activity = activity;
		this.replace = replace;
	}

	@Override
	public void run() {

		activity.fileManager.moveWithSrc(activity.savedPath, activity.selectedFiles, activity.targetDir, replace);
	}
}
