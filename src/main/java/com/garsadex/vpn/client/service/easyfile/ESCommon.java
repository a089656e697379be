package com.garsadex.vpn.client.service.easyfile;

import android.content.Context;

import com.garsadex.vpn.client.service.config.ClientService;
import com.garsadex.vpn.client.service.manager.SFApplication;
import com.garsadex.vpn.client.service.settings.SettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Paths and permissions shared by the file managers. Local files live under
 * getUserLocalHomeDir() + "/__local", cloud storages are "/__cloud/<storage id>" with the
 * storage_control bit mask of the gateway's configuration (1 write, 2 download, 4 upload).
 */
public class ESCommon
{
	public static final String LOCAL_ROOT = "/__local";
	public static final String CLOUD_ROOT = "/__cloud";
	/** A local path may do everything. */
	private static final int LOCAL_CONTROL = 1 | 2 | 4;

	private static ESCommon instance = null;
	private String homeDir = null;
	private String host = null;
	private String twfid = null;

	public static synchronized ESCommon getInstance()
	{
		if (instance == null)
		{
			instance = new ESCommon();
		}
		return instance;
	}

	/**
	 * Forgets the session on logout; the next getInstance starts anew.
	 */
	public static synchronized void destroy()
	{
		instance = null;
	}

	/**
	 * Takes the gateway address and session of the logged-in user for the cloud requests.
	 */
	public void initCloudApi()
	{
		SettingsStore settings = SettingsStore.getInstance();
		host = (String) settings.getGlobal("global_host");
		twfid = (String) settings.get("twfid.twfid");
	}

	String getCloudHost()
	{
		if (host == null)
		{
			initCloudApi();
		}
		return host;
	}

	String getTwfid()
	{
		if (twfid == null)
		{
			initCloudApi();
		}
		return twfid;
	}

	public String getUserLocalHomeDir()
	{
		if (homeDir == null)
		{
			Context context = SFApplication.getAppContext();
			File base = context.getExternalFilesDir(null);
			if (base == null)
			{
				base = context.getFilesDir();
			}
			homeDir = new File(base, "efs").getAbsolutePath();
		}
		return homeDir;
	}

	/**
	 * The storage configuration (Map of isPrivatePath, text, storage_id, storage_control) of a
	 * storage id, or null.
	 */
	static Map findStorage(int storageId)
	{
		ArrayList folders = ClientService.getInstance().getStorageFolders();
		if (folders == null)
		{
			return null;
		}
		for (int i = 0; i < folders.size(); i++)
		{
			Map folder = (Map) folders.get(i);
			if (folder != null && String.valueOf(storageId).equals(folder.get("storage_id")))
			{
				return folder;
			}
		}
		return null;
	}

