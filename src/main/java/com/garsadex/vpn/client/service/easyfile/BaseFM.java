package com.garsadex.vpn.client.service.easyfile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * A file manager rooted at a virtual path. Its methods may run on any thread; results reach the
 * listener on the UI thread. listDirectory takes an absolute path, ".." (the parent) or "/" (the
 * current directory); the third argument replaces the operation type 0 of the result.
 */
public abstract class BaseFM
{
	protected final Context context;
	protected final DelegateListener listener;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	protected String currentPath = null;
	protected int sortType = 0;
	/** The last listing of the current directory. */
	protected ArrayList<ESFile> currentFiles = new ArrayList<ESFile>();

	public BaseFM(Context context, DelegateListener listener)
	{
		this.context = context;
		this.listener = listener;
	}

	public abstract void init();

	public abstract void listDirectory(String path, boolean refresh, int operationType);

	public abstract void search(String key);

	public abstract void openFile(ESFile file);

	public abstract void newFolder(String name);

	public abstract void rename(String oldName, String newName);

	public abstract void deleteFile(ArrayList files);

	public abstract void copyWithSrc(String srcDir, ArrayList files, String dstDir,
			boolean overwrite);

	public abstract void moveWithSrc(String srcDir, ArrayList files, String dstDir,
			boolean overwrite);

	public void listDirectory(String path, boolean refresh)
	{
		listDirectory(path, refresh, 0);
	}

	public String getCurrentAbsoluteDir()
	{
		return currentPath;
	}

	public void setCurrentAbsolutePath(String path)
	{
		currentPath = path;
	}

	public void setCurrentSortType(int sortType)
	{
		this.sortType = sortType;
	}

	/**
	 * Sorts the current listing again with the given type.
	 */
	public void sortDirectory(int sortType)
	{
		this.sortType = sortType;
		ArrayList<ESFile> files = new ArrayList<ESFile>(currentFiles);
		sort(files, sortType);
		succeed(1, files);
	}

	public void sortSearchList(ArrayList files, int sortType)
	{
		this.sortType = sortType;
		ArrayList<ESFile> sorted = new ArrayList<ESFile>(files);
		sort(sorted, sortType);
		succeed(1, sorted);
	}

	/**
	 * The absolute path an argument of listDirectory stands for.
	 */
	protected String resolve(String path, String root)
	{
		if (path == null || path.equals("/"))
		{
			return currentPath == null ? root : currentPath;
		}
		if (path.equals(".."))
		{
			if (currentPath == null || currentPath.equals(root) || currentPath.lastIndexOf('/') <= 0)
			{
				return root;
			}
			return currentPath.substring(0, currentPath.lastIndexOf('/'));
		}
		return path;
	}

	/**
	 * Folders first; then by name (0), size, largest first (1), time, newest first (2) or type
	 * (3).
	 */
	protected static void sort(ArrayList<ESFile> files, final int sortType)
	{
		Collections.sort(files, new Comparator<ESFile>()
		{
			@Override
			public int compare(ESFile a, ESFile b)
			{
				if (a.isDirectory() != b.isDirectory())
				{
					return a.isDirectory() ? -1 : 1;
				}
				int result = 0;
				switch (sortType)
				{
					case 1:
						result = Long.compare(b.getSize(), a.getSize());
						break;
					case 2:
						result = Long.compare(b.getModifyTime(), a.getModifyTime());
						break;
					case 3:
						result = extension(a.getName()).compareTo(extension(b.getName()));
						break;
					default:
						break;
				}
				return result != 0 ? result : a.getName().compareToIgnoreCase(b.getName());
			}
		});
	}

	protected static String extension(String name)
	{
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
	}

	/**
	 * The icon name of a file: a folder, or its type.
	 */
	protected static String imageName(String name, boolean directory)
	{
		return directory ? "es_folder" : "es_file_" + extension(name);
	}

	protected void succeed(final int operationType, final Object data)
	{
		uiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.didSuccessWithOperationType(operationType, data);
			}
		});
	}

	protected void fail(final int operationType, final int errorCode)
	{
		uiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.didFailedWithOperationType(operationType, errorCode);
			}
		});
	}
}
