package com.garsadex.vpn.client.service.utils.storage;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files kept in the app's private files directory.
 */
public class FileStore {

	/**
	 * Writes data to the file at the path under the files directory, creating its folders.
	 */
	public static void write(Context context, String path, byte[] data) throws IOException {
		File file = new File(context.getFilesDir(), path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