	/**
	 * The storage id of "/__cloud/<id>/...", or -1.
	 */
	static int storageIdOf(String absolutePath)
	{
		if (absolutePath == null || !absolutePath.startsWith(CLOUD_ROOT + "/"))
		{
			return -1;
		}
		String rest = absolutePath.substring(CLOUD_ROOT.length() + 1);
		int slash = rest.indexOf('/');
		try
		{
			return Integer.parseInt(slash < 0 ? rest : rest.substring(0, slash));
		} catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * The path inside its storage: "/__cloud/3/a/b" gives "/a/b", "/__cloud/3" gives "/".
	 */
	static String storagePathOf(String absolutePath)
	{
		String rest = absolutePath.substring(CLOUD_ROOT.length() + 1);
		int slash = rest.indexOf('/');
		return slash < 0 ? "/" : rest.substring(slash);
	}

	public int getStorageControlFromAbsolutePath(String absolutePath)
	{
		if (absolutePath == null)
		{
			return 0;
		}
		if (absolutePath.startsWith(LOCAL_ROOT))
		{
			return LOCAL_CONTROL;
		}
		Map storage = findStorage(storageIdOf(absolutePath));
		if (storage == null || storage.get("storage_control") == null)
		{
			return 0;
		}
		try
		{
			return Integer.parseInt(storage.get("storage_control").toString());
		} catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public boolean getPermissions(int control, int permission)
	{
		return (control & permission) != 0;
	}

	/**
	 * The display name of a storage: the private text, or the public text with the share name
	 * after the last backslash of its configured text.
	 */
	private String storageName(Context context, Map storage, int privateRes, int publicRes)
	{
		if ("true".equals(storage.get("isPrivatePath")))
		{
			return context.getString(privateRes);
		}
		String text = storage.get("text") == null ? "" : storage.get("text").toString();
		int index = text.lastIndexOf("\\");
		if (index != -1)
		{
			return context.getString(publicRes) + "(" + text.substring(index + 1) + ")";
		}
		return context.getString(publicRes);
	}

	private ArrayList<ESFile> listStorages(Context context, int privateRes, int publicRes,
			int permission)
	{
		ArrayList<ESFile> list = new ArrayList<ESFile>();
		ArrayList folders = ClientService.getInstance().getStorageFolders();
		if (folders == null || SettingsStore.getInstance().isOffline()
				|| !ClientService.getInstance().isFileShareEnabled())
		{
			return list;
		}
		for (int i = 0; i < folders.size(); i++)
		{
			Map folder = (Map) folders.get(i);
			if (folder == null || folder.get("storage_id") == null)
			{
				continue;
			}
			String path = CLOUD_ROOT + "/" + folder.get("storage_id");
			if (permission != 0
					&& !getPermissions(getStorageControlFromAbsolutePath(path), permission))
			{
				continue;
			}
			ESFile file = new ESFile();
			file.setName(storageName(context, folder, privateRes, publicRes));
			file.setPath(path);
			file.setDirectory(true);
			file.setImageName("true".equals(folder.get("isPrivatePath")) ? "es_prvate"
					: "es_public");
			file.setModifyTime(System.currentTimeMillis());
			list.add(file);
		}
		return list;
	}

	/**
	 * The storage roots, as destinations for copy and move.
	 */
	public ArrayList<ESFile> getRootCloud(Context context, int privateRes, int publicRes)
	{
		return listStorages(context, privateRes, publicRes, 0);
	}

	/**
	 * The storage roots that may be uploaded to.
	 */
	public ArrayList<ESFile> getUploadList(Context context, int privateRes, int publicRes)
	{
		return listStorages(context, privateRes, publicRes, 4);
	}

	/**
	 * "/__local/a/b" shows as "<local>/a/b", "/__cloud/3/a" as "<storage name>/a".
	 */
	public String displayPathFromAbsolutePath(Context context, String absolutePath,
			int localRes, int privateRes, int publicRes)
	{
		if (absolutePath == null)
		{
			return "/";
		}
		if (absolutePath.startsWith(LOCAL_ROOT))
		{
			return context.getString(localRes) + absolutePath.substring(LOCAL_ROOT.length());
		}
		int storageId = storageIdOf(absolutePath);
		Map storage = findStorage(storageId);
		if (storage == null)
		{
			return absolutePath;
		}
		String inner = storagePathOf(absolutePath);
		return storageName(context, storage, privateRes, publicRes)
				+ (inner.equals("/") ? "" : inner);
	}

	/**
	 * The title of a directory: its own name, or the local or storage name at a root.
	 */
	public String displayContentName(Context context, String absolutePath, int localRes,
			int privateRes, int publicRes)
	{
		if (absolutePath == null)
		{
			return "";
		}
		if (absolutePath.equals(LOCAL_ROOT))
		{
			return context.getString(localRes);
		}
		if (absolutePath.startsWith(CLOUD_ROOT) && isStorageRoot(absolutePath))
		{
			Map storage = findStorage(storageIdOf(absolutePath));
			return storage == null ? absolutePath : storageName(context, storage, privateRes,
					publicRes);
		}
		return absolutePath.substring(absolutePath.lastIndexOf('/') + 1);
	}

	private boolean isStorageRoot(String absolutePath)
	{
		return storageIdOf(absolutePath) >= 0 && storagePathOf(absolutePath).equals("/");
	}
}
