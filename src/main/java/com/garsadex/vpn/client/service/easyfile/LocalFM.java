/*
 * Works on the phone's own files through java.io.File, turning each path the other methods pass
 * (starting with "/") into a File under the user's local home directory. Each operation ends by
 * calling succeed or fail with its operation type code, and with one of the error constants on
 * failure. currentPath is set by init and by each successful listDirectory, and search, newFolder
 * and rename work in it, so they act on the directory listed last.
 */
package com.garsadex.vpn.client.service.easyfile;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The phone's own files, under getUserLocalHomeDir() + "/__local". Names starting with "." stay
 * hidden.
 */
public class LocalFM extends BaseFM
{
	/** The name is taken already. */
	static final int ERROR_EXISTS = 3;
	/** Some of the files could not be deleted. */
	static final int ERROR_DELETE_PART = 21;
	static final int ERROR_NOT_FOUND = 101;
	static final int ERROR_CREATE = 102;
	static final int ERROR_RENAME = 103;
	static final int ERROR_COPY = 105;
	static final int ERROR_INTO_ITSELF = 106;

	public LocalFM(Context context, DelegateListener listener)
	{
		super(context, listener);
	}

	public String getUserLocalHomeDir()
	{
		return ESCommon.getInstance().getUserLocalHomeDir();
	}

	private File toFile(String path)
	{
		// No separator is added, so path must start with "/": "/docs/a.txt" becomes the home
		// directory followed by "/docs/a.txt".
		return new File(getUserLocalHomeDir() + path);
	}

	@Override
	public void init()
	{
		// Makes sure the local root exists before the first listing, since list reports a missing
		// directory as null.
		currentPath = ESCommon.LOCAL_ROOT;
		toFile(ESCommon.LOCAL_ROOT).mkdirs();
	}

	private ESFile toESFile(File file, String path)
	{
		ESFile esFile = new ESFile();
		esFile.setName(file.getName());
		esFile.setPath(path);
		esFile.setDirectory(file.isDirectory());
		// Directories get size 0 instead of what File.length reports for them.
		esFile.setSize(file.isDirectory() ? 0 : file.length());
		esFile.setModifyTime(file.lastModified());
		esFile.setImageName(imageName(file.getName(), file.isDirectory()));
		return esFile;
	}

	/**
	 * The sorted entries of a directory, or null when it cannot be read.
	 */
	private ArrayList<ESFile> list(String path)
	{
		// listFiles gives null when the path is not a directory or cannot be read; that null is
		// passed on so listDirectory can fail with ERROR_NOT_FOUND.
		File[] files = toFile(path).listFiles();
		if (files == null)
		{
			return null;
		}
		ArrayList<ESFile> result = new ArrayList<ESFile>();
		for (File file : files)
		{
			if (!file.getName().startsWith("."))
			{
				// Child paths are built from the given path, so they stay relative to the home
				// directory and can be fed back to toFile.
				result.add(toESFile(file, path + "/" + file.getName()));
			}
		}
		sort(result, sortType);
		return result;
	}

	@Override
	public void listDirectory(String path, boolean refresh, int operationType)
	{
		String dir = resolve(path, ESCommon.LOCAL_ROOT);
		ArrayList<ESFile> files = list(dir);
		if (files == null)
		{
			fail(operationType, ERROR_NOT_FOUND);
			return;
		}
		// currentPath and currentFiles change only after the listing succeeded, so a failed call
		// leaves the previous directory current.
		currentPath = dir;
		currentFiles = files;
		// The listener gets a copy of the list, so changing it does not alter currentFiles.
		succeed(operationType, new ArrayList<ESFile>(files));
	}

	/**
	 * Every file below the current directory whose name holds key, ignoring case.
	 */
	@Override
	public void search(String key)
	{
		ArrayList<ESFile> result = new ArrayList<ESFile>();
		// The key is lowercased with the same locale as the names in searchIn, so the match
		// ignores case; the results of all levels are sorted together once.
		searchIn(currentPath, key.toLowerCase(Locale.getDefault()), result);
		sort(result, sortType);
		succeed(2, result);
	}

	private void searchIn(String path, String key, ArrayList<ESFile> result)
	{
		ArrayList<ESFile> files = list(path);
		// Directories that cannot be read give null and are skipped.
		for (int i = 0; files != null && i < files.size(); i++)
		{
			ESFile file = files.get(i);
			if (file.getName().toLowerCase(Locale.getDefault()).contains(key))
			{
				result.add(file);
			}
			// Matching directories are themselves added and are still searched into, depth first.
			if (file.isDirectory())
			{
				searchIn(file.getPath(), key, result);
			}
		}
	}

	/**
	 * Gives the Intent of an app that views the file.
	 */
	@Override
	public void openFile(ESFile file)
	{
		Intent intent = new Intent();
		int result = EsUtil.openFileWithApp(context, intent, toFile(file.getPath())
				.getAbsolutePath());
		// EsUtil gives 0 when an app was found; any other value is passed on as the error code.
		if (result == 0)
		{
			succeed(3, intent);
		} else
		{
			fail(3, result);
		}
	}

