/*
 * Holds the mutable progress of one transfer for an ESFile. clone copies it field by field, which
 * is enough because every field is a primitive or an immutable String, so ESFile.clone gets an
 * independent task.
 */
package com.garsadex.vpn.client.service.easyfile;

/**
 * State of one transfer. Status: 0 waiting, 1 running, 2 paused, 3 done, 4 failed. Task type:
 * 0 download, 1 upload, 2 finished.
 */
public class EsTransferTask implements Cloneable
{
	private int status = 0;
	private int taskType = 0;
	private long compltedSize = 0;
	private int errorNo = 0;
	/**
	 * Null until a destination is set; EsUtil swaps it with the file's path for tasks with status
	 * 3.
	 */
	private String dstAbsolutePath = null;
	/**
	 * Set when the task is created; a clone keeps this original time.
	 */
	private long createTime = System.currentTimeMillis();

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getTaskType()
	{
		return taskType;
	}

	public void setTaskType(int taskType)
	{
		this.taskType = taskType;
	}

	public long getCompltedSize()
	{
		return compltedSize;
	}

	public void setCompltedSize(long compltedSize)
	{
		this.compltedSize = compltedSize;
	}

	public int getErrorNo()
	{
		return errorNo;
	}

	public void setErrorNo(int errorNo)
	{
		this.errorNo = errorNo;
	}

	public String getDstAbsolutePath()
	{
		return dstAbsolutePath;
	}

	public void setDstAbsolutePath(String dstAbsolutePath)
	{
		this.dstAbsolutePath = dstAbsolutePath;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	@Override
	public EsTransferTask clone()
	{
		try
		{
			return (EsTransferTask) super.clone();
		} catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}
}
