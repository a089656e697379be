package com.garsadex.vpn.client.service.easyfile;

/**
 * A file or folder of the file manager. The path is virtual: "/__local/..." lies under
 * ESCommon.getUserLocalHomeDir(), "/__cloud/<storage id>/..." on the gateway. A file with size 0
 * and modify time 0 is the placeholder row of an empty list. As a transfer task the path is the
 * source and the task's destination is an absolute path.
 */
public class ESFile implements Cloneable
{
	private String name = "";
	private String path = "";
	private long size = 0;
	private long modifyTime = 0;
	private String imageName = null;
	private Object userData = null;
	private boolean directory = false;
	private EsTransferTask esTransferTask = new EsTransferTask();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public long getModifyTime()
	{
		return modifyTime;
	}

	public void setModifyTime(long modifyTime)
	{
		this.modifyTime = modifyTime;
	}

	public String getImageName()
	{
		return imageName;
	}

	public void setImageName(String imageName)
	{
		this.imageName = imageName;
	}

	public Object getUserData()
	{
		return userData;
	}

	public void setUserData(Object userData)
	{
		this.userData = userData;
	}

	public boolean isDirectory()
	{
		return directory;
	}

	public void setDirectory(boolean directory)
	{
		this.directory = directory;
	}

	public EsTransferTask getEsTransferTask()
	{
		return esTransferTask;
	}

	/**
	 * The absolute path where the transfer writes this file.
	 */
	public String getAbsolutePath()
	{
		return esTransferTask.getDstAbsolutePath();
	}

	@Override
	public ESFile clone()
	{
		try
		{
			ESFile file = (ESFile) super.clone();
			file.esTransferTask = esTransferTask.clone();
			return file;
		} catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Two entries are the same file when path and transfer destination match.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof ESFile))
		{
			return false;
		}
		ESFile other = (ESFile) o;
		return same(path, other.path)
				&& same(getAbsolutePath(), other.getAbsolutePath());
	}

	@Override
	public int hashCode()
	{
		return path == null ? 0 : path.hashCode();
	}

	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