	@Override
	public void newFolder(String name)
	{
		File folder = toFile(currentPath + "/" + name);
		if (folder.exists())
		{
			fail(4, ERROR_EXISTS);
			return;
		}
		// mkdir creates only the last level, so a missing parent makes this fail with
		// ERROR_CREATE.
		if (!folder.mkdir())
		{
			fail(4, ERROR_CREATE);
			return;
		}
		// Success is reported by relisting with this operation type (4), so the listener gets the
		// new listing.
		listDirectory("/", true, 4);
	}

	@Override
	public void rename(String oldName, String newName)
	{
		File from = toFile(currentPath + "/" + oldName);
		File to = toFile(currentPath + "/" + newName);
		// A taken name fails before renameTo runs, so an existing file is never replaced.
		if (to.exists())
		{
			fail(6, ERROR_EXISTS);
			return;
		}
		if (!from.renameTo(to))
		{
			fail(6, ERROR_RENAME);
			return;
		}
		listDirectory("/", true, 6);
	}

	private static boolean deleteAll(File file)
	{
		// Children are deleted first because File.delete fails on a non-empty directory; the
		// result is only that of file itself, and a child left behind makes it false.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			deleteAll(children[i]);
		}
		return file.delete();
	}

	/**
	 * Gives the deleted files; when some could not be deleted, error 21.
	 */
	@Override
	public void deleteFile(ArrayList files)
	{
		ArrayList<ESFile> deleted = new ArrayList<ESFile>();
		for (int i = 0; i < files.size(); i++)
		{
			ESFile file = (ESFile) files.get(i);
			if (deleteAll(toFile(file.getPath())))
			{
				deleted.add(file);
			}
		}
		// Any file left makes the whole call fail, and the list of deleted ones is then not
		// delivered: with 3 files of which 2 were deleted, the listener gets only error 21.
		if (deleted.size() < files.size())
		{
			fail(20, ERROR_DELETE_PART);
		} else
		{
			succeed(20, deleted);
		}
	}

	private static void copy(File from, File to) throws IOException
	{
		if (from.isDirectory())
		{
			// An existing destination directory is merged into rather than replaced.
			if (!to.isDirectory() && !to.mkdirs())
			{
				throw new IOException("cannot create " + to);
			}
			File[] children = from.listFiles();
			for (int i = 0; children != null && i < children.length; i++)
			{
				copy(children[i], new File(to, children[i].getName()));
			}
			return;
		}
		InputStream in = new FileInputStream(from);
		try
		{
			OutputStream out = new FileOutputStream(to);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at the end of the stream, which stops the loop.
				while ((count = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, count);
				}
			} finally
			{
				out.close();
			}
		} finally
		{
			in.close();
		}
	}

	/**
	 * Copies (or moves) the files of srcDir into dstDir; a name that is taken is replaced only
	 * with overwrite.
	 */
	private void transfer(int operationType, ArrayList files, String dstDir, boolean overwrite)
	{
		// Files are handled in order and the first failure stops the loop, so the files before it
		// stay copied or moved.
		for (int i = 0; i < files.size(); i++)
		{
			ESFile file = (ESFile) files.get(i);
			File from = toFile(file.getPath());
			File to = toFile(dstDir + "/" + file.getName());
			if (!from.exists())
			{
				fail(operationType, ERROR_NOT_FOUND);
				return;
			}
			// Copying or moving a file onto itself is skipped, not an error.
			if (to.equals(from))
			{
				continue;
			}
			// Adding "/" on both sides stops a sibling with a longer name from matching: moving
			// "/a/b" into "/a/bc" passes, since "/a/bc/" does not start with "/a/b/", while moving
			// it into "/a/b/c" fails.
			if ((dstDir + "/").startsWith(file.getPath() + "/"))
			{
				fail(operationType, ERROR_INTO_ITSELF);
				return;
			}
			if (to.exists())
			{
				if (!overwrite)
				{
					fail(operationType, ERROR_EXISTS);
					return;
				}
				// The old target is removed first so copy does not merge into it.
				deleteAll(to);
			}
			try
			{
				// A move tries a plain rename first; when that fails it copies and then deletes
				// the source.
				if (operationType == 19 && from.renameTo(to))
				{
					continue;
				}
				copy(from, to);
				if (operationType == 19)
				{
					deleteAll(from);
				}
			} catch (IOException e)
			{
				fail(operationType, ERROR_COPY);
				return;
			}
		}
		// Success carries no data.
		succeed(operationType, null);
	}

	@Override
	public void copyWithSrc(String srcDir, ArrayList files, String dstDir, boolean overwrite)
	{
		transfer(18, files, dstDir, overwrite);
	}

	@Override
	public void moveWithSrc(String srcDir, ArrayList files, String dstDir, boolean overwrite)
	{
		transfer(19, files, dstDir, overwrite);
	}
}
