/*
 * Holds one row of the file manager's home list: a display name, an icon name, a storage id with
 * its storage_control bits, and a count; it contains no logic.
 */
package com.garsadex.vpn.client.service.easyfile;

/**
 * An entry of the file manager's home list (recent, local, a storage, transfers).
 */
public class ESFolder
{
	private String name = "";
	private String imageName = null;
	private String text = null;
	private int storageId = 0;
	/**
	 * Starts at 0, which grants no permission through ESCommon.getPermissions.
	 */
	private int storageControl = 0;
	private int num = 0;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getImageName()
	{
		return imageName;
	}

	public void setImageName(String imageName)
	{
		this.imageName = imageName;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public int getStorageId()
	{
		return storageId;
	}

	public void setStorageId(int storageId)
	{
		this.storageId = storageId;
	}

	public int getStorageControl()
	{
		return storageControl;
	}

	public void setStorageControl(int storageControl)
	{
		this.storageControl = storageControl;
	}

	public int getNum()
	{
		return num;
	}

	public void setNum(int num)
	{
		this.num = num;
	}
}
